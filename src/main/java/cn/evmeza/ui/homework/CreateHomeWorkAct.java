/*
 * Screen for composing a homework question or an answer, chosen by the integer extra under
 * AppConfig.ActionCode.ACTION_KEY (60 asks, 61 answers and also reads a HomeWork from the "data"
 * extra). init wires the views, restores a saved draft and keeps saving the draft and the
 * character count on each edit, while showAddPicDialog, onActivityResult and the push-to-talk
 * recorder fill addedTempImagelist and recordFiles. publish checks network, text and length, then
 * builds a HomeWorkBackgroundJob sharing one cacheId with an in-memory HomeWork or Answer,
 * broadcasts that model and hands the job to BackgroundJobService. The service reference arrives
 * through bgJobServiceConn after the bindService call in onCreate and is released by unbindService
 * in onDestroy.
 */
package cn.evmeza.ui.homework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allrun.android.utils.Compress;
import cn.allrun.android.utils.DensityUtil;
import cn.allrun.android.utils.NetworkDetector;
import cn.allrun.android.utils.SoftInputUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.BaseModel;
import cn.allrun.model.ImageInFolder;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.model.Answer;
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.HomeWork;
import cn.evmeza.model.Organization;
import cn.evmeza.model.User;
import cn.evmeza.service.BackgroundJobService;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.util.ToastUtil;
import cn.evmeza.util.audio.ZYAudio;
import cn.evmeza.util.audio.ZYAudioPlayer;
import cn.evmeza.util.audio.ZYAudioRecorder;
import cn.evmeza.util.ui.PromptOkCancel;
import cn.evmeza.util.ui.image.ImageZoomUtil;
import cn.evmeza.util.ui.image.SelectPictureUtil;
import cn.evmeza.widget.RoundImageView;

import java.io.File;
import java.util.ArrayList;

/** 
 * 描述:发表作业Activity 
 */
public class CreateHomeWorkAct extends BaseReceiverAct implements View.OnClickListener {
	/**
	 * Key for View.setTag(int, Object) on audio thumbnails; a resource id is used because that
	 * method only accepts keys that are application resource ids.
	 */
	private static final int TAG_AUDIO_OBJECT = R.string.about;
	/**
	 * Limit on trimmed characters; above it the counter turns red and publish refuses to send.
	 */
	private static final int TEXT_MAX_COUNT = 200;
	private EditText edtContent;
	private LinearLayout llAddedImageContainer;
	private LinearLayout llAddedVideoContainer;
	/**
	 * Set by the text watcher when the trimmed text exceeds TEXT_MAX_COUNT; publish reads it
	 * instead of recounting.
	 */
	private boolean textOutRange;
	/**
	 * 60 or 61 from the launching intent; selects draft slot, title, extras read and the kind of
	 * job submitted.
	 */
	private int action;
	// 添加照相后的临时文件句柄
	private File curCameraImage;

	// ---选择的图片
	private ArrayList<ImageInFolder> addedTempImagelist = new ArrayList<ImageInFolder>();

	//---选择的同步到班级
	private ArrayList<Organization> syncToOrgList = new ArrayList<Organization>();

	private TextView tvTextLeftCount;
	/**
	 * Null until onServiceConnected runs, which happens asynchronously after bindService.
	 */
	private BackgroundJobService bgJobService;
	private TextView tvTopic;
	/**
	 * Only set for action 61, where it supplies the homework id of the answer.
	 */
	private HomeWork homeWork;
	// 发表异步处理器
	private BizDataAsyncTask<BaseModel> createTask;

	// ===标记
	private LinearLayout llMarkModule;
	private ImageView ivMark;
	private TextView tvMarkPromptInfo;
	
	//---录音图片
	private ImageView ivMike;
	// ===录音
	private RelativeLayout rlRecordModule;

	private LinearLayout llMikeView;

	private LinearLayout llCancelView;

	private ProgressBar pbPrepareRecord;

	/**
	 * Set true when the finger lifts before the delayed start runs; the delayed runnable then
	 * reports a too-short recording instead of starting.
	 */
	private boolean cancelRecord;

	private Button btnRecord;

	/**
	 * Created once in initRecord; its listener receives amplitude updates and the finished file.
	 */
	private ZYAudioRecorder recorder;

	/**
	 * Screen x and y of the record button's top-left corner; index 1 is the y line above which a
	 * release cancels the recording.
	 */
	private int[] recordBtnRange = new int[2];

	/**
	 * The button position is read lazily on the first touch, when layout has placed it on screen.
	 */
	private boolean rangeHasInited = false;
	
	
	/**
	 * Finished recordings, appended in onRecordFinished and removed by each thumbnail's delete
	 * icon; passed to the job as the audio list.
	 */
	private ArrayList<File> recordFiles = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_homework);
		init();
		bindService(
				new Intent(CreateHomeWorkAct.this, BackgroundJobService.class),
				bgJobServiceConn, BIND_AUTO_CREATE);
	}

	private void init() {
		// 等待条
		waitingView = (WaitingView) findViewById(WaitingView.WAITING_VIEW_ID);
		edtContent = (EditText) findViewById(R.id.edt_weibo_content);
		llAddedImageContainer = (LinearLayout) findViewById(R.id.ll_added_pic_container);
		llAddedVideoContainer = (LinearLayout) findViewById(R.id.ll_added_video_container);
		llMarkModule = (LinearLayout) findViewById(R.id.ll_mark_module);
		ivMark = (ImageView) findViewById(R.id.iv_mark);
		tvMarkPromptInfo = (TextView) findViewById(R.id.tv_mark_prompt_info);
		tvMarkPromptInfo.setOnClickListener(this);
		tvTextLeftCount = (TextView) findViewById(R.id.tv_text_left_count);
		tvTopic = (TextView) findViewById(R.id.tv_topic);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);

		LinearLayout llAddPic = (LinearLayout) findViewById(R.id.ll_add_pic);
		llAddPic.setOnClickListener(this);

		LinearLayout llSyncTo = (LinearLayout) findViewById(R.id.ll_sync_to);
		llSyncTo.setOnClickListener(this);

		findViewById(R.id.ll_add_mention).setOnClickListener(this);

		LinearLayout llMore = (LinearLayout) findViewById(R.id.ll_more);
		llMore.setVisibility(View.GONE);
		llMore.setOnClickListener(this);
		initRecord();

		// ===分析传入的参数（60：提问，61：回答）
		Intent i = getIntent();
		// Without the extra the screen behaves as action 60.
		action = i.getIntExtra(AppConfig.ActionCode.ACTION_KEY, 60);
		
		// 动态监控输入的字符数量
		edtContent.addTextChangedListener(new TextWatcher() {
			// Runs on every edit, so the draft for the current action is overwritten with each
			// keystroke, including with an empty string when the text is cleared.
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				String strHomeWorkContent = s.toString();
				if (action == 60) {
					AppLocalCache.saveHomeWorkQuestionDraft(strHomeWorkContent);
				} else if (action == 61) {
					AppLocalCache.saveHomeWorkAnswerDraft(strHomeWorkContent);
				}
				// Counting is done on trimmed text, so leading and trailing spaces never count
				// toward the limit.
				int textCount = strHomeWorkContent.trim().length();
				if (textCount > TEXT_MAX_COUNT) {
					// 可用小于1的显示
					tvTextLeftCount.setVisibility(View.VISIBLE);
					tvTextLeftCount.setTextColor(Color.RED);
					// Example: 203 trimmed characters shows "-3" in red and blocks publishing.
					tvTextLeftCount.setText(""+ (TEXT_MAX_COUNT - textCount));
					textOutRange = true;
				} else if (TEXT_MAX_COUNT - textCount <= 10) {
					tvTextLeftCount.setVisibility(View.VISIBLE);
					tvTextLeftCount.setTextColor(Color.GRAY);
					tvTextLeftCount.setText(""+ (TEXT_MAX_COUNT - textCount));
					textOutRange = false;
				} else {
					tvTextLeftCount.setVisibility(View.INVISIBLE);
					textOutRange = false;
				}
			}

			public void beforeTextChanged(CharSequence s, int start,int count, int after) {

			}

			public void afterTextChanged(Editable s) {
			}
		});

		// ===根据发表类型
		switch (action) {
			case 60:
				tvTopic.setText("提问");
				edtContent.setHint("快来提问吧……");
				llMarkModule.setVisibility(View.GONE);
				// A draft is restored only if it contains non-blank text; setText also fires the
				// watcher, which saves the same draft again.
				String strHomeWorkQuestionDraft = AppLocalCache
						.getHomeWorkQuestionDraft();
				if (strHomeWorkQuestionDraft != null
						&& strHomeWorkQuestionDraft.trim().length() > 0) {
					edtContent.setText(strHomeWorkQuestionDraft);
					// Places the cursor after the restored text.
					edtContent.setSelection(strHomeWorkQuestionDraft.length());
				}
				break;
			case 61:
				tvTopic.setText("回答");
				edtContent.setHint("快来回答问题吧……");
				llMarkModule.setVisibility(View.GONE);
				// Read before publish dereferences it for the answer's homework id.
				homeWork = i.getParcelableExtra("data");
				String strHomeWorkAnswerDraft = AppLocalCache.getHomeWorkAnswerDraft();
				if (strHomeWorkAnswerDraft != null
						&& strHomeWorkAnswerDraft.trim().length() > 0) {
					edtContent.setText(strHomeWorkAnswerDraft);
					edtContent.setSelection(strHomeWorkAnswerDraft.length());
				}
				break;
		}
	}

	public void onClick(View v) {
		// Toggling the mark happens before the switch, so these ids need no case of their own;
		// only tv_mark_prompt_info is given this listener in init.
		if (v.getId() == R.id.iv_mark || v.getId() == R.id.tv_mark_prompt_info) {
			ivMark.setSelected(!ivMark.isSelected());
		} else {
			// Every other click hides the keyboard first; ids without a case below, such as the
			// sync, mention and more rows, do nothing beyond this.
			SoftInputUtil.hideSoftKeyboard(edtContent);
		}
		
		switch (v.getId()) {
			case R.id.btn_back:
				onBackPressed();
				break;
			case R.id.btn_send:
				publish();
				break;
			case R.id.ll_add_pic:
				showAddPicDialog();
				break;
		}
	}

	/**
	 * 是否可以添加更多图片
	 * 
	 * @return
	 */
	private boolean canAddedMoreImages() {
		boolean result = true;
		// Nine images is the cap; at nine or more a toast is shown and neither picker is opened.
		if (addedTempImagelist.size() >= 9) {
			App.Logger.t(this, R.string.pic_max_count_is_five);
			result = false;
		}
		return result;
	}

	private void showAddPicDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(CreateHomeWorkAct.this);
		b.setItems(R.array.select_picture,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 opens the camera and keeps the target file for onActivityResult;
						// item 1 opens the gallery picker with the current list so it can be
						// preselected.
						switch (which) {
							case 0:
								if (canAddedMoreImages()) {
									curCameraImage = SelectPictureUtil.selectPicFromCamera(CreateHomeWorkAct.this);
								}
								break;
							case 1:
								if (canAddedMoreImages()) {
									SelectPictureUtil.selectPicFromSdCard(CreateHomeWorkAct.this,
											addedTempImagelist);
								}
								break;
						}
					}
				});
		b.create().show();
	}

	/**
	 * 生成内存型附件图片对象
	 * 
	 * @return 内存型附件图片对象
	 */
	private ArrayList<AttachPic> genMemAttachPics() {
		ArrayList<AttachPic> pics = new ArrayList<AttachPic>();
		for (ImageInFolder ati : addedTempImagelist) {
			String path = "file://" + ati.getPath();
			pics.add(new AttachPic(path, path, path));
		}
		return pics;
	}

	/**
	 * 把单张图片显示并附加到添加图片控件
	 * 
	 * @param image
	 */
	private void setOneSelectedImage(final ImageInFolder image) {
		final View view = View.inflate(this, R.layout.added_image_item, null);
		final RoundImageView ivImage = (RoundImageView) view.findViewById(R.id.iv_image);
		ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
		ivImage.setCorner(2);
		ivImage.setImageSize(DensityUtil.dip2px(this, 74));
		// Thumbnail is decoded from a compressed bitmap of the file on disk.
		ivImage.setImageBitmap(Compress.compressPicToBitmap(new File(image.getPath())));

		ivDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Removes both the view and the list entry so publish never sends a deleted image.
				llAddedImageContainer.removeView(view);
				addedTempImagelist.remove(image);
				// The image container is hidden only when no image and no recording remain.
				if (addedTempImagelist.size() == 0
						&& recordFiles.size() == 0) {
					llAddedImageContainer.setVisibility(View.GONE);
				}
			}
		});

		llAddedImageContainer.addView(view, new LinearLayout.LayoutParams(DensityUtil.dip2px(this, 98),
				DensityUtil.dip2px(this, 98)));
		// Appends one image without rebuilding the other thumbnails, unlike setSelectedImageList.
		addedTempImagelist.add(image);
		llAddedImageContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示被选中的图片
	 */
	private void setSelectedImageList() {

		// Rebuilds all thumbnails from addedTempImagelist after the gallery replaces the list;
		// with an empty list the container is cleared but its visibility is left as it was.
		llAddedImageContainer.removeAllViews();
		if (addedTempImagelist.size() != 0) {
			for (final ImageInFolder imageInFolder : addedTempImagelist) {
				final View view = View.inflate(this, R.layout.added_image_item,
						null);
				RoundImageView ivImage = (RoundImageView) view
						.findViewById(R.id.iv_image);
				ImageView ivDelete = (ImageView) view
						.findViewById(R.id.iv_delete);
				ivImage.setCorner(2);
				ivImage.setImageSize(DensityUtil.dip2px(this, 74));
				// Unlike the camera path, gallery thumbnails are also passed through
				// ImageZoomUtil.clipImage.
				ivImage.setImageBitmap(ImageZoomUtil
						.clipImage(Compress.compressPicToBitmap(new File(
								imageInFolder.getPath()))));
				ivDelete.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						llAddedImageContainer.removeView(view);
						addedTempImagelist.remove(imageInFolder);
						if (addedTempImagelist.size() == 0
								&& recordFiles.size() == 0) {
							llAddedImageContainer.setVisibility(View.GONE);
						}
					}
				});
				llAddedImageContainer.addView(view, new LinearLayout.LayoutParams(DensityUtil.dip2px(this, 98),
						DensityUtil.dip2px(this, 98)));
			}
			if (addedTempImagelist.size() > 0) {
				llAddedImageContainer.setVisibility(View.VISIBLE);
			} else {
				llAddedImageContainer.setVisibility(View.GONE);
			}
		}
		
	}

	//---发布
	private void publish() {
		// Checks run in order network, empty text, length; the first failure shows a toast and
		// returns with the send button still enabled.
		if (!NetworkDetector.isNetworkAvailable(CreateHomeWorkAct.this)) {
			App.Logger.t(this, R.string.network_not_available);
			return;
		}
		String content = edtContent.getText().toString().trim();
		if (content.length() == 0) {
			App.Logger.t(this, R.string.please_input_content);
			return;
		}
		if (textOutRange) {
			App.Logger.t(this, R.string.text_count_out_200);
			return;
		}
		
		// Disabled before building the job so a second tap cannot submit twice before the screen
		// finishes.
		findViewById(R.id.btn_send).setEnabled(false);
		
		// ====提交作业
		HomeWorkBackgroundJob<BaseModel> homeWorkBgJob = new HomeWorkBackgroundJob<BaseModel>();
		HomeWorkJobParam param = new HomeWorkJobParam();
		homeWorkBgJob.setParam(param);
		homeWorkBgJob.setJobTimeMillis(System.currentTimeMillis());

		User user = App.getCurrentUser();
		// One id is shared by the job param, the job and the in-memory model, linking the
		// broadcast placeholder to the background upload.
		int cacheId = StringUtil.genMinusUniqueId();
		param.setCacheId(cacheId);
		switch (action) {
			case 60:
				// ===设置参数
				param.setContent(content);
				// The live image and audio lists are handed to the param as references.
				param.setAddedPicList(addedTempImagelist);
				param.setAddedAudioList(recordFiles);


				// ====组装内存数据发送
				homeWorkBgJob.setCacheId(cacheId);
				HomeWork memHomeWork = new HomeWork();
				// The placeholder uses cacheId as its homework id until the job completes.
				memHomeWork.setHomeWorkId(cacheId);
				memHomeWork.setCacheId(cacheId);
				memHomeWork.setUid(user.getId());
				memHomeWork.setUserface(user.getFace());
				memHomeWork.setUsername(user.getUserName());
				memHomeWork.setContent(content);
				memHomeWork.setAttachPics(genMemAttachPics());

				// ===设置任务目标
				homeWorkBgJob.setJobTarget(1);

				// ===发送到界面
				Intent i = new Intent();
				i.putExtra("model", memHomeWork);
				i.setAction("evmeza.action.sending.common.homework");
				// The model is broadcast before the job is submitted, so listeners can show it at
				// once.
				sendBroadcast(i);

				// Requires bgJobService to have connected; it is assigned only in
				// onServiceConnected.
				bgJobService.submitHomeWorkJob(homeWorkBgJob);
				break;
			case 61:
				homeWorkBgJob.setJobTarget(2);
				param.setOperatedHomeWork(homeWork);
				homeWorkBgJob.setCacheId(cacheId);
				param.setContent(content);
				param.setAddedPicList(addedTempImagelist);
				param.setAddedAudioList(recordFiles);

				// ===组装内存型
				Answer answer = new Answer();
				answer.setAnswerId(cacheId);
				// The answer is tied to the question passed in with the "data" extra when the
				// screen opened.
				answer.setHomeWorkId(homeWork.getHomeWorkId());
				answer.setCacheId(cacheId);
				answer.setUid(user.getId());
				answer.setUserface(user.getFace());
				answer.setUname(user.getUserName());
				answer.setContent(content);
				answer.setAttachPics(genMemAttachPics());

				// ===抛至界面
				Intent intent = new Intent();
				intent.putExtra("model", answer);
				intent.setAction("evmeza.action.sending.common.answer");
				sendBroadcast(intent);
				bgJobService.submitHomeWorkJob(homeWorkBgJob);
				break;
		}

		// ===返回
		finishWithAnim();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// This branch relies on curCameraImage, the file chosen in showAddPicDialog; on
			// success the file is announced to the media scanner and added as a thumbnail.
			case 4765:
				if (resultCode == Activity.RESULT_OK) {
					// 更新相册
					SelectPictureUtil.notifySystemScanOneFile(this,curCameraImage);
					setOneSelectedImage(new ImageInFolder(curCameraImage.getAbsolutePath()));
				}
				break;
			case 4767:
				// Only result code 83921 is accepted; the returned list replaces
				// addedTempImagelist entirely before the thumbnails are rebuilt.
				if (resultCode == 83921) {
					addedTempImagelist = data.getParcelableArrayListExtra("selected_image_list");
					setSelectedImageList();
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving without a prompt requires empty text, no sync classes, no images and no
		// recordings.
		if (StringUtil.isEmpty(edtContent.getText().toString())
				&& syncToOrgList.size() <= 0 && addedTempImagelist.size() <= 0
				&& recordFiles.size() <= 0) {
			finishWithAnim();
		} else {
			new PromptOkCancel(CreateHomeWorkAct.this) {
				@Override
				protected void onOk() {
					// Confirming clears the draft for the current action, so discarded text is not
					// restored next time.
					if (action == 60) {
						AppLocalCache.saveHomeWorkQuestionDraft("");
					} else if (action == 61) {
						AppLocalCache.saveHomeWorkAnswerDraft("");
					}
					finishWithAnim();
				}
			}.show(R.string.prompt, R.string.confirm_abort_edit);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the soft keyboard shown each time the screen returns to the foreground.
		SoftInputUtil.setSoftInputAlwaysVisiable(CreateHomeWorkAct.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (createTask != null) {
			createTask.cancel(true);
		}
		// Pairs with bindService in onCreate.
		unbindService(bgJobServiceConn);
	}

	ServiceConnection bgJobServiceConn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			BackgroundJobService.BackgroundJobBinder binder = (BackgroundJobService.BackgroundJobBinder) service;
			// Until this runs, publish has no service to submit to.
			bgJobService = binder.getBackgroundJobService();
		}
	};

	/**
	 * 初始化录音
	 */
	private void initRecord() {
		btnRecord = (Button) findViewById(R.id.btn_record);
		ivMike = (ImageView) findViewById(R.id.iv_mike);
		rlRecordModule = (RelativeLayout) findViewById(R.id.rl_record_module);
		llMikeView = (LinearLayout) findViewById(R.id.ll_record_mike_view);
		llCancelView = (LinearLayout) findViewById(R.id.ll_record_cancel_view);
		pbPrepareRecord = (ProgressBar) findViewById(R.id.pb_prepare_record);
		recorder = new ZYAudioRecorder();

		btnRecord.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				// The position is read on the first touch only and then reused.
				if (!rangeHasInited) {
					initRecordBtnRange();
				}
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// A press while already recording is ignored; otherwise the preparing
						// spinner shows and the start is delayed by 500 ms.
						if (!recorder.isRecording()) {
							cancelRecord = false;
							btnRecord.setText(R.string.up_finish_record);
							rlRecordModule.setVisibility(View.VISIBLE);
							pbPrepareRecord.setVisibility(View.VISIBLE);
							llMikeView.setVisibility(View.GONE);
							llCancelView.setVisibility(View.GONE);
							// 每次录音前预置播放器
							ZYAudioPlayer.getInstance().resetPlayer();
							btnRecord.postDelayed(new Runnable() {
								public void run() {
									// If the finger lifted within the 500 ms, the up handler has
									// set cancelRecord and only the too-short message is shown.
									if (cancelRecord) {
										App.Logger.t(App.getAppContext(),R.string.record_duration_too_sort);
									} else {
										try {
											recorder.startRecord();
										}catch (Exception e) {
											ToastUtil.showShortToast(CreateHomeWorkAct.this, R.string.recode_fail);
											e.printStackTrace();
										}
										// Switches the spinner for the mike view after the start
										// attempt; this runs whether or not startRecord threw.
										new Handler().post(new Runnable() {
											@Override
											public void run() {
												pbPrepareRecord.setVisibility(View.GONE);
												llMikeView.setVisibility(View.VISIBLE);
											}
										});
									}
								}
								
							}, 500);
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Release or cancel always hides the overlay and restores the button
						// label.
						rlRecordModule.setVisibility(View.GONE);
						btnRecord.setText(R.string.down_start_record);
						if (recorder.isRecording()) {
							// Example: the button top is at y=1500; releasing at raw y=1200
							// cancels, releasing at 1520 stops and keeps the recording.
							if (event.getRawY() < recordBtnRange[1]) {
								recorder.cancelRecord();
							} else {
								recorder.stopRecord();
							}
						} else {
							// Not recording yet means the delayed start is still pending, so
							// flagging cancelRecord makes it abort.
							if (!cancelRecord) {
								cancelRecord = true;
							}
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if (recorder.isRecording()) {
							// Above the button the cancel prompt replaces the mike while the
							// finger is still down.
							if (event.getRawY() < recordBtnRange[1]) {
								llMikeView.setVisibility(View.GONE);
								llCancelView.setVisibility(View.VISIBLE);
							} else {
								llMikeView.setVisibility(View.VISIBLE);
								llCancelView.setVisibility(View.GONE);
							}
						}
						break;
				}
				// Consuming every event keeps this button receiving the move and up events of the
				// gesture.
				return true;
			}
		});

		recorder.setRecorderListener(new ZYAudioRecorder.ZYRecorderListener() {

			public void onUpdateMike(int voiceAmplitude) {
				// 录音时更新麦克
				updateMikeImage(voiceAmplitude);
			}

			public void onRemindLeftTime(int leftTime) {
			}

			public void onRecordFinished(int recordTime, final File audioFile) {
				// Each finished recording becomes a thumbnail in the audio container and an entry
				// in recordFiles.
				rlRecordModule.setVisibility(View.GONE);
				recordFiles.add(audioFile);
				final View view = View.inflate(CreateHomeWorkAct.this,R.layout.added_image_item, null);
				final RoundImageView ivImage = (RoundImageView) view.findViewById(R.id.iv_image);
				ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
				ivImage.setCorner(2);
				ivImage.setImageSize(DensityUtil.dip2px(CreateHomeWorkAct.this, 74));
				ivImage.setImageResource(R.drawable.msg_group_icon_notifications);
				ivImage.setOnClickListener(onAudioClicklistener);
				ivImage.init(RoundImageView.LTR);
				// 设置tag对象来保存基本数据
				ZYAudio audio = new ZYAudio();
				audio.setFileName(audioFile.getName());
				audio.setAudioUrl(audioFile.getAbsolutePath());
				// The ZYAudio is stored on the view so onAudioClicklistener can hand it to the
				// player.
				audio.setStatus(ZYAudio.AudioStatus.PLAYING);
				ivImage.setTag(TAG_AUDIO_OBJECT, audio);
				ivDelete.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						llAddedVideoContainer.removeView(view);
						recordFiles.remove(audioFile);
						// Only the audio container is hidden here, once no recordings remain.
						if (recordFiles.size() == 0) {
							llAddedVideoContainer.setVisibility(View.GONE);
						}
					}
				});
				// Audio thumbnails are 58 dp square, image thumbnails 98 dp.
				llAddedVideoContainer.addView(view,new LinearLayout.LayoutParams(DensityUtil.dip2px(CreateHomeWorkAct.this, 58), DensityUtil.dip2px(CreateHomeWorkAct.this, 58)));
				llAddedVideoContainer.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private View.OnClickListener onAudioClicklistener = new View.OnClickListener() {

		public void onClick(View v) {
			// Reads the ZYAudio stored under TAG_AUDIO_OBJECT in onRecordFinished and lets the
			// shared player decide the action.
			ZYAudio audio = (ZYAudio) v.getTag(TAG_AUDIO_OBJECT);
			final RoundImageView ivPlaying = (RoundImageView) v;
			ZYAudioPlayer.getInstance().manageAudio(audio,
					new ZYAudioPlayer.OnAudioStatusChangeListener() {

						public void onAudioStatusChange(ZYAudio audio) {
							// IDLE hides the playing indicator, PLAYING shows it; LOADING leaves
							// it unchanged.
							if (audio.getStatus() == ZYAudio.AudioStatus.IDLE) {
								// 如果是闲置状态，按钮置为停止状态
								ivPlaying.hide();
							} else if (audio.getStatus() == ZYAudio.AudioStatus.PLAYING) {
								ivPlaying.show();
							} else if (audio.getStatus() == ZYAudio.AudioStatus.LOADING) {
							}
						}
					});
		}
	};

	/**
	 * 记录录音按钮在屏幕上的位置
	 */
	private void initRecordBtnRange() {
		// Fills recordBtnRange with the button's top-left screen coordinates.
		btnRecord.getLocationOnScreen(recordBtnRange);
		rangeHasInited = true;
	}

	/**
	 * 更新录音时的麦克图片状态
	 */
	private void updateMikeImage(int volume) {
		// Maps amplitude to seven images: below 200 mike_1, 200–799 mike_2, 800–3199 mike_3,
		// 3200–6999 mike_4, 7000–13999 mike_5, 14000–19999 mike_6, 20000 and above mike_7; for
		// example 1000 shows mike_3.
		if (volume == 0) {
			ivMike.setImageResource(R.drawable.mike_1);
		} else if (volume < 200.0) {
			ivMike.setImageResource(R.drawable.mike_1);
		} else if (volume >= 200.0 && volume < 400) {
			ivMike.setImageResource(R.drawable.mike_2);
		} else if (volume >= 400.0 && volume < 800) {
			ivMike.setImageResource(R.drawable.mike_2);
		} else if (volume >= 800.0 && volume < 1600) {
			ivMike.setImageResource(R.drawable.mike_3);
		} else if (volume >= 1600.0 && volume < 3200) {
			ivMike.setImageResource(R.drawable.mike_3);
		} else if (volume >= 3200.0 && volume < 5000) {
			ivMike.setImageResource(R.drawable.mike_4);
		} else if (volume >= 5000.0 && volume < 7000) {
			ivMike.setImageResource(R.drawable.mike_4);
		} else if (volume >= 7000.0 && volume < 10000.0) {
			ivMike.setImageResource(R.drawable.mike_5);
		} else if (volume >= 10000.0 &&volume < 14000.0) {
			ivMike.setImageResource(R.drawable.mike_5);
		} else if (volume >= 14000.0 &&volume < 17000.0) {
			ivMike.setImageResource(R.drawable.mike_6);
		} else if (volume >= 17000.0 &&volume < 20000.0) {
			ivMike.setImageResource(R.drawable.mike_6);
		} else if (volume >= 20000.0 &&volume < 24000.0) {
			ivMike.setImageResource(R.drawable.mike_7);
		} else if (volume >= 24000.0 &&volume < 28000.0) {
			ivMike.setImageResource(R.drawable.mike_7);
		} else if (volume >= 28000.0) {
			ivMike.setImageResource(R.drawable.mike_7);
		}
	}

}
