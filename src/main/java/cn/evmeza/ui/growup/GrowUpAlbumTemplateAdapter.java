/*
 * Renders one row per album template, showing its price state, cover and a selection marker, and
 * keeps the chosen template id in templateId. Row clicks come back into the adapter. The preview
 * button reports to onPreviewClick and selects that template. The cover and the use button either
 * send an unpaid priced template to onPayClick or toggle the selection and redraw the list.
 * Subclasses supply both callbacks, and callers read the result through getTemplateId.
 */
package cn.evmeza.ui.growup;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.model.CareAlbumTemplate;
import cn.evmeza.ui.fragment.BaseFragment;
import cn.evmeza.util.ui.image.ImageHolder;

import java.util.List;

public abstract class GrowUpAlbumTemplateAdapter extends ZYAdapter {

	/**
	 * 数据布局唯一标识 TAG <br>
	 * <b>注意：</b> 标识必须用资源生成,不可以重复. eg.整型资源值
	 */
	public static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;

	/**
	 * 数据布局监听唯一标识 TAG <br>
	 * <b>注意：</b> 标识必须用资源生成,不可以重复. eg.整型资源值
	 */
	public static final int CONVERT_VIEW_LISTENER_TAG = R.string.sending_weibo;

	/**
	 * 附件图片标识 Tag
	 */
	public static final int ATTACH_PIC_INDEX_TAG = R.string.app_name;

	/**
	 * 附件图片标识 Tag
	 */
	public static final int ATTACH_PIC_LISTENER_TAG = R.string.sending_weibo;

	/**
	 * Selected template id. 0 means nothing is chosen yet, which lets getView auto-select a free
	 * template it draws. -1 means the user cleared the choice, which stops that auto-select.
	 */
	private int templateId;

	public GrowUpAlbumTemplateAdapter(List<BaseModel> baseModels,
			BaseFragment baseFragment) {
		super(baseModels, baseFragment);
	}

	public GrowUpAlbumTemplateAdapter(List<BaseModel> baseModels,
			Context context) {
		super(baseModels, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is never reused, so marker
		// visibility and button text never carry over from another row.
		convertView = View.inflate(context, R.layout.growup_album_template_item,
				null);
		TextView tvTempaltePrice = (TextView) convertView
				.findViewById(R.id.textViewTemplateName);// 价格
		ImageView imSelectedIcon = (ImageView) convertView
				.findViewById(R.id.imageViewSelect);// 选择
		ImageView imTempalteCover = (ImageView) convertView
				.findViewById(R.id.imageViewTemplateCover);// 封面
		Button btnPreview = (Button) convertView.findViewById(R.id.btn_preview);
		Button btnUse = (Button) convertView.findViewById(R.id.btn_save);
		convertView.setTag(CONVERT_VIEW_HOLDER_TAG);

		CareAlbumTemplate template = (CareAlbumTemplate) baseModelList
				.get(position);
		if (templateId == template.getId()) {
			imSelectedIcon.setVisibility(View.VISIBLE);
			btnUse.setText(R.string.cancel);
		}
		// There are three price states. isPay 0 with price 5 shows 5 in orange and a red buy
		// button. Price 0 shows as free. Any other case, with isPay nonzero and price nonzero,
		// shows as already bought.
		if (template.getIsPay() == 0 && template.getPrice() != 0) { // 价格不为0则为不免费模板
			String price = "<font color='#ff6600'>&nbsp;&nbsp;"
					+ template.getPrice() + "</font>";
			tvTempaltePrice.setText(Html.fromHtml(price + " 学豆"));
			btnUse.setText("购买");
			btnUse.setBackgroundResource(R.drawable.growup_album_btn_bg_red);
		} else if (template.getPrice() == 0) {// 免费模版的价格为0，尚未选中模版时默认选中此模版
			tvTempaltePrice.setText("免费");
			// The id is set while drawing, so only the first free row rendered while templateId is
			// 0 gets auto-selected; later free rows see a nonzero id.
			if (templateId == 0) {
				imSelectedIcon.setVisibility(View.VISIBLE);
				setTemplateId(template.getId());
			}
		} else {
			tvTempaltePrice.setText("已购买");
		}

		if (template.getCover() == null || template.getCover().equals(" ")
				|| template.getCover().equals("")) {
			imTempalteCover
					.setBackgroundResource(R.drawable.growup_album_default_cover);
		} else {
			ImageHolder.setOriginalImage(imTempalteCover,
					template.getCover());
		}
		// Each clickable view carries its template as its tag, and the listeners cast it back, so
		// these tags must stay CareAlbumTemplate objects.
		btnPreview.setTag(template);
		btnPreview.setOnClickListener(previewClick);
		imTempalteCover.setTag(template);
		imTempalteCover.setOnClickListener(saveClick);
		btnUse.setTag(template);
		btnUse.setOnClickListener(saveClick);
		return convertView;
	}


	View.OnClickListener previewClick = new View.OnClickListener() {
		public void onClick(View v) {
			CareAlbumTemplate template = (CareAlbumTemplate) v.getTag();
			onPreviewClick(template);
			setTemplateId(template.getId());// 预览默认选择此模版
		}
	};

	/**
	 * This uses the same unpaid-and-priced test as getView, so a row showing the buy button always
	 * goes to payment. Otherwise it toggles the selection: with templateId 7, a click on 7 gives
	 * -1, and a click on 9 gives 9.
	 */
	View.OnClickListener saveClick = new View.OnClickListener() {
		public void onClick(View v) {
			CareAlbumTemplate template = (CareAlbumTemplate) v.getTag();
			// 如果存在此模版的 付费／价格 则需支付
			if (template.getIsPay() == 0 && template.getPrice() != 0) {
				onPayClick(template);
			} else {
				if (templateId != ((CareAlbumTemplate) v.getTag()).getId()) {
					setTemplateId(((CareAlbumTemplate) v.getTag()).getId());
				} else {
					setTemplateId(-1);
				}
			}
			// Redraws all rows so the marker and button text follow templateId; this also runs
			// after onPayClick.
			notifyDataSetChanged();
		}
	};
	
	public int getTemplateId() {
		return templateId;
	}

	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	public abstract void onPreviewClick(CareAlbumTemplate template);

	public abstract void onPayClick(CareAlbumTemplate template);
}
