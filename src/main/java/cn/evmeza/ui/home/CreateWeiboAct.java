/*
 * Composes one post, reply or sign-in and hands it off. The action code from the launching intent
 * decides the mode: 50 publishes a new Weibo, 51 forwards one, 52 comments on one, 100, 102 and
 * 103 comment on a read, care or habit dynamic, and 104 submits a good-habit sign-in. init() sets
 * up the views for that mode. On send, onClick either calls the matching publish method at once or
 * first uploads the attached recordings and images through niuUpload, then runs the same dispatch
 * when onFeedback receives "evmeza.action.upload.qiniu". Weibo work goes to BackgroundJobService,
 * bound in onCreate, after placeholder models are broadcast, while dynamic comments call the biz
 * layer on an EasyLocalTask and return through setResult.
 */
package cn.evmeza.ui.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.Compress;
import cn.allrun.android.utils.DensityUtil;
import cn.allrun.android.utils.NetworkDetector;
import cn.allrun.android.utils.SoftInputUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.BaseModel;
import cn.allrun.model.ImageInFolder;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.BehaviorLogBiz;
import cn.evmeza.api.biz.CareBiz;
import cn.evmeza.api.biz.GoodHabitBiz;
import cn.evmeza.api.biz.ReadBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.BehaviorLogKey;
import cn.evmeza.model.CareDynamicInfo;
import cn.evmeza.model.Comment;
import cn.evmeza.model.GoodHabit;
import cn.evmeza.model.HabitDynamic;
import cn.evmeza.model.MemberItem;
import cn.evmeza.model.Organization;
import cn.evmeza.model.ReadDynamic;
import cn.evmeza.model.User;
import cn.evmeza.model.Weibo;
import cn.evmeza.model.WeiboCategory;
import cn.evmeza.model.WeiboCircleFile;
import cn.evmeza.service.BackgroundJobService;
import cn.evmeza.service.job.WeiboBackgroundJob;
import cn.evmeza.service.job.WeiboJobParam;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.home.action.QiNiuUpload;
import cn.evmeza.util.FileUtil;
import cn.evmeza.util.ToastUtil;
import cn.evmeza.util.audio.ZYAudio;
import cn.evmeza.util.audio.ZYAudioPlayer;
import cn.evmeza.util.audio.ZYAudioRecorder;
import cn.evmeza.util.ui.PromptOkCancel;
import cn.evmeza.util.ui.image.ImageZoomUtil;
import cn.evmeza.util.ui.image.SelectPictureUtil;
import cn.evmeza.widget.RoundImageView;

import com.allrun.common.StringUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered in init() as the click listener for the send, back, picture, mention, topic, sync,
 * category and mark-prompt views; onFeedback, overridden from BaseReceiverAct, reacts to upload
 * and sign-in status intents.
 */
public class CreateWeiboAct extends BaseReceiverAct implements OnClickListener {

	/**
	 * Upper bound on the trimmed content length; the text watcher compares against it and raises
	 * textOutRange, which the send paths check before submitting.
	 */
	private static final int TEXT_MAX_COUNT = 1000;

	/** 当前界面的操作类型 */
	private int action;
	/** 微博内容输入框 */
	private EditText edtContent;
	/** 同步到显示条数控件 */
	private TextView tvSyncCount;
	/** 待添加的图片容器 */
	private LinearLayout llAddedImageContainer;
	/** 已添加的录音容器 */
	private LinearLayout llAddedVideoContainer;
	/** 同时评论/转发选项模块 */
	private LinearLayout llMarkModule;
	/** 同时评论/转发的勾选标记 */
	private ImageView ivMark;
	/** 标签提示文本 */
	private TextView tvMarkPromptInfo;
	/** 界面顶部的标题文本 */
	private TextView tvTitleText;
	/** 提示剩余可输入内容的长度 */
	private TextView tvTextLeftCount;
	/** 被转发或评论的微博 */
	private Weibo weibo;
	/** 评论成功后返回的评论 */
	private Comment comment;
	/** 被回复的评论id */
	private int replyCommentId = 0;
	/** 行为日志模块名 */
	private String strmodule;
	/** 切换的类别 */
	private List<WeiboCategory> listCategory;
	/** 需要同步到的机构列表 */
	private ArrayList<Organization> syncToOrgList = new ArrayList<Organization>();

	/** 拍照得到的图片文件 */
	private File curCameraImage;

	/** 微博类别 */
	private TextView tvCategory;
	/** 选中的类别名称 */
	private String selectCateName;
	/** 选中的类别id */
	private int selectCateId = 0;
	/** 关注动态 */
	private CareDynamicInfo careDynamicInfo;
	/** 习惯动态 */
	private HabitDynamic habitDynamic;
	/** 阅读动态 */
	private ReadDynamic readDynamic;
	/** 好习惯 */
	private GoodHabit goodHabit;
	/** 后台服务 */
	private BackgroundJobService bgJobService;
	/** 异步任务 */
	private BizDataAsyncTask<BaseModel> createTask;

	/** 上传附件要用的qiniu类 */
	private QiNiuUpload niuUpload = new QiNiuUpload();

	/** 录音按钮 */
	private Button btnRecord;
	/** 录音中的麦克风控件 */
	private LinearLayout llMikeView;
	/** 取消录音控件 */
	private LinearLayout llCancelView;
	/** 音量麦克风显示 */
	private ImageView ivMike;
	/** 录音提示模块 */
	private RelativeLayout rlRecordModule;
	/** 准备录音时候的加载中动画 */
	private ProgressBar pbPrepareRecord;

	/** 录音器 */
	private ZYAudioRecorder recorder;

	/**
	 * Casts the binder to BackgroundJobService.BackgroundJobBinder to reach the service; until
	 * onServiceConnected runs, bgJobService is null, and publish() and habitSignIn() use it
	 * without a null check.
	 */
	ServiceConnection bgJobServiceConn = new ServiceConnection() {

		// Leaves bgJobService pointing at the old service object when the connection drops.
		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			BackgroundJobService.BackgroundJobBinder binder = (BackgroundJobService.BackgroundJobBinder) service;
			bgJobService = binder.getBackgroundJobService();
		}
	};
	/** 已添加的图片数据列表 */
	private ArrayList<ImageInFolder> addedTempImagelist = new ArrayList<ImageInFolder>();
	/** 已添加的图片数据转换为json列表 发布动态使用 */
	private String addedPicListjson;
	/** 已添加的录音文件列表 */
	private ArrayList<File> recordFiles = new ArrayList<File>();
	/** 已添加的录音转换为json数组字符串 */
	private String addedAudioListjosn;
	/** 输入内容是否超出字数限制 */
	private boolean textOutRange;
	/** 录音按钮屏幕坐标 */
	private int[] recordBtnRange = new int[2];
	/** 是否已经确定了录音按钮的位置 */
	private boolean rangeHasInited = false;
	/** 是否取消录音 */
	private boolean cancelRecord;

	/**
	 * setContentView must come before init(), since init() looks up every view with findViewById.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.create_weibo);

		init();

		// Binding is asynchronous; bgJobService is filled in later by bgJobServiceConn, and the
		// matching unbindService call is in onDestroy.
		bindService(new Intent(this, BackgroundJobService.class),
				bgJobServiceConn, Context.BIND_AUTO_CREATE);
		// The upload helper gets this activity as its context before setToken runs; both happen
		// once per activity instance, before any send can start.
		niuUpload.setContext(this);
		niuUpload.setToken();
	}

	/**
	 * Looks up views, picks the default category, wires listeners and the recording button, then
	 * sets up the screen for the intent's action code. initRecord() must run before the action
	 * switch, because the switch sets btnRecord visibility.
	 */
	@SuppressWarnings("deprecation")
	private void init() {

		tvSyncCount = (TextView) findViewById(R.id.tv_sync_count);
		waitingView = (WaitingView) findViewById(WaitingView.WAITING_VIEW_ID);
		edtContent = (EditText) findViewById(R.id.edt_weibo_content);
		llAddedImageContainer = (LinearLayout) findViewById(R.id.ll_added_pic_container);
		llAddedVideoContainer = (LinearLayout) findViewById(R.id.ll_added_video_container);
		llMarkModule = (LinearLayout) findViewById(R.id.ll_mark_module);
		ivMark = (ImageView) findViewById(R.id.iv_mark);
		tvMarkPromptInfo = (TextView) findViewById(R.id.tv_mark_prompt_info);
		tvMarkPromptInfo.setOnClickListener(this);
		tvTitleText = (TextView) findViewById(R.id.tv_title_text);
		tvTextLeftCount = (TextView) findViewById(R.id.tv_text_left_count);
		tvCategory = (TextView) findViewById(R.id.tv_category);
		// The category picker shows only categories whose org id equals the school id of the
		// user's default organization. The preselected category is matched against
		// AppLocalCache.getCurrentCategoryId() over the full list, so it may fall outside the
		// filtered one.
		List<WeiboCategory> showCateList = App.getCurrentUser().getCategorys();
		WeiboCategory currentCategory = null;

		int currentUserOrgId = App.getCurrentUser().getDefaultOrganization()
				.getSchoolId();
		if (showCateList != null) {
			listCategory = new ArrayList<WeiboCategory>();
			for (WeiboCategory weiboCategory : showCateList) {
				if (weiboCategory.getOrgID() == currentUserOrgId) {
					listCategory.add(weiboCategory);

				}

				if (AppLocalCache.getCurrentCategoryId() == weiboCategory
						.getId())
					currentCategory = weiboCategory;

			}

		}

		// If the filtered list is non-empty, the cached category is used when found, else the
		// first filtered entry. selectCateId and selectCateName drive the "【name】" prefix and
		// param.setCateId in publish(); with no categories, selectCateName stays null and no
		// prefix is added.
		if (listCategory != null && listCategory.size() > 0) {
			if (currentCategory != null) {
				tvCategory.setText(currentCategory.getName());
				selectCateId = currentCategory.getId();
				selectCateName = currentCategory.getName();
			} else {

				tvCategory.setText(listCategory.get(0).getName());
				selectCateId = listCategory.get(0).getId();
				selectCateName = listCategory.get(0).getName();

			}

		} else {
			tvCategory.setText(R.string.publish_weibo);

		}

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
		ImageView llAddPic = (ImageView) findViewById(R.id.ll_add_pic);
		llAddPic.setOnClickListener(this);
		LinearLayout llSyncTo = (LinearLayout) findViewById(R.id.ll_sync_to);
		llSyncTo.setOnClickListener(this);
		findViewById(R.id.ll_add_mention).setOnClickListener(this);
		ImageView llAddTopic = (ImageView) findViewById(R.id.ll_add_topic);
		llAddTopic.setOnClickListener(this);
		LinearLayout llMore = (LinearLayout) findViewById(R.id.ll_more);
		llMore.setVisibility(View.GONE);
		llMore.setOnClickListener(this);
		tvCategory.setOnClickListener(this);

		initRecord();

		// Recomputes the remaining-count badge on every edit from the trimmed length, so leading
		// and trailing spaces never count toward TEXT_MAX_COUNT.
		edtContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int textCount = s.toString().trim().length();
				// Over the limit, the badge shows the negative overflow in red (1003 characters
				// give "-3"), and textOutRange blocks sending.
				if (textCount > TEXT_MAX_COUNT) {
					tvTextLeftCount.setVisibility(View.VISIBLE);
					tvTextLeftCount.setTextColor(Color.RED);
					tvTextLeftCount.setText(1000 - textCount + "");

					textOutRange = true;
				}

				else if (TEXT_MAX_COUNT - textCount <= 10) {
					// Within ten of the limit, the badge turns gray and shows what is left: 995
					// characters give "5". At 989 or fewer it is hidden.
					tvTextLeftCount.setVisibility(View.VISIBLE);
					tvTextLeftCount.setTextColor(Color.GRAY);
					tvTextLeftCount.setText(TEXT_MAX_COUNT - textCount + "");

					textOutRange = false;
				}

				else {
					tvTextLeftCount.setVisibility(View.INVISIBLE);

					textOutRange = false;
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		LinearLayout llFixView = (LinearLayout) findViewById(R.id.ll_fix_view);

		Intent intent = getIntent();
		// A missing extra falls back to 50, the new-post layout.
		action = intent.getIntExtra(AppConfig.ActionCode.ACTION_KEY, 50);
		switch (action) {

		case 50: // 发布微博

			btnRecord.setVisibility(View.VISIBLE);
			llMarkModule.setVisibility(View.GONE);
			// Prefills text from the "topic" and "@" extras. If both are present, the "@" text
			// replaces the topic text, since each branch calls setText. The cursor then moves to
			// the end so typing continues after the prefill.
			if (intent.hasExtra("topic")) {
				edtContent.setText(intent.getStringExtra("topic"));

				edtContent.setSelection(edtContent.getText().toString()
						.length());
			}

			if (intent.hasExtra("@")) {
				edtContent.setText(intent.getStringExtra("@"));

				edtContent.setSelection(edtContent.getText().toString()
						.length());
			}

			Organization currentUserOrg = getAppSession().getCurrentUser()
					.getDefaultOrganization();
			currentUserOrg.getSpokesmanLevel();

			break;

		// Forwarding hides the picture, sync and more buttons and shows the "comment meanwhile"
		// mark option.
		case 51: // 转发微博

			llMarkModule.setVisibility(View.VISIBLE);

			llAddPic.setVisibility(View.GONE);
			llSyncTo.setVisibility(View.GONE);
			llMore.setVisibility(View.GONE);
			llFixView.setVisibility(View.VISIBLE);
			// If the received Weibo is itself a forward, the box is prefilled with
			// "//@author:content" and the cursor goes to the start, so new text lands before the
			// quoted chain. The mark prompt then names the author of the forwarded original, not
			// the forwarder.
			weibo = intent.getParcelableExtra("data");
			if (weibo.getTranspond() != null) {
				edtContent
						.setText("//@" + weibo.getUsername() + ":"
								+ weibo.getContent());
				edtContent.setSelection(0);
				tvMarkPromptInfo.setText(getString(R.string.comment_to_someone_meanwhile)
						+ " " + weibo.getTranspond().getUsername());
			} else {
				tvMarkPromptInfo.setText(getString(R.string.comment_to_someone_meanwhile)
						+ " " + weibo.getUsername());
			}
			tvTitleText.setText(R.string.forward_weibo);
			break;

		// Weibo-comment mode keeps the picture and recording buttons, unlike the dynamic-comment
		// modes below, so attachments can go with the comment.
		case 52: // 评论微博
			tvCategory.setVisibility(View.GONE);
			tvTitleText.setVisibility(View.VISIBLE);
			llAddPic.setVisibility(View.VISIBLE);

			btnRecord.setVisibility(View.VISIBLE);

			llSyncTo.setVisibility(View.GONE);
			llMore.setVisibility(View.GONE);
			llFixView.setVisibility(View.VISIBLE);
			tvMarkPromptInfo.setText(R.string.transpond_to_my_weibo_meanwhile);

			// A "commentId" extra means a reply: replyCommentId is set and the box is prefilled
			// with "回复@", the "username" extra, a colon and two spaces. publish() trims the
			// content, so an untouched prefill reduces to exactly the "回复@name:" string it
			// rejects.
			if (intent.hasExtra("commentId")) {
				replyCommentId = intent.getIntExtra("commentId", 0);
				edtContent.setText("回复@"
						+ getIntent().getStringExtra("username") + ":  ");
				Editable etext = edtContent.getText();

				Selection.setSelection(etext, etext.length());

				tvTitleText.setText(R.string.reply_comment);
			} else {
				tvTitleText.setText(R.string.comment_weibo);
			}
			// The Weibo must be present for this code, since publish() dereferences it for code 52
			// without a check.
			weibo = intent.getParcelableExtra("data");

			break;
		// Same reply handling as code 52, but without trailing spaces and with the picture button
		// hidden. The dynamic comes from the "isReadDynamic" extra, and a non-null readDynamic
		// sends the reply through publishReadDynamicComment.
		case 100: // 评论阅读动态

			tvCategory.setVisibility(View.GONE);
			tvTitleText.setVisibility(View.VISIBLE);
			llAddPic.setVisibility(View.GONE);

			llSyncTo.setVisibility(View.GONE);
			llMore.setVisibility(View.GONE);
			llFixView.setVisibility(View.VISIBLE);
			tvMarkPromptInfo.setText(R.string.transpond_to_my_weibo_meanwhile);

			if (intent.hasExtra("commentId")) {
				replyCommentId = intent.getIntExtra("commentId", 0);
				edtContent.setText("回复@"
						+ getIntent().getStringExtra("username") + ":");
				Editable etext = edtContent.getText();

				Selection.setSelection(etext, etext.length());
				tvTitleText.setText(R.string.reply_comment);
			} else {
				tvTitleText.setText(R.string.comment_weibo);
			}

			llAddTopic.setVisibility(View.GONE);
			if (intent.hasExtra("isReadDynamic")) {
				readDynamic = intent.getParcelableExtra("isReadDynamic");
			}
			break;

		// Care-dynamic comment; the "careDynamicInfo" extra selects publishCareDynamicComment at
		// send time.
		case 102: // 评论关注动态
			tvCategory.setVisibility(View.GONE);
			tvTitleText.setVisibility(View.VISIBLE);
			llAddPic.setVisibility(View.GONE);

			llSyncTo.setVisibility(View.GONE);
			llMore.setVisibility(View.GONE);
			llFixView.setVisibility(View.VISIBLE);
			tvMarkPromptInfo.setText(R.string.transpond_to_my_weibo_meanwhile);

			if (intent.hasExtra("commentId")) {
				replyCommentId = intent.getIntExtra("commentId", 0);
				edtContent.setText("回复@"
						+ getIntent().getStringExtra("username") + ":  ");
				Editable etext = edtContent.getText();

				Selection.setSelection(etext, etext.length());

				tvTitleText.setText(R.string.reply_comment);
			} else {
				tvTitleText.setText(R.string.comment_weibo);
			}

			llAddTopic.setVisibility(View.GONE);
			if (intent.hasExtra("careDynamicInfo")) {
				careDynamicInfo = intent
						.getParcelableExtra("careDynamicInfo");
			}
			break;

		// Habit-dynamic comment; the "isHabitDynamic" extra selects publishHabitDynamicComment at
		// send time.
		case 103: // 评论习惯动态
			tvCategory.setVisibility(View.GONE);
			tvTitleText.setVisibility(View.VISIBLE);
			llAddPic.setVisibility(View.GONE);

			llSyncTo.setVisibility(View.GONE);
			llMore.setVisibility(View.GONE);
			llFixView.setVisibility(View.VISIBLE);

			tvMarkPromptInfo.setText(R.string.transpond_to_my_weibo_meanwhile);

			if (intent.hasExtra("commentId")) {
				replyCommentId = intent.getIntExtra("commentId", 0);
				edtContent.setText("回复@"
						+ getIntent().getStringExtra("username") + ":  ");
				Editable etext = edtContent.getText();

				Selection.setSelection(etext, etext.length());

				tvTitleText.setText(R.string.reply_comment);
			} else {
				tvTitleText.setText(R.string.comment_weibo);
			}

			llAddTopic.setVisibility(View.GONE);
			if (intent.hasExtra("isHabitDynamic")) {
				habitDynamic = intent.getParcelableExtra("isHabitDynamic");
			}
			break;

		// Sign-in keeps the picture button. A non-null goodHabit from the "goodHabit" extra sends
		// through habitSignIn, and onClick requires non-empty text for it.
		case 104: // 好习惯签到
			tvCategory.setVisibility(View.GONE);
			tvTitleText.setVisibility(View.VISIBLE);
			llAddPic.setVisibility(View.VISIBLE);

			llSyncTo.setVisibility(View.GONE);
			llMore.setVisibility(View.GONE);
			llFixView.setVisibility(View.VISIBLE);
			tvTitleText.setText(R.string.habit_signin);

			llAddTopic.setVisibility(View.GONE);
			if (intent.hasExtra("goodHabit")) {
				goodHabit = intent.getParcelableExtra("goodHabit");
			}
			break;

		default:
			break;
		}

	}

	/**
	 * The mark toggle returns before the keyboard is hidden, so tapping the prompt does not
	 * interrupt typing; every other click hides the soft keyboard first.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_mark:
		case R.id.tv_mark_prompt_info:
			ivMark.setSelected(!ivMark.isSelected());
			return;

		}

		SoftInputUtil.hideSoftKeyboard(edtContent);
		switch (v.getId()) {

		case R.id.btn_back:
			onBackPressed();
			break;

		// Sending has two routes. With attachments, each file is uploaded, its JSON descriptor is
		// collected, and publishing waits for the upload broadcast handled in onFeedback. Without
		// attachments, the matching publish method is called at once.
		case R.id.btn_send:
			// Total number of images and recordings, passed unchanged to every upload call.
			final int count = addedTempImagelist.size() + recordFiles.size();
			// Sign-in text is checked here as well as in habitSignIn, so an empty sign-in with
			// pictures is stopped before anything is uploaded.
			if (goodHabit != null) {
				String content = edtContent.getText().toString().trim();
				if (content.length() == 0) {
					App.Logger.t(this, R.string.please_input_content);
					break;
				}
			}

			if (count > 0) {
				waitingView.show();

				if (recordFiles != null) {
					List<WeiboCircleFile> addedAttachments = new ArrayList<WeiboCircleFile>();
					for (File file : recordFiles) {
						WeiboCircleFile attachFiles = new WeiboCircleFile();
						// Each recording gets a fresh unique key and the ".amr" type, and
						// setJson() builds the descriptor from them. The same key goes to the
						// upload, so descriptor and stored file match.
						attachFiles.setKey(StringUtility.getUniqueId());

						attachFiles.setType(".amr");
						attachFiles.setJson();
						niuUpload.upload(attachFiles.getKey(),
								file.getPath(), count);
						addedAttachments.add(attachFiles);
					}

					// Read later by publish(); if no send with attachments has happened,
					// addedAudioListjosn stays null.
					addedAudioListjosn = genPicJosnStrs(addedAttachments);
				}

				// Images are uploaded in onPostExecute on the main thread after an empty
				// background step, each using the compress path that transImage writes.
				if (addedTempImagelist != null) {
					// Queued behind the resize tasks, so each compress file is written before it is
					// uploaded.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							List<WeiboCircleFile> addedAttachments = new ArrayList<WeiboCircleFile>();
							for (ImageInFolder image : addedTempImagelist) {
								WeiboCircleFile attachFiles = new WeiboCircleFile();
								attachFiles.setKey(StringUtility.getUniqueId());

								attachFiles.setType(".jpg");
								attachFiles.setJson();
								niuUpload.upload(attachFiles.getKey(),
										image.getCompresspath(), count);
								addedAttachments.add(attachFiles);
							}

							// Set once all image uploads have started; habitSignIn substitutes
							// "[]" while this is still null.
							addedPicListjson = genPicJosnStrs(addedAttachments);
						}
					}.execute();
				}

			}

			else {
				// Dispatch order: a read dynamic first, then any Weibo or code 50, then care,
				// habit and sign-in. onFeedback repeats the same order after uploads.
				if (readDynamic != null) {

					publishReadDynamicComment();
				}

				else if (weibo != null || action == 50) {

					publish();
				} else if (careDynamicInfo != null) {
					publishCareDynamicComment();
				}

				else if (habitDynamic != null) {
					publishHabitDynamicComment();
				}

				else if (goodHabit != null) {
					habitSignIn();
				}

				break;

			}

			break;
		case R.id.ll_add_pic:

			showAddPicDialog();

			break;

		case R.id.ll_add_mention:
			// Default org id 1 opens the followed-user picker and any other id opens the member
			// picker. Both use request code 14, whose result onActivityResult turns into "@name "
			// mentions.
			if (getAppSession().getCurrentUser().getDefaultOrgId() == 1) {

				ActivityUtil.startActivityForResult(this, new Intent(this,
						ChooseFollowedUserListAct.class), 14, false);
			} else {
				ActivityUtil.startActivityForResult(this, new Intent(this,
						ChooseMembersListAct.class), 14, false);
			}

			this.overridePendingTransition(R.anim.bottom_to_top, R.anim.none);

			break;

		// The current syncToOrgList goes out as "org_list" and is replaced when request 32 comes
		// back with result 47.
		case R.id.ll_sync_to:
			Intent intent = new Intent(this, SyncListAct.class);
			intent.putExtra("need_filter_cur_org", true);
			intent.putParcelableArrayListExtra("org_list", syncToOrgList);
			ActivityUtil.startActivityForResult(this, intent, 32, false);
			this.overridePendingTransition(R.anim.bottom_to_top, R.anim.none);
			break;

		// Request 15 returns a topic string, which onActivityResult inserts at the cursor.
		case R.id.ll_add_topic:

			ActivityUtil.startActivityForResult(this, new Intent(this,
					ChooseTopicAct.class), 15, false);
			this.overridePendingTransition(R.anim.bottom_to_top, R.anim.none);
			break;
		default:
			break;
		}
	}

	/**
	 * 已添加的图片不足9张时才能继续添加
	 */
	private boolean canAddedMoreImages() {
		// Nine added images is the cap. It is checked before opening the camera or gallery, but
		// not on the lists they return.
		if (addedTempImagelist.size() >= 9) {
			App.Logger.t(this, R.string.pic_max_count_is_five);
			return false;
		}
		return true;
	}

	/**
	 * Dialog item 0 opens the camera and item 1 the gallery. The camera file is kept in
	 * curCameraImage for request 4765, and the gallery receives the current list.
	 */
	private void showAddPicDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(R.array.select_picture,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							if (canAddedMoreImages())
								curCameraImage = SelectPictureUtil
										.selectPicFromCamera(CreateWeiboAct.this);
							break;
						case 1:
							if (canAddedMoreImages())
								SelectPictureUtil.selectPicFromSdCard(
										CreateWeiboAct.this,
										addedTempImagelist);
							break;
						}

					}
				});
		builder.create().show();
	}

	private ArrayList<AttachPic> genMemAttachPics() {
		ArrayList<AttachPic> pics = new ArrayList<AttachPic>();
		for (ImageInFolder image : addedTempImagelist) {
			String path = "file://" + image.getPath();
			pics.add(new AttachPic(path, path, path));
		}

		return pics;
	}

	/**
	 * Adds one camera image: shows its thumbnail, starts resizing with transImage, and points its
	 * compress path at the cache-dir file that transImage writes.
	 */
	private void setOneSelectedImage(final ImageInFolder image) {
		final View view = View.inflate(this, R.layout.added_image_item, null);
		RoundImageView ivImage = (RoundImageView) view
				.findViewById(R.id.iv_image);
		ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
		ivImage.setCorner(2);
		ivImage.setImageSize(DensityUtil.dip2px(this, 74));
		// The thumbnail is decoded on the main thread from the original file, not from the resized
		// copy.
		ivImage.setImageBitmap(Compress.compressPicToBitmap(new File(image.getPath())));

		ivDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				llAddedImageContainer.removeView(view);
				addedTempImagelist.remove(image);
				// The image container is hidden only when no images and no recordings remain.
				if (addedTempImagelist.size() == 0 && recordFiles.size() == 0) {
					llAddedImageContainer.setVisibility(View.GONE);
				}
			}
		});

		transImage(image.getPath());
		File file = new File(image.getPath());
		llAddedImageContainer.addView(view, new LinearLayout.LayoutParams(
				DensityUtil.dip2px(this, 98), DensityUtil.dip2px(this, 98)));

		// Must match the path built in transImage: a photo named a.jpg gets the cache dir plus
		// "/a.jpg". Two sources with the same file name share one cache file.
		image.setCompresspath(FileUtil.getAppRootCacheDir() + File.separator
				+ file.getName());
		addedTempImagelist.add(image);

		llAddedImageContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Rebuilds every image thumbnail from addedTempImagelist after the gallery returns. With an
	 * empty list, the old views are removed and the container visibility is left as it was.
	 */
	private void setSelectedImageList() {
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
				// Unlike setOneSelectedImage, thumbnails here also pass through
				// ImageZoomUtil.clipImage.
				ivImage.setImageBitmap(ImageZoomUtil
						.clipImage(Compress.compressPicToBitmap(new File(imageInFolder
								.getPath()))));
				ivDelete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						llAddedImageContainer.removeView(view);
						addedTempImagelist.remove(imageInFolder);
						if (addedTempImagelist.size() == 0
								&& recordFiles.size() == 0) {
							llAddedImageContainer.setVisibility(View.GONE);
						}
					}
				});
				llAddedImageContainer.addView(view,
						new LinearLayout.LayoutParams(DensityUtil.dip2px(this,
								98), DensityUtil.dip2px(this, 98)));
			}

			if (addedTempImagelist.size() > 0) {
				llAddedImageContainer.setVisibility(View.VISIBLE);
			} else {
				llAddedImageContainer.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * Builds and submits a background Weibo job for codes 50, 51 and 52, broadcasting placeholder
	 * models first, then finishes the screen. Every early return skips finishWithAnim and leaves
	 * the form open.
	 */
	private void publish() {
		// With no network, the waiting view shown by onClick is hidden and nothing is sent.
		if (!NetworkDetector.isNetworkAvailable(this)) {
			App.Logger.t(this, R.string.network_not_available);
			waitingView.hide();
			return;
		}

		String content = edtContent.getText().toString().trim();
		// An empty forward gets the forward_weibo string as its text.
		if (content.length() == 0 && action == 51)
			content = getString(R.string.forward_weibo);
		// A new post gets the category name in front: category "A" with text "hi" gives "【A】hi".
		if (action == 50
				&& selectCateName != null) {
			content = "【" + selectCateName + "】" + content;
		}
		// Checked after the prefix is added, but textOutRange comes from the watcher, so the
		// prefix itself never pushes a post over the limit.
		if (textOutRange) {
			App.Logger.t(this, R.string.text_count_out_1000);
			waitingView.hide();
			return;
		}

		WeiboBackgroundJob<BaseModel> weiboBgJob = new WeiboBackgroundJob<BaseModel>();
		WeiboJobParam param = new WeiboJobParam();

		weiboBgJob.setParam(param);
		weiboBgJob.setJobTimeMillis(System.currentTimeMillis());
		User user = App.getCurrentUser();
		// One cacheId is stamped on the job, the param and every placeholder Weibo and Comment
		// built below.
		int cacheId = StringUtil.genMinusUniqueId();
		// strmodule is set only for category ids 3, 4 and 2; otherwise it keeps its earlier value,
		// null at first. Only the code 52 behavior log uses it.
		if (AppLocalCache.getCurrentCategoryId() == 3) {
			strmodule = BehaviorLogKey.HOMEWOEK_REPLY;
		} else if (AppLocalCache.getCurrentCategoryId() == 4) {
			strmodule = BehaviorLogKey.ACTIVITY_REPLY;
		} else if (AppLocalCache.getCurrentCategoryId() == 2) {
			strmodule = BehaviorLogKey.NOTICE_REPLY;
		}
		param.setCacheId(cacheId);
		param.setCateId(selectCateId);

		switch (action) {
		case 50: // 发布微博
			param.setContent(content);

			param.setAddedPicList(addedTempImagelist);

			param.setAddedAudioList(recordFiles);

			// The file JSON is always "[]"; attachments travel in the separate audio and picture
			// JSON strings.
			param.setFileJson("[]");

			param.setAddedAudioListjosn(addedAudioListjosn);

			param.setAddedPicListjson(addedPicListjson);

			// The emptiness check reads the raw box text, not content. With category "A" and an
			// empty box, content is "【A】" (length 3), yet the post is still rejected when nothing
			// is attached.
			int count = addedTempImagelist.size() + recordFiles.size();

			// 类别前缀不算内容
			if ((edtContent.getText().toString().trim().length() == 0) && (count == 0)) {
				App.Logger.t(this, R.string.please_input_content);
				return;
			}

			waitingView.show();

			// If any sync organization is selected, their ids plus the default org go into the
			// param and target 2 is used; otherwise target 1. genSelectedOrgIds also removes the
			// -11 entry from syncToOrgList.
			if (isSelectedSyncToOtherOrg()) {
				param.setOrgIds(genSelectedOrgIds());
				weiboBgJob.setJobTarget(2);
			} else {
				weiboBgJob.setJobTarget(1);
			}

			weiboBgJob.setCacheId(cacheId);
			// Placeholder post that uses cacheId as its Weibo id, broadcast with the "sending"
			// action before the job is submitted.
			Weibo memWeibo = new Weibo();
			memWeibo.setWeiboId(cacheId);
			memWeibo.setCacheId(cacheId);
			memWeibo.setUid(user.getId());
			memWeibo.setUserface(user.getFace());
			memWeibo.setUsername(user.getUserName());
			memWeibo.setContent(content);
			memWeibo.setRelType(0);
			memWeibo.setAttachPics(genMemAttachPics());

			Intent intent = new Intent();
			intent.putExtra("model", memWeibo);
			intent.setAction("evmeza.action.sending.common.weibo");
			sendBroadcast(intent);

			bgJobService.submitWeiboJob(weiboBgJob);
			break;

		case 51: // 转发微博
			// Target 3. The forward's transpond is always the root post: forwarding a forward
			// points at weibo.getTranspond(), so forward chains stay one level deep.
			weiboBgJob.setJobTarget(3);
			param.setOperatedWeibo(weibo);
			Weibo transWeiboParam = new Weibo();
			transWeiboParam.setContent(content);
			transWeiboParam
					.setTranspond(weibo.getTranspond() == null ? weibo : weibo
							.getTranspond());
			param.setTransWeiboParam(transWeiboParam);
			param.setCommentWhenTrans(ivMark.isSelected());
			// Placeholder broadcasts and counter changes happen only when forwarding a root post;
			// forwarding a forward sends no broadcasts and leaves weibo unchanged. For example,
			// transpondCount 4 becomes 5, and the comment count also rises by one when the mark is
			// selected.
			if (weibo.getTranspond() == null) {
				Intent upOneWeibo = new Intent(
						"evmeza.action.updated.one.weibo");
				Intent feedback = new Intent(
						"evmeza.action.add.ctresult");
				Weibo cacheTransWeibo = new Weibo();
				cacheTransWeibo.setWeiboId(cacheId);
				cacheTransWeibo.setCacheId(cacheId);
				cacheTransWeibo.setContent(content);
				cacheTransWeibo.setUid(App.getCurrentUser().getId());
				cacheTransWeibo.setUserface(App.getCurrentUser().getFace());
				cacheTransWeibo.setUsername(App.getCurrentUser().getUserName());
				cacheTransWeibo
						.setTimestamp((int) (System.currentTimeMillis() / 1000));
				cacheTransWeibo.setTranspond(weibo);
				param.setCacheTransWeibo(cacheTransWeibo);
				feedback.putExtra("operated_weibo_id",
						weibo.getWeiboId());
				feedback.putExtra("weibo", cacheTransWeibo);
				weibo.setTranspondCount(weibo.getTranspondCount() + 1);
				if (ivMark.isSelected()) {
					Comment cacheComment = new Comment();
					cacheComment.setCacheId(cacheId);
					cacheComment.setCommentId(cacheId);
					cacheComment.setUid(App.getCurrentUser().getId());
					cacheComment.setUname(user.getUserName());
					cacheComment.setUserface(user.getFace());
					cacheComment.setTimestamp((int) (System.currentTimeMillis() / 1000));
					cacheComment.setContent(content);
					param.setCacheComment(cacheComment);
					feedback.putExtra("comment",
							cacheComment);
					weibo.setComment(weibo.getComment() + 1);
				}
				upOneWeibo.putExtra("model", weibo);
				sendBroadcast(upOneWeibo);
				sendBroadcast(feedback);
			}
			// Result 30 returns weibo to the caller, including any counters raised above.
			setResult(30, new Intent().putExtra("weibo", weibo));

			// The status notification is raised before the job is queued.
			bgJobService.notifyBgJobStatus(
					R.string.notification_weibo_transponding,
					R.string.notification_weibo_transponding, true);
			bgJobService.submitWeiboJob(weiboBgJob);
			break;
		case 52: // 评论微博
			// The behavior log is sent before validation, so it is recorded even when the checks
			// below reject the comment.
			BehaviorLogBiz behaviorLogBiz = new BehaviorLogBiz();
			behaviorLogBiz.behavi(this, weibo.getCompanyId(), strmodule);
			weiboBgJob.setJobTarget(4);
			param.setOperatedWeibo(weibo);
			Intent upOneWeibo = new Intent(
					"evmeza.action.updated.one.weibo");
			Intent feedback = new Intent(
					"evmeza.action.add.ctresult");
			feedback.putExtra("operated_weibo_id",
					weibo.getWeiboId());

			Comment commentParam = new Comment();
			commentParam.setContent(content);
			commentParam.setWeibo(weibo);
			// A selected mark makes the comment also a forward (TRANSPOND_WEIBO); otherwise the
			// type is COMMENT_ONLY.
			commentParam
					.setType(ivMark.isSelected() ? Comment.CommentType.TRANSPOND_WEIBO
							: Comment.CommentType.COMMENT_ONLY);
			commentParam.setReplyCommentId(replyCommentId);
			param.setCommentParam(commentParam);

			Comment cacheComment = new Comment();
			cacheComment.setCacheId(cacheId);
			cacheComment.setCommentId(cacheId);
			cacheComment.setUid(App.getCurrentUser().getId());
			cacheComment.setUname(user.getUserName());
			cacheComment.setUserface(user.getFace());
			cacheComment.setTimestamp((int) (System.currentTimeMillis() / 1000));
			cacheComment.setContent(content);
			param.setCacheComment(cacheComment);

			param.setAddedAudioList(recordFiles);

			param.setAddedPicList(addedTempImagelist);

			param.setAddedAudioListjosn(addedAudioListjosn);

			param.setAddedPicListjson(addedPicListjson);

			// Rejects an untouched reply prefix: with "username" extra "B", a box left as "回复@B:
			// " trims to "回复@B:", which equals str. Any image or recording makes it acceptable.
			String str = "回复@" + getIntent().getStringExtra("username") + ":";
			if (str.equals(content) && addedTempImagelist.size() == 0
					&& recordFiles.size() == 0) {
				App.Logger.t(this, R.string.please_input_content);
				return;
			}

			if ((content.length() == 0) && addedTempImagelist.size() == 0
					&& recordFiles.size() == 0) {
				App.Logger.t(this, R.string.please_input_content);
				return;
			}
			// From here the caller's copy changes: the comment count rises by one and hasComment
			// is set before the broadcasts.
			waitingView.show();
			feedback.putExtra("comment", cacheComment);
			weibo.setComment(weibo.getComment() + 1);
			weibo.setHasComment(true);
			// When commenting on a root post with the mark selected, a forward placeholder is
			// built as well, mirroring the code 51 path.
			if (weibo.getTranspond() == null && ivMark.isSelected()) {
				Weibo cacheTransWeibo = new Weibo();
				cacheTransWeibo.setWeiboId(cacheId);
				cacheTransWeibo.setCacheId(cacheId);
				cacheTransWeibo.setContent(content);
				cacheTransWeibo.setUid(App.getCurrentUser().getId());
				cacheTransWeibo.setUserface(App.getCurrentUser().getFace());
				cacheTransWeibo.setUsername(App.getCurrentUser().getUserName());
				cacheTransWeibo
						.setTimestamp((int) (System.currentTimeMillis() / 1000));
				cacheTransWeibo.setTranspond(weibo);
				param.setCacheTransWeibo(cacheTransWeibo);
				feedback.putExtra("weibo", cacheTransWeibo);
				weibo.setTranspondCount(weibo.getTranspondCount() + 1);
			}
			upOneWeibo.putExtra("model", weibo);
			sendBroadcast(upOneWeibo);
			sendBroadcast(feedback);
			bgJobService.notifyBgJobStatus(
					R.string.notification_weibo_commenting,
					R.string.notification_weibo_commenting, true);
			bgJobService.submitWeiboJob(weiboBgJob);

			break;

		default:
			break;
		}

		// Reached by codes 50, 51, 52 and any other code; the returns above skip it.
		finishWithAnim();
	}

	/** 发布关于阅读的动态的评论 */
	private void publishReadDynamicComment() {
		// Sends a comment on the read dynamic through ReadBiz on a background task and returns the
		// updated dynamic under result 101. Empty text and an untouched reply prefix are rejected,
		// and textOutRange shows the text_count_out_200 message.
		final String content = edtContent.getText().toString().trim();
		final String str = "回复@" + getIntent().getStringExtra("username") + ":";
		if (content.length() == 0 || str.equals(content)) {

			App.Logger.t(this, R.string.please_input_content);
		} else if (textOutRange) {
			App.Logger.t(this, R.string.text_count_out_200);
		} else {
			waitingView.show();
			new EasyLocalTask<Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						// Runs off the main thread; a BizFailure or ZYException leaves comment
						// unchanged and yields false.
						comment = ReadBiz.CommentReadDynamic(
								readDynamic.getId(), replyCommentId, content);
					} catch (BizFailure e) {
						e.printStackTrace();
						return false;
					} catch (ZYException e) {
						e.printStackTrace();
						return false;
					}
					return true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					waitingView.hide();
					// result is never null here, since doInBackground returns only true or false;
					// success is decided by the comment field instead.
					if (result != null) {

						if (comment == null) {
							// Duration 1 is Toast.LENGTH_LONG and 0 is Toast.LENGTH_SHORT.
							Toast.makeText(CreateWeiboAct.this, "添加评论失败！", 1)
									.show();
						} else {

							Toast.makeText(CreateWeiboAct.this, "添加评论成功", 0)
									.show();

							// The dynamic goes back with its comment count raised by one, together
							// with the new comment, under result 101.
							readDynamic.setCommont_count(readDynamic
									.getCommont_count() + 1);
							Intent data = new Intent();

							data.putExtra("readDynamic", readDynamic);
							data.putExtra("comment", comment);
							setResult(101, data);
							finishWithAnim();
						}
					}
				}

			}.execute();

		}
	}

	/** 发布关于好习惯动态的评论 */
	private void publishHabitDynamicComment() {
		// Same flow as publishReadDynamicComment, but through GoodHabitBiz on habitDynamic,
		// returning result 102 with the "habitDynamic" extra.
		final String content = edtContent.getText().toString().trim();
		final String str = "回复@" + getIntent().getStringExtra("username") + ":";
		if (content.length() == 0 || str.equals(content)) {

			App.Logger.t(this, R.string.please_input_content);
		} else if (textOutRange) {
			App.Logger.t(this, R.string.text_count_out_200);
		} else {
			waitingView.show();
			new EasyLocalTask<Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						comment = GoodHabitBiz.CommentHabitDynamic(
								habitDynamic.getId(), replyCommentId, content);
					} catch (BizFailure e) {
						e.printStackTrace();
						return false;
					} catch (ZYException e) {
						e.printStackTrace();
						return false;
					}
					return true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					waitingView.hide();
					if (result != null) {

						if (comment == null) {
							Toast.makeText(CreateWeiboAct.this, "添加评论失败！", 1)
									.show();
						} else {

							Toast.makeText(CreateWeiboAct.this, "添加评论成功", 0)
									.show();

							habitDynamic.setCommont_count(habitDynamic
									.getCommont_count() + 1);
							Intent data = new Intent();

							data.putExtra("habitDynamic", habitDynamic);
							data.putExtra("comment", comment);
							setResult(102, data);
							finishWithAnim();
						}
					}
				}

			}.execute();

		}
	}

	/** 好习惯签到 */
	private void habitSignIn() {
		// Logs the sign-in button press with the key GOODHABIT-habitName-GOODHABIT_BUTTON before
		// validation, then submits the sign-in to the background service. The screen closes only
		// when the "sendok" intent reaches onFeedback.
		BehaviorLogBiz behaviorLogBiz = new BehaviorLogBiz();
		behaviorLogBiz.behavi(this, App.getCurrentUser().getDefaultOrgId(),
				BehaviorLogKey.GOODHABIT + "-" + goodHabit.getHabitName() + "-"
						+ BehaviorLogKey.GOODHABIT_BUTTON);
		final String content = edtContent.getText().toString().trim();

		if (content.length() == 0) {

			App.Logger.t(this, R.string.please_input_content);
		} else if (textOutRange) {
			App.Logger.t(this, R.string.text_count_out_200);
		} else {
			waitingView.show();
			// Without uploaded pictures, the sign-in sends an empty JSON array.
			if (addedPicListjson == null)
				addedPicListjson = "[]";

			bgJobService.submitHabitSignIn(goodHabit.getInsistId(), content,
					addedPicListjson);
			// Announces the sign-in as sending; onFeedback takes no action on this intent.
			Intent HabitSignInSending = new Intent();
			HabitSignInSending
					.setAction("evmeza.action.refresh.habitsignin.sending");
			sendBroadcast(HabitSignInSending);
		}
	}

	/** 发布关于关注动态的评论 */
	private void publishCareDynamicComment() {
		// Same flow as the other dynamic comments, through CareBiz on careDynamicInfo. On success
		// it also logs GROWUP_REPLY and returns result 103.
		final String content = edtContent.getText().toString().trim();

		final String str = "回复@" + getIntent().getStringExtra("username") + ":";
		if (content.length() == 0 || str.equals(content)) {

			App.Logger.t(this, R.string.please_input_content);
		} else if (textOutRange) {
			App.Logger.t(this, R.string.text_count_out_200);
		} else {
			waitingView.show();
			new EasyLocalTask<Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						comment = CareBiz.CommentCareDynamic(
								careDynamicInfo.getId(), replyCommentId,
								content);
					} catch (BizFailure e) {
						e.printStackTrace();
						return false;
					} catch (ZYException e) {
						e.printStackTrace();
						return false;
					}
					return true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					waitingView.hide();
					if (result != null) {

						if (comment == null) {
							Toast.makeText(CreateWeiboAct.this, "添加评论失败！", 1)
									.show();
						} else {
							BehaviorLogBiz behaviorLogBiz = new BehaviorLogBiz();
							behaviorLogBiz.behavi(CreateWeiboAct.this, App
									.getCurrentUser().getDefaultOrgId(),
									BehaviorLogKey.GROWUP_REPLY);
							Toast.makeText(CreateWeiboAct.this, "添加评论成功", 0)
									.show();

							careDynamicInfo.setComment(careDynamicInfo
									.getComment() + 1);
							Intent data = new Intent();

							data.putExtra("careDynamicInfo", careDynamicInfo);
							data.putExtra("comment", comment);
							setResult(103, data);
							finishWithAnim();
						}
					}
				}

			}.execute();

		}
	}

	/**
	 * True when syncToOrgList holds an entry equal to new Organization(-11, ""); both contains
	 * here and remove in genSelectedOrgIds rely on Organization.equals.
	 */
	private boolean isSelectedSyncToSina() {
		return syncToOrgList.size() > 0
				&& syncToOrgList.contains(new Organization(-11, ""));
	}

	private boolean isSelectedSyncToOtherOrg() {
		// True exactly when syncToOrgList is non-empty, since the first operand already requires
		// more than one entry.
		return (isSelectedSyncToSina() && syncToOrgList.size() > 1)
				|| syncToOrgList.size() > 0;
	}

	/** 生成需要同步到的组织id列表字符串 */
	private String genSelectedOrgIds() {
		// Builds a comma-separated id list that ends with the user's default org id: entries 5 and
		// 7 with default org 2 give "5,7,2", and an empty list gives "2". It first removes the -11
		// entry from the field itself, so syncToOrgList no longer holds it afterwards.
		String orgIdsString = "";
		if (isSelectedSyncToSina()) {
			syncToOrgList.remove(new Organization(-11, ""));
		}

		for (int i = 0; i < syncToOrgList.size(); i++) {
			orgIdsString += syncToOrgList.get(i).getId() + ",";
		}
		orgIdsString += App.getCurrentUser().getDefaultOrgId();

		return orgIdsString;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 14 inserts mentions, 15 a topic, 4765 a camera photo, 4767 gallery picks and 32
		// sync organizations. Each acts only on its expected result code, except that 32 refreshes
		// the badge on any result.
		switch (requestCode) {
		case 14:
			if (resultCode == 33) {

				ArrayList<MemberItem> members = data
						.getParcelableArrayListExtra("members");
				String atStr = "";
				// Builds "@name " per member, so two members give "@A @B ", inserted at the
				// cursor.
				for (MemberItem memberItem : members) {
					atStr += "@" + memberItem.getEmployee().getName() + " ";
				}
				edtContent.getText().insert(edtContent.getSelectionStart(),
						atStr);

			}
			break;

		case 15:
			if (resultCode == 32) {

				int curIndex = edtContent.getSelectionStart();
				String topic = data.getStringExtra("topic");
				edtContent.getText().insert(curIndex, topic);
			}
			break;

		case 4765:
			if (Activity.RESULT_OK == resultCode) {
				// If curCameraImage was never set, the user is told and the screen closes.
				if (curCameraImage != null) {
					// The system is told about the new file before it is added and resized.
					SelectPictureUtil.notifySystemScanOneFile(this,
							curCameraImage);
					setOneSelectedImage(new ImageInFolder(curCameraImage
							.getAbsolutePath()));
				} else {
					Toast.makeText(CreateWeiboAct.this, "相机出错请重新发布", 1).show();
					finishWithAnim();
				}
			}
			break;

		case 4767:
			if (resultCode == 83921) {
				// The gallery result replaces the whole list; every entry is resized and given its
				// cache compress path, then the views are rebuilt.
				addedTempImagelist = data
						.getParcelableArrayListExtra("selected_image_list");

				ArrayList<ImageInFolder> arrayList = new ArrayList<ImageInFolder>();
				for (ImageInFolder imageInFolder : addedTempImagelist) {
					transImage(imageInFolder.getPath());
					File file = new File(imageInFolder.getPath());
					imageInFolder.setCompresspath(FileUtil
							.getAppRootCacheDir() + File.separator + file.getName());
					arrayList.add(imageInFolder);

				}
				// The same objects are cleared and re-added, so the list keeps the returned order.
				addedTempImagelist.clear();
				addedTempImagelist.addAll(arrayList);

				setSelectedImageList();
			}
			break;

		// The badge shows the number of sync organizations and hides at zero; this runs even when
		// the picker returns another result code.
		case 32:
			if (resultCode == 47) {
				syncToOrgList = data.getParcelableArrayListExtra("org_list");
			}

			if (syncToOrgList.size() == 0) {
				tvSyncCount.setVisibility(View.GONE);
			} else {
				tvSyncCount.setText(syncToOrgList.size() + "");
				tvSyncCount.setVisibility(View.VISIBLE);
			}

			break;

		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// Closes directly only when text, sync list and images are all empty; recordings alone do
		// not trigger the confirm prompt.
		if (StringUtil
				.isEmpty(edtContent.getText().toString())
				&& syncToOrgList.size() <= 0 && addedTempImagelist.size() <= 0) {
			finishWithAnim();
		} else {
			new PromptOkCancel(this) {

				@Override
				protected void onOk() {
					CreateWeiboAct.this.finishWithAnim();
				}
			}.show(R.string.prompt, R.string.confirm_abort_edit);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplied on each resume, so the keyboard setting holds again after returning from a
		// picker.
		SoftInputUtil.setSoftInputAlwaysVisiable(this);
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

	/**
	 * Press-and-hold recording. Pressing starts recording after 500 ms, dragging above the
	 * button's top edge switches to the cancel view, and lifting either stops and keeps the clip
	 * or cancels it. Finished clips are added through the recorder listener below.
	 */
	private void initRecord() {
		btnRecord = (Button) findViewById(R.id.btn_record);
		ivMike = (ImageView) findViewById(R.id.iv_mike);
		rlRecordModule = (RelativeLayout) findViewById(R.id.rl_record_module);
		llMikeView = (LinearLayout) findViewById(R.id.ll_record_mike_view);
		llCancelView = (LinearLayout) findViewById(R.id.ll_record_cancel_view);
		pbPrepareRecord = (ProgressBar) findViewById(R.id.pb_prepare_record);

		recorder = new ZYAudioRecorder();

		btnRecord.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, final MotionEvent event) {
				// The button's screen position is read on the first touch, once it is laid out,
				// and then cached; recordBtnRange[1] is its top y.
				if (!rangeHasInited)
					initRecordBtnRange();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// cancelRecord is reset here and read by the delayed runnable. A release
					// within 500 ms sets it, so the runnable shows the too-short message instead
					// of recording.
					if (!recorder.isRecording()) {
						cancelRecord = false;
						btnRecord.setText(R.string.up_finish_record);
						rlRecordModule.setVisibility(View.VISIBLE);
						pbPrepareRecord.setVisibility(View.VISIBLE);
						llMikeView.setVisibility(View.GONE);
						llCancelView.setVisibility(View.GONE);
						// Any playing clip is reset before recording begins.
						ZYAudioPlayer.getInstance().resetPlayer();
						/** 延迟500毫秒开始录音，期间松开则视为录音时间太短 */
						btnRecord.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (cancelRecord) {
									App.Logger.t(App.getAppContext(), R.string.record_duration_too_sort);
								} else {
									// A failed start shows recode_fail, but the UI below still
									// switches to the microphone view.
									try {
										recorder.startRecord();
									} catch (Exception e) {
										ToastUtil.showShortToast(
												CreateWeiboAct.this,
												R.string.recode_fail);
										e.printStackTrace();
									}
									/** notify ui */
									new Handler().post(new Runnable() {

										@Override
										public void run() {
											// Posted through a new Handler on the main looper, so
											// the switch from progress bar to microphone view runs
											// on a later main-thread turn.
											pbPrepareRecord
													.setVisibility(View.GONE);
											llMikeView
													.setVisibility(View.VISIBLE);
										}
									});
								}
							}
						}, 500);

					}
					break;

				case MotionEvent.ACTION_MOVE:
					if (recorder.isRecording()) {
						// While recording, a finger above the top edge shows the cancel view;
						// moving back below it shows the microphone view.
						if (event.getRawY() < recordBtnRange[1]) {
							llMikeView.setVisibility(View.GONE);
							llCancelView.setVisibility(View.VISIBLE);
						} else {
							llMikeView.setVisibility(View.VISIBLE);
							llCancelView.setVisibility(View.GONE);
						}
					}

					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					rlRecordModule.setVisibility(View.GONE);
					btnRecord.setText(R.string.down_start_record);
					// The release position decides: above the top edge cancels the clip, otherwise
					// it is stopped and kept. If recording has not started yet, the flag makes the
					// pending start report it as too short.
					if (recorder.isRecording()) {
						if (event.getRawY() < recordBtnRange[1]) {
							recorder.cancelRecord();
						} else {
							recorder.stopRecord();
						}
					} else {
						if (!cancelRecord)
							cancelRecord = true;
					}

					break;
				}
				// Consumes every touch, so the button receives the whole gesture sequence.
				return true;
			}
		});

		recorder.setRecorderListener(new ZYAudioRecorder.ZYRecorderListener() {

			@Override
			public void onUpdateMike(int voiceAmplitude) {
				// Maps the amplitude to one of seven microphone images.
				updateMikeImage(voiceAmplitude);
			}

			@Override
			public void onRemindLeftTime(int reminderSeconds) {

			}

			@Override
			public void onRecordFinished(int recordTimeSeconds,
					final File audioFile) {
				rlRecordModule.setVisibility(View.GONE);
				// Lists the clip in recordFiles and shows it as a tile whose tag holds a ZYAudio
				// pointing at the file; tapping the tile plays it through onAudioClicklistener.
				recordFiles.add(audioFile);
				final View view = View.inflate(CreateWeiboAct.this,
						R.layout.added_image_item, null);
				RoundImageView ivImage = (RoundImageView) view
						.findViewById(R.id.iv_image);
				ImageView ivDelete = (ImageView) view
						.findViewById(R.id.iv_delete);
				ivImage.setCorner(2);
				ivImage.setImageSize(DensityUtil.dip2px(CreateWeiboAct.this, 74));
				ivImage.setImageResource(R.drawable.msg_group_icon_notification);
				ivImage.setOnClickListener(onAudioClicklistener);
				ZYAudio audio = new ZYAudio();
				audio.setFileName(audioFile.getName());
				audio.setAudioUrl(audioFile.getAbsolutePath());
				audio.setStatus(ZYAudio.AudioStatus.PLAYING);
				ivImage.setTag(TAG_AUDIO_OBJECT, audio);

				ivDelete.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						llAddedVideoContainer.removeView(view);
						recordFiles.remove(audioFile);
						// Only the recording container is hidden here; the file is already removed
						// from the list, so it will not be uploaded.
						if (recordFiles.size() == 0) {
							llAddedVideoContainer.setVisibility(View.GONE);
						}
					}
				});

				llAddedVideoContainer.addView(view,
						new LinearLayout.LayoutParams(DensityUtil.dip2px(
								CreateWeiboAct.this, 58), DensityUtil.dip2px(
								CreateWeiboAct.this, 58)));

				llAddedVideoContainer.setVisibility(View.VISIBLE);

			}
		});
	}

	/**
	 * View.setTag(int, Object) needs an application resource id as its key, so a string resource
	 * id serves as this tag key.
	 */
	private static final int TAG_AUDIO_OBJECT = R.string.about;

	private View.OnClickListener onAudioClicklistener = new View.OnClickListener() {
		public void onClick(View view) {
			// Reads the ZYAudio stored on the tile and hands it to the shared player, with a
			// status listener that does nothing.
			ZYAudio audio = (ZYAudio) view.getTag(TAG_AUDIO_OBJECT);

			ZYAudioPlayer.getInstance().manageAudio(audio,
					new ZYAudioPlayer.OnAudioStatusChangeListener() {
						@Override
						public void onAudioStatusChange(ZYAudio audio) {
						}
					});
		}
	};

	/**
	 * getLocationOnScreen fills [x, y] with the button's top-left corner.
	 */
	private void initRecordBtnRange() {
		btnRecord.getLocationOnScreen(recordBtnRange);
		rangeHasInited = true;
	}

	/** 根据音量大小更新麦克风图标 */
	private void updateMikeImage(int volume) {

		// Bands: below 200 mike_1, 200–799 mike_2, 800–3199 mike_3, 3200–6999 mike_4, 7000–13999
		// mike_5, 14000–19999 mike_6, and 20000 or more mike_7. For example, 1000 shows mike_3,
		// and negative values fall into the first band.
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
		} else if (volume >= 10000.0 && volume < 14000.0) {
			ivMike.setImageResource(R.drawable.mike_5);
		} else if (volume >= 14000.0 && volume < 17000.0) {
			ivMike.setImageResource(R.drawable.mike_6);
		} else if (volume >= 17000.0 && volume < 20000.0) {
			ivMike.setImageResource(R.drawable.mike_6);
		} else if (volume >= 20000.0 && volume < 24000.0) {
			ivMike.setImageResource(R.drawable.mike_7);
		} else if (volume >= 24000.0 && volume < 28000.0) {
			ivMike.setImageResource(R.drawable.mike_7);
		} else if (volume >= 28000.0) {
			ivMike.setImageResource(R.drawable.mike_7);
		}

	}

	@Override
	public void onFeedback(Intent intent) {
		// This local shadows the action field, which is why the upload branch uses this.action.
		String action = intent.getAction();
		if (action.equals("evmeza.action.refresh.habitsignin.sending")) {
			// 签到发送中，不做处理
		}

		else if (action.equals("evmeza.action.refresh.habitsignin.sendok")) {
			// A successful sign-in closes the screen; a failed one only hides the waiting view, so
			// the form stays open for another try.
			waitingView.hide();
			finishWithAnim();
		} else if (action.equals("evmeza.action.refresh.habitsignin.sendng")) {
			waitingView.hide();
		}

		else if (action.equals("evmeza.action.upload.qiniu")) {
			// Upload completion reruns the same dispatch as a send without attachments; the
			// publish methods read the JSON strings set in onClick.
			if (readDynamic != null) {

				publishReadDynamicComment();
			}

			else if (weibo != null || this.action == 50) {

				publish();
			} else if (careDynamicInfo != null) {
				publishCareDynamicComment();
			}

			else if (habitDynamic != null) {
				publishHabitDynamicComment();
			}

			else if (goodHabit != null) {
				habitSignIn();
			}

		}

	}

	/**
	 * Joins attachment descriptors into a JSON array string: descriptors A and B give "[A,B,", and
	 * cutting the last comma yields "[A,B]". Null or empty input gives "[]".
	 */
	private String genPicJosnStrs(List<WeiboCircleFile> addedAttachments) {
		if (addedAttachments == null || addedAttachments.size() == 0)
			return "[]";
		String picStr = "[";
		for (WeiboCircleFile item : addedAttachments) {
			picStr += item.getJson() + ",";
		}
		return picStr.subSequence(0, picStr.length() - 1) + "]";
	}

	/**
	 * Writes a resized JPEG copy of an image to the app cache dir under the source file name, on a
	 * background task; callers set the compress path to that same location.
	 */
	public static void transImage(final String fromFile) {
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				try {
					File srcFile = new File(fromFile);

					// Files that cannot be decoded return without writing, so no compressed copy
					// exists for them.
					Bitmap bitmap = BitmapFactory.decodeFile(fromFile);
					if (bitmap == null) {
						return null;
					}

					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					// Scales so the longer side fits AppLocalCache.getimagesize(): with a limit of
					// 1000, a 2000x1000 image gets factor 0.5 and becomes 1000x500. Images already
					// within the limit keep factor 1.
					float scaleWidth = 1;
					if (width >= height) {
						if (width > AppLocalCache.getimagesize()) {
							scaleWidth = (float) AppLocalCache
									.getimagesize() / (float) width;
						}
					} else {
						if (height > AppLocalCache.getimagesize()) {
							scaleWidth = (float) AppLocalCache.getimagesize()
									/ (float) height;
						}
					}

					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleWidth);

					Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0,
							width, height, matrix, false);

					// A FileOutputStream opened this way replaces an existing file with the same
					// name.
					File myCaptureFile = new File(FileUtil.getAppRootCacheDir()
							+ File.separator + srcFile.getName());

					FileOutputStream out = new FileOutputStream(myCaptureFile);
					// Quality 100 is the highest JPEG quality setting.
					if (resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
							out)) {
						out.flush();
						out.close();
					}

					// Both bitmaps are recycled after writing to release their pixel memory.
					if (!bitmap.isRecycled()) {
						bitmap.recycle();
					}

					if (!resizeBitmap.isRecycled()) {
						resizeBitmap.recycle();
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();

				} catch (IOException ex) {
					ex.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

}
