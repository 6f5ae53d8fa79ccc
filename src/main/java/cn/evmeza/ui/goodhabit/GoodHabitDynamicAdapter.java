/*
 * List adapter for habit check-in records. getView binds one HabitDynamic per row through the
 * shared HomeNoticeAdapter helpers and attaches two listeners. convertViewListener opens the
 * detail screen for rows, content and comment counts, reading the record from a keyed view tag.
 * bottomOperationListener toggles the like through changeLikeStatus. Rows with a negative id are
 * still being sent and get no listeners.
 */
package cn.evmeza.ui.goodhabit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.DatetimeUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.api.biz.GoodHabitBiz;
import cn.evmeza.model.HabitDynamic;
import cn.evmeza.ui.fragment.BaseFragment;
import cn.evmeza.ui.home.HomeNoticeAdapter;
import cn.evmeza.util.ui.WeiboContentUtil;

import java.util.List;

/**
 * 习惯动态（签到记录）列表的 adapter：头像、名字、时间、习惯名、坚持天数、内容、图片、赞和评论数。
 * 点行或评论数打开 GoodHabitDynamicDetailAct（请求码 30）。
 */
public class GoodHabitDynamicAdapter extends ZYAdapter {
	/**
	 * View.setTag(int, Object) accepts only app resource ids as keys, so string ids are used here.
	 * Two different ids keep the holder and the bound record from overwriting each other on the
	 * same view.
	 */
	public static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;
	public static final int CONVERT_VIEW_LISTENER_TAG = R.string.sending_weibo;

	/** 为 true 时不显示评论按钮（我的记录页） */
	private boolean nocommentbtn = false;

	public GoodHabitDynamicAdapter(List<BaseModel> baseModels, Context context) {
		super(baseModels, context);
	}

	public GoodHabitDynamicAdapter(List<BaseModel> baseModels, BaseFragment baseFragment) {
		super(baseModels, baseFragment);
	}

	public void setNocommentbtn(boolean nocommentbtn) {
		this.nocommentbtn = nocommentbtn;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.habit_dynamic_list_item, null);
			vh = new ViewHolder(convertView);
			convertView.setTag(CONVERT_VIEW_HOLDER_TAG, vh);
		} else {
			vh = (ViewHolder) convertView.getTag(CONVERT_VIEW_HOLDER_TAG);
		}

		HabitDynamic habitDynamic = (HabitDynamic) baseModelList.get(position);
		// A negative id marks a record the server has not yet confirmed. Its clicks are disabled,
		// and its attached pictures are bound with the last flag off.
		boolean sending = habitDynamic.getId() < 0;

		HomeNoticeAdapter.bindHead(context, vh.ivAvatar, vh.tvUsername, vh.tvTimeAndFrom, habitDynamic.getFace(),
				habitDynamic.getUid(), habitDynamic.getUsername(), sending,
				DatetimeUtil.convertDateTime(habitDynamic.getCreateTime()));
		// 习惯名和坚持天数
		HomeNoticeAdapter.setText(vh.tvHabitName, habitDynamic.getHabitName() == null ? ""
				: habitDynamic.getHabitName() + "  坚持" + habitDynamic.getInsistDays() + "天");
		if (vh.tvContent != null) {
			WeiboContentUtil.setHomeWorkDetailContent(context, habitDynamic.getContent(), vh.tvContent, false);
			// Content taps also open the detail, so the content view carries the record under the
			// key that convertViewListener reads.
			vh.tvContent.setTag(CONVERT_VIEW_LISTENER_TAG, habitDynamic);
			vh.tvContent.setOnClickListener(sending ? null : convertViewListener);
		}
		if (vh.llAttachPic != null) {
			HomeNoticeAdapter.setAttachPics(context, vh.llAttachPic, habitDynamic.getAttachPics(), !sending);
		}
		HomeNoticeAdapter.bindCount(vh.tvLike, habitDynamic.getPraise_count(), habitDynamic,
				sending ? null : bottomOperationListener);
		if (vh.tvLike != null) {
			vh.tvLike.setSelected(habitDynamic.isHasLike());
		}
		if (vh.tvComment != null) {
			vh.tvComment.setVisibility(nocommentbtn ? View.GONE : View.VISIBLE);
		}
		// 点评论数打开详情（在那里评论，详情关闭时本行随之更新）
		HomeNoticeAdapter.bindCount(vh.tvComment, habitDynamic.getCommont_count(), habitDynamic,
				sending ? null : convertViewListener);
		// The comment view is tagged after bindCount, so it carries this row's record under the
		// listener key, and a recycled view gets the new record on each bind.
		if (vh.tvComment != null) {
			vh.tvComment.setTag(CONVERT_VIEW_LISTENER_TAG, habitDynamic);
		}

		// Recycled rows are re-tagged and their listener is reset on every bind, so a row that was
		// sending becomes clickable once its id turns positive.
		convertView.setTag(CONVERT_VIEW_LISTENER_TAG, habitDynamic);
		convertView.setOnClickListener(sending ? null : convertViewListener);
		return convertView;
	}

	View.OnClickListener convertViewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Returns without opening the detail while
			// WeiboContentUtil.MyClickableSpan.isWordClicked is set, which lets a tapped word in
			// the content take precedence over the row click.
			if (WeiboContentUtil.MyClickableSpan.isWordClicked) {
				return;
			}
			HabitDynamic habitDynamic = (HabitDynamic) v.getTag(CONVERT_VIEW_LISTENER_TAG);
			Intent i = new Intent(context, GoodHabitDynamicDetailAct.class);
			i.putExtra("habitDynamic", habitDynamic);
			// Started for a result with request code 30, and context must be an Activity for this
			// cast to work.
			ActivityUtil.startActivityForResult((Activity) context, i, 30);
		}
	};

	/**
	 * 底部赞
	 */
	View.OnClickListener bottomOperationListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the record from the view's unkeyed tag, not from CONVERT_VIEW_LISTENER_TAG.
			changeLikeStatus((HabitDynamic) v.getTag());
		}
	};

	private void changeLikeStatus(final HabitDynamic habitDynamic) {
		// apply adjusts the local record: liking a record with praise_count 4 sets hasLike and
		// makes the count 5, and unliking makes it 3. submit sends the like or unlike call for the
		// record's id.
		HomeNoticeAdapter.changeLike(this, habitDynamic.isHasLike(), new HomeNoticeAdapter.LikeAction() {
			@Override
			public void apply(boolean like) {
				habitDynamic.setHasLike(like);
				habitDynamic.setPraise_count(habitDynamic.getPraise_count() + (like ? 1 : -1));
			}

			@Override
			public void submit(boolean like) throws ZYException, BizFailure {
				if (like) {
					GoodHabitBiz.LikeHabitDynamic(habitDynamic.getId());
				} else {
					GoodHabitBiz.UnLikeHabitDynamic(habitDynamic.getId());
				}
			}
		});
	}

	/**
	 * Adds the habit-name, like and comment views to the shared row views. Any of them may be null
	 * when the layout lacks it, which is why getView checks each one.
	 */
	static class ViewHolder extends HomeNoticeAdapter.RowHolder {
		TextView tvHabitName;
		TextView tvLike;
		TextView tvComment;

		ViewHolder(View convertView) {
			super(convertView);
			tvHabitName = (TextView) convertView.findViewById(R.id.tv_habit_name);
			tvLike = (TextView) convertView.findViewById(R.id.tv_wb_action_like);
			tvComment = (TextView) convertView.findViewById(R.id.tv_wb_action_comment);
		}
	}
}
