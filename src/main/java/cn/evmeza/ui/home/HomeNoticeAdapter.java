package cn.evmeza.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allrun.android.utils.DensityUtil;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.DatetimeUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.api.biz.WeiboBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.Weibo;
import cn.evmeza.ui.fragment.BaseFragment;
import cn.evmeza.util.CommonOperation;
import cn.evmeza.util.ui.ImageAct;
import cn.evmeza.util.ui.WeiboContentUtil;
import cn.evmeza.util.ui.image.ImageHolder;
import cn.evmeza.util.ui.image.ImageZoomUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页“通知”列表的 adapter：头像、名字、时间来源、正文、图片、赞和评论数。
 * 点行打开 WeiboDetailAct（请求码 30），点评论打开 CreateWeiboAct 评论（请求码 11）。
 */
public class HomeNoticeAdapter extends ZYAdapter {
	public static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;
	public static final int CONVERT_VIEW_LISTENER_TAG = R.string.sending_weibo;
	public static final int ATTACH_PIC_INDEX_TAG = R.string.app_name;
	public static final int ATTACH_PIC_LISTENER_TAG = R.string.sending_weibo;

	public HomeNoticeAdapter(List<BaseModel> baseModels, Context context) {
		super(baseModels, context);
	}

	public HomeNoticeAdapter(List<BaseModel> baseModels, BaseFragment baseFragment) {
		super(baseModels, baseFragment);
	}

	/**
	 * 列表项布局，子类（作业、活动）各用自己的
	 */
	protected int getItemLayoutId() {
		return R.layout.home_notice_list_item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = View.inflate(context, getItemLayoutId(), null);
			vh = new ViewHolder();
			vh.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			vh.tvUsername = (TextView) convertView.findViewById(R.id.tv_name);
			vh.tvTimeAndFrom = (TextView) convertView.findViewById(R.id.tv_time_and_frome);
			vh.tvContent = (TextView) convertView.findViewById(R.id.tv_weibo_content);
			vh.llAttachPic = (LinearLayout) convertView.findViewById(R.id.ll_attach_pic_cotainer);
			vh.tvLike = (TextView) convertView.findViewById(R.id.tv_wb_action_like);
			vh.tvComment = (TextView) convertView.findViewById(R.id.tv_wb_action_comment);
			convertView.setTag(CONVERT_VIEW_HOLDER_TAG, vh);
		} else {
			vh = (ViewHolder) convertView.getTag(CONVERT_VIEW_HOLDER_TAG);
		}

		Weibo weibo = (Weibo) baseModelList.get(position);
		boolean sending = weibo.getWeiboId() < 0;

		if (vh.ivAvatar != null) {
			ImageHolder.setAvatar(vh.ivAvatar, weibo.getUserface());
			vh.ivAvatar.setTag(weibo);
			vh.ivAvatar.setOnClickListener(avatarListener);
		}
		setText(vh.tvUsername, weibo.getUsername());
		// 负数 id 表示正在发送
		if (sending) {
			if (vh.tvTimeAndFrom != null) {
				vh.tvTimeAndFrom.setText(R.string.sending_weibo);
			}
		} else {
			setText(vh.tvTimeAndFrom, DatetimeUtil.convertDateTime(weibo.getTimestamp()) + "  " + weibo.getFromString());
		}
		if (vh.tvContent != null) {
			WeiboContentUtil.setWeiboDetailContent(context, weibo, vh.tvContent, false);
			vh.tvContent.setTag(CONVERT_VIEW_LISTENER_TAG, weibo);
			vh.tvContent.setOnClickListener(sending ? null : convertViewListener);
		}
		if (vh.llAttachPic != null) {
			setAttachPics(vh.llAttachPic, weibo.getAttachPics(), !sending);
		}
		if (vh.tvLike != null) {
			vh.tvLike.setText("\u3000" + countText(weibo.getLikes()));
			vh.tvLike.setSelected(weibo.hasLike());
			vh.tvLike.setTag(weibo);
			vh.tvLike.setOnClickListener(sending ? null : bottomOperationListener);
		}
		if (vh.tvComment != null) {
			vh.tvComment.setText("\u3000" + countText(weibo.getComment()));
			vh.tvComment.setTag(weibo);
			vh.tvComment.setOnClickListener(sending ? null : bottomOperationListener);
		}

		convertView.setTag(CONVERT_VIEW_LISTENER_TAG, weibo);
		convertView.setOnClickListener(sending ? null : convertViewListener);
		return convertView;
	}

	private static void setText(TextView tv, String text) {
		if (tv != null) {
			tv.setText(text == null ? "" : text);
		}
	}

	/** 超过 99 显示 99+ */
	protected static String countText(int count) {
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

	/**
	 * 从 fragment 创建时结果回到 fragment，否则回到 Activity
	 */
	protected void startForResult(Intent i, int requestCode) {
		if (baseFragment != null) {
			baseFragment.startActivityForResult(i, requestCode);
		} else {
			((Activity) context).startActivityForResult(i, requestCode);
		}
	}

	View.OnClickListener convertViewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (WeiboContentUtil.MyClickableSpan.isWordClicked) {
				return;
			}
			Weibo weibo = (Weibo) v.getTag(CONVERT_VIEW_LISTENER_TAG);
			Intent i = new Intent(context, WeiboDetailAct.class);
			i.putExtra("weibo", weibo);
			startForResult(i, 30);
		}
	};

	View.OnClickListener avatarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Weibo weibo = (Weibo) v.getTag();
			CommonOperation.showUserInfo(weibo.getUid(), weibo.getUsername(), context);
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
	 * 底部的赞、评论
	 */
	View.OnClickListener bottomOperationListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Weibo weibo = (Weibo) v.getTag();
			if (v.getId() == R.id.tv_wb_action_comment) {
				Intent i = new Intent(context, CreateWeiboAct.class);
				i.putExtra(AppConfig.ActionCode.ACTION_KEY, 52);
				i.putExtra("data", weibo);
				startForResult(i, 11);
			} else if (v.getId() == R.id.tv_wb_action_like) {
				changeLikeStatus(weibo);
			}
		}
	};

	/**
	 * 先改界面上的赞，再在后台提交
	 */
	private void changeLikeStatus(final Weibo weibo) {
		final boolean hadLike = weibo.hasLike();
		weibo.setHasLike(!hadLike);
		weibo.setLikes(weibo.getLikes() + (hadLike ? -1 : 1));
		notifyDataSetChanged();

		new BizDataAsyncTask<Void>() {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				if (hadLike) {
					WeiboBiz.unlikeWeibo(weibo.getWeiboId());
				} else {
					WeiboBiz.likeWeibo(weibo.getWeiboId());
				}
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				// 提交失败，恢复原来的状态
				weibo.setHasLike(hadLike);
				weibo.setLikes(weibo.getLikes() + (hadLike ? 1 : -1));
				notifyDataSetChanged();
			}
		}.execute();
	}

	static class ViewHolder {
		ImageView ivAvatar;
		TextView tvUsername;
		TextView tvTimeAndFrom;
		TextView tvContent;
		LinearLayout llAttachPic;
		TextView tvLike;
		TextView tvComment;
	}
}
