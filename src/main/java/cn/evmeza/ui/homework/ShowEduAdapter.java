package cn.evmeza.ui.homework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.DensityUtil;
import cn.allrun.java.utils.DatetimeUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.ShowEdu;
import cn.evmeza.util.CommonOperation;
import cn.evmeza.util.ui.ImageAct;
import cn.evmeza.util.ui.image.ImageHolder;
import cn.evmeza.util.ui.image.ImageZoomUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 秀教育话题列表的 adapter：头像、名字、时间来源、主题、正文、图片、回复数。
 * 点行打开 ShowEduDetailAct（extra showedu，请求码 33）。
 */
public class ShowEduAdapter extends ZYAdapter {
	public static final int ATTACH_PIC_INDEX_TAG = R.string.app_name;
	public static final int ATTACH_PIC_LISTENER_TAG = R.string.sending_weibo;

	public ShowEduAdapter(List<BaseModel> baseModels, Context context) {
		super(baseModels, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.show_edu_list_item, null);
			vh = new ViewHolder();
			vh.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			vh.tvUsername = (TextView) convertView.findViewById(R.id.tv_name);
			vh.tvTimeAndFrom = (TextView) convertView.findViewById(R.id.tv_time_and_frome);
			vh.tvTopic = (TextView) convertView.findViewById(R.id.tv_showedu_topic);
			vh.tvContent = (TextView) convertView.findViewById(R.id.tv_weibo_content);
			vh.llAttachPic = (LinearLayout) convertView.findViewById(R.id.ll_attach_pic_cotainer);
			vh.tvReplyCount = (TextView) convertView.findViewById(R.id.tv_wb_action_comment);
			convertView.setTag(CONVERTVIEW_VIEWHOLDER_TAG, vh);
		} else {
			vh = (ViewHolder) convertView.getTag(CONVERTVIEW_VIEWHOLDER_TAG);
		}

		ShowEdu showEdu = (ShowEdu) baseModelList.get(position);
		// 负数 id 表示正在发送，不能打开详情
		boolean sending = showEdu.getShowEduId() < 0;

		if (vh.ivAvatar != null) {
			ImageHolder.setAvatar(vh.ivAvatar, showEdu.getUserface());
			vh.ivAvatar.setTag(showEdu);
			vh.ivAvatar.setOnClickListener(avatarListener);
		}
		setText(vh.tvUsername, showEdu.getUsername());
		if (vh.tvTimeAndFrom != null) {
			if (sending) {
				vh.tvTimeAndFrom.setText(R.string.sending_weibo);
			} else {
				vh.tvTimeAndFrom.setText(DatetimeUtil.convertDateTime(showEdu.getTimestamp()) + "  "
						+ showEdu.getFromString());
			}
		}
		if (vh.tvTopic != null) {
			String topic = showEdu.getTopic();
			if (topic == null || topic.trim().length() == 0) {
				vh.tvTopic.setVisibility(View.GONE);
			} else {
				vh.tvTopic.setVisibility(View.VISIBLE);
				vh.tvTopic.setText(topic);
			}
		}
		setText(vh.tvContent, showEdu.getContent());
		if (vh.llAttachPic != null) {
			setAttachPics(vh.llAttachPic, showEdu.getAttachPics(), !sending);
		}
		setText(vh.tvReplyCount, "\u3000" + showEdu.getShowEduReplyCount());

		convertView.setTag(CONVERTVIEW_CLICKLISTENER_TAG, showEdu);
		convertView.setOnClickListener(sending ? null : convertViewListener);
		return convertView;
	}

	private static void setText(TextView tv, String text) {
		if (tv != null) {
			tv.setText(text == null ? "" : text);
		}
	}

	private void setAttachPics(LinearLayout container, ArrayList<AttachPic> pics, boolean clickable) {
		container.removeAllViews();
		if (pics == null || pics.isEmpty()) {
			container.setVisibility(View.GONE);
			return;
		}
		container.setVisibility(View.VISIBLE);
		for (int i = 0; i < pics.size(); i++) {
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setFocusable(false);
			imageView.setTag(ATTACH_PIC_INDEX_TAG, i);
			imageView.setTag(ATTACH_PIC_LISTENER_TAG, pics);
			imageView.setOnClickListener(clickable ? attachPicListener : null);
			imageView.setImageResource(R.drawable.default_attach_image);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ImageZoomUtil.ATTACH_PIC_MAX_SIZE,
					ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
			lp.setMargins(i == 0 ? 0 : DensityUtil.dip2px(context, 10), 0, 0, 0);
			container.addView(imageView, lp);
			ImageHolder.setThumbImage(imageView, pics.get(i).getThumbMiddleUrl());
		}
	}

	View.OnClickListener convertViewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShowEdu showEdu = (ShowEdu) v.getTag(CONVERTVIEW_CLICKLISTENER_TAG);
			Intent i = new Intent(context, ShowEduDetailAct.class);
			i.putExtra("showedu", showEdu);
			if (context instanceof Activity) {
				ActivityUtil.startActivityForResult((Activity) context, i, 33);
			} else {
				ActivityUtil.startActivity(context, i);
			}
		}
	};

	View.OnClickListener avatarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShowEdu showEdu = (ShowEdu) v.getTag();
			CommonOperation.showUserInfo(showEdu.getUid(), showEdu.getUsername(), context);
		}
	};

	View.OnClickListener attachPicListener = new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			Intent i = new Intent(context, ImageAct.class);
			i.putExtra("index", (Integer) v.getTag(ATTACH_PIC_INDEX_TAG));
			i.putParcelableArrayListExtra("pics", (ArrayList<AttachPic>) v.getTag(ATTACH_PIC_LISTENER_TAG));
			ActivityUtil.startActivity(context, i);
		}
	};

	private static class ViewHolder {
		ImageView ivAvatar;
		TextView tvUsername;
		TextView tvTimeAndFrom;
		TextView tvTopic;
		TextView tvContent;
		LinearLayout llAttachPic;
		TextView tvReplyCount;
	}
}
