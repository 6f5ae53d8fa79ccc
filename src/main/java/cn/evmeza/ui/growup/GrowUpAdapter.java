/*
 * Adapter for one month of growth records. merge combines the teacher and parent records newest
 * first and hands the list to ZYAdapter. getItemViewType chooses the row layout from the growup
 * type, and getView binds the date, text and pictures. deleteListener asks for confirmation with
 * PromptOkCancel and deletes through CareBiz in a BizDataAsyncTask. It then removes the record
 * locally and calls deleteCare.
 */
package cn.evmeza.ui.growup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.api.biz.CareBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.Care;
import cn.evmeza.ui.fragment.BaseFragment;
import cn.evmeza.ui.home.HomeNoticeAdapter;
import cn.evmeza.util.ui.PromptOkCancel;
import cn.evmeza.util.ui.WeiboContentUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 成长树一个月的记录：老师和家长的记录按时间倒序排在一起，老师的、家长的各用自己的布局。
 * 长按家长记录可删除，删除成功后调用 deleteCare(position)，由宿主重新加载。
 */
public class GrowUpAdapter extends ZYAdapter {
	/**
	 * A resource id used as the key for the holder tag, since keyed tags require app resource ids.
	 */
	private static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;
	private static final int TYPE_TEACHER = 0;
	private static final int TYPE_PARENT = 1;

	public GrowUpAdapter(List<BaseModel> teacherCares, List<BaseModel> parentCares, BaseFragment baseFragment) {
		super(merge(teacherCares, parentCares), baseFragment);
	}

	public GrowUpAdapter(List<BaseModel> teacherCares, List<BaseModel> parentCares, Context context) {
		super(merge(teacherCares, parentCares), context);
	}

	/**
	 * Either list may be null. The sort is descending by timestamp, so 200 comes before 100.
	 * Collections.sort is stable, so on equal timestamps teacher records stay ahead of parent
	 * ones.
	 */
	private static List<BaseModel> merge(List<BaseModel> teacherCares, List<BaseModel> parentCares) {
		List<BaseModel> all = new ArrayList<BaseModel>();
		if (teacherCares != null) {
			all.addAll(teacherCares);
		}
		if (parentCares != null) {
			all.addAll(parentCares);
		}
		Collections.sort(all, new Comparator<BaseModel>() {
			@Override
			public int compare(BaseModel a, BaseModel b) {
				return Integer.valueOf(((Care) b).getTimestamp()).compareTo(((Care) a).getTimestamp());
			}
		});
		return all;
	}

	/**
	 * 删除成功后调用，宿主覆盖后重新加载
	 */
	protected void deleteCare(int position) {
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Care care = (Care) baseModelList.get(position);
		// Anything other than exactly "teacher", including null, uses the parent layout.
		return "teacher".equals(care.getGrowupType()) ? TYPE_TEACHER : TYPE_PARENT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			// The layout depends on the row type. Because getViewTypeCount returns 2, the list
			// recycles views only within one type, so a reused holder matches its layout.
			convertView = View.inflate(context, getItemViewType(position) == TYPE_TEACHER
					? R.layout.growup_care_child_list_item_teacher : R.layout.growup_care_child_list_item_parent, null);
			vh = new ViewHolder();
			vh.tvDate = (TextView) convertView.findViewById(R.id.textViewDate);
			vh.tvContent = (TextView) convertView.findViewById(R.id.tv_weibo_content);
			vh.llAttachPic = (LinearLayout) convertView.findViewById(R.id.ll_attach_pic_cotainer);
			convertView.setTag(CONVERT_VIEW_HOLDER_TAG, vh);
		} else {
			vh = (ViewHolder) convertView.getTag(CONVERT_VIEW_HOLDER_TAG);
		}

		Care care = (Care) baseModelList.get(position);
		String content = care.getContent() == null ? "" : care.getContent();
		if (vh.tvDate != null) {
			// A negative id is a record still being published, so "sending" is shown instead of a
			// date.
			if (care.getCareId() < 0) {
				vh.tvDate.setText(R.string.sending_weibo);
			} else {
				// The timestamp is in seconds. Multiplying by 1000L in long avoids int overflow,
				// since 1500000000 times 1000 does not fit in an int.
				vh.tvDate.setText(new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(care.getTimestamp() * 1000L)));
			}
		}
		if (vh.tvContent != null) {
			vh.tvContent.setVisibility(content.length() == 0 ? View.GONE : View.VISIBLE);
			WeiboContentUtil.setHomeWorkDetailContent(context, content, vh.tvContent, false);
		}
		if (vh.llAttachPic != null) {
			HomeNoticeAdapter.setAttachPics(context, vh.llAttachPic, care.getAttachPics(), true);
		}

		// The position is stored under a keyed tag so the shared deleteListener knows which row
		// was pressed.
		convertView.setTag(R.string.sending_weibo, position);
		// Only confirmed parent records, with an id above 0, can be deleted. A recycled view has
		// its old listener cleared in every other case.
		if (getItemViewType(position) == TYPE_PARENT && care.getCareId() > 0) {
			convertView.setOnLongClickListener(deleteListener);
		} else {
			convertView.setOnLongClickListener(null);
		}
		return convertView;
	}

	/**
	 * 长按家长记录：确认后删除
	 */
	View.OnLongClickListener deleteListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			final int position = (Integer) v.getTag(R.string.sending_weibo);
			final Care care = (Care) baseModelList.get(position);
			new PromptOkCancel(context) {
				@Override
				protected void onOk() {
					new BizDataAsyncTask<Void>() {
						@Override
						protected Void doExecute() throws ZYException, BizFailure {
							CareBiz.deleteCare(care.getCareId(), App.getCurrentUser().getDefaultOrgId(),
									App.getCurrentUser().getDefaultStudent().getStudentId());
							return null;
						}

						@Override
						protected void onExecuteSucceeded(Void result) {
							// The record is removed by object rather than by position, so the
							// right record goes even if the list has shifted. The position is only
							// passed on to deleteCare.
							baseModelList.remove(care);
							notifyDataSetChanged();
							deleteCare(position);
						}
					}.execute();
				}
			}.show(R.string.prompt, R.string.confirm_delete_this_care);
			// Returning true consumes the long press.
			return true;
		}
	};

	static class ViewHolder {
		TextView tvDate;
		TextView tvContent;
		LinearLayout llAttachPic;
	}
}
