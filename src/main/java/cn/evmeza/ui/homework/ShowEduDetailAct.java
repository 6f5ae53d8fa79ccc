/*
 * Shows one ShowEdu post passed in as the parcelable "showedu" extra: the author, the time and
 * source line, the text, the topic, a picture grid and audio clips, with the list of replies
 * below. onCreate calls initView, which finds the views and starts a background load of the
 * replies; the adapter is built only when that load completes. init then fills in the post fields.
 * Broadcasts handled in onFeedback keep the shared reply list, the adapter and the reply count in
 * step as a reply is sent, confirmed or rejected. onPreFinish hands the updated post back to the
 * caller when a confirmed reply changed it.
 */
package cn.evmeza.ui.homework;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.DensityUtil;
import cn.allrun.android.widget.AudioPlayingImageView;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.DatetimeUtil;
import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.ShowEduBiz;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.ShowEdu;
import cn.evmeza.model.ShowEduReply;
import cn.evmeza.model.WeiboVideo;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.home.AudioPlayingWeiboImageView;
import cn.evmeza.ui.home.action.WeiboDetailScrollView;
import cn.evmeza.ui.home.action.WeiboDetailScrollView.OnScrollingListener;
import cn.evmeza.ui.home.action.WeiboDetailScrollView.onScrolledToBottomListener;
import cn.evmeza.ui.homework.ShowEduReplyAdapter.NotifyDataSetListener;
import cn.evmeza.ui.my.UserInfoAct;
import cn.evmeza.util.CommonOperation;
import cn.evmeza.util.WeiboMoreOperationUtil;
import cn.evmeza.util.audio.ZYAudio;
import cn.evmeza.util.audio.ZYAudio.AudioStatus;
import cn.evmeza.util.audio.ZYAudioPlayer;
import cn.evmeza.util.audio.ZYAudioPlayer.OnAudioStatusChangeListener;
import cn.evmeza.util.ui.ImageAct;
import cn.evmeza.util.ui.image.ImageHolder;
import cn.evmeza.util.ui.image.ImageZoomUtil;
import cn.evmeza.widget.NineGridLayout;

import java.util.ArrayList;
import java.util.List;

public class ShowEduDetailAct extends BaseReceiverAct implements
		OnClickListener, OnScrollingListener, onScrolledToBottomListener {

	/**
	 * View tag key under which each audio view stores its ZYAudio; View.setTag(int, Object) needs
	 * an application resource ID as its key, which is why a string resource is used.
	 */
	private static final int TAG_AUDIO_OBJECT = R.string.about;
	private ShowEdu showEdu;
	private TextView tvUsername;
	private TextView tvWeiboTimeAndFrom;
	private TextView tvShowEduContent;
	private ShowEduReplyListView lvShowEduReply;
	private NineGridLayout hsAttachPicModule;
	private LinearLayout llVideo;
	private TextView tvShowEduReplyCount;

	/**
	 * Reply list shared by the background load, the adapter and onFeedback; the load replaces this
	 * reference, and if the fetch throws, the initial empty list stays and the adapter is built
	 * over it.
	 */
	private List<BaseModel> showEduReplysList = new ArrayList<BaseModel>();
	private ShowEduReplyAdapter showEduReplyAdapter;

	/**
	 * Set only when a confirmed reply replaces its pending entry; onPreFinish reads it to decide
	 * whether to return the post.
	 */
	private Boolean m_bIsHaveChange = false;
	private Button btnCloseQuestion;
	private Button btnShowEduReply;
	private TextView tvShowEduTopic;
	
	private WeiboDetailScrollView scrollView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.showedu_detail);

		Intent i = getIntent();
		// Setup runs only when the extra is present; initView must come before init because init
		// uses the views found there, and showEdu must already be set since initView passes it to
		// the reply list view.
		if (i.hasExtra("showedu")) {
			showEdu = (ShowEdu) i.getParcelableExtra("showedu");
			initView();
			init();
		}

		
		scrollView.post(new Runnable(){
			@Override
			public void run() {
				int[] location= new int[2];
				scrollView.getLocationOnScreen(location);
			}			
		});		
	}

	private void initView() {
		// waitingView is an inherited field; it is looked up first because
		// retrieveShowEduReplyList, called at the end of this method, shows it.
		waitingView = (WaitingView) findViewById(WaitingView.WAITING_VIEW_ID);
		scrollView = (WeiboDetailScrollView) this.findViewById(R.id.scroll_view);
		scrollView.setOnScrollingListener(this);
		scrollView.setOnScrolledToBottomListener(this);
		tvUsername = (TextView) findViewById(R.id.tv_name);
		tvWeiboTimeAndFrom = (TextView) findViewById(R.id.tv_time_and_frome);
		tvShowEduContent = (TextView) findViewById(R.id.tv_weibo_content);
		hsAttachPicModule = (NineGridLayout) findViewById(R.id.hs_attach_pic_module);
		llVideo = (LinearLayout) findViewById(R.id.ll_video);
		tvShowEduReplyCount = (TextView) findViewById(R.id.tv_answer_count);
		lvShowEduReply = (ShowEduReplyListView) findViewById(R.id.lv_comment);
		lvShowEduReply.setShowEdu(showEdu);
		btnCloseQuestion = (Button) findViewById(R.id.btn_close_question);
		btnShowEduReply = (Button) findViewById(R.id.btn_showedu_reply);
		tvShowEduTopic = (TextView) findViewById(R.id.tv_showedu_topic);
		retrieveShowEduReplyList();
	}

	private void retrieveShowEduReplyList() {
		// The fetch runs in doInBackground and the adapter is created only in onPostExecute, so
		// until then onFeedback finds no adapter and its null checks skip the refresh.
		waitingView.show();
		new EasyLocalTask<Void, Void>() {
		
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// On either exception the field keeps its previous list, so the screen shows
					// no replies rather than failing.
					showEduReplysList = ShowEduBiz.retrieveShowEduReply(showEdu.getShowEduId());
				} catch (BizFailure e) {
				} catch (ZYException e) {
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				showEduReplyAdapter = new ShowEduReplyAdapter( showEduReplysList, ShowEduDetailAct.this);
				showEduReplyAdapter.setShowEdu(showEdu);
				showEduReplyAdapter.setWaitingView(waitingView);
				// When the adapter reports a reply, the count label is refreshed from the post and
				// a broadcast is sent with the reply and count, under the action that onFeedback
				// treats as a confirmed reply.
				showEduReplyAdapter.setNotifyDataSetListener(new NotifyDataSetListener(){

					@Override
					public void notifyDataSet(ShowEduReply showEduReply) {
						tvShowEduReplyCount.setText("回复："+ showEdu.getShowEduReplyCount());

						showEduReplyAdapter.notifyDataSetChanged();
						Intent i = new Intent("evmeza.action.create.common.showedureply.ok");
						i.putExtra("model", showEduReply);
						i.putExtra("replycount",showEdu.getShowEduReplyCount());
						sendBroadcast(i);
					}
				});
				lvShowEduReply.setAdapter(showEduReplyAdapter);
				waitingView.hide();				
			}
			
		}.execute();
	}

	

	private void init() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		btnCloseQuestion.setOnClickListener(this);
		int showEduId = showEdu.getShowEduId();
		tvUsername.setText(showEdu.getUsername());
		tvShowEduReplyCount.setText("回复：" + showEdu.getShowEduReplyCount());
		btnShowEduReply.setOnClickListener(showEduReplyListener);
		// A negative id marks a post still being sent, so the second line shows the sending text
		// instead of the date and source.
		if (showEduId < 0) {
			tvWeiboTimeAndFrom.setText(R.string.sending_weibo);
		} else {
			tvWeiboTimeAndFrom.setText(genSecondLineTextViewContent(showEdu));
		}
		tvShowEduContent.setText(showEdu.getContent());
		tvShowEduContent.setTag(R.string.sending_weibo, showEdu);
		tvShowEduContent.setOnLongClickListener(new OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				WeiboMoreOperationUtil.copyDialog(ShowEduDetailAct.this, showEdu.getContent());
				return true;
			}
			
		});
		tvShowEduTopic.setText(showEdu.getTopic());
		ArrayList<AttachPic> pics = showEdu.getAttachPics();
		// The grid gets the post as its tag and the pictures as data only when there is at least
		// one picture; otherwise it is removed from layout with GONE.
		if (pics.size() > 0) {
			hsAttachPicModule.setVisibility(View.VISIBLE);
			hsAttachPicModule.setTag(showEdu);
			hsAttachPicModule.setImagesData(pics);
		} else {
			hsAttachPicModule.setVisibility(View.GONE);
		}
		
		ArrayList<WeiboVideo> videos = showEdu.getVideos();
		// A null video list is accepted here and hides the audio block, the same as an empty one.
		if(null!=videos && videos.size()>0){
			llVideo.setVisibility(View.VISIBLE);
			setAttachVideoView(llVideo, videos);
		}else{
			llVideo.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 显示附加语音视图
	 * @param videoModule
	 * @param videos
	 */
	private void setAttachVideoView(LinearLayout videoModule,ArrayList<WeiboVideo> videos){
		// Old views are cleared first so a repeated call does not duplicate the buttons; one
		// playing-image view is added per WeiboVideo.
		videoModule.removeAllViews();
		for(int i=0;i<videos.size();i++){
			AudioPlayingWeiboImageView imageView = new AudioPlayingWeiboImageView(this,null);
			imageView.setScaleType(ScaleType.FIT_XY);
			imageView.setFocusable(false);
			imageView.init(AudioPlayingImageView.LTR);
			
			WeiboVideo video = videos.get(i);
			ZYAudio audio = new ZYAudio();
			// The local file name is the MD5 of the video name plus ".amr", so the same name
			// always maps to the same file name; the URL is where the audio is fetched from.
			audio.setFileName(StringUtil.toMD5String(video.getmName())+".amr");
			audio.setAudioUrl(video.getmUrl());
			audio.setStatus(AudioStatus.PLAYING);
			imageView.setTag(TAG_AUDIO_OBJECT, audio);
			imageView.setOnClickListener(onAudioClicklistener);
			imageView.setPadding(10, 10, 0, 10);
			videoModule.addView(imageView);
		}
	}
	
	private OnClickListener onAudioClicklistener = new OnClickListener(){

		@Override
		public void onClick(View v) { 
			// Reads back the ZYAudio stored by setAttachVideoView and hands it to the shared
			// player; the listener hides the playing indicator on IDLE, shows it on PLAYING and
			// does nothing on LOADING.
			final ZYAudio audio = (ZYAudio) v.getTag(TAG_AUDIO_OBJECT);
			final AudioPlayingWeiboImageView ivPlaying = (AudioPlayingWeiboImageView) v;
			ZYAudioPlayer.getInstance().manageAudio(audio, new OnAudioStatusChangeListener(){

				@Override
				public void onAudioStatusChange(ZYAudio audio) {
					if (audio.getStatus() == AudioStatus.IDLE) {
						ivPlaying.hide();
					} else if(audio.getStatus() == AudioStatus.PLAYING){
						ivPlaying.show();
					}else if(audio.getStatus() == AudioStatus.LOADING){
						
					}
					
				}
				
			});
			
		}
		
	};

	OnClickListener showEduReplyListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// Opens the reply editor with the post under "data" and the action code under
			// ACTION_KEY.
			Intent i = new Intent(ShowEduDetailAct.this,CreateShowEduAct.class);
			i.putExtra(AppConfig.ActionCode.ACTION_KEY, 64);
			i.putExtra("data", showEdu);
			ActivityUtil.startActivity(ShowEduDetailAct.this, i);
			
		}

	};
	
	@Override
	protected void onFeedback(Intent intent) {
		super.onFeedback(intent);
		String action = intent.getAction();		

		// A reply being sent is inserted at position 0 and the list scrolls to the top to show it.
		if (action.equals("evmeza.action.sending.common.showedureply")) {
			ShowEduReply result = (ShowEduReply) intent.getParcelableExtra("model");
			showEduReplysList.add(0,result);
			if (showEduReplyAdapter != null) showEduReplyAdapter.notifyDataSetChanged();
			lvShowEduReply.setSelection(0);
			
		} else if (action.equals("evmeza.action.create.common.showedureply.ok")) {
			ShowEduReply result = (ShowEduReply) intent.getParcelableExtra("model");
			// indexOf relies on ShowEduReply equality to find the entry inserted earlier; only if
			// it is found is it replaced, the change flag set and the count raised by one, e.g. 3
			// becomes 4 and the label reads 回复：4.
			int index = showEduReplysList.indexOf(result);
			if (index != -1) {				
				showEduReplysList.set(index, result);
				if (showEduReplyAdapter != null) showEduReplyAdapter.notifyDataSetChanged();
				m_bIsHaveChange = true;
				showEdu.setShowEduReplyCount(showEdu.getShowEduReplyCount() + 1);
				tvShowEduReplyCount.setText("回复：" + showEdu.getShowEduReplyCount());
			}
			// The saved reply draft is cleared whether or not the reply was found in the list.
			AppLocalCache.saveShowEduReplyDraft("");
		} else if (action.equals("evmeza.action.create.common.showedureply.ng")) {
			ShowEduReply result = (ShowEduReply) intent.getParcelableExtra("model");
			// A rejected reply is removed by equality; the reply count is left as it was.
			showEduReplysList.remove(result);
			if (showEduReplyAdapter != null) showEduReplyAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onPreFinish() {
		super.onPreFinish();
		// The post is returned with result code 49 only after a confirmed reply; otherwise no
		// result is set here.
		if (showEdu != null && m_bIsHaveChange) {
			Intent i = new Intent();
			i.putExtra("showedu", showEdu);
			setResult(49, i);
		}
	}

	/**
	 * Joins the formatted timestamp and the source string with two spaces.
	 */
	protected String genSecondLineTextViewContent(ShowEdu showEdu) {
		return DatetimeUtil.convertDateTime(showEdu.getTimestamp()) + "  "
				+ showEdu.getFromString();

	}

	/**
	 * Keys under which each picture view stores its own position and the whole picture list;
	 * attachPicListener reads both back to open ImageAct at that position.
	 */
	public static final int ATTACH_PIC_INDEX_TAG = R.string.app_name;
	public static final int ATTACH_PIC_LISTENER_TAG = R.string.sending_weibo;
	OnClickListener attachPicListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(ShowEduDetailAct.this, ImageAct.class);
			i.putExtra("index", (Integer) v.getTag(ATTACH_PIC_INDEX_TAG));
			i.putParcelableArrayListExtra("pics",
					(ArrayList<AttachPic>) v.getTag(ATTACH_PIC_LISTENER_TAG));
			ActivityUtil.startActivity(ShowEduDetailAct.this, i);
		}

	};

	public static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;
	public static final int CONVERT_VIEW_LISTENER_TAG = R.string.sending_weibo;

	private void setAttachPicView(View attachPicModule,
			ArrayList<AttachPic> pics) {
		// The post is read from the module's tag, so the tag must be set before this call; its id
		// decides whether the pictures are clickable.
		ShowEdu showEdu = (ShowEdu) attachPicModule.getTag();
		int showEduId = showEdu.getShowEduId();
		LinearLayout llImageContainer = (LinearLayout) attachPicModule
				.findViewById(R.id.ll_attach_pic_cotainer);
		llImageContainer.removeAllViews();
		// 图片的layout params是固定的，每张图片显示正方形
		LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(
				ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		// 图之间的间距是固定的
		imageLp.setMargins(DensityUtil.dip2px(this, 10f), 0, 0, 0);
		// Every image is a fixed square of ATTACH_PIC_MAX_SIZE; only the first has no left margin,
		// and each later one is spaced 10dp from the one before.
		LinearLayout.LayoutParams firstImageLp = new LinearLayout.LayoutParams(
				ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		// 第一张图片不需要间距
		firstImageLp.setMargins(0, 0, 0, 0);

		for (int i = 0; i < pics.size(); i++) {
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ScaleType.FIT_XY);
			imageView.setFocusable(false);
			imageView.setTag(ATTACH_PIC_INDEX_TAG, i);
			imageView.setTag(ATTACH_PIC_LISTENER_TAG, pics);
			// Only positive ids get the viewer listener; for zero or negative ids the listener is
			// cleared.
			if (showEduId > 0) {
				imageView.setOnClickListener(attachPicListener);
			} else {
				imageView.setOnClickListener(null);
			}
			// The placeholder shows until ImageHolder loads the middle-size thumbnail into the
			// same view.
			imageView.setImageResource(R.drawable.default_attach_image);
			if (i == 0) {
				llImageContainer.addView(imageView, firstImageLp);
			} else {
				llImageContainer.addView(imageView, imageLp);
			}

			ImageHolder.setThumbImage(imageView, pics.get(i)
					.getThumbMiddleUrl());
		}
	}

	@Override
	public void onScrolling(int newh, int newv, int oldh, int oldv) {
		
		
	}

	@Override
	public void onScrolledToBottom() {
	}

	@Override
	public void onClick(View v) {
		// btn_back closes with an animation; iv_avatar opens the author's profile by uid and name;
		// other ids are ignored.
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			break;
		case R.id.iv_avatar:
			Intent intent = new Intent(this, UserInfoAct.class);
			intent.putExtra("key_user_id", showEdu.getUid());
			intent.putExtra("key_user_name", showEdu.getUsername());
			ActivityUtil.startActivity(this, intent);
			break;
		default:
			break;
		}
	}	

	OnClickListener avatarListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reads the post from the clicked view's tag and opens its author's info through
			// CommonOperation.
			ShowEdu showEdu = (ShowEdu) v.getTag();
			CommonOperation.showUserInfo(showEdu.getUid(), showEdu.getUsername(), ShowEduDetailAct.this);
		}

	};
}
