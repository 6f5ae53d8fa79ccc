package cn.evmeza.ui.goodhabit;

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
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.DatetimeUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.api.biz.GoodHabitBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.HabitDynamic;
import cn.evmeza.ui.fragment.BaseFragment;
import cn.evmeza.ui.home.CreateWeiboAct;
import cn.evmeza.util.CommonOperation;
import cn.evmeza.util.ui.ImageAct;
import cn.evmeza.util.ui.WeiboContentUtil;
import cn.evmeza.util.ui.image.ImageHolder;
import cn.evmeza.util.ui.image.ImageZoomUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 习惯动态（签到记录）列表的 adapter：头像、名字、时间、习惯名、坚持天数、内容、图片、赞和评论数。
 * 点行打开 GoodHabitDynamicDetailAct（请求码 30）。
 */
public class GoodHabitDynamicAdapter extends ZYAdapter {
	public static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;
	public static final int CONVERT_VIEW_LISTENER_TAG = R.string.sending_weibo;
	public static final int ATTACH_PIC_INDEX_TAG = R.string.app_name;
	public static final int ATTACH_PIC_LISTENER_TAG = R.string.sending_weibo;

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
			vh = new ViewHolder();
			vh.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			vh.tvUsername = (TextView) convertView.findViewById(R.id.tv_name);
			vh.tvTimeAndFrom = (TextView) convertView.findViewById(R.id.tv_time_and_frome);
			vh.tvHabitName = (TextView) convertView.findViewById(R.id.tv_habit_name);
			vh.tvContent = (TextView) convertView.findViewById(R.id.tv_weibo_content);
			vh.llAttachPic = (LinearLayout) convertView.findViewById(R.id.ll_attach_pic_cotainer);
			vh.tvLike = (TextView) convertView.findViewById(R.id.tv_wb_action_like);
			vh.tvComment = (TextView) convertView.findViewById(R.id.tv_wb_action_comment);
			convertView.setTag(CONVERT_VIEW_HOLDER_TAG, vh);
		} else {
			vh = (ViewHolder) convertView.getTag(CONVERT_VIEW_HOLDER_TAG);
		}

		HabitDynamic habitDynamic = (HabitDynamic) baseModelList.get(position);
		boolean sending = habitDynamic.getId() < 0;

		if (vh.ivAvatar != null) {
			ImageHolder.setAvatar(vh.ivAvatar, habitDynamic.getFace());
			vh.ivAvatar.setTag(habitDynamic);
			vh.ivAvatar.setOnClickListener(avatarListener);
		}
		setText(vh.tvUsername, habitDynamic.getUsername());
		if (vh.tvTimeAndFrom != null) {
			if (sending) {
				vh.tvTimeAndFrom.setText(R.string.sending_weibo);
			} else {
				vh.tvTimeAndFrom.setText(DatetimeUtil.convertDateTime(habitDynamic.getCreateTime()));
			}
		}
		// 习惯名和坚持天数
		setText(vh.tvHabitName, habitDynamic.getHabitName() == null ? ""
				: habitDynamic.getHabitName() + "  坚持" + habitDynamic.getInsistDays() + "天");
		if (vh.tvContent != null) {
			WeiboContentUtil.setHomeWorkDetailContent(context, habitDynamic.getContent(), vh.tvContent, false);
			vh.tvContent.setTag(CONVERT_VIEW_LISTENER_TAG, habitDynamic);
			vh.tvContent.setOnClickListener(sending ? null : convertViewListener);
		}
		if (vh.llAttachPic != null) {
			setAttachPics(vh.llAttachPic, habitDynamic.getAttachPics(), !sending);
		}
		if (vh.tvLike != null) {
			vh.tvLike.setText("\u3000" + countText(habitDynamic.getPraise_count()));
			vh.tvLike.setSelected(habitDynamic.isHasLike());
			vh.tvLike.setTag(habitDynamic);
			vh.tvLike.setOnClickListener(sending ? null : bottomOperationListener);
		}
		if (vh.tvComment != null) {
			vh.tvComment.setVisibility(nocommentbtn ? View.GONE : View.VISIBLE);
			vh.tvComment.setText("\u3000" + countText(habitDynamic.getCommont_count()));
			vh.tvComment.setTag(habitDynamic);
			vh.tvComment.setOnClickListener(sending ? null : bottomOperationListener);
		}

		convertView.setTag(CONVERT_VIEW_LISTENER_TAG, habitDynamic);
		convertView.setOnClickListener(sending ? null : convertViewListener);
		return convertView;
	}

	private static void setText(TextView tv, String text) {
		if (tv != null) {
			tv.setText(text == null ? "" : text);
		}
	}

	private static String countText(int count) {
		return count >= 100 ? "99+" : String.valueOf(count);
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
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setFocusable(false);
			imageView.setTag(ATTACH_PIC_INDEX_TAG, i);
			imageView.setTag(ATTACH_PIC_LISTENER_TAG, pics);
			imageView.setOnClickListener(clickable ? attachPicListener : null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
			lp.setMargins(i == 0 ? 0 : DensityUtil.dip2px(context, 10), 0, 0, 0);
			container.addView(imageView, lp);
			ImageHolder.setThumbImage(imageView, pics.get(i).getThumbMiddleUrl());
		}
	}

	View.OnClickListener convertViewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (WeiboContentUtil.MyClickableSpan.isWordClicked) {
				return;
			}
			HabitDynamic habitDynamic = (HabitDynamic) v.getTag(CONVERT_VIEW_LISTENER_TAG);
			Intent i = new Intent(context, GoodHabitDynamicDetailAct.class);
			i.putExtra("habitDynamic", habitDynamic);
			ActivityUtil.startActivityForResult((Activity) context, i, 30);
		}
	};

	View.OnClickListener avatarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HabitDynamic habitDynamic = (HabitDynamic) v.getTag();
			CommonOperation.showUserInfo(habitDynamic.getUid(), habitDynamic.getUsername(), context);
		}
	};

	View.OnClickListener attachPicListener = new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			Intent i = new Intent(context, ImageAct.class);
			i.putExtra("index", (Integer) v.getTag(ATTACH_PIC_INDEX_TAG));
			i.putParcelableArrayListExtra("pics", (ArrayList<AttachPic>) v.getTag(ATTACH_PIC_LISTENER_TAG));
			context.startActivity(i);
		}
	};

	/**
	 * 底部评论、赞
	 */
	View.OnClickListener bottomOperationListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HabitDynamic habitDynamic = (HabitDynamic) v.getTag();
			if (v.getId() == R.id.tv_wb_action_comment) {
				Intent i = new Intent(context, CreateWeiboAct.class);
				i.putExtra(AppConfig.ActionCode.ACTION_KEY, 103);
				i.putExtra("isHabitDynamic", habitDynamic);
				ActivityUtil.startActivityForResult((Activity) context, i, 103);
			} else if (v.getId() == R.id.tv_wb_action_like) {
				changeLikeStatus(habitDynamic);
			}
		}
	};

	private void changeLikeStatus(final HabitDynamic habitDynamic) {
		final boolean hadLike = habitDynamic.isHasLike();
		habitDynamic.setHasLike(!hadLike);
		habitDynamic.setPraise_count(habitDynamic.getPraise_count() + (hadLike ? -1 : 1));
		notifyDataSetChanged();

		new BizDataAsyncTask<Void>() {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				if (hadLike) {
					GoodHabitBiz.UnLikeHabitDynamic(habitDynamic.getId());
				} else {
					GoodHabitBiz.LikeHabitDynamic(habitDynamic.getId());
				}
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				habitDynamic.setHasLike(hadLike);
				habitDynamic.setPraise_count(habitDynamic.getPraise_count() + (hadLike ? 1 : -1));
				notifyDataSetChanged();
			}
		}.execute();
	}

	static class ViewHolder {
		ImageView ivAvatar;
		TextView tvUsername;
		TextView tvTimeAndFrom;
		TextView tvHabitName;
		TextView tvContent;
		LinearLayout llAttachPic;
		TextView tvLike;
		TextView tvComment;
	}
}
