/*
 * Shows the detail screen for one homework question passed in the launching intent under
 * "homework". It fills the header views from that object, loads the question's answers in the
 * background into a HomeWorkAnswerAdapter, and lets the user close the question or accept an
 * answer through server calls. The homework object is shared state: accepting or closing sets its
 * close flag to "1" and raises m_bIsHaveChange, and onPreFinish then hands the object back to the
 * caller. Broadcast feedback inserts, replaces or removes answers in answersList, which the
 * adapter renders. initView must run before init, because init uses the views that initView looks
 * up.
 */
package cn.evmeza.ui.homework;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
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
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.HomeWorkBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.model.Answer;
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.HomeWork;
import cn.evmeza.model.WeiboVideo;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.home.AudioPlayingWeiboImageView;
import cn.evmeza.ui.home.action.WeiboDetailScrollView;
import cn.evmeza.ui.my.UserInfoAct;
import cn.evmeza.util.CommonOperation;
import cn.evmeza.util.audio.ZYAudio;
import cn.evmeza.util.audio.ZYAudioPlayer;
import cn.evmeza.util.ui.ImageAct;
import cn.evmeza.util.ui.PromptOkCancel;
import cn.evmeza.util.ui.image.ImageHolder;
import cn.evmeza.util.ui.image.ImageZoomUtil;

import java.util.ArrayList;
import java.util.List;

public class HomeWorkDetailAct extends BaseReceiverAct implements View.OnClickListener, WeiboDetailScrollView.OnScrollingListener, WeiboDetailScrollView.onScrolledToBottomListener{
	
	public static final int ATTACH_PIC_INDEX_TAG = R.string.app_name; // view tag key for the attach pic index
	public static final int ATTACH_PIC_LISTENER_TAG = R.string.sending_weibo; // view tag key for the attach pic list
	/**
	 * These reuse the same string resource ids as the attach pic tag keys; resource ids serve here
	 * only as keys for View.setTag(int, Object).
	 */
	public static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;
	public static final int CONVERT_VIEW_LISTENER_TAG = R.string.sending_weibo;
	
	private WeiboDetailScrollView scrollView;
	private ImageView ivAvatar;
	private TextView tvUsername;
	private TextView tvWeiboTimeAndFrom;
	private TextView tvHomeWorkContent;
	private HorizontalScrollView hsAttachPicModule;
	private LinearLayout llVideo;
	private TextView tvAnswerCount;
	private TextView tvQuestionState;
	private HomeWorkAnswerListView lvHomeWorkAnswer;
	private TextView tvHeaderCenter;
	private Button btnCloseQuestion;
	private Button btnAnswer;
	private HomeWork homeWork;
	private HomeWorkAnswerAdapter answerAdapter;
	private int mAnswerId;
	private BizDataAsyncTask<Boolean> updateContactsTask;
	private BizDataAsyncTask<Boolean> acceptAnswerTask;
	/**
	 * Reassigned by each answer load, and each load builds a new adapter over the new list;
	 * onFeedback edits whichever list is current.
	 */
	private List<BaseModel> answersList = new ArrayList<BaseModel>();
	
	/**
	 * Raised when an accept, close or posted answer changes the homework; onPreFinish reads it to
	 * decide whether to return a result.
	 */
	private Boolean m_bIsHaveChange = false;
	
	/**
	 * Tag key under which each audio view built in setAttachVideoView carries its ZYAudio.
	 */
	private static final int TAG_AUDIO_OBJECT = R.string.about;
	
	/**
	 * All audio views share this listener. It reads the ZYAudio from the view's tag and hands it
	 * to the singleton player, whose status callbacks toggle the playing indicator: IDLE hides it,
	 * PLAYING shows it, and LOADING leaves it unchanged.
	 */
	private OnClickListener onAudioClicklistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ZYAudio audio = (ZYAudio) v.getTag(TAG_AUDIO_OBJECT);
			final AudioPlayingWeiboImageView ivPlaying = (AudioPlayingWeiboImageView) v;
			ZYAudioPlayer.getInstance()
				.manageAudio(audio, new ZYAudioPlayer.OnAudioStatusChangeListener() {
					
					@Override
					public void onAudioStatusChange(ZYAudio audio) {
						if(audio.getStatus() == ZYAudio.AudioStatus.IDLE) { 
							ivPlaying.hide(); 
						} else if(audio.getStatus() == ZYAudio.AudioStatus.PLAYING) {
							ivPlaying.show();
						} else if(audio.getStatus() == ZYAudio.AudioStatus.LOADING) {
						}
					}
				});
			
		}
	};

	/**
	 * Opens CreateHomeWorkAct with action code 61 and the current homework under "data"; the
	 * posted answer comes back through the broadcasts handled in onFeedback.
	 */
	View.OnClickListener answerListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(HomeWorkDetailAct.this, CreateHomeWorkAct.class);
				i.putExtra(AppConfig.ActionCode.ACTION_KEY, 61);
				i.putExtra("data", homeWork);
				
				ActivityUtil.startActivity(HomeWorkDetailAct.this, i);
			
		}
	};
	
	View.OnClickListener avatarListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Reads the homework from the avatar's tag, which init sets, rather than from the
			// field.
			HomeWork homeWork = (HomeWork) v.getTag();
			CommonOperation.showUserInfo(homeWork.getUid(), homeWork.getUsername(), HomeWorkDetailAct.this);
			
		}
	};
	
	View.OnClickListener attachPicListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tapped picture's position and the full picture list both come from the tags that
			// setAttachPicView puts on each thumbnail.
			Intent i = new Intent(HomeWorkDetailAct.this, ImageAct.class);
			i.putExtra("index", (Integer)v.getTag(ATTACH_PIC_INDEX_TAG));
			i.putParcelableArrayListExtra("pics", (ArrayList)v.getTag(ATTACH_PIC_LISTENER_TAG));
			
			ActivityUtil.startActivity(HomeWorkDetailAct.this, i);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_detail_fragment);
		
		Intent i = getIntent();
		// Without this extra, neither initView nor init runs, so no views are bound or filled.
		if (i.hasExtra("homework")) {
			homeWork = (HomeWork) i.getParcelableExtra("homework");
			initView();
			init();
			
		}
		
		scrollView.post(new Runnable() {
			
			@Override
			public void run() {
				int[] location = new int[2];
				scrollView.getLocationOnScreen(location);
			}
		});
	}
	
	private void initView() {
		waitingView = (WaitingView) findViewById(WaitingView.WAITING_VIEW_ID);
		scrollView = (WeiboDetailScrollView) findViewById(R.id.scroll_view);
		
		scrollView.setOnScrollingListener(this);
		scrollView.setOnScrolledToBottomListener(this);
		
		ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
		tvUsername = (TextView) findViewById(R.id.tv_name);
		tvWeiboTimeAndFrom = (TextView) findViewById(R.id.tv_time_and_frome);
		tvHomeWorkContent = (TextView) findViewById(R.id.tv_weibo_content);
		
		hsAttachPicModule = (HorizontalScrollView)findViewById(R.id.hs_attach_pic_module);
		
		llVideo = (LinearLayout) findViewById(R.id.ll_video);
		
		tvAnswerCount = (TextView) findViewById(R.id.tv_answer_count);
		tvQuestionState = (TextView) findViewById(R.id.tv_question_state);
		lvHomeWorkAnswer = (HomeWorkAnswerListView) findViewById(R.id.lv_comment);
		// The list view receives the homework before any adapter exists.
		lvHomeWorkAnswer.setHomeWork(homeWork);
		
		tvHeaderCenter = (TextView) findViewById(R.id.tv_header_center);
		btnCloseQuestion = (Button) findViewById(R.id.btn_close_question);
		btnAnswer = (Button) findViewById(R.id.btn_answer);
		
		// answerAdapter stays null until this load's onPostExecute runs.
		retrieveAnswerList();
	}
	
	/**
	 * Loads the answers off the UI thread, then builds a fresh adapter on each call, including the
	 * reload after an answer is accepted. It registers the accept callback, which stores the
	 * chosen answer id and starts acceptAnswer.
	 */
	private void retrieveAnswerList() {
		
		new EasyLocalTask<Void, Void>() {
			
			protected Void doInBackground(Void... params) {
				try {
					// If the call throws, the error is only printed and answersList keeps its
					// previous contents, so the adapter below shows the old list, or an empty one
					// on the first load.
					answersList = HomeWorkBiz.retrieveAnwser(homeWork.getHomeWorkId());
				} catch (BizFailure e) {
					e.printStackTrace();
				} catch (ZYException e) {
					e.printStackTrace();
				}
				
				return null;
			}
			
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				answerAdapter = new HomeWorkAnswerAdapter(answersList, HomeWorkDetailAct.this);
				
				answerAdapter.setHomeWork(homeWork);
				
				lvHomeWorkAnswer.setAdapter(answerAdapter);
				
				answerAdapter.setAcceptAnswerListener(new HomeWorkAnswerAdapter.acceptAnswerListener() {
					
					@Override
					public void updateHomeWork(int answerId) {
						// Kept in a field because the background task in acceptAnswer reads it
						// from there.
						mAnswerId = answerId;
						acceptAnswer();
						
					}
				});	
				
			}
		}.execute();
		
	}
	
	/**
	 * Sends the accept request in the background and shows the waiting view while it runs. The
	 * adapter's accept callback is the only caller.
	 */
	private void acceptAnswer() {
		acceptAnswerTask = new BizDataAsyncTask<Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				waitingView.show();
			}

			@Override
			protected Boolean doExecute() throws ZYException, BizFailure {
				// Exceptions are caught here, so they never reach onExecuteException or
				// onExecuteFailure; a failed call simply returns false, and onExecuteSucceeded
				// then does nothing.
				Boolean result = false;
				
				try {
					result = HomeWorkBiz.AcceptAnswer(homeWork.getHomeWorkId(), mAnswerId);
				} catch (BizFailure e) {
					e.printStackTrace();
				} catch (ZYException e) {
					e.printStackTrace();
				}
				
				return result;
			}

			@Override
			protected void onExecuteSucceeded(Boolean result) {
				if(result) {
					// Accepting an answer also closes the question locally. The state text
					// therefore becomes "已关闭", both action buttons are hidden, and the answers are
					// reloaded so the adapter shows the acceptance.
					homeWork.setClose("1");
					String s = "";
					if(homeWork.isClose()) {
						s = "已关闭";
					} else {
						s = "未关闭";
					}
					tvQuestionState.setText(s);
					btnCloseQuestion.setVisibility(View.GONE);
					btnAnswer.setVisibility(View.GONE);
					m_bIsHaveChange = true;
					retrieveAnswerList();
				}
			}

			@Override
			protected void onExecuteException(ZYException exception) {
				super.onExecuteException(exception);
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Hides the waiting view shown in onPreExecute, whether or not the call succeeded.
				waitingView.hide();
				super.onPostExecute(result);
			}
			
		};
		acceptAnswerTask.execute();
		
	}
	
	/**
	 * Binds click handlers and fills the header, state, buttons, pictures and audio from the
	 * homework; it needs the views found in initView.
	 */
	private void init() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		btnCloseQuestion.setOnClickListener(this);
		
		int homeWorkId = homeWork.getHomeWorkId();
		
		ImageHolder.setAvatar(ivAvatar, homeWork.getUserface());
		
		ivAvatar.setTag(homeWork);
		ivAvatar.setOnClickListener(avatarListener);
		
		tvUsername.setText(homeWork.getUsername());
		
		// For example, an answer count of 3 shows "3人回答".
		tvAnswerCount.setText(homeWork.getAnswerCount() + "人回答");
		
		String strIsClose;
		
		if(homeWork.isClose()) {
			strIsClose = "已关闭";
		} else {
			strIsClose = "未关闭";
		}
		
		// Categories "1" and "3" behave alike: the header reads "问题", the close button is hidden,
		// and the answer button appears only while the question is open. Category "2" shows "我的问题"
		// with the close button while the question is open and never shows the answer button. Any
		// other value leaves the state text, header and buttons as the layout defines them.
		if("1".equals(App.getModuleCategoryId())) {
			tvQuestionState.setText(strIsClose);
			tvHeaderCenter.setText("问题");
			btnCloseQuestion.setVisibility(View.GONE);
			if(!homeWork.isClose()) {
				btnAnswer.setVisibility(View.VISIBLE);
			}
		} else if("2".equals(App.getModuleCategoryId())) {
			tvQuestionState.setText(strIsClose);
			tvHeaderCenter.setText("我的问题");
			if(!homeWork.isClose()) btnCloseQuestion.setVisibility(View.VISIBLE);
			btnAnswer.setVisibility(View.GONE);
		} else if("3".equals(App.getModuleCategoryId())) {
			tvQuestionState.setText(strIsClose);
			tvHeaderCenter.setText("问题");
			btnCloseQuestion.setVisibility(View.GONE);
			if(!homeWork.isClose()) {
				btnAnswer.setVisibility(View.VISIBLE);
			}
		}
		
		btnAnswer.setOnClickListener(answerListener);
		
		// A negative id marks an item still being sent, so the sending text replaces the
		// time-and-source line.
		if(homeWorkId < 0) { 
			tvWeiboTimeAndFrom.setText(R.string.sending_weibo); 
		} else {
			tvWeiboTimeAndFrom.setText(genSecondLineTextViewContent(homeWork));
		}
		
		tvHomeWorkContent.setText(homeWork.getContent());
		tvHomeWorkContent.setTag(R.string.sending_weibo, homeWork);
		
		ArrayList<AttachPic> pics = homeWork.getAttachPics();
		// The picture strip appears only when there is at least one picture. The homework is
		// stored as the strip's tag because setAttachPicView reads it back from there.
		if(pics.size() > 0) {
			hsAttachPicModule.setVisibility(View.VISIBLE);
			hsAttachPicModule.setTag(homeWork);
			setAttachPicView(hsAttachPicModule, pics);
		} else {
			hsAttachPicModule.setVisibility(View.GONE);
		}

		ArrayList<WeiboVideo> videos = homeWork.getVideos();
		if (videos != null && videos.size() > 0) {
			llVideo.setVisibility(View.VISIBLE);
			setAttachVideoView(llVideo, videos);

		} else {
			llVideo.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Each entry becomes one audio view. Its file name is the MD5 of the entry's name plus ".amr",
	 * and its URL is the storage upload URL followed by the entry's path. Old views are cleared
	 * first so that repeated calls don't stack.
	 */
	private void setAttachVideoView(LinearLayout videoModule,
			ArrayList<WeiboVideo> videos) {
		videoModule.removeAllViews();

		for (int i = 0; i < videos.size(); i++) {

			AudioPlayingWeiboImageView imageView = new AudioPlayingWeiboImageView(
					this, null);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setFocusable(false);
			imageView.init(AudioPlayingImageView.LTR);

			WeiboVideo video = videos.get(i);

			ZYAudio audio = new ZYAudio();
			audio.setFileName(StringUtil.toMD5String(video.getmName()) + ".amr");
			audio.setAudioUrl(AppConfig.SERVER_STORAGE_UPLOAD_URL
					+ video.getmUrl());
			// Each audio object starts in PLAYING status, and manageAudio receives it in that
			// state on the first tap.
			audio.setStatus(ZYAudio.AudioStatus.PLAYING);
			imageView.setTag(TAG_AUDIO_OBJECT, audio);
			imageView.setOnClickListener(onAudioClicklistener);

			imageView.setPadding(10, 10, 0, 10);

			videoModule.addView(imageView);

		}
	}
	
	@Override
	protected void onFeedback(Intent intent) {
		super.onFeedback(intent);
		String action = intent.getAction();
		if(action.equals("evmeza.action.sending.common.answer")) {
			Answer result = (Answer) intent.getParcelableExtra("model");
			
			answersList.add(0, result);
			if (answerAdapter != null) answerAdapter.notifyDataSetChanged();
			lvHomeWorkAnswer.setSelection(0);
		} else if(action.equals("evmeza.action.create.common.answer.ok")) {
			Answer result = (Answer) intent.getParcelableExtra("model");
			
			// If the posted answer is not in the current list, for example after a reload, neither
			// the count nor the change flag is updated.
			int index = answersList.indexOf(result);
			
			if(index!=-1) {
				answersList.set(index, result);
				if (answerAdapter != null) answerAdapter.notifyDataSetChanged();
				m_bIsHaveChange = true;
				// For example, a count of 3 becomes 4 and the view shows "4人回答".
				homeWork.setAnswerCount(homeWork.getAnswerCount()+1);
				tvAnswerCount.setText(homeWork.getAnswerCount()+"人回答");
			}
			// The saved answer draft is cleared on every successful post, even when no list entry
			// matched.
			AppLocalCache.saveHomeWorkAnswerDraft("");
		} else if(action.equals("evmeza.action.create.common.answer.ng")) {
			Answer result = (Answer) intent.getParcelableExtra("model");
			
			answersList.remove(result);
			if (answerAdapter != null) answerAdapter.notifyDataSetChanged();
		}
	}

	protected String genSecondLineTextViewContent(HomeWork homeWork) {
		// Produces the converted timestamp, two spaces, then the source text.
		return DatetimeUtil.convertDateTime(homeWork.getTimestamp()) + "  " + homeWork.getFromString();
	}
	
	/**
	 * Builds one square thumbnail of ATTACH_PIC_MAX_SIZE per picture inside the strip's container.
	 * The first has no margin and the rest have a 10dp left margin. Each shows the default
	 * drawable until its middle-size thumbnail loads.
	 */
	private void setAttachPicView(View attachPicModule, ArrayList<AttachPic> pics) {
		HomeWork homeWork = (HomeWork) attachPicModule.getTag();
		int homeWorkId = homeWork.getHomeWorkId();
		LinearLayout llImageContainer = (LinearLayout) attachPicModule.findViewById(R.id.ll_attach_pic_cotainer);
		llImageContainer.removeAllViews();
		
		LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		imageLp.setMargins(DensityUtil.dip2px(this, 10), 0, 0, 0);
		
		LinearLayout.LayoutParams firstImageLp = new LinearLayout.LayoutParams(ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		firstImageLp.setMargins(0, 0, 0, 0);
		
		for(int i = 0; i<pics.size(); i++) {
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setFocusable(false);
			imageView.setTag(ATTACH_PIC_INDEX_TAG, i);
			imageView.setTag(ATTACH_PIC_LISTENER_TAG, pics);
			// Only positive ids get the viewer listener. An id of 0 is shown with time and source
			// by init but has pictures that can't be opened.
			if(homeWorkId > 0) { // is not sending weibo
				imageView.setOnClickListener(attachPicListener);
			} else {
				imageView.setOnClickListener(null);
			}
			
			imageView.setImageResource(R.drawable.default_attach_image);
			if(i == 0) {
				llImageContainer.addView(imageView, firstImageLp);
			} else {
				llImageContainer.addView(imageView, imageLp);
			}
			ImageHolder.setThumbImage(imageView, pics.get(i).getThumbMiddleUrl());
		}
	}
	
	/**
	 * Maps accept states 0, 1 and 2 to "处理中", "未采纳" and "已采纳"; any other value gives an empty
	 * string.
	 */
	private String getQuestionAccept(int nAccept) {
		String strQuestionAccept = "";
		switch(nAccept) {
		case 0:
			strQuestionAccept = "处理中";
			break;
		case 1:
			strQuestionAccept = "未采纳";
			break;
		case 2:
			strQuestionAccept = "已采纳";
			break;
		}
		
		return strQuestionAccept;
	}
	
	@Override
	public void onScrolledToBottom() {
		
	}

	@Override
	public void onScrolling(int newh, int newv, int oldh, int oldv) {
		
	}

	@Override
	public void onClick(View v) {
		// Back finishes with the base class's animation, while the close button first goes through
		// a confirmation dialog.
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			break;
		case R.id.iv_avatar:
			Intent intent = new Intent(this, UserInfoAct.class);
			intent.putExtra("key_user_id", homeWork.getUid());
			intent.putExtra("key_user_name", homeWork.getUsername());
			ActivityUtil.startActivity(this, intent);
			break;
		case R.id.btn_close_question:
			CloseQuestion();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only OK in the confirmation starts the close request. The change flag is raised right away,
	 * before the server replies.
	 */
	private void CloseQuestion() {
		new PromptOkCancel(this) {
			
			@Override
			protected void onOk() {
				retrieveHomeWorkAnswerList();
				m_bIsHaveChange = true;
			}
		}.show(R.string.prompt, R.string.confirm_close_question);
	}
	
	/**
	 * Sends the close request for this homework in the background behind the waiting view. On a
	 * true result it marks the homework closed, updates the state text, and has the adapter redraw
	 * with the closed homework. Unlike acceptAnswer, it leaves the buttons and the answer list
	 * untouched.
	 */
	private void retrieveHomeWorkAnswerList() {
		updateContactsTask = new BizDataAsyncTask<Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				waitingView.show();
			}

			@Override
			protected Boolean doExecute() throws ZYException, BizFailure {
				// As in acceptAnswer, errors are caught here and turn into a false result, which
				// the success handler ignores.
				Boolean result=false;
				
				try {
					result = HomeWorkBiz.closeQuestion(homeWork.getHomeWorkId());
				} catch (BizFailure e) {
					e.printStackTrace();
				} catch (ZYException e) {
					e.printStackTrace();
				}
				
				return result;
			}

			@Override
			protected void onExecuteSucceeded(Boolean result) {
				if(result) {
					homeWork.setClose("1");
					String s = "";
					if(homeWork.isClose()) {
						s = "已关闭";
					} else {
						s = "未关闭";
					}
					tvQuestionState.setText(s);
					// This relies on the answer load having already built answerAdapter.
					answerAdapter.setHomeWork(homeWork);
					answerAdapter.notifyDataSetChanged();
				}
			}

			@Override
			protected void onExecuteException(ZYException exception) {
				super.onExecuteException(exception);
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				waitingView.hide();
				super.onPostExecute(result);
			}
			
		};
		updateContactsTask.execute();
		
	}
	
	@Override
	protected void onPreFinish() {
		super.onPreFinish();
		
		if(homeWork!=null && m_bIsHaveChange) {
			Intent i = new Intent();
			i.putExtra("homework", homeWork);
			setResult(49, i);
		}
	}
}
