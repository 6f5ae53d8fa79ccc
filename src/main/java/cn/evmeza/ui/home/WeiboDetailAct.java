/*
 * Shows one weibo post in full: author header, text, attachments (pictures, files, audio clips,
 * mp4 links), like and comment actions, and a tabbed list of comments or liked users with a sticky
 * copy of the tab bar. There are two entry paths. When the intent carries the parcelled post, the
 * views are built at once; when it carries only "weibo_id", the post is fetched first and a
 * handler message runs the same setup. In both paths initView must run before init, and switchView
 * must run after layout. The single `weibo` model is mutated by likes, activity results and
 * broadcasts, saved through SqlHelperFunction.updateOneWeibo, and handed back to the caller in
 * onPreFinish.
 */
package cn.evmeza.ui.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.widget.AudioPlayingImageView;
import cn.allrun.android.widget.BetterHorizontalScrollView;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.DatetimeUtil;
import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.BehaviorLogBiz;
import cn.evmeza.api.biz.WeiboBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.local.data.SqlHelperFunction;
import cn.evmeza.model.AttachFile;
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.BehaviorLogKey;
import cn.evmeza.model.Comment;
import cn.evmeza.model.SharedSource;
import cn.evmeza.model.SupplyDemand;
import cn.evmeza.model.UmengEventKey;
import cn.evmeza.model.Weibo;
import cn.evmeza.model.WeiboVideo;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.find.ActivityDetailAct;
import cn.evmeza.ui.find.PolicyDetailAct;
import cn.evmeza.ui.find.RecruitmentDetailAct;
import cn.evmeza.ui.find.SupplyDemandDetailAct;
import cn.evmeza.ui.home.action.TranspondWeiboAdapter;
import cn.evmeza.ui.home.action.WeiboCommentAdapter;
import cn.evmeza.ui.home.action.WeiboCommentListView;
import cn.evmeza.ui.home.action.WeiboDetailScrollView;
import cn.evmeza.ui.home.action.WeiboLikedUserAdapter;
import cn.evmeza.ui.home.action.WeiboLikedUserListView;
import cn.evmeza.ui.home.action.XXListView;
import cn.evmeza.util.CommonOperation;
import cn.evmeza.util.NetworkFileUtil;
import cn.evmeza.util.WeiboMoreOperationUtil;
import cn.evmeza.util.audio.ZYAudio;
import cn.evmeza.util.audio.ZYAudioPlayer;
import cn.evmeza.util.ui.ImageAct;
import cn.evmeza.util.ui.WebAct;
import cn.evmeza.util.ui.WeiboContentUtil;
import cn.evmeza.util.ui.image.ImageHolder;
import cn.evmeza.util.ui.video.ShowVideoAct;
import cn.evmeza.util.ui.video.Video;
import cn.evmeza.widget.NineGridLayout;

import com.google.gson.JsonElement;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides clicks, it listens to the custom scroll view: onScrolling toggles the sticky tab bar and
 * onScrolledToBottom loads the next page. Broadcast actions arrive through the onFeedback
 * override.
 */
public class WeiboDetailAct extends BaseReceiverAct implements View.OnClickListener, WeiboDetailScrollView.OnScrollingListener, WeiboDetailScrollView.onScrolledToBottomListener {
	/**
	 * Stays null on the "weibo_id" path until the fetch parses it. onPreFinish checks for null for
	 * that reason.
	 */
	private Weibo weibo;
	private BizDataAsyncTask<Void> likeTask;
	private LinearLayout llTabContainer;
	private LinearLayout llSticky;
	private WeiboLikedUserAdapter likeAdapter;
	private WeiboCommentAdapter commentAdapter;
	private TranspondWeiboAdapter transpondAdapter;
	/**
	 * The cur* fields describe the selected tab; switchView rewrites them as one set. A
	 * curSelectedTabViewId of 0 means no tab has been chosen yet.
	 */
	private BaseAdapter curAdapter;
	private TextView curSelectedTabView;
	private TextView curSelectedTabViewInSticky;
	private int curSelectedTabViewId;
	private LinearLayout curDisplayedContentView;
	private XXListView curDisplayedListView;
	/**
	 * Holds the scroll view's on-screen top y, captured after layout. onScrolling compares the tab
	 * container's window y against it.
	 */
	private int stickyTabHeaderIndex;
	private WeiboDetailScrollView scrollView;
	private LinearLayout llCommentContent;
	private LinearLayout llLikeContent;
	private WeiboCommentListView lvComment;
	private WeiboLikedUserListView lvLike;

	private TextView tvtitle;
	private ImageView mImageLike;
	private TextView tvActionLike;
	private TextView tvActionComment;
	private TextView tvCommentTab;
	private TextView tvCommentTabInSticky;
	private TextView tvLikeTab;
	private TextView tvLikeTabInSticky;
	private RelativeLayout mRelativeComment;
	private RelativeLayout mRelativeLike;
	private int categoryId;
	/**
	 * These three lists are owned here and shared by reference with their adapters. Edits go into
	 * them in place and are followed by notifyDataSetChanged.
	 */
	private List<BaseModel> transpondWeiboList = new ArrayList<BaseModel>();
	private List<BaseModel> commentList = new ArrayList<BaseModel>();
	private List<BaseModel> likeUserList = new ArrayList<BaseModel>();
	/**
	 * Created only on the "weibo_id" path, so doGetWeibo checks it before sending.
	 */
	private Handler mUIHandler;
	private String type;
	/**
	 * Passed to the more-operations dialog; -1 is the value used when no group is given.
	 */
	private int groupId = -1;
	/**
	 * Only the value "1" reveals the like tab and the like button in initView.
	 */
	private String showLike;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_detail_fragment);
		categoryId = AppLocalCache.getCurrentCategoryId();
		// getStringExtra below returns null when the extra is absent, which is why initView
		// null-checks this field.
		showLike="";

		Intent i = getIntent();
		if (i.hasExtra("weibo")) {
			weibo = i.getParcelableExtra("weibo");
			groupId = i.getIntExtra("group_id", -1);
			showLike=i.getStringExtra("showLike");
			initView();
			init();
			findViewById(R.id.btn_back).setOnClickListener(WeiboDetailAct.this);
			findViewById(R.id.btn_more).setOnClickListener(WeiboDetailAct.this);

			// Posting defers the work until the scroll view has been laid out, so
			// getLocationOnScreen returns its real position instead of zeros.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					int[] l = new int[2];
					scrollView.getLocationOnScreen(l);
					// Make sticky header is invisible in start
					stickyTabHeaderIndex = l[1];
					// Selecting the comment tab here also attaches its adapter and triggers the
					// first load.
					switchView(R.id.tv_comment_tab);
				}
			});
		} else if (i.hasExtra("weibo_id")) {
			initHandler();
			waitingView = (WaitingView) findViewById(WaitingView.WAITING_VIEW_ID);
			waitingView.show();
			if (i.hasExtra("type")) {
				type = i.getStringExtra("type");
			}
			// The id must be numeric, because doGetWeibo parses it with Integer.parseInt.
			doGetWeibo(i.getStringExtra("weibo_id"));
		}
	}

	/**
	 * The handler is created in onCreate, so handleMessage runs on the main thread, where the view
	 * setup has to happen. The message content is not inspected: any message triggers the setup.
	 */
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		mUIHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				waitingView.hide();
				// A post opened by id is always treated as having no group.
				groupId = -1;
				initView();
				init();
				findViewById(R.id.btn_back).setOnClickListener(WeiboDetailAct.this);
				findViewById(R.id.btn_more).setOnClickListener(WeiboDetailAct.this);
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						int[] l = new int[2];
						scrollView.getLocationOnScreen(l);
						// A "type" of "like" opens the liked-users tab; every other value, or
						// none, opens comments. Both branches capture the sticky threshold the
						// same way.
						if (type != null && !type.equals("") && type.equals("like")) {
							stickyTabHeaderIndex = l[1];
							switchView(R.id.tv_like_tab);
						} else {
							// Make sticky header is invisible in start
							stickyTabHeaderIndex = l[1];
							switchView(R.id.tv_comment_tab);
						}
					}
				});
			}
		};
	}

	/**
	 * The fetched JsonElement is converted to a JSONObject through its string form, because Weibo
	 * is built from org.json. Success is signalled by the handler message, not by
	 * onExecuteSucceeded, which stays empty.
	 */
	private void doGetWeibo(final String weibo_id) {
		new BizDataAsyncTask<Void>() {
			protected Void doExecute() throws ZYException, BizFailure {
				JsonElement tempJE = WeiboBiz.getWeibo(Integer.parseInt(weibo_id));
				try {
					JSONObject weiboJO = new JSONObject(tempJE.toString());
					weibo = new Weibo(weiboJO);
				} catch (JSONException e) {
					e.printStackTrace();
					finish();
					return null;
				}
				// The activity closes if no model came out or there is no handler to carry the
				// setup.
				if (weibo != null && mUIHandler != null) {
					mUIHandler.sendEmptyMessage(1778);
				} else {
					finish();
				}
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
			}

		}.execute();
	}

	/**
	 * Binds the views and attaches the post to the comment list, the like list and all three
	 * adapters. Must run before init and switchView, which use these fields.
	 */
	private void initView() {
		waitingView = (WaitingView) findViewById(WaitingView.WAITING_VIEW_ID);
		llTabContainer = (LinearLayout) findViewById(R.id.ll_tab_container);
		scrollView = (WeiboDetailScrollView) findViewById(R.id.scroll_view);
		scrollView.setOnScrollingListener(this);

		tvtitle = (TextView) findViewById(R.id.weibo_id);

		mRelativeComment = (RelativeLayout) findViewById(R.id.relative_comment);
		mRelativeComment.setOnClickListener(this);

		mRelativeLike = (RelativeLayout) findViewById(R.id.relative_like);
		mRelativeLike.setOnClickListener(this);
		mImageLike = (ImageView) findViewById(R.id.image_like);

		// FIXME:CategoryId这个值可能需要改，如果程序在转发微博详情的时候会出问题，因为Activity公用了
		int cateId = AppLocalCache.getCurrentCategoryId();
		// The title is picked from the cached category: 3, 2 and 4 each have their own string. Any
		// other id keeps the layout's default title.
		switch (cateId) {
		case 3:
			tvtitle.setText(R.string.weibo_homework);
			break;
		case 2:
			tvtitle.setText(R.string.weibo_notice);
			break;
		case 4:
			tvtitle.setText(R.string.weibo_activity);
			break;
		}

		scrollView.setOnScrolledToBottomListener(this);

		tvCommentTab = (TextView) llTabContainer.findViewById(R.id.tv_comment_tab);
		tvLikeTab = (TextView) llTabContainer.findViewById(R.id.tv_like_tab);

		// The sticky bar holds copies of both tabs with the same ids, so they are looked up inside
		// llSticky. onClick then treats both copies alike by id.
		llSticky = (LinearLayout) findViewById(R.id.ll_sticky);
		tvCommentTabInSticky = (TextView) llSticky.findViewById(R.id.tv_comment_tab);
		tvLikeTabInSticky = (TextView) llSticky.findViewById(R.id.tv_like_tab);

		llCommentContent = (LinearLayout) findViewById(R.id.ll_comment);
		llLikeContent = (LinearLayout) findViewById(R.id.ll_like);

		lvComment = (WeiboCommentListView) findViewById(R.id.lv_comment);
		lvComment.setWeibo(weibo);
		// On this one failure code the post is treated as deleted. The flag is set on the shared
		// model and broadcast, so screens holding the same post can update, and then the page
		// closes.
		lvComment.setRefreshFailueListener(new XXListView.onRefreshFailueListener() {

			@Override
			public void onRefreshFailue(BizFailure failure) {
				if ("00022".equals(failure.getCode())) {
					weibo.setDel(true);
					// broadcast weibo
					Intent intent = new Intent("evmeza.action.updated.one.weibo");
					intent.putExtra("model", weibo);
					WeiboDetailAct.this.sendBroadcast(intent);

					finishWithAnim();
				}
			}
		});

		lvLike = (WeiboLikedUserListView) findViewById(R.id.lv_like);
		lvLike.setWeibo(weibo);

		tvActionLike = (TextView) findViewById(R.id.tv_action_like);
		tvActionLike.setText(getString(R.string.like_with_space) + "(" + weibo.getLikes() + ")");

		transpondAdapter = new TranspondWeiboAdapter(transpondWeiboList, this);
		transpondAdapter.setWeibo(weibo);

		commentAdapter = new WeiboCommentAdapter(commentList, this);
		commentAdapter.setWeibo(weibo);
		likeAdapter = new WeiboLikedUserAdapter(likeUserList, this);
		likeAdapter.setWeibo(weibo);
		// This is the only place these views are made visible; otherwise they keep their layout
		// visibility.
		if(showLike!=null && showLike.equals("1")){
			tvLikeTab.setVisibility(View.VISIBLE);
			tvLikeTabInSticky.setVisibility(View.VISIBLE);
			 mRelativeLike.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills the header and attachment areas from `weibo` and wires the action listeners. It relies
	 * on tvActionLike and the tab views that initView set.
	 */
	private void init() {
		ImageView ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
		ImageHolder.setAvatar(ivAvatar, weibo.getUserface());
		ivAvatar.setOnClickListener(this);

		TextView tvName = (TextView) findViewById(R.id.tv_name);
		tvName.setText(weibo.getUsername());

		TextView tvTimeAndFrom = (TextView) findViewById(R.id.tv_time_and_frome);
		tvTimeAndFrom.setText(DatetimeUtil.convertDateTime(weibo.getTimestamp()) + "  " + weibo.getFromString());

		TextView tvWeiboContent = (TextView) findViewById(R.id.tv_weibo_content);
		// getContent must not return null here, since equals is called on it.
		if (weibo.getContent().equals("")) {
			tvWeiboContent.setVisibility(View.GONE);
		} else {
			tvWeiboContent.setVisibility(View.VISIBLE);
		}
		WeiboContentUtil.setWeiboDetailContent(this, weibo, tvWeiboContent, false);
		
		//copy weibo content
		final String content =tvWeiboContent.getText().toString();
		if(content!=null){
			tvWeiboContent.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					WeiboMoreOperationUtil.copyDialog(WeiboDetailAct.this, content);
					return true;
				}
			});
		}
	

		final LinearLayout llVideo = (LinearLayout) findViewById(R.id.ll_video);
		final LinearLayout llVideoMp4 = (LinearLayout) findViewById(R.id.ll_videoMp4);
		Button btnShowDetail = (Button) findViewById(R.id.btn_show_detail);
		
		// The show-detail button is hidden only for a common post with no shared source. Otherwise
		// the external URL wins; without one, the shared source's id and type are used, and
		// failing that the post's own relevancy and relType.
		final SharedSource ss = weibo.getSharedSource();
		if (weibo.isCommonWeibo() && ss == null) {
			btnShowDetail.setVisibility(View.GONE);
		} else {
			btnShowDetail.setVisibility(View.VISIBLE);
			if (weibo.getSinaWeiboUrl() != null) {
				btnShowDetail.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(WeiboDetailAct.this, WebAct.class);
						i.putExtra("url", weibo.getSinaWeiboUrl());
						ActivityUtil.startActivity(WeiboDetailAct.this, i);
					}
				});
			} else {
				btnShowDetail.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (ss != null) {
							showDetail(ss.getSourceId(), ss.getSourceType());
						} else {
							showDetail(weibo.getRevelancy(), weibo.getRelType());
						}
					}
				});
			}
		}

		NineGridLayout hsAttachPicModule = (NineGridLayout) findViewById(R.id.hs_attach_pic_module);
		// Pictures and files are shown only for an original post: one that is not a transpond and
		// whose transponded post is not marked deleted.
		if (weibo.getTranspond() == null && !weibo.isTransWbHasDel() && weibo.getAttachPics().size() > 0) {
			hsAttachPicModule.setVisibility(View.VISIBLE);
			hsAttachPicModule.setImagesData(weibo.getAttachPics());
		} else {
			hsAttachPicModule.setVisibility(View.GONE);
		}

		LinearLayout llAttachFileModule = (LinearLayout) findViewById(R.id.ll_attach_file_module);
		if (weibo.getTranspond() == null && !weibo.isTransWbHasDel() && weibo.getAttacheFiles().size() > 0) {
			llAttachFileModule.setVisibility(View.VISIBLE);
			setAttachFileView(llAttachFileModule, weibo.getAttacheFiles());
		} else {
			llAttachFileModule.setVisibility(View.GONE);
		}

		TextView tvTransWbDelPromptView = (TextView) findViewById(R.id.tv_trans_wb_has_deleted_prompt);
		if (weibo.isTransWbHasDel()) {
			tvTransWbDelPromptView.setVisibility(View.VISIBLE);
		} else {
			tvTransWbDelPromptView.setVisibility(View.GONE);
		}

		tvActionComment = (TextView) findViewById(R.id.tv_action_comment);
		// This only sets the selected state; updateWeiboActionCountViews below sets it both ways
		// again.
		if (weibo.hasComment()) {
			tvActionComment.setSelected(true);
		}

		tvActionLike.setSelected(weibo.hasLike());
		mImageLike.setSelected(weibo.hasLike());

		updateWeiboActionCountViews();

		tvCommentTab.setOnClickListener(this);
		// Pre-selects the comment tab visually before the posted switchView runs.
		tvCommentTab.setSelected(true);
		findViewById(R.id.tv_action_transpond).setOnClickListener(this);

		tvCommentTabInSticky.setOnClickListener(this);

		tvLikeTab.setOnClickListener(this);
		tvLikeTabInSticky.setOnClickListener(this);

		// The cast requires getVideos to return an ArrayList; any other List type throws
		// ClassCastException.
		final ArrayList<WeiboVideo> videos=(ArrayList<WeiboVideo>) weibo.getVideos();
		if(videos!=null && videos.size()>0){
			llVideo.setVisibility(View.VISIBLE);
			setAttachVideoView(llVideo, videos);
		}else{
			llVideo.setVisibility(View.GONE);
		}
			
		final ArrayList<Video> videoMp4s=(ArrayList<Video>)weibo.getVideoMp4s();
		if(videoMp4s!=null && videoMp4s.size()>0){
			llVideoMp4.setVisibility(View.VISIBLE);
			setAttachVideoMp4View(llVideoMp4, videoMp4s);
		}else{
			llVideoMp4.setVisibility(View.GONE);
		}
		
		
	}

	 /**
	  * Adds one fixed icon per video, and tapping an icon opens ShowVideoAct with that video's
	  * path. The container is cleared first, so calling this again does not duplicate entries.
	  */
	 private void setAttachVideoMp4View(LinearLayout videoModule, final ArrayList<Video> videos){
		videoModule.removeAllViews();
		for (int i = 0; i < videos.size(); i++) {
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setFocusable(false);
			final Video video=videos.get(i);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(WeiboDetailAct.this,ShowVideoAct.class);
					intent.putExtra("url", video.getPath());
					startActivity(intent);
					
				}
			});
			
			imageView.setImageResource(R.drawable.msg_group2_icon_notification);
			imageView.setPadding(10, 10, 0, 10);
			videoModule.addView(imageView);
		}
	}
	 
	/**
	 * Turns each WeiboVideo into a ZYAudio: the file name is the MD5 of the item name plus ".amr",
	 * and the URL is the item's URL. Each audio is stored on its view under TAG_AUDIO_OBJECT,
	 * where onAudioClicklistener reads it back.
	 */
	private void setAttachVideoView(LinearLayout videoModule, final ArrayList<WeiboVideo> videos){
		videoModule.removeAllViews();
		for (int i = 0; i < videos.size(); i++) {
			AudioPlayingWeiboImageView imageView = new AudioPlayingWeiboImageView(this,null);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setFocusable(false);
			imageView.init(AudioPlayingImageView.LTR);
			WeiboVideo video=videos.get(i);
			ZYAudio audio = new ZYAudio();
			audio.setFileName(StringUtil.toMD5String(video.getmName())+".amr");
			audio.setAudioUrl(video.getmUrl());
			audio.setStatus(ZYAudio.AudioStatus.PLAYING);
			imageView.setTag(TAG_AUDIO_OBJECT, audio);
			imageView.setOnClickListener(onAudioClicklistener);
			
			imageView.setPadding(10, 10, 0, 10);
			
			videoModule.addView(imageView);
		} 
	}

	/**
	 * Tapping the tab that is already selected refreshes it. If the sticky bar is showing, the
	 * real tab bar is first scrolled back into view. Choosing a different tab deselects the old
	 * one in both tab bars, hides its content, loads the new set of cur* fields, and refreshes.
	 * Example: the first call arrives with curSelectedTabViewId 0, skips the deselect step and
	 * selects comments.
	 */
	private void switchView(int clickedViewId) {
		if (curSelectedTabViewId != 0) {
			if (curSelectedTabViewId == clickedViewId) {
				if (llSticky.getVisibility() == View.VISIBLE) {
					// requestChildFocus makes the scroll view scroll llTabContainer into view.
					scrollView.requestChildFocus(scrollView.getChildAt(0), llTabContainer);
				}
				curDisplayedListView.refreshNew();
				return;
			} else {
				curSelectedTabView.setSelected(false);
				curSelectedTabViewInSticky.setSelected(false);
				curDisplayedContentView.setVisibility(View.GONE);
			}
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
		// Each list view gets its adapter once, on the first visit to its tab.
		if (curDisplayedListView.getAdapter() == null) {
			curDisplayedListView.setAdapter(curAdapter);
		}
		curDisplayedListView.refreshNew();
	}

	@Override
	protected void onFeedback(Intent intent) {
		super.onFeedback(intent);
		String action = intent.getAction();
		if (action.equals("evmeza.action.updated.one.weibo")) {
			// [START]update one weibo info
			Weibo tempWeibo = intent.getParcelableExtra("model");
			// Weibo.equals decides whether the broadcast concerns this post. The broadcast
			// instance then replaces the local one and is saved under the category captured in
			// onCreate.
			if (weibo.equals(tempWeibo)) {
				weibo = tempWeibo;
				updateWeiboActionCountViews();
				commentAdapter.setWeibo(weibo);
				SqlHelperFunction.updateOneWeibo(categoryId, weibo, this);
			}
			// [END]update one weibo info
		} else if (action.equals("evmeza.action.add.ctresult")) {
			// [START]add one transpond and comment
			int weiboId = intent.getIntExtra("operated_weibo_id", -1);

			if (weibo.getWeiboId() == weiboId) {
				Weibo transWeibo = intent.getParcelableExtra("weibo");
				Comment comment = intent.getParcelableExtra("comment");
				if (transWeibo != null) {
					transpondWeiboList.add(0, transWeibo);
					transpondAdapter.notifyDataSetChanged();
				}
				if (comment != null) {
					commentList.add(0, comment);
					commentAdapter.notifyDataSetChanged();
				}
			}
			// [END]add one transpond and comment
		} else if (action.equals("evmeza.action.update.ctresult")) {
			// [START]update one transpond and comment
			lvComment.refreshNew();
			commentAdapter.notifyDataSetChanged();
			// [END]update one transpond and comment
		} else if (action.equals("evmeza.action.remove.ctresult")) {
			// [START]remove one transpond and comment
			int weiboId = intent.getIntExtra("operated_weibo_id", -1);
			if (weibo.getWeiboId() == weiboId) {
				Weibo transWeibo = intent.getParcelableExtra("weibo");
				Comment comment = intent.getParcelableExtra("comment");
				if (transWeibo != null) {
					// List.remove(Object) finds the item by equals, so removal depends on the
					// model's equals matching the broadcast copy.
					transpondWeiboList.remove(transWeibo);
					transpondAdapter.notifyDataSetChanged();
				}
				if (comment != null) {
					commentList.remove(comment);
					commentAdapter.notifyDataSetChanged();
				}
			}
			// [END]remove one transpond and comment
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			break;

		case R.id.iv_avatar:
			CommonOperation.showUserInfo(weibo.getUid(), weibo.getUsername(), this);
			break;

		case R.id.btn_more: {
			// Closes this page when the more-operations dialog reports the post as deleted. The
			// deleted flag is mirrored on the local model first, so onPreFinish returns it.
			WeiboMoreOperationUtil.onWeiboChangedListener listener = new WeiboMoreOperationUtil.onWeiboChangedListener() {
				public void onWeiboChanged(Weibo weibo) {
					if (weibo.isDel()) {
						WeiboDetailAct.this.weibo.setDel(true);
						finishWithAnim();
					}
				}
			};

			WeiboMoreOperationUtil.showMoreOperationDialog(this, getWaitingView(), weibo, listener, groupId);
			break;
		}

		case R.id.tv_comment_tab:
		case R.id.tv_like_tab:
			switchView(v.getId());
			break;

		case R.id.tv_action_transpond: {
			Intent i = new Intent(this, CreateWeiboAct.class);
			// Request code 10 pairs with the case 10 branch in onActivityResult.
			i.putExtra(AppConfig.ActionCode.ACTION_KEY, 51);
			i.putExtra("data", weibo);
			ActivityUtil.startActivityForResult(this, i, 10);
			break;
		}

		case R.id.relative_comment:
			// The analytics event is picked by category: 2 and 4 have their own events, and every
			// other category falls to the last one.
			if (categoryId == 2) {
				MobclickAgent.onEvent(this, UmengEventKey.NOTICE_REPLY);
			} else if (categoryId == 4) {
				MobclickAgent.onEvent(this, UmengEventKey.ACTIVITY_REPLY);
			} else {
				MobclickAgent.onEvent(this, UmengEventKey.HOMEWORK_REPLY);
			}
			Intent i = new Intent(this, CreateWeiboAct.class);
			// Request code 11 pairs with the case 11 branch in onActivityResult, which inserts the
			// returned comment.
			i.putExtra(AppConfig.ActionCode.ACTION_KEY, 52);
			i.putExtra("data", weibo);
			ActivityUtil.startActivityForResult(this, i, 11);
			break;

		case R.id.relative_like:
			if (categoryId == 2) {
				MobclickAgent.onEvent(this, UmengEventKey.NOTICE_LIKE);
			} else if (categoryId == 4) {
				MobclickAgent.onEvent(this, UmengEventKey.ACTIVITY_LIKE);
				// Only category 4 also records a behaviour log, keyed by the post's company id.
				BehaviorLogBiz behaviorLogBiz = new BehaviorLogBiz();
				behaviorLogBiz.behavi(this, weibo.getCompanyId(), BehaviorLogKey.ACTIVITY_LIKE);
			} else {
				MobclickAgent.onEvent(this, UmengEventKey.HOMEWORK_LIKE);
			}
			changeLikeStatus();
			break;
		}
	}

	/**
	 * Opens the detail screen that matches relType 9 through 13, passing the id under "id". Types
	 * 10 and 11 share SupplyDemandDetailAct and differ only in the "from" value. Any other type
	 * does nothing.
	 */
	private void showDetail(int relevancy, int relType) {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putInt("id", relevancy);
		switch (relType) {
		case 9:// 招聘
			intent.setClass(this, RecruitmentDetailAct.class);
			intent.putExtras(b);
			ActivityUtil.startActivity(this, intent);
			break;
		case 10:// 供应
			intent.setClass(this, SupplyDemandDetailAct.class);
			b.putInt("from", SupplyDemand.SupplyDemandType.SUPPLY.getVal());
			intent.putExtras(b);
			ActivityUtil.startActivity(this, intent);
			break;
		case 11:// 需求
			intent.setClass(this, SupplyDemandDetailAct.class);
			b.putInt("from", SupplyDemand.SupplyDemandType.DEMAND.getVal());
			intent.putExtras(b);
			ActivityUtil.startActivity(this, intent);
			break;
		case 12:// 活动
			intent.setClass(this, ActivityDetailAct.class);
			intent.putExtras(b);
			ActivityUtil.startActivity(this, intent);
			break;
		case 13:// 政策
			intent.setClass(this, PolicyDetailAct.class);
			intent.putExtras(b);
			ActivityUtil.startActivity(this, intent);
			break;
		}

	}

	/**
	 * Builds a row of thumbnails. Each view's tag holds its index, so a tap opens ImageAct at that
	 * picture with the full list. The first image gets no left margin and the rest get 10 px. A
	 * placeholder shows until setThumbImage loads the thumbnail.
	 */
	private void setAttachPicView(View attachPicModule, final ArrayList<AttachPic> pics) {
		LinearLayout llImageContainer = (LinearLayout) attachPicModule.findViewById(R.id.ll_attach_pic_cotainer);
		llImageContainer.removeAllViews();
		LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		imageLp.setMargins(10, 0, 0, 0);
		LinearLayout.LayoutParams firstImageLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		firstImageLp.setMargins(0, 0, 0, 0);

		for (int i = 0; i < pics.size(); i++) {
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setFocusable(false);
			imageView.setTag(i);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(WeiboDetailAct.this, ImageAct.class);
					i.putExtra("index", (Integer) v.getTag());
					i.putParcelableArrayListExtra("pics", pics);
					ActivityUtil.startActivity(WeiboDetailAct.this, i);
				}
			});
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
	 * Appends one tappable item per file without clearing the container first.
	 */
	private void setAttachFileView(LinearLayout llAttachFileModule, List<AttachFile> fileList) {
		for (final AttachFile attachFile : fileList) {
			TextView tvAttachFileItem = (TextView) View.inflate(this, R.layout.attach_file_item, null);
			tvAttachFileItem.setText(attachFile.getName());
			tvAttachFileItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Company id 1 uses the download overload that takes a leading false; every
					// other company uses the two-argument form.
					if (weibo.getCompanyId() == 1) {
						NetworkFileUtil.download(false, WeiboDetailAct.this, attachFile);
					} else {
						NetworkFileUtil.download(WeiboDetailAct.this, attachFile);
					}

				}
			});

			llAttachFileModule.addView(tvAttachFileItem);
		}
	}

	@SuppressWarnings("unused")
	private void setTranspondWeibo(final Weibo transWeibo, LinearLayout llTransWeibo) {
		View.OnClickListener lis = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!WeiboContentUtil.MyClickableSpan.isWordClicked) {
					Intent i = new Intent(WeiboDetailAct.this, WeiboDetailAct.class);
					i.putExtra("weibo", transWeibo);
					ActivityUtil.startActivity(WeiboDetailAct.this, i);
				}
			}
		};

		TextView tvContent = (TextView) llTransWeibo.findViewById(R.id.tv_trans_weibo_content);
		BetterHorizontalScrollView hsPics = (BetterHorizontalScrollView) llTransWeibo.findViewById(R.id.hs_trans_attach_pic_module);
		LinearLayout llTransAttachFileModule = (LinearLayout) findViewById(R.id.ll_trans_attach_file_module);

		tvContent.setText(transWeibo.getContent());
		WeiboContentUtil.setWeiboDetailContent(this, transWeibo, tvContent, true);
		tvContent.setOnClickListener(lis);

		Button btnShowDetail = (Button) findViewById(R.id.btn_trans_show_detail);
		final SharedSource ss = transWeibo.getSharedSource();
		if (transWeibo.isCommonWeibo() && ss == null) {
			btnShowDetail.setVisibility(View.GONE);
		} else {
			btnShowDetail.setVisibility(View.VISIBLE);
			if (transWeibo.getSinaWeiboUrl() != null) {
				btnShowDetail.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(WeiboDetailAct.this, WebAct.class);
						i.putExtra("url", transWeibo.getSinaWeiboUrl());
						ActivityUtil.startActivity(WeiboDetailAct.this, i);
					}
				});
			} else {
				btnShowDetail.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (ss != null) {
							showDetail(ss.getSourceId(), ss.getSourceType());
						} else {
							showDetail(transWeibo.getRevelancy(), transWeibo.getRelType());
						}
					}
				});
			}
		}

		if (transWeibo.getAttachPics().size() > 0) {
			hsPics.setVisibility(View.VISIBLE);
			setAttachPicView(hsPics, transWeibo.getAttachPics());
			hsPics.setOnClickListener(lis);
		} else {
			hsPics.setVisibility(View.GONE);
		}

		if (transWeibo.getAttacheFiles().size() > 0) {
			llTransAttachFileModule.setVisibility(View.VISIBLE);
			setAttachFileView(llTransAttachFileModule, transWeibo.getAttacheFiles());
		} else {
			llTransAttachFileModule.setVisibility(View.GONE);
		}

		llTransWeibo.setOnClickListener(lis);
	}

	/**
	 * Applies the like toggle locally before the server call. The flag flips, the count moves by
	 * one, the change is saved and the views are refreshed. Example: 5 likes and not liked becomes
	 * 6 likes and liked, then a like request is sent.
	 */
	private void changeLikeStatus() {
		// Holds the state from before the flip, so the task below sends unlike exactly when the
		// post had been liked.
		final boolean tag = weibo.hasLike();

		if (weibo.hasLike()) {
			weibo.setHasLike(false);
			weibo.setLikes(weibo.getLikes() - 1);
		} else {
			weibo.setHasLike(true);
			weibo.setLikes(weibo.getLikes() + 1);
		}
		SqlHelperFunction.updateOneWeibo(categoryId, weibo, this);

		tvActionLike.setSelected(weibo.hasLike());
		mImageLike.setSelected(weibo.hasLike());
		tvActionLike.setText(getString(R.string.like_with_space) + "(" + weibo.getLikes() + ")");
		updateWeiboActionCountViews();
		// On unlike the liked-users list is emptied at once; it is refilled by the refresh that
		// follows the request.
		if (tag) {
			likeUserList.clear();
			likeAdapter.notifyDataSetChanged();
		}
		likeTask = new BizDataAsyncTask<Void>() {
			protected Void doExecute() throws ZYException, BizFailure {
				if (tag) {
					WeiboBiz.unlikeWeibo(weibo.getWeiboId());
				} else
					WeiboBiz.likeWeibo(weibo.getWeiboId());
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				// After success the liked-users list reloads only if its tab is showing; after
				// failure it reloads regardless.
				if (curSelectedTabViewId == R.id.tv_like_tab) {
					lvLike.refreshNew();
				}
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				lvLike.refreshNew();
			}
		};
		likeTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case (10): {
			if (resultCode == 30) {
				Weibo changedWeibo = (Weibo) data.getParcelableExtra("weibo");
				weibo.setTranspondCount(changedWeibo.getTranspondCount());
				weibo.setComment(changedWeibo.getComment());
				SqlHelperFunction.updateOneWeibo(categoryId, weibo, this);
				updateWeiboActionCountViews();
			}
			break;
		}
		case (11): {
			if (resultCode == 31) {
				Weibo changedWeibo = (Weibo) data.getParcelableExtra("weibo");

				weibo.setTranspondCount(changedWeibo.getTranspondCount());
				weibo.setComment(changedWeibo.getComment());
				weibo.setHasComment(true);
				SqlHelperFunction.updateOneWeibo(categoryId, weibo, this);

				Comment comment = data.getParcelableExtra("comment");
				commentList.add(0, comment);
				commentAdapter.notifyDataSetChanged();
				updateWeiboActionCountViews();
			}
			break;
		}
		}
	}

	@Override
	protected void onPreFinish() {
		super.onPreFinish();
		if (weibo != null) {
			Intent i = new Intent();
			i.putExtra("weibo", weibo);
			setResult(RESULT_OK, i);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Writes the tab labels as label plus count into both tab copies. For example, 3 comments
	 * gives the comment string followed by "3". It also syncs the comment action's selected state
	 * with hasComment.
	 */
	private void updateWeiboActionCountViews() {
		String commentTabStr = getString(R.string.comment) + weibo.getComment();
		tvCommentTab.setText(commentTabStr);
		tvCommentTabInSticky.setText(commentTabStr);
		if (weibo.hasComment()) {
			tvActionComment.setSelected(true);
		} else {
			tvActionComment.setSelected(false);
		}

		String likeTabStr = getString(R.string.like) + weibo.getLikes();
		tvLikeTab.setText(likeTabStr);
		tvLikeTabInSticky.setText(likeTabStr);
	}

	/**
	 * A reused buffer, so no array is allocated on every scroll event.
	 */
	private int[] tabLocation = new int[2];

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
		try {
			if (curDisplayedListView != null) {
				curDisplayedListView.refreshFooter();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * View.setTag(int, Object) needs a key that is an application resource id, so an existing
	 * string id serves as a unique key.
	 */
	private final static int TAG_AUDIO_OBJECT = R.string.about;
	/**
	 * Passes the tapped view's audio to the shared ZYAudioPlayer. The callback hides the playing
	 * animation on IDLE and shows it on PLAYING; LOADING leaves it unchanged.
	 */
	private View.OnClickListener onAudioClicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final ZYAudio audio = (ZYAudio) v.getTag(TAG_AUDIO_OBJECT);
			final AudioPlayingWeiboImageView ivPlaying = (AudioPlayingWeiboImageView) v;
			ZYAudioPlayer.getInstance().manageAudio(audio, new ZYAudioPlayer.OnAudioStatusChangeListener() {
				public void onAudioStatusChange(ZYAudio audio) {
					if (audio.getStatus() == ZYAudio.AudioStatus.IDLE) {
						ivPlaying.hide();
					} else if (audio.getStatus() == ZYAudio.AudioStatus.PLAYING) {
						ivPlaying.show();
					} else if (audio.getStatus() == ZYAudio.AudioStatus.LOADING) {

					}
				}
			});
		}
	};
}
