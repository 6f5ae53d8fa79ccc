/*
 * Shows one reading post taken from the launching intent (avatar, name, time, text, book name and
 * pictures) above two tabs that switch between a comment list and a liked-user list. The tab row
 * exists twice: once inline in the scroll view, and once in a sticky bar that appears when the
 * inline row scrolls past the top offset measured after the first layout. Likes are toggled in the
 * UI at once and then sent in a background task. New comments arrive through an activity result,
 * and count updates arrive through a refresh broadcast. If any count changed, the updated post is
 * broadcast when the screen finishes, so another screen can refresh.
 */
package cn.evmeza.ui.read;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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
import cn.evmeza.api.biz.ReadBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.Comment;
import cn.evmeza.model.ReadDynamic;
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

public class ReadDynamicDetailAct extends BaseReceiverAct implements
		View.OnClickListener, WeiboDetailScrollView.OnScrollingListener,
		WeiboDetailScrollView.onScrolledToBottomListener,
		WeiboActionContentAdapter.WeiboActionCountChangedListener {

	/** 动态信息 **/
	private ReadDynamic readDynamic;

	/** 评论适配器 **/
	private WeiboCommentAdapter commentAdapter;

	/** 点赞适配器 **/
	private WeiboLikedUserAdapter likeAdapter;

	/** 点赞AsyncTask **/
	private BizDataAsyncTask<Void> likeTask;

	/** Scroll View **/
	private WeiboDetailScrollView scrollView;

	/** 评论/赞的容器 **/
	private LinearLayout llTabContainer;

	/** 评论/赞在titlebar中的布局 **/
	private LinearLayout llSticky;

	/** 评论/赞 控件 **/
	private TextView tvCommentTab;
	private TextView tvLikeTab;

	/** 评论/赞在titlebar中 控件 **/
	private TextView tvCommentTabInSticky;
	private TextView tvLikeTabInSticky;

	/** 评论/点赞的内容容器 **/
	private LinearLayout llCommentContent;
	private LinearLayout llLikeContent;

	/**
	 * Paging list views that fetch their own data. switchView gives each one its adapter the first
	 * time its tab is shown.
	 */
	private ReadDynamicCommentListView lvComment;
	private ReadDynamicLikedUserListView lvLike;

	/** 评论按钮 **/
	private RelativeLayout mRelativeComment;
	/** 点赞按钮 **/
	private RelativeLayout mRelativeLike;

	private TextView tvActionLike;
	private ImageView mImageLike;

	/** 评论/点赞 总的集合 **/
	private List<BaseModel> commentList = new ArrayList<BaseModel>();
	private List<BaseModel> likeUserList = new ArrayList<BaseModel>();

	/**
	 * Reused buffer for the window coordinates of the inline tab row, filled on every scroll event
	 * in onScrolling.
	 */
	private int[] tabLocation = new int[2];

	/** 当前选中的标签及其对应的内容 **/
	private int curSelectedTabViewId;
	/**
	 * Set together in switchView. curSelectedTabViewId stays 0 until the first switchView call,
	 * and switchView reads that 0 as "nothing selected yet".
	 */
	private TextView curSelectedTabView;
	private TextView curSelectedTabViewInSticky;
	private LinearLayout curDisplayedContentView;
	private XXListView curDisplayedListView;

	private BaseAdapter curAdapter;

	/**
	 * Screen y of the scroll view's top edge, measured once after layout. onScrolling compares the
	 * inline tab row's y against it.
	 */
	private int stickyTabHeaderIndex;

	/**
	 * Stays null until some count changes. onPreFinish broadcasts the post only when it is true.
	 */
	private Boolean ifSendBor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.read_dynamic_detail_fragment);
		Intent intent = getIntent();
		// Assigned to the inherited receiver field. Every matching broadcast is passed to
		// onFeedback.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				onFeedback(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("evmeza.action.refresh.dynamicdetail");
		// On Android 13 and later the receiver is registered as not exported, so only broadcasts
		// from this app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}

		// Without the post there is nothing to show, and initView and init both dereference
		// readDynamic, so the screen closes instead.
		if (intent.hasExtra("readDynamic")) {
			readDynamic = intent.getParcelableExtra("readDynamic");
			// initView must run first: init uses tvActionLike, mImageLike and the tab views that
			// initView looks up.
			initView();
			init();
			findViewById(R.id.btn_back).setOnClickListener(this);

			// Posting defers the work until after layout, when the scroll view has a real screen
			// position. The first switchView then selects the comment tab and loads its first
			// page.
			scrollView.post(new Runnable() {

				@Override
				public void run() {
					int location[] = new int[2];
					scrollView.getLocationOnScreen(location);
					stickyTabHeaderIndex = location[1];
					switchView(R.id.tv_comment_tab);
				}
			});
		} else {
			finishWithAnim();
		}
	}

	private void initView() {
		waitingView = (WaitingView) findViewById(WaitingView.WAITING_VIEW_ID);

		llTabContainer = (LinearLayout) findViewById(R.id.ll_tab_container);

		scrollView = (WeiboDetailScrollView) findViewById(R.id.scroll_view);
		scrollView.setOnScrollingListener(this);
		scrollView.setOnScrolledToBottomListener(this);

		mRelativeComment = (RelativeLayout) findViewById(R.id.relative_comment);
		mRelativeComment.setOnClickListener(this);
		mRelativeLike = (RelativeLayout) findViewById(R.id.relative_like);
		mRelativeLike.setOnClickListener(this);
		mImageLike = (ImageView) findViewById(R.id.image_like);
		tvCommentTab = (TextView) llTabContainer
				.findViewById(R.id.tv_comment_tab);
		tvLikeTab = (TextView) llTabContainer.findViewById(R.id.tv_like_tab);

		llSticky = (LinearLayout) findViewById(R.id.ll_sticky);
		tvCommentTabInSticky = (TextView) llSticky
				.findViewById(R.id.tv_comment_tab);
		tvLikeTabInSticky = (TextView) llSticky.findViewById(R.id.tv_like_tab);

		llCommentContent = (LinearLayout) findViewById(R.id.ll_comment);
		llLikeContent = (LinearLayout) findViewById(R.id.ll_like);

		lvComment = (ReadDynamicCommentListView) findViewById(R.id.lv_comment);
		lvComment.setReadDynamic(readDynamic);
		// Only the inline tab is labelled here. init later calls updateWeiboActionCountViews,
		// which labels both copies.
		String commentTab = getString(R.string.comment)
				+ readDynamic.getCommont_count();
		tvCommentTab.setText(commentTab);
		lvComment
				.setRefreshFailueListener(new XXListView.onRefreshFailueListener() {

					@Override
					public void onRefreshFailue(BizFailure bizFailure) {
						// A refresh failure with code 00022 closes the screen. Other failures
						// leave it open.
						if ("00022".equals(bizFailure.getCode())) {
							finishWithAnim();
						}
					}
				});
		lvLike = (ReadDynamicLikedUserListView) findViewById(R.id.lv_like);
		lvLike.setReadDynamic(readDynamic);

		tvActionLike = (TextView) findViewById(R.id.tv_action_like);

		// The adapters hold the same list objects as this activity, so onActivityResult's insert
		// into commentList shows up through commentAdapter after notifyDataSetChanged.
		commentAdapter = new WeiboCommentAdapter(commentList, this);
		commentAdapter.setReadDynamic(readDynamic);
		commentAdapter.setWeiboActionCountChangedListener(this);

		likeAdapter = new WeiboLikedUserAdapter(likeUserList, this);
		likeAdapter.setReadDynamic(readDynamic);
	}

	private void init() {
		ImageView ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
		ImageHolder.setAvatar(ivAvatar, readDynamic.getFace());
		ivAvatar.setOnClickListener(this);

		TextView tvName = (TextView) findViewById(R.id.tv_name);
		tvName.setText(readDynamic.getUsername());

		TextView tvTimeAndFrom = (TextView) findViewById(R.id.tv_time_and_frome);
		tvTimeAndFrom.setText(DatetimeUtil.convertDateTime(readDynamic
				.getFinished_time()));

		TextView tvWeiboContent = (TextView) findViewById(R.id.tv_weibo_content);
		tvWeiboContent.setText(readDynamic.getReviews());
		tvWeiboContent.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				WeiboMoreOperationUtil.copyDialog(ReadDynamicDetailAct.this,
						readDynamic.getReviews());
				return true;
			}
		});
		TextView tvBookName = (TextView) findViewById(R.id.tv_book_name);
		tvBookName.setText("《" + readDynamic.getBookName() + "》");
		Button btnShowDetail = (Button) findViewById(R.id.btn_show_detail);
		// The detail button is always hidden on this screen.
		btnShowDetail.setVisibility(View.GONE);
		NineGridLayout hsAttachPicModule = (NineGridLayout) findViewById(R.id.hs_attach_pic_module);

		// getAttachPics must return a non-null list. An empty list hides the picture grid.
		if (readDynamic.getAttachPics().size() > 0) {
			hsAttachPicModule.setVisibility(View.VISIBLE);
			hsAttachPicModule.setImagesData(readDynamic.getAttachPics());
		} else {
			hsAttachPicModule.setVisibility(View.GONE);
		}

		TextView tvActionTranspond = (TextView) findViewById(R.id.tv_action_transpond);
		tvActionTranspond.setOnClickListener(this);

		TextView tvActionComment = (TextView) findViewById(R.id.tv_action_comment);

		tvActionLike.setSelected(readDynamic.isHasLike());

		mImageLike.setSelected(readDynamic.isHasLike());

		// Sets both copies of each tab label and the like icon state from the post.
		updateWeiboActionCountViews();

		// The inline and sticky tab views share the same ids, so a click on either copy reaches
		// switchView with the same id.
		tvCommentTab.setOnClickListener(this);
		tvCommentTabInSticky.setOnClickListener(this);
		tvLikeTab.setOnClickListener(this);
		tvLikeTabInSticky.setOnClickListener(this);
	}

	/**
	 * Selects a tab by view id, or reloads the current one when it is selected again.
	 */
	private void switchView(int clickedViewId) {
		if (curSelectedTabViewId != 0) {
			// A repeat click scrolls back to the inline tab row if the sticky bar is showing. It
			// then zeroes the list's paging ids and reloads the first page.
			if (curSelectedTabViewId == clickedViewId) {
				// 再次点击当前标签时回到标签位置并重新加载
				if (llSticky.getVisibility() == View.VISIBLE) {
					scrollView.requestChildFocus(scrollView.getChildAt(0),
							llTabContainer);
				}
				if (curDisplayedListView == lvComment) {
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
			// Deselects both copies of the previous tab and hides its content before the new one
			// is chosen.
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
			break;
		case R.id.tv_like_tab:
			curSelectedTabView = tvLikeTab;
			curSelectedTabViewInSticky = tvLikeTabInSticky;
			curDisplayedContentView = llLikeContent;
			curDisplayedListView = lvLike;
			curAdapter = likeAdapter;
			break;
		default:
			break;
		}
		curSelectedTabView.setSelected(true);
		curSelectedTabViewInSticky.setSelected(true);
		curDisplayedContentView.setVisibility(View.VISIBLE);

		// A list gets its adapter only on its first display, so only that display triggers a load.
		// Later switches show what is already loaded.
		if (curDisplayedListView.getAdapter() == null) {
			curDisplayedListView.setAdapter(curAdapter);
			// 第一次显示时加载
			curDisplayedListView.refreshNew();
		}
	}

	@Override
	protected void onFeedback(Intent intent) {
		super.onFeedback(intent);
		// Replaces the held post with the broadcast copy, refreshes the labels, and marks the post
		// as changed so it is broadcast on finish.
		if (intent.getAction().equals(
				"evmeza.action.refresh.dynamicdetail")) {
			readDynamic = intent.getParcelableExtra("readDynamic");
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
		// The comment editor is opened with action code 100 and request code 100. onActivityResult
		// handles request 100 only when the result code is 101.
		case R.id.relative_comment:
			Intent gotoWriteComment = new Intent(ReadDynamicDetailAct.this,
					CreateWeiboAct.class);
			gotoWriteComment.putExtra(AppConfig.ActionCode.ACTION_KEY, 100);
			gotoWriteComment.putExtra("isReadDynamic", readDynamic);
			ActivityUtil.startActivityForResult(this, gotoWriteComment, 100);
			break;
		case R.id.relative_like:
			changeLikeStatus();
			break;
		default:
			break;
		}
	}

	/**
	 * Fills the container with one thumbnail per picture. Each thumbnail is tagged with its index,
	 * and a click opens ImageAct at that index with the full list.
	 */
	private void setAttachPicView(View attachPicModule,
			final ArrayList<AttachPic> pics) {
		LinearLayout llImageContainer = (LinearLayout) attachPicModule
				.findViewById(R.id.ll_attach_pic_cotainer);
		llImageContainer.removeAllViews();
		LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Every image after the first gets a 10 px left margin. The first image has none.
		imageLp.setMargins(10, 0, 0, 0);
		LinearLayout.LayoutParams firstImageLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		firstImageLp.setMargins(0, 0, 0, 0);

		for (int i = 0; i < pics.size(); i++) {
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setFocusable(false);
			imageView.setTag(i);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent imageIntent = new Intent(ReadDynamicDetailAct.this,
							ImageAct.class);
					imageIntent.putExtra("index", (Integer) v.getTag());
					imageIntent.putParcelableArrayListExtra("pics", pics);
					ActivityUtil
							.startActivity(ReadDynamicDetailAct.this, imageIntent);
				}
			});
			// The placeholder is shown until setThumbImage loads the real thumbnail.
			imageView.setImageResource(R.drawable.default_attach_image);
			if (i == 0) {
				llImageContainer.addView(imageView, firstImageLp);
			} else {
				llImageContainer.addView(imageView, imageLp);
			}
			ImageHolder.setThumbImage(imageView, pics.get(i).getThumbUrl());
		}
	}

	private void changeLikeStatus() {
		// Captures the state before the toggle, so the task sends the opposite of the new UI
		// state. For example, a liked post with 5 likes shows 4 and unliked at once, and the task
		// then calls UnLikeReadDynamic.
		final boolean tag = readDynamic.isHasLike();
		if (readDynamic.isHasLike()) {
			// Unliking empties the liked-user list shown by likeAdapter.
			likeUserList.clear();
			likeAdapter.notifyDataSetChanged();
			readDynamic.setHasLike(false);
			readDynamic.setPraise_count(readDynamic.getPraise_count() - 1);
		} else {
			readDynamic.setHasLike(true);
			readDynamic.setPraise_count(readDynamic.getPraise_count() + 1);
		}
		updateWeiboActionCountViews();
		likeTask = new BizDataAsyncTask<Void>() {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				if (tag) {
					ReadBiz.UnLikeReadDynamic(readDynamic.getId());
				} else {
					ReadBiz.LikeReadDynamic(readDynamic.getId());
				}
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void v) {
				// The liked-user list is reloaded only if its tab is the one showing.
				if (curSelectedTabViewId == R.id.tv_like_tab) {
					lvLike.refreshNew();
				}
				ifSendBor = true;
			}

			@Override
			protected void onExecuteFailure(BizFailure bizFailure) {
				super.onExecuteFailure(bizFailure);
			}

		};
		likeTask.execute();
	}

	/** 这个方法是评论 **/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 100:
				// Requires data to be non-null. Only the comment count is copied from the returned
				// post, and the new comment is placed at the top of the list.
				if (resultCode == 101) {
					ReadDynamic tempReadDynamic = data.getParcelableExtra("readDynamic");
					readDynamic.setCommont_count(tempReadDynamic.getCommont_count());
	
					Comment comment = data.getParcelableExtra("comment");
					commentList.add(0, comment);
					commentAdapter.notifyDataSetChanged();
	
					updateWeiboActionCountViews();
					ifSendBor = true;
				}
				break;
	
			default:
				break;
		}
	}

	@Override
	protected void onPreFinish() {
		super.onPreFinish();
		// The null check is needed because the flag is a Boolean that starts as null.
		if (ifSendBor != null && ifSendBor) {
			Intent addSuccess = new Intent();
			addSuccess.setAction("evmeza.action.refresh.dynamic");
			addSuccess.putExtra("readDynamic", readDynamic);
			sendBroadcast(addSuccess);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 更新评论、赞的数量
	 */
	private void updateWeiboActionCountViews() {
		// The label is the localized word followed by the count, for example the comment string
		// plus 3.
		String tab = getString(R.string.comment)
				+ readDynamic.getCommont_count();
		tvCommentTab.setText(tab);
		tvCommentTabInSticky.setText(tab);

		tab = getString(R.string.like) + readDynamic.getPraise_count();
		tvLikeTab.setText(tab);
		tvLikeTabInSticky.setText(tab);

		tvActionLike.setSelected(readDynamic.isHasLike());
		mImageLike.setSelected(readDynamic.isHasLike());
	}

	/**
	 * 监听scroll
	 */
	@Override
	public void onScrolling(int newx, int newy, int oldx, int oldy) {
		llTabContainer.getLocationInWindow(tabLocation);
		// When the inline row's top reaches or passes the measured offset, the sticky copy is
		// shown in its place. Scrolling back down hides it again.
		if (tabLocation[1] <= stickyTabHeaderIndex) {
			llSticky.setVisibility(View.VISIBLE);
		} else {
			llSticky.setVisibility(View.GONE);
		}
	}

	/**
	 * 监听scroll到底时刷新
	 */
	@Override
	public void onScrolledToBottom() {
		try {
			// Stays null until the posted switchView runs. Any exception from loading the next
			// page is printed and dropped.
			if (curDisplayedListView != null) {
				curDisplayedListView.refreshFooter();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActionCountChanged() {
		// Called by commentAdapter through the listener set in initView. Each call lowers the
		// comment count by exactly one and relabels both comment tabs.
		readDynamic.setCommont_count(readDynamic.getCommont_count() - 1);
		String tab = getString(R.string.comment)
				+ readDynamic.getCommont_count();
		tvCommentTab.setText(tab);
		tvCommentTabInSticky.setText(tab);
		ifSendBor = true;
	}
}
