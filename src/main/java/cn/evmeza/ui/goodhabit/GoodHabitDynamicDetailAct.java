/*
 * Shows one habit dynamic taken from the launching intent: its author, habit name with insisted
 * days, text, pictures, and two tabs (comments and likes) whose lists load only when first shown.
 * Scroll callbacks show a sticky copy of the tab bar once the real bar reaches the scroll view's
 * top, and both bars always get the same selection and count text. Likes change the model before
 * the server call, new comments come back through onActivityResult, and refresh broadcasts replace
 * the model. Any such change sets ifSendBor, and onPreFinish then broadcasts the updated dynamic
 * to the list screen.
 */
package cn.evmeza.ui.goodhabit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.DatetimeUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.GoodHabitBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.Comment;
import cn.evmeza.model.HabitDynamic;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.home.CreateWeiboAct;
import cn.evmeza.ui.home.action.WeiboActionContentAdapter;
import cn.evmeza.ui.home.action.WeiboCommentAdapter;
import cn.evmeza.ui.home.action.WeiboDetailScrollView;
import cn.evmeza.ui.home.action.WeiboLikedUserAdapter;
import cn.evmeza.ui.home.action.XXListView;
import cn.evmeza.util.WeiboMoreOperationUtil;
import cn.evmeza.util.ui.ImageAct;
import cn.evmeza.util.ui.image.ImageHolder;
import cn.evmeza.widget.NineGridLayout;

import java.util.ArrayList;
import java.util.List;

public class GoodHabitDynamicDetailAct extends BaseReceiverAct
		implements View.OnClickListener, WeiboDetailScrollView.OnScrollingListener,
		WeiboDetailScrollView.onScrolledToBottomListener,
		WeiboActionContentAdapter.WeiboActionCountChangedListener {

	/**
	 * curSelectedTabViewId stays 0 until the first switchView call, which is how switchView knows
	 * there is no previous tab to deselect; stickyTabHeaderIndex is the scroll view's on-screen
	 * top, measured after layout.
	 */
	private int curSelectedTabViewId, stickyTabHeaderIndex;
	private TextView curSelectedTabView;
	private TextView curSelectedTabViewInSticky;
	/**
	 * The cur* fields describe the tab currently shown and are shared by switchView,
	 * onScrolledToBottom and the like task's success callback.
	 */
	private LinearLayout curDisplayedContentView;
	private XXListView curDisplayedListView;
	private BaseAdapter curAdapter;

	private HabitDynamic habitDynamic;
	private List<BaseModel> commentList = new ArrayList<BaseModel>();
	private List<BaseModel> likeUserList = new ArrayList<BaseModel>();
	private WeiboCommentAdapter commentAdapter;
	private WeiboLikedUserAdapter likeAdapter;

	private TextView tvActionLike;
	private RelativeLayout mRelativeComment;
	private RelativeLayout mRelativeLike;
	private ImageView mImageLike;
	private TextView tvHabitName;

	private WeiboDetailScrollView scrollView;
	private LinearLayout llTabContainer, llCommentContent, llLikeContent,
			llSticky;
	private TextView tvCommentTab, tvLikeTab, tvCommentTabInSticky,
			tvLikeTabInSticky;
	/**
	 * Reused on every scroll callback so getLocationInWindow does not allocate a new array each
	 * time.
	 */
	private int[] tabLocation = new int[2];
	private GoodHabitDynamicCommentListView lvComment;
	private GoodHabitDynamicLikedUserListView lvLike;
	private BizDataAsyncTask<Void> likeTask;
	/**
	 * Null until something changes; onPreFinish only broadcasts when it is true.
	 */
	private Boolean ifSendBor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.habit_dynamic_detail_fragment);
		Intent i = getIntent();

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onFeedback(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("evmeza.action.refresh.dynamicdetail");
		// From API 33 the receiver is registered as not exported, so only broadcasts sent from
		// this app reach it; older platforms use the overload without flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}

		// Without the extra the screen closes at once. initView must run before init, because init
		// uses tvActionLike, mImageLike and the tab views that initView looks up.
		if (i.hasExtra("habitDynamic")) {
			habitDynamic = (HabitDynamic) i.getParcelableExtra("habitDynamic");
			initView();
			init();
			findViewById(R.id.btn_back).setOnClickListener(this);

			// Posted so it runs after layout, when getLocationOnScreen returns real coordinates;
			// the stored y becomes the threshold that onScrolling compares against.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					int[] l = new int[2];
					scrollView.getLocationOnScreen(l);
					stickyTabHeaderIndex = l[1];
					switchView(R.id.tv_comment_tab);// 默认选择评论
				}
			});

		} else {
			finishWithAnim();
		}

	}

	/**
	 * Looks up views and wires listeners, passing the dynamic to both list views and both
	 * adapters; the adapters are created here but only attached to their lists in switchView.
	 */
	private void initView() {
		waitingView = (WaitingView) findViewById(WaitingView.WAITING_VIEW_ID);

		llTabContainer = (LinearLayout) findViewById(R.id.ll_tab_container);
		scrollView = (WeiboDetailScrollView) findViewById(R.id.scroll_view);
		scrollView.setOnScrollingListener(this);
		scrollView.setOnScrolledToBottomListener(this);
		// The tab ids exist both in the in-content tab bar and in the sticky bar, so each lookup
		// is scoped to its parent to get two distinct views.
		tvCommentTab = (TextView) llTabContainer
				.findViewById(R.id.tv_comment_tab);// 评论
		tvLikeTab = (TextView) llTabContainer.findViewById(R.id.tv_like_tab);// 赞

		llSticky = (LinearLayout) findViewById(R.id.ll_sticky);
		tvCommentTabInSticky = (TextView) llSticky
				.findViewById(R.id.tv_comment_tab);// 评论
		tvLikeTabInSticky = (TextView) llSticky.findViewById(R.id.tv_like_tab);// 赞

		llCommentContent = (LinearLayout) findViewById(R.id.ll_comment);
		llLikeContent = (LinearLayout) findViewById(R.id.ll_like);

		lvComment = (GoodHabitDynamicCommentListView) findViewById(R.id.lv_comment);// 评论
		lvComment.setHabitDynamic(habitDynamic);
		mRelativeComment = (RelativeLayout) findViewById(R.id.relative_comment);
		mRelativeComment.setOnClickListener(this);
		mRelativeLike = (RelativeLayout) findViewById(R.id.relative_like);
		mRelativeLike.setOnClickListener(this);
		mImageLike = (ImageView) findViewById(R.id.image_like);

		// Tab text is the label followed directly by the count, for example the comment label plus
		// 5.
		String commentTabStr = getString(R.string.comment)
				+ habitDynamic.getCommont_count();
		tvCommentTab.setText(commentTabStr);

		// A comment-list refresh that fails with code 00022 closes the screen; any other failure
		// code is ignored here.
		lvComment
				.setRefreshFailueListener(new XXListView.onRefreshFailueListener() {
					@Override
					public void onRefreshFailue(BizFailure failure) {
						String code = failure.getCode();
						if ("00022".equals(code)) {
							finishWithAnim();
						}
					}
				});

		lvLike = (GoodHabitDynamicLikedUserListView) findViewById(R.id.lv_like);// 赞
		lvLike.setHabitDynamic(habitDynamic);
		tvActionLike = (TextView) findViewById(R.id.tv_action_like);

		commentAdapter = new WeiboCommentAdapter(commentList, this);
		commentAdapter.setHabitDynamic(habitDynamic);
		// The comment adapter reports comment removals back through onActionCountChanged.
		commentAdapter.setWeiboActionCountChangedListener(this);
		likeAdapter = new WeiboLikedUserAdapter(likeUserList, this);
		likeAdapter.setHabitDynamic(habitDynamic);

	}

	/**
	 * Fills the header from the model and sets the initial like state and counts.
	 */
	private void init() {

		ImageView ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
		ImageHolder.setAvatar(ivAvatar, habitDynamic.getFace());
		ivAvatar.setOnClickListener(this);

		TextView tvName = (TextView) findViewById(R.id.tv_name);
		tvName.setText(habitDynamic.getUsername());

		tvHabitName = (TextView) findViewById(R.id.tv_habit_name);
		// The text is built as HTML so that only the day count, after two non-breaking spaces,
		// gets the colour.
		String days = "<font color='#0099ff'>" + "&nbsp;&nbsp;"
				+ habitDynamic.getInsistDays() + "天" + "</font>";
		tvHabitName.setText(Html.fromHtml("坚持" + " #" + habitDynamic.getHabitName()
				+ "#" + days));

		TextView tvTimeAndFrom = (TextView) findViewById(R.id.tv_time_and_frome);
		tvTimeAndFrom.setText(DatetimeUtil.convertDateTime(habitDynamic
				.getCreateTime()) + " " + habitDynamic.getFromString());
		TextView tvWeiboContent = (TextView) findViewById(R.id.tv_weibo_content);
		tvWeiboContent.setText(habitDynamic.getContent());
		tvWeiboContent.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				WeiboMoreOperationUtil.copyDialog(GoodHabitDynamicDetailAct.this, habitDynamic
								.getContent());
				return true;
			}
		});
		Button btnShowDetail = (Button) findViewById(R.id.btn_show_detail);
		btnShowDetail.setVisibility(View.GONE);

		NineGridLayout hsAttachPicModule = (NineGridLayout) findViewById(R.id.hs_attach_pic_module);
		// An empty picture list hides the grid entirely rather than leaving empty space.
		if (habitDynamic.getAttachPics().size() > 0) {
			hsAttachPicModule.setVisibility(View.VISIBLE);
			hsAttachPicModule.setImagesData(habitDynamic.getAttachPics());
		} else {
			hsAttachPicModule.setVisibility(View.GONE);
		}

		TextView tvActionTranspond = (TextView) findViewById(R.id.tv_action_transpond);
		tvActionTranspond.setOnClickListener(this);
		TextView view = (TextView) findViewById(R.id.tv_action_comment);

		tvActionLike.setSelected(habitDynamic.isHasLike());
		mImageLike.setSelected(habitDynamic.isHasLike());
		updateWeiboActionCountViews();

		tvCommentTab.setOnClickListener(this);
		tvCommentTabInSticky.setOnClickListener(this);
		tvLikeTab.setOnClickListener(this);
		tvLikeTabInSticky.setOnClickListener(this);

	}

	/**
	 * Selecting the already selected tab reloads that list from the start, first bringing the
	 * in-content tab bar back into view if the sticky bar is showing. Selecting the other tab
	 * hides the old content, marks the new tab in both bars, and attaches the adapter and loads
	 * only on its first display.
	 */
	private void switchView(int clickedViewId) {
		if (curSelectedTabViewId != 0) {
			if (curSelectedTabViewId == clickedViewId) {
				if (llSticky.getVisibility() == View.VISIBLE) {
					scrollView.requestChildFocus(scrollView.getChildAt(0),
							llTabContainer);
				}
				if (curDisplayedListView == lvComment) {
					// Resetting both paging ids to 0 makes refreshNew fetch from the newest item
					// instead of continuing from the previous page.
					lvComment.setSince_id(0);
					lvComment.setMax_id(0);
					curDisplayedListView = lvComment;
				} else if (curDisplayedListView == lvLike) {
					lvLike.setSince_id(0);
					lvLike.setMax_id(0);
					curDisplayedListView = lvLike;
				}

				curDisplayedListView.refreshNew();
				return;
			}
			curSelectedTabView.setSelected(false);
			curSelectedTabViewInSticky.setSelected(false);
			curDisplayedContentView.setVisibility(View.GONE);
		}

		curSelectedTabViewId = clickedViewId;
		switch (curSelectedTabViewId) {
		case R.id.tv_comment_tab:
			curSelectedTabView = tvCommentTab;
			curSelectedTabViewInSticky = tvCommentTabInSticky;
			curDisplayedContentView = llCommentContent;
			curDisplayedListView = lvComment;
			curAdapter = commentAdapter;

			tvCommentTab.setSelected(true);
			tvLikeTab.setSelected(false);
			break;
		case R.id.tv_like_tab:
			curSelectedTabView = tvLikeTab;
			curSelectedTabViewInSticky = tvLikeTabInSticky;
			curDisplayedContentView = llLikeContent;
			curDisplayedListView = lvLike;
			curAdapter = likeAdapter;

			tvCommentTab.setSelected(false);
			tvLikeTab.setSelected(true);
			break;
		}
		curSelectedTabView.setSelected(true);
		curSelectedTabViewInSticky.setSelected(true);
		curDisplayedContentView.setVisibility(View.VISIBLE);

		// A null adapter means this list has never been shown, so each tab triggers its initial
		// load only once; later switches just show what is already loaded.
		if (curDisplayedListView.getAdapter() == null) {
			curDisplayedListView.setAdapter(curAdapter);
			// 第一次显示时加载
			curDisplayedListView.refreshNew();
		}

	}

	@Override
	protected void onFeedback(Intent intent) {
		super.onFeedback(intent);
		if (intent.getAction().equals(
				"evmeza.action.refresh.dynamicdetail")) {
			// 刷新 微博评论转发赞 数量
			habitDynamic = (HabitDynamic) intent
					.getParcelableExtra("habitDynamic");
			updateWeiboActionCountViews();
			ifSendBor = true;

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			break;
		case R.id.tv_comment_tab:
		case R.id.tv_like_tab:
		case R.id.tv_transpond_tab:
			switchView(v.getId());
			break;
		// The compose screen gets action code 103 and the dynamic; its result returns through
		// onActivityResult under request code 103.
		case R.id.relative_comment: {
			Intent gotoWriteComment = new Intent(this, CreateWeiboAct.class);
			gotoWriteComment.putExtra(AppConfig.ActionCode.ACTION_KEY, 103);
			gotoWriteComment.putExtra("isHabitDynamic", habitDynamic);
			ActivityUtil.startActivityForResult(this, gotoWriteComment, 103);
		}
			break;
		case R.id.relative_like:
			changeLikeStatus();
			break;
		}

	}

	/**
	 * 设置图片-根据长度
	 */
	private void setAttachPicView(View attachPicModule,
			final ArrayList<AttachPic> pics) {
		// Rebuilds the thumbnail row, removing old views first so repeated calls do not stack
		// images; the first image has no left margin and each later one has 10 pixels.
		LinearLayout llImageContainer = (LinearLayout) attachPicModule
				.findViewById(R.id.ll_attach_pic_cotainer);
		llImageContainer.removeAllViews();

		LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		imageLp.setMargins(10, 0, 0, 0);
		
		LinearLayout.LayoutParams firstImageLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		firstImageLp.setMargins(0, 0, 0, 0);
		for (int i = 0; i < pics.size(); i++) {
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setFocusable(false);
			// The index stored as a tag is read back on click to open the viewer at that picture,
			// with the full list passed along.
			imageView.setTag(i);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(GoodHabitDynamicDetailAct.this, ImageAct.class);
					i.putExtra("index", (Integer) v.getTag());
					i.putParcelableArrayListExtra("pics", pics);
					ActivityUtil.startActivity(GoodHabitDynamicDetailAct.this, i);
				}
			});
			// The placeholder stays visible until the thumbnail load replaces it.
			imageView.setImageResource(R.drawable.default_attach_image);
			if (i == 0) {
				llImageContainer.addView(imageView, firstImageLp);
			} else {
				llImageContainer.addView(imageView, imageLp);
			}
			ImageHolder.setThumbImage(imageView, pics.get(i).getThumbUrl());
		}
	}

	/**
	 * The model and views change before the request is sent. tag keeps the state before the flip
	 * so the task knows which call to make: with hasLike true and a count of 8, the model becomes
	 * false and 7, the local like list is cleared, and the unlike call is sent. Liking only raises
	 * the count and leaves the local list unchanged.
	 */
	private void changeLikeStatus() {
		/** 先显示点赞效果，再提交请求。 */
		final boolean tag = habitDynamic.isHasLike();
		if (habitDynamic.isHasLike()) {
			// 取消赞
			likeUserList.clear();
			likeAdapter.notifyDataSetChanged();
			habitDynamic.setHasLike(false);
			habitDynamic.setPraise_count(habitDynamic.getPraise_count() - 1);
		} else {
			// 添加赞
			habitDynamic.setHasLike(true);
			habitDynamic.setPraise_count(habitDynamic.getPraise_count() + 1);
		}
		updateWeiboActionCountViews();

		// Each tap builds a new task; likeTask only holds the most recent one.
		likeTask = new BizDataAsyncTask<Void>() {

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				if (tag) {
					GoodHabitBiz.UnLikeHabitDynamic(habitDynamic
							.getId());
				} else {
					GoodHabitBiz.LikeHabitDynamic(habitDynamic.getId());
				}
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {

				// 如果当前是赞列表，那刷新一下
				if (curSelectedTabViewId == R.id.tv_like_tab) {
					lvLike.refreshNew();
				}
				ifSendBor = true;

			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
			}

		};
		likeTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 103:
			if (resultCode == 102) {
				// 这里应当刷新 微博评论转发赞 数量
				HabitDynamic tempHabitDynamic = (HabitDynamic) data
						.getParcelableExtra("habitDynamic");
				habitDynamic.setCommont_count(tempHabitDynamic
						.getCommont_count());
				Comment comment = data.getParcelableExtra("comment");
				commentList.add(0, comment);
				commentAdapter.notifyDataSetChanged();
				updateWeiboActionCountViews();
				ifSendBor = true;
			}
			break;
		}
	}

	@Override
	protected void onPreFinish() {
		super.onPreFinish();
		// The null check is needed because unboxing a null Boolean throws.
		if (ifSendBor != null && ifSendBor) {
			Intent addSuccess = new Intent();
			addSuccess
					.setAction("evmeza.action.refresh.habit.dynamic");
			addSuccess.putExtra("habitDynamic", habitDynamic);
			sendBroadcast(addSuccess);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Redraws both tab bars and the like state from the current model; every path that changes
	 * counts calls it, apart from onActionCountChanged, which sets the comment tabs itself.
	 */
	private void updateWeiboActionCountViews() {
		String commentTabStr = getString(R.string.comment)
				+ habitDynamic.getCommont_count();
		tvCommentTab.setText(commentTabStr);// 评论
		tvCommentTabInSticky.setText(commentTabStr);

		String likeTabStr = getString(R.string.like)
				+ habitDynamic.getPraise_count();
		tvLikeTab.setText(likeTabStr);// 赞
		tvLikeTabInSticky.setText(likeTabStr);

		tvActionLike.setSelected(habitDynamic.isHasLike());
		mImageLike.setSelected(habitDynamic.isHasLike());

	}

	@Override
	public void onScrolling(int newh, int newv, int oldh, int oldv) {

		llTabContainer.getLocationInWindow(tabLocation);
		if (tabLocation[1] <= stickyTabHeaderIndex) {
			llSticky.setVisibility(View.VISIBLE);
		} else {
			llSticky.setVisibility(View.GONE);
		}

	}

	@Override
	public void onScrolledToBottom() {
		// Before the posted first switchView runs, no tab is selected, so no footer load is
		// attempted.
		if (curDisplayedContentView != null) {
			curDisplayedListView.refreshFooter();
		}
	}

	@Override
	public void onActionCountChanged() {
		habitDynamic.setCommont_count(habitDynamic.getCommont_count() - 1);
		String commentTabStr = getString(R.string.comment)
				+ habitDynamic.getCommont_count();
		tvCommentTab.setText(commentTabStr);// 评论
		tvCommentTabInSticky.setText(commentTabStr);
		ifSendBor = true;

	}

}
