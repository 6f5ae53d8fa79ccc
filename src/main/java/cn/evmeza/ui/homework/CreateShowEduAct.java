/*
 * Activity for writing either a new post with a topic and category (action 63, also the default)
 * or a reply to a ShowEdu passed in the intent (action 64), with text, up to nine images and
 * hold-to-talk audio clips. Each keystroke saves a draft in AppLocalCache, and that draft fills
 * the editor the next time the screen opens. Sending with attachments first uploads them through
 * QiNiuUpload and leaves publishing to onFeedback, which runs publish when the
 * "evmeza.action.upload.qiniu" broadcast arrives. publish builds a ShowEduJobParam, broadcasts a
 * local model built in memory, and hands the job to the BackgroundJobService bound in onCreate.
 * Later ok or ng broadcasts hide the waiting view, and on ok the screen closes.
 */
package cn.evmeza.ui.homework;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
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
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.Organization;
import cn.evmeza.model.ShowEdu;
import cn.evmeza.model.ShowEduReply;
import cn.evmeza.model.User;
import cn.evmeza.model.WeiboCircleFile;
import cn.evmeza.service.BackgroundJobService;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.home.CreateWeiboAct;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CreateShowEduAct extends BaseReceiverAct implements View.OnClickListener {
	
	/**
	 * Upper bound on the trimmed topic length; only a length above it sets topicOutRange.
	 */
	private final static int TOPIC_MAX_COUNT = 200;
	
	/**
	 * Mode read from the intent in init; 63 and 64 pick the new-post and reply branches throughout
	 * the class.
	 */
	private int action;
	private String showEduCategory;
	
	
	private ShowEdu showEdu;
	private EditText edtContent;	
	private EditText edtShowEduTopic;
	private ImageView ivMark;
	private TextView tvMarkPromptInfo;
	
	/**
	 * Recomputed on every topic edit; both send checks read it instead of measuring the text
	 * again.
	 */
	private boolean topicOutRange;

	/**
	 * Camera output file chosen when the camera is launched, read back in onActivityResult for
	 * request 4765.
	 */
	private File curCameraImage;
	private LinearLayout llAddedImageContainer;
	private LinearLayout llAddedVideoContainer;
	private BizDataAsyncTask<BaseModel> createTask;
	/**
	 * Selected images in display order; each entry gets a compress path before it can be uploaded.
	 */
	private ArrayList<ImageInFolder> addedTempImagelist = new ArrayList<ImageInFolder>();
	private boolean textOutRange;
	private ArrayList<Organization> syncToOrgList = new ArrayList<Organization>();

	private QiNiuUpload niuUpload =new QiNiuUpload();
	private TextView tvTitle;
	private BackgroundJobService bgJobService;
	
	/**
	 * JSON arrays of the attachment descriptors built at send time and copied into the job param
	 * by publish.
	 */
	private String addedPicListjson;
	private String addedAudioListjosn;
	
	/**
	 * Stores the service binder's BackgroundJobService once connected; publish submits jobs
	 * through bgJobService, so it depends on this callback having run.
	 */
	ServiceConnection bgJobServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			BackgroundJobService.BackgroundJobBinder binder = (BackgroundJobService.BackgroundJobBinder) service;
			bgJobService = binder.getBackgroundJobService();
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_showedu);
		// The uploader gets its context before setToken is called.
		niuUpload.setContext(this);
		niuUpload.setToken();
		init();
		Intent intent = new Intent(this, BackgroundJobService.class); 
		// BIND_AUTO_CREATE starts the service if needed; onDestroy undoes this binding with
		// unbindService.
		bindService(intent, bgJobServiceConn, BIND_AUTO_CREATE);
	}
	
	/**
	 * Looks up views, wires click listeners, reads the mode and category extras, and restores any
	 * saved drafts for that mode.
	 */
	@SuppressLint("NewApi")
	private void init(){
		waitingView = (WaitingView) findViewById(WaitingView.WAITING_VIEW_ID);
		edtContent = (EditText)findViewById(R.id.edt_weibo_content);
		edtShowEduTopic = (EditText)findViewById(R.id.edt_showedu_topic);
		llAddedImageContainer = (LinearLayout)findViewById(R.id.ll_added_pic_container);
		llAddedVideoContainer = (LinearLayout)findViewById(R.id.ll_added_video_container);
		ivMark = (ImageView)findViewById(R.id.iv_mark);
		tvMarkPromptInfo = (TextView)findViewById(R.id.tv_mark_prompt_info);
		tvMarkPromptInfo.setOnClickListener(this);
		tvTitle = (TextView)findViewById(R.id.tv_title);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
		LinearLayout llAddPic=(LinearLayout)findViewById(R.id.ll_add_pic);
		llAddPic.setOnClickListener(this);
		LinearLayout llSyncTo=(LinearLayout)findViewById(R.id.ll_sync_to);
		llSyncTo.setOnClickListener(this);
		findViewById(R.id.ll_add_mention).setOnClickListener(this);
		LinearLayout llMore = (LinearLayout)findViewById(R.id.ll_more);
		llMore.setVisibility(View.GONE);
		llMore.setOnClickListener(this);
		initRecord();
		Intent i = getIntent();
		// A missing action extra falls back to 63, the new-post mode.
		action = i.getIntExtra(AppConfig.ActionCode.ACTION_KEY, 63);
		showEduCategory = i.getStringExtra("showeducategory");
		
		
		// Content draft is saved under a mode-specific key on every change, so post and reply
		// drafts do not overwrite each other.
		edtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String strShowEduContent = s.toString();
                if(action == 63) {
                	AppLocalCache.saveShowEduDraft(strShowEduContent);
                }
                else if(action == 64) {
                	AppLocalCache.saveShowEduReplyDraft(strShowEduContent);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {           	
            	
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });		
		// Topic draft is saved on every change regardless of mode; only the trimmed length decides
		// topicOutRange.
		edtShowEduTopic.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String strShowEduTopic = s.toString();
                AppLocalCache.saveShowEduTopicDraft(strShowEduTopic);                
                int textCount = strShowEduTopic.trim().length();
                // Example: 201 trimmed characters sets the flag, 200 clears it; the other two
                // branches both clear it too.
                if (textCount > TOPIC_MAX_COUNT) {
                	topicOutRange = true;
                 
                } else if ( (TOPIC_MAX_COUNT - textCount) <= 10) {
                	topicOutRange = false;
                } else {
                	topicOutRange = false;
                }         
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {           

            }
            
            @Override
            public void afterTextChanged(Editable s) {

            }
        });		
		switch (action){
		case 63:
			// Title, hint texts and the visible topic field are all derived from the category
			// name.
			final String strEduCategoryName = ShowEduCategory.GetShowEduCategoryName(showEduCategory);
			tvTitle.setText(strEduCategoryName);		
			edtContent.setHint("发布" + strEduCategoryName + "……");
			edtShowEduTopic.setVisibility(View.VISIBLE);
			edtShowEduTopic.setHint(strEduCategoryName + "主题");
		
			
			String strShowEduTopicDraft = AppLocalCache.getShowEduTopicDraft();
			if(strShowEduTopicDraft!=null && strShowEduTopicDraft.trim().length() > 0) {
				edtShowEduTopic.setText(strShowEduTopicDraft);
				// Moves the cursor to the end of the restored topic.
				edtShowEduTopic.setSelection(strShowEduTopicDraft.length());
			}			
			String strShowEduDraft = AppLocalCache.getShowEduDraft();
			if(strShowEduDraft!=null && strShowEduDraft.trim().length() > 0) {
				edtContent.setText(strShowEduDraft);
			}	
			break;
		case 64:
			tvTitle.setText("回复");
			edtContent.setHint("快来回复……");
			edtShowEduTopic.setVisibility(View.GONE);			
			// Reply mode needs a ShowEdu under "data"; publish reads its id for the reply model.
			showEdu = (ShowEdu)i.getParcelableExtra("data");
			String strShowEduShowEduReplyDraft = AppLocalCache.getShowEduReplyDraft();
			if(strShowEduShowEduReplyDraft!=null && strShowEduShowEduReplyDraft.trim().length() > 0) {
				edtContent.setText(strShowEduShowEduReplyDraft);
				edtContent.setSelection(strShowEduShowEduReplyDraft.length());
			}	
			break;
		}		
	}
	
	@Override
	public void onClick(final View v) {
		// Count of pending attachments, images plus recorded audio; zero means send can publish
		// directly.
		int size = addedTempImagelist.size() + recordFiles.size();
		// The mark toggle returns early, before the keyboard is hidden.
		if (v.getId() == R.id.iv_mark || v.getId() == R.id.tv_mark_prompt_info) {// 水印
			ivMark.setSelected(!ivMark.isSelected());
			return;
		}
		
		SoftInputUtil.hideSoftKeyboard(edtContent);
		switch(v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.btn_send:
			if (!NetworkDetector.isNetworkAvailable(this)) {
				App.Logger.t(this, R.string.network_not_available);
				return;
			}
			String topic = edtShowEduTopic.getText().toString().trim();
			// Topic checks apply only in new-post mode, since reply mode hides the topic field.
			if(63 == action) {
				if(topic.length()==0){									
					App.Logger.t(this, R.string.please_input_topic);
					return;
				}				
				if(topicOutRange){										
					App.Logger.t(this, R.string.text_count_out_200);
					return;
				}
			}
			
			waitingView.show();
			// With attachments the upload starts here and publish is left to the upload broadcast
			// handled in onFeedback.
			if (size > 0) {
				// 上传附件，全部上传完成后收到广播再发布
				List<WeiboCircleFile> addedAttachments ;
				if (recordFiles.size() > 0) {
					addedAttachments = new ArrayList<WeiboCircleFile>();
					for (File audio : recordFiles) {
						WeiboCircleFile weiboCircleFile = new WeiboCircleFile();
						// Each attachment gets a fresh unique key, and the same key is used both
						// for the upload and in the JSON descriptor.
						weiboCircleFile.setKey(StringUtility.getUniqueId());
						weiboCircleFile.setType(".amr");
						weiboCircleFile.setJson();
						niuUpload.upload(weiboCircleFile.getKey(), audio.getPath(),size);
						addedAttachments.add(weiboCircleFile);
					}
					// The audio descriptors are serialized now so publish can forward them after
					// the uploads complete.
					addedAudioListjosn = genPicJosnStrs(addedAttachments);
				}

				// The loop variable is reassigned, so the image descriptors build a separate list
				// and a separate JSON string.
				if (addedTempImagelist.size() > 0) {
					addedAttachments = new ArrayList<WeiboCircleFile>();
					for (ImageInFolder imageInFolder : addedTempImagelist) {
						WeiboCircleFile weiboCircleFile = new WeiboCircleFile();
						weiboCircleFile.setKey(StringUtility.getUniqueId());
						weiboCircleFile.setType(".jpg");
						weiboCircleFile.setJson();
						// Queued behind the resize tasks, so the compress file is written before it is uploaded.
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								// The upload reads the compress path set when the image was added,
								// not the original path.
								niuUpload.upload(weiboCircleFile.getKey(), imageInFolder.getCompresspath(),size);
								return null;
							}
						}.execute();
						addedAttachments.add(weiboCircleFile);
					}
					addedPicListjson = genPicJosnStrs(addedAttachments);
				}
			}else {
				// No attachments, so nothing is uploaded and publish runs at once.
				publish();
			}
			break;
		case R.id.ll_add_pic:				
			showAddPicDialog();
			break;						
		}					
	}
	
	/**
	 * Refuses once nine images are held; for example, with 9 selected it shows the toast and
	 * returns false, so the picker is not opened.
	 */
	private boolean canAddedMoreImages() {
		if(addedTempImagelist.size() >= 9) {
			App.Logger.t(this, R.string.pic_max_count_is_five);
			return false;
		}
		return true;
	}
			
	/**
	 * Shows a two-item chooser where index 0 opens the camera and index 1 opens the gallery
	 * picker, each guarded by the image limit.
	 */
	private void showAddPicDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);		
		b.setItems(R.array.select_picture, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					if(canAddedMoreImages()) {
						// Keeps the camera target file so onActivityResult can load it after the
						// camera returns.
						curCameraImage = SelectPictureUtil.selectPicFromCamera(CreateShowEduAct.this);
					}
					break;
				case 1:
					if(canAddedMoreImages()){
						// The current list is passed to the picker, whose result comes back
						// through request 4767.
						SelectPictureUtil.selectPicFromSdCard(CreateShowEduAct.this, addedTempImagelist);
					}
					break;
				}
			}
		});
		b.create().show();	
	}
	
	/**
	 * Builds in-memory attachment entries for the local broadcast model from the images' local
	 * files.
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
	 * Adds one camera image: it builds a 98dp thumbnail tile with a delete button, sets the
	 * image's compress path and appends it to the list.
	 */
	private void setOneSelectedImage(final ImageInFolder image) {
		final View view = View.inflate(this, R.layout.added_image_item, null);
		RoundImageView ivImage = (RoundImageView) view.findViewById(R.id.iv_image);
		ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
		ivImage.setCorner(2);
		ivImage.setImageSize(DensityUtil.dip2px(this, 74));
		// Thumbnail is decoded from the original file, not from the compress path.
		Bitmap bitmap=Compress.compressPicToBitmap(new File(image.getPath()));	
		ivImage.setImageBitmap(bitmap);		
		ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting removes both the tile and the list entry; the container hides only when
				// no images and no audio remain.
				llAddedImageContainer.removeView(view);
				addedTempImagelist.remove(image);		
				if(addedTempImagelist.size() == 0 && recordFiles.size() == 0 ){
					llAddedImageContainer.setVisibility(View.GONE);
				}
			}
		});
		CreateWeiboAct.transImage(image.getPath());
		File f = new File(image.getPath());
		// 添加到选图框
		llAddedImageContainer.addView(view, new LinearLayout.LayoutParams(
				DensityUtil.dip2px(this, 98), DensityUtil.dip2px(this, 98)));
		// The compress path is the app cache directory plus the source file name, for example a
		// picked "a.jpg" maps to "<cache dir>/a.jpg".
		image.setCompresspath(FileUtil.getAppRootCacheDir() + File.separator
				+ f.getName());
		addedTempImagelist.add(image);
		llAddedImageContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Rebuilds every image tile from addedTempImagelist after the gallery picker returns, rotating
	 * each thumbnail to match its EXIF orientation.
	 */
	private void setSelectedImageList() {
		llAddedImageContainer.removeAllViews(); // 删除所有素材
		if(addedTempImagelist.size()==0){
			
		}else{
			// 添加重新获得的素材
			for (final ImageInFolder imageInFolder : addedTempImagelist) {
				final View view = View.inflate(this, R.layout.added_image_item,
						null);
				RoundImageView ivImage = (RoundImageView) view
						.findViewById(R.id.iv_image);
				ImageView ivDelete = (ImageView) view
						.findViewById(R.id.iv_delete);
				ivImage.setCorner(2);
				ivImage.setImageSize(DensityUtil.dip2px(this, 74));
				Bitmap bitmap = Compress.compressPicToBitmap(new File(imageInFolder
						.getPath()));
				// 处理照片角度
				int degree = 0;
				// When the EXIF data cannot be read, degree stays 0 and the bitmap is shown
				// unrotated.
				try {
					ExifInterface exifInterface = new ExifInterface(imageInFolder
							.getPath());
					// 获取图片的旋转信息
					int orientation = exifInterface.getAttributeInt(
							ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);
					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						degree = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						degree = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						degree = 270;
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Example: ORIENTATION_ROTATE_90 gives degree 90, so the bitmap is redrawn rotated
				// by 90 degrees about the origin.
				if (degree != 0) {
					// 旋转图片
					Matrix m = new Matrix();
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					m.setRotate(degree);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m,
							true);
				}
				// The rotated bitmap is clipped before display, unlike the camera path in
				// setOneSelectedImage.
				ivImage.setImageBitmap(ImageZoomUtil.clipImage(bitmap));
				ivDelete.setOnClickListener(new View.OnClickListener() {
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
				llAddedImageContainer.addView(view, new LinearLayout.LayoutParams(
						DensityUtil.dip2px(this, 98), DensityUtil.dip2px(this, 98)));
			}
			// Inside this else branch the list is non-empty, so the container ends up visible.
			if (addedTempImagelist.size() > 0) {
				llAddedImageContainer.setVisibility(View.VISIBLE);
			} else {
				llAddedImageContainer.setVisibility(View.GONE);
			}
		}				
	}
	
		
	/**
	 * Checks the input, then builds the background job and a local model, broadcasts the model and
	 * submits the job; it is reached from the send button and from the upload broadcast.
	 */
	private void publish() {
		if (!NetworkDetector.isNetworkAvailable(this)) {
			App.Logger.t(this, R.string.network_not_available);
			waitingView.hide();
			return;
		}
		
		// The checks are repeated here because publish can run long after the send tap, through
		// onFeedback.
		String topic = edtShowEduTopic.getText().toString().trim();
		if(63 == action) {
			if(topic.length()==0){									
				App.Logger.t(this, R.string.please_input_topic);
				return;
			}				
			if(topicOutRange){										
				App.Logger.t(this, R.string.text_count_out_200);
				return;
			}
		}
		
		// Empty content hides the waiting view and stops, even if the attachments were already
		// uploaded.
		String content = edtContent.getText().toString().trim();
		if (content.length() == 0) {
			waitingView.hide();
			App.Logger.t(this, R.string.please_input_content);
			return;
		}
		
		if (textOutRange) {
			App.Logger.t(this, R.string.text_count_out_200);
			return;
		}

		waitingView.show();
		
		// The job and its param are linked before they are filled; cacheId is shared by the param,
		// the job and the broadcast model.
		ShowEduBackgroundJob<BaseModel> showEduBgJob = new ShowEduBackgroundJob<BaseModel>();
		ShowEduJobParam param = new ShowEduJobParam();
		showEduBgJob.setParam(param);	
		showEduBgJob.setJobTimeMillis(System.currentTimeMillis());
		User user = App.getCurrentUser();
		// A generated id that also serves as the local model's own id until the background job
		// runs.
		final int cacheId = StringUtil.genMinusUniqueId();
		// 共用部分
		param.setCacheId(cacheId);
				
		switch(action) {		
		case 63:
			// 不共用部分
			param.setContent(content);
			param.setAddedPicList(addedTempImagelist);
			param.setAddedAudioList(recordFiles);
			param.setAddedAudioListjosn(addedAudioListjosn);
			param.setAddedPicListjson(addedPicListjson);
			param.setTopic(topic);
			// showeducategory must hold a decimal integer string here; Integer.valueOf throws
			// NumberFormatException otherwise, including for null.
			param.setCategory(Integer.valueOf(showEduCategory));
			
			showEduBgJob.setCacheId(cacheId);	
			// 构造一条本地模型，并通过广播分发
			ShowEdu memShowEdu = new ShowEdu();
			memShowEdu.setShowEduId(cacheId);
			memShowEdu.setCategory(Integer.valueOf(showEduCategory));
			memShowEdu.setTopic(topic);
			memShowEdu.setCacheId(cacheId);
			memShowEdu.setUid(user.getId());
			memShowEdu.setUserface(user.getFace());
			memShowEdu.setUsername(user.getUserName());			
			memShowEdu.setContent(content);
			memShowEdu.setAttachPics(genMemAttachPics());
			// Job target 1 marks a new post; the reply branch uses 2.
			showEduBgJob.setJobTarget(1);
			// 发送广播			
			Intent i = new Intent();
			i.putExtra("model", memShowEdu);
			i.setAction("evmeza.action.sending.common.showedu");
			sendBroadcast(i);
			// 发送广播 end ****
			bgJobService.submitShowEduJob(showEduBgJob);
			break;
		case 64:
			// 不共用部分
			showEduBgJob.setJobTarget(2);
			param.setOperatedShowEdu(showEdu);
			showEduBgJob.setCacheId(cacheId);
			param.setContent(content);
			param.setAddedPicList(addedTempImagelist);
			param.setAddedAudioList(recordFiles);
			param.setAddedAudioListjosn(addedAudioListjosn);
			param.setAddedPicListjson(addedPicListjson);
			// 发送广播
			ShowEduReply showEduReply = new ShowEduReply();
			showEduReply.setShowEduReplyId(cacheId);
			showEduReply.setShowEduId(showEdu.getShowEduId());
			showEduReply.setCacheId(cacheId);
			showEduReply.setUid(user.getId());
			showEduReply.setUserface(user.getFace());
			showEduReply.setUname(user.getUserName());
			showEduReply.setContent(content);
			showEduReply.setAttachPics(genMemAttachPics());
			showEduReply.setShowEdu(showEdu);
			
			Intent intent = new Intent();
			intent.putExtra("model", showEduReply);
			intent.setAction("evmeza.action.sending.common.showedureply");
			sendBroadcast(intent);
			// 发送广播 end ****
			bgJobService.submitShowEduJob(showEduBgJob);
			break;
		}
	}
		
	/**
	 * Handles the camera result (request 4765 with RESULT_OK) and the picker result (request 4767
	 * with result code 83921).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera file is announced to the media scanner before it is added as a tile.
		if (requestCode == 4765
				&& resultCode == RESULT_OK) {// 相机返回
			SelectPictureUtil.notifySystemScanOneFile(this, curCameraImage);
			setOneSelectedImage(new ImageInFolder(curCameraImage
					.getAbsolutePath()));
		} else if (requestCode == 4767
				&& resultCode == 83921) {// 选图
			// The field now holds the list returned by the picker, replacing the previous
			// selection.
			addedTempImagelist = data
					.getParcelableArrayListExtra("selected_image_list");
			ArrayList<ImageInFolder> arrayList = new ArrayList<ImageInFolder>();
			for (ImageInFolder imageInFolder : addedTempImagelist) {
				CreateWeiboAct.transImage(imageInFolder.getPath());
				File f = new File(imageInFolder.getPath());
				imageInFolder.setCompresspath(FileUtil.getAppRootCacheDir()
						+ File.separator + f.getName());
				arrayList.add(imageInFolder);
			}
			// The loop copies the same objects into a temporary list, so clearing and refilling
			// leaves the same entries, now with compress paths.
			addedTempImagelist.clear();
			addedTempImagelist.addAll(arrayList);
			setSelectedImageList();
		} 
	}
		
	/**
	 * Closes directly when there is no text, no sync organization and no image; otherwise it asks
	 * before discarding.
	 */
	@Override
	public void onBackPressed() {
		if (StringUtil.isEmpty(edtContent.getText().toString()) 
				&& syncToOrgList.size() <= 0
				&& addedTempImagelist.size() <= 0) {
			finishWithAnim();
		} else {
			// On confirm, only the content draft of the current mode is cleared before finishing.
			new PromptOkCancel(this) {
				@Override
				protected void onOk() {
					if(action == 63) {
						AppLocalCache.saveShowEduDraft("");
					}
					else if(action == 64) {
						AppLocalCache.saveShowEduReplyDraft("");
					}
					finishWithAnim();
				}
			}.show(R.string.prompt, R.string.confirm_abort_edit);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		// Forces the soft keyboard visible each time the screen resumes.
		SoftInputUtil.setSoftInputAlwaysVisiable(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (createTask != null) {
			createTask.cancel(true);
		}
		// Releases the binding made in onCreate.
		unbindService(bgJobServiceConn);
	}

	// 语音方面
	private ZYAudioRecorder recorder;
	private Button btnRecord;
	private LinearLayout llMikeView;
	private LinearLayout llCancelView;
	private RelativeLayout rlRecordModule;
	private ProgressBar pbPrepareRecord;
	private ImageView ivMike;
	/**
	 * Screen coordinates of the record button; index 1 is its top edge, used as the
	 * slide-to-cancel line.
	 */
	private int[] recordBtnRange = new int[2];
	private boolean rangeHasInited = false;
	private boolean cancelRecord;
	/**
	 * A string resource id serves as the tag key because View.setTag(int, Object) needs a key that
	 * is a resource id.
	 */
	private static final int TAG_AUDIO_OBJECT = R.string.about;
	/**
	 * Finished audio files, counted with the images for the send decision and uploaded as ".amr"
	 * entries.
	 */
	private ArrayList<File> recordFiles = new ArrayList<File>();
	/**
	 * Sets up hold-to-talk: press to record, release to keep, release above the button to cancel,
	 * with a live level image while recording.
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
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The button position is read on the first touch, when the button is already on
				// screen.
				if (!rangeHasInited) {
					initRecordBtnRange();
				}
				switch (event.getAction()) {
				// Recording begins 500ms after the press; a release before then sets cancelRecord,
				// so the delayed task shows the too-short toast instead of recording.
				case MotionEvent.ACTION_DOWN:
					if (!recorder.isRecording()) {
						cancelRecord = false;
						btnRecord.setText(R.string.up_finish_record);
						rlRecordModule.setVisibility(View.VISIBLE);
						pbPrepareRecord.setVisibility(View.VISIBLE);
						llMikeView.setVisibility(View.GONE);
						llCancelView.setVisibility(View.GONE);
						// Any audio playing is reset before a new recording starts.
						ZYAudioPlayer.getInstance().resetPlayer();
						btnRecord.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (cancelRecord) {
									App.Logger.t(App.getAppContext(),
											R.string.record_duration_too_sort);
								} else {
									try {
										recorder.startRecord();
									} catch (Exception e) {
										ToastUtil.showShortToast(CreateShowEduAct.this, R.string.recode_fail);
										e.printStackTrace();
									}
									
									// The panel switch runs on the posting thread's looper after
									// this callback, even if startRecord threw.
									new Handler().post(new Runnable() {
										@Override
										public void run() {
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
				// Release or cancel hides the panel; an active recording is cancelled if the
				// finger ended above the button's top edge and stopped otherwise.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					rlRecordModule.setVisibility(View.GONE);
					btnRecord.setText(R.string.down_start_record);
					if (recorder.isRecording()) {
						if (event.getRawY() < recordBtnRange[1]) {
							recorder.cancelRecord();
						} else {
							recorder.stopRecord();
						}
					} else {
						// Not yet recording means the press was shorter than the 500ms delay, so
						// the pending start is turned into a cancel.
						if (!cancelRecord) {
							cancelRecord = true;
						}
					}
					break;
				// While recording, dragging above the button's top edge shows the cancel view
				// instead of the mike view.
				case MotionEvent.ACTION_MOVE:
					if (recorder.isRecording()) {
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
				// The touch is always consumed, so the button receives the whole gesture.
				return true;
			}
		});
		recorder.setRecorderListener(new ZYAudioRecorder.ZYRecorderListener() {
			@Override
			public void onUpdateMike(int voiceAmplitude) {
				updateMikeImage(voiceAmplitude);
			}

			// Each finished clip is appended to recordFiles and gets a 58dp tile in the audio
			// container that plays on tap and removes on delete.
			@Override
			public void onRecordFinished(int recordTime, final File audioFile) {
				rlRecordModule.setVisibility(View.GONE);
				recordFiles.add(audioFile);
				final View view = View.inflate(CreateShowEduAct.this, 
						R.layout.added_image_item,null);
				
				RoundImageView ivImage = (RoundImageView) view
						.findViewById(R.id.iv_image);
				ImageView ivDelete = (ImageView) view
						.findViewById(R.id.iv_delete);
								
				ivImage.setCorner(2);
				ivImage.setImageSize(DensityUtil.dip2px(CreateShowEduAct.this, 74));
				ivImage.setImageResource(R.drawable.msg_group_icon_notifications);
				ivImage.setOnClickListener(onAudioClicklistener);
				ivImage.init(RoundImageView.LTR);
				ZYAudio audio = new ZYAudio();
				audio.setFileName(audioFile.getName());
				audio.setAudioUrl(audioFile.getAbsolutePath());
				audio.setStatus(ZYAudio.AudioStatus.PLAYING);
				// The ZYAudio stored on the tile is what onAudioClicklistener hands to the player.
				ivImage.setTag(TAG_AUDIO_OBJECT, audio);
				
				ivDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removing the last clip hides the audio container; image tiles are not
						// affected.
						llAddedVideoContainer.removeView(view);
						recordFiles.remove(audioFile);
						if (recordFiles.size() == 0) {
							llAddedVideoContainer.setVisibility(View.GONE);
						}
					}
				});
				
				llAddedVideoContainer.addView(view, new LinearLayout.LayoutParams(
						DensityUtil.dip2px(CreateShowEduAct.this, 58),
						DensityUtil.dip2px(CreateShowEduAct.this, 58)));
				
				llAddedVideoContainer.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onRemindLeftTime(int leftTime) {
				
			}
		});
	}
	/**
	 * Passes the tile's tagged ZYAudio to the shared player and shows or hides the tile's playing
	 * indicator as the status changes.
	 */
	private View.OnClickListener onAudioClicklistener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			ZYAudio audio = (ZYAudio) v.getTag(TAG_AUDIO_OBJECT);
			final RoundImageView ivPlaying = (RoundImageView) v;
			ZYAudioPlayer.getInstance().manageAudio(audio,
					new ZYAudioPlayer.OnAudioStatusChangeListener() {
						@Override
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
	
	private void initRecordBtnRange() {
		btnRecord.getLocationOnScreen(recordBtnRange);
		rangeHasInited = true;
	}

	/**
	 * Maps the recorder amplitude to one of seven level images; for example 1000 falls in 800 to
	 * 3200 and shows mike_3, while 0 and negatives show mike_1.
	 */
	private void updateMikeImage(int volume) {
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

	/**
	 * Broadcast dispatch: ok results close the screen, ng results only hide the waiting view so
	 * the user can retry, and the upload action triggers publish.
	 */
	@Override
	public void onFeedback(Intent intent) {
		// This local variable hides the action field inside this method.
		String action = intent.getAction();
		if(action.equals("evmeza.action.sending.common.showedu")) {

		}
		else if(action.equals("evmeza.action.create.common.showedu.ok")){
			waitingView.hide();
			finishWithAnim();
		}
		else if(action.equals("evmeza.action.create.common.showedu.ng")){
			waitingView.hide();
		}
		else if(action.equals("evmeza.action.create.common.showedureply.ok")){
			waitingView.hide();
			finishWithAnim();
		}
		else if(action.equals("evmeza.action.create.common.showedureply.ng")){
			waitingView.hide();
		}else if (action.equals("evmeza.action.upload.qiniu")) {
			publish();
		}
	}
	/**
	 * Joins the descriptors' JSON into one array string; an empty or null list yields "[]".
	 */
	private String genPicJosnStrs(List<WeiboCircleFile> addedAttachments) {
		if (addedAttachments == null || addedAttachments.size() == 0) {
			return "[]";
		}
		String picStr = "[";
		for (WeiboCircleFile item : addedAttachments) {
			picStr += item.getJson() + ",";
		}
		// Drops the trailing comma, for example "[A,B," becomes "[A,B]".
		picStr = picStr.subSequence(0, picStr.length() - 1) + "]";

		return picStr;
	}
}
