/*
 * Binds class-post rows for the notice feed and, through its static helpers, for other feed lists.
 * getView reuses a ViewHolder stored on the row view and draws the head, content, pictures and
 * like and comment counts. It stores the Weibo as a tag on the tapped views, so the shared
 * listeners know which post was hit. Posts with a negative id are still sending and get no click
 * listeners. Likes go through changeLike, which updates the row at once and rolls back if the
 * server call fails.
 */
package cn.evmeza.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
 * 文件末尾的 RowHolder 和静态方法是各动态类列表共用的行绑定。
 */
public class HomeNoticeAdapter extends ZYAdapter {
	/**
	 * View.setTag(int, Object) needs keys that are application resource ids, so string resource
	 * ids serve as keys; the holder and the weibo sit under different keys on the same row view.
	 */
	public static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;
	public static final int CONVERT_VIEW_LISTENER_TAG = R.string.sending_weibo;
	/**
	 * These reuse the row tag values but are set only on separately created picture ImageViews, so
	 * they never meet the row's own tags.
	 */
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
			vh = new ViewHolder(convertView);
			convertView.setTag(CONVERT_VIEW_HOLDER_TAG, vh);
		} else {
			vh = (ViewHolder) convertView.getTag(CONVERT_VIEW_HOLDER_TAG);
		}

		Weibo weibo = (Weibo) baseModelList.get(position);
		// 负数 id 表示正在发送
		boolean sending = weibo.getWeiboId() < 0;

		// Time text and source are joined with two spaces.
		bindHead(context, vh.ivAvatar, vh.tvUsername, vh.tvTimeAndFrom, weibo.getUserface(), weibo.getUid(),
				weibo.getUsername(), sending, DatetimeUtil.convertDateTime(weibo.getTimestamp()) + "  " + weibo.getFromString());
		if (vh.tvContent != null) {
			WeiboContentUtil.setWeiboDetailContent(context, weibo, vh.tvContent, false);
			// The content text carries the same tag and listener as the row, so a tap on the text
			// also opens the detail.
			vh.tvContent.setTag(CONVERT_VIEW_LISTENER_TAG, weibo);
			vh.tvContent.setOnClickListener(sending ? null : convertViewListener);
		}
		if (vh.llAttachPic != null) {
			setAttachPics(context, vh.llAttachPic, weibo.getAttachPics(), !sending);
		}
		// A null listener leaves the counter untappable while the post is sending.
		bindCount(vh.tvLike, weibo.getLikes(), weibo, sending ? null : bottomOperationListener);
		if (vh.tvLike != null) {
			// Selected state shows whether the current user has already liked the post.
			vh.tvLike.setSelected(weibo.hasLike());
		}
		bindCount(vh.tvComment, weibo.getComment(), weibo, sending ? null : bottomOperationListener);

		// convertViewListener reads this tag back to find the post.
		convertView.setTag(CONVERT_VIEW_LISTENER_TAG, weibo);
		convertView.setOnClickListener(sending ? null : convertViewListener);
		return convertView;
	}

	/**
	 * 从 fragment 创建时结果回到 fragment，否则回到 Activity
	 */
	protected void startForResult(Intent i, int requestCode) {
		// The fragment is preferred so that its onActivityResult receives request code 30 or 11.
		if (baseFragment != null) {
			baseFragment.startActivityForResult(i, requestCode);
		} else {
			((Activity) context).startActivityForResult(i, requestCode);
		}
	}

	View.OnClickListener convertViewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Set when a tap hit a clickable word in the content, which handles itself; this stops
			// the same tap from also opening the detail.
			if (WeiboContentUtil.MyClickableSpan.isWordClicked) {
				return;
			}
			Weibo weibo = (Weibo) v.getTag(CONVERT_VIEW_LISTENER_TAG);
			Intent i = new Intent(context, WeiboDetailAct.class);
			i.putExtra("weibo", weibo);
			startForResult(i, 30);
		}
	};

	/**
	 * 底部的赞、评论
	 */
	View.OnClickListener bottomOperationListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Plain getTag(), because bindCount stored the Weibo with setTag(Object).
			Weibo weibo = (Weibo) v.getTag();
			if (v.getId() == R.id.tv_wb_action_comment) {
				Intent i = new Intent(context, CreateWeiboAct.class);
				// Action code 52 together with the post under "data" is what CreateWeiboAct
				// receives for commenting on this post.
				i.putExtra(AppConfig.ActionCode.ACTION_KEY, 52);
				i.putExtra("data", weibo);
				startForResult(i, 11);
			} else if (v.getId() == R.id.tv_wb_action_like) {
				changeLikeStatus(weibo);
			}
		}
	};

	private void changeLikeStatus(final Weibo weibo) {
		changeLike(this, weibo.hasLike(), new LikeAction() {
			@Override
			public void apply(boolean like) {
				// With 5 likes, apply(true) gives liked and 6; a failed submit then calls
				// apply(false), giving back 5.
				weibo.setHasLike(like);
				weibo.setLikes(weibo.getLikes() + (like ? 1 : -1));
			}

			@Override
			public void submit(boolean like) throws ZYException, BizFailure {
				if (like) {
					WeiboBiz.likeWeibo(weibo.getWeiboId());
				} else {
					WeiboBiz.unlikeWeibo(weibo.getWeiboId());
				}
			}
		});
	}

	/**
	 * Adds the like and comment counters to the shared row widgets; any of them may be null when a
	 * layout lacks it, and the binders check for that.
	 */
	static class ViewHolder extends RowHolder {
		TextView tvLike;
		TextView tvComment;

		ViewHolder(View convertView) {
			super(convertView);
			tvLike = (TextView) convertView.findViewById(R.id.tv_wb_action_like);
			tvComment = (TextView) convertView.findViewById(R.id.tv_wb_action_comment);
		}
	}

	// ---- 以下是各动态类列表（通知、习惯动态、秀教育、成长、评论转发等）共用的行绑定 ----

	/**
	 * 动态类列表行共有的控件：头像、名字、时间来源、正文、附图。各 adapter 的 ViewHolder 在此上加自己的
	 */
	public static class RowHolder {
		public ImageView ivAvatar;
		public TextView tvUsername;
		public TextView tvTimeAndFrom;
		public TextView tvContent;
		public LinearLayout llAttachPic;

		public RowHolder(View convertView) {
			ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			tvUsername = (TextView) convertView.findViewById(R.id.tv_name);
			tvTimeAndFrom = (TextView) convertView.findViewById(R.id.tv_time_and_frome);
			tvContent = (TextView) convertView.findViewById(R.id.tv_weibo_content);
			llAttachPic = (LinearLayout) convertView.findViewById(R.id.ll_attach_pic_cotainer);
		}
	}

	/** 控件存在时设文字，null 显示为空 */
	public static void setText(TextView tv, String text) {
		if (tv != null) {
			tv.setText(text == null ? "" : text);
		}
	}

	/** 超过 99 显示 99+ */
	public static String countText(int count) {
		// 99 gives "99" and 100 gives "99+".
		return count >= 100 ? "99+" : String.valueOf(count);
	}

	/**
	 * 头像：显示头像，点击打开该用户的资料
	 */
	public static void bindAvatar(final Context context, ImageView ivAvatar, String face, final int uid, final String name) {
		if (ivAvatar == null) {
			return;
		}
		ImageHolder.setAvatar(ivAvatar, face);
		// The listener is replaced on every bind, so a recycled avatar opens the profile of the
		// row's current user.
		ivAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonOperation.showUserInfo(uid, name, context);
			}
		});
	}

	/**
	 * 行头：头像、名字、时间。sending（还在发送）时时间处显示“正在发送”
	 */
	public static void bindHead(Context context, ImageView ivAvatar, TextView tvName, TextView tvTime, String face,
			int uid, String name, boolean sending, String time) {
		bindAvatar(context, ivAvatar, face, uid, name);
		setText(tvName, name);
		if (tvTime != null) {
			// The sending text replaces the given time.
			if (sending) {
				tvTime.setText(R.string.sending_weibo);
			} else {
				tvTime.setText(time == null ? "" : time);
			}
		}
	}

	/**
	 * 底部的计数按钮（赞、评论）：全角空格加个数，tag 为所属条目，listener 为 null 时不响应
	 */
	public static void bindCount(TextView tv, int count, Object tag, View.OnClickListener listener) {
		if (tv != null) {
			// A count of 7 shows a full-width space followed by "7".
			tv.setText("\u3000" + countText(count));
			tv.setTag(tag);
			tv.setOnClickListener(listener);
		}
	}

	/**
	 * 附图一行排开，点图打开 ImageAct（clickable 为 false 时不响应）
	 */
	public static void setAttachPics(Context context, LinearLayout container, ArrayList<AttachPic> pics, boolean clickable) {
		// Clickable rows use ATTACH_PIC_LISTENER; pictures are center-cropped and get no
		// placeholder.
		setAttachPics(context, container, pics, clickable ? ATTACH_PIC_LISTENER : null, ImageView.ScaleType.CENTER_CROP, 0);
	}

	/**
	 * 附图一行排开，每张 ATTACH_PIC_MAX_SIZE 见方，间隔 10dp；没有图时隐藏 container
	 * @param listener 点图的动作，图上 tag 有序号和整组图，null 时不响应
	 * @param defaultRes 加载前先显示的图，0 为不设
	 */
	public static void setAttachPics(Context context, LinearLayout container, ArrayList<AttachPic> pics,
			View.OnClickListener listener, ImageView.ScaleType scaleType, int defaultRes) {
		// Containers are reused by recycled rows, so old pictures are removed first.
		container.removeAllViews();
		if (pics == null || pics.isEmpty()) {
			container.setVisibility(View.GONE);
			return;
		}
		container.setVisibility(View.VISIBLE);
		for (int i = 0; i < pics.size(); i++) {
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(scaleType);
			imageView.setFocusable(false);
			// Each image carries its index and the whole list, so one shared listener can open the
			// viewer at the right picture.
			imageView.setTag(ATTACH_PIC_INDEX_TAG, i);
			imageView.setTag(ATTACH_PIC_LISTENER_TAG, pics);
			imageView.setOnClickListener(listener);
			if (defaultRes != 0) {
				imageView.setImageResource(defaultRes);
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
			// The first picture has no left margin, and each later one sits 10dp after the
			// previous.
			lp.setMargins(i == 0 ? 0 : DensityUtil.dip2px(context, 10), 0, 0, 0);
			container.addView(imageView, lp);
			// Loads the middle-size thumbnail url after the view is added.
			ImageHolder.setThumbImage(imageView, pics.get(i).getThumbMiddleUrl());
		}
	}

	/**
	 * 点附图看大图的 Intent：从第几张开始和整组图都取自图上的 tag
	 */
	@SuppressWarnings("unchecked")
	public static Intent attachPicIntent(View v) {
		Intent i = new Intent(v.getContext(), ImageAct.class);
		// The keys "index" and "pics" read back the same tags that setAttachPics stored.
		i.putExtra("index", (Integer) v.getTag(ATTACH_PIC_INDEX_TAG));
		i.putParcelableArrayListExtra("pics", (ArrayList<AttachPic>) v.getTag(ATTACH_PIC_LISTENER_TAG));
		return i;
	}

	/** 点附图：打开 ImageAct */
	public static final View.OnClickListener ATTACH_PIC_LISTENER = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			v.getContext().startActivity(attachPicIntent(v));
		}
	};

	/**
	 * 赞的两步：apply 改条目上的赞状态和赞数，submit 提交到服务器
	 */
	public interface LikeAction {
		void apply(boolean like);

		void submit(boolean like) throws ZYException, BizFailure;
	}

	/**
	 * 先改界面上的赞，再在后台提交；提交失败时恢复原来的状态
	 */
	public static void changeLike(final BaseAdapter adapter, final boolean hadLike, final LikeAction action) {
		// The UI flips first, before the server has answered.
		action.apply(!hadLike);
		adapter.notifyDataSetChanged();

		new BizDataAsyncTask<Void>() {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				// !hadLike is the target state, the same value passed to apply above.
				action.submit(!hadLike);
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				// 提交失败，恢复原来的状态
				action.apply(hadLike);
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}
}
