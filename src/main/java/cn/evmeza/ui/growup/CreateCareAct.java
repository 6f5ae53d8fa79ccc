/*
 * Runs a compose screen for a care post that combines trimmed text, a chosen category, photos,
 * recorded audio clips and at most one video. Typing saves a draft on every change. A counter
 * appears once the text nears TEXT_MAX_COUNT. Send with no attachments calls publish directly.
 * Send with attachments first gives each file a unique key, starts its upload through QiNiuUpload
 * and builds the three JSON strings. publish runs later, when onFeedback receives the upload
 * action. publish fills a CareJobParam, broadcasts a placeholder Care and submits the job to
 * BackgroundJobService, which is bound in onCreate and must be connected before publish runs. The
 * three attachment lists and the JSON strings are the state shared between the pickers, the
 * recorder, onClick and publish.
 */
package cn.evmeza.ui.growup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import cn.evmeza.api.biz.BehaviorLogBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.BehaviorLogKey;
import cn.evmeza.model.Care;
import cn.evmeza.model.CareInfo;
import cn.evmeza.model.Organization;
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
import cn.evmeza.util.ui.video.AbstructProvider;
import cn.evmeza.util.ui.video.ShowVideoAct;
import cn.evmeza.util.ui.video.Video;
import cn.evmeza.util.ui.video.VideoProvider;
import cn.evmeza.widget.RoundImageView;

import com.allrun.common.StringUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for every view registered in init, and overrides onFeedback to react
 * to the broadcast actions handled there.
 */
public class CreateCareAct extends BaseReceiverAct implements View.OnClickListener {
	
	private EditText edtContent;
	/**
	 * Set by the text watcher whenever the trimmed text is longer than TEXT_MAX_COUNT; publish
	 * refuses to send while it is true.
	 */
	private boolean textOutRange;
	/**
	 * Computed once, when the class is loaded, from App.screenHeight: half the screen height plus
	 * 100dp in pixels. Both category popups use it as their height cap.
	 */
	private static final int windowMaxHeight = App.screenHeight/2+DensityUtil.dip2px(App.getAppContext(), 100);
	private LinearLayout llAddedImageContainer;
	/**
	 * Holds the thumbnails of recorded audio clips (onRecordFinished adds to it), not videos;
	 * videos go in llAddedVideoMp4Container.
	 */
	private LinearLayout llAddedVideoContainer;
	private LinearLayout llAddedVideoMp4Container;
	/**
	 * Selected photos. canAddedMoreImages caps it at 9 before a picker opens, and a gallery result
	 * replaces the whole list.
	 */
	private ArrayList<ImageInFolder> addedTempImagelist = new ArrayList<ImageInFolder>();
	/**
	 * Selected videos; canAddedMoreVideos lets the picker open only while the list is empty.
	 */
	private ArrayList<Video> addedTempVideolist = new ArrayList<Video>();
	private List<Map<String, String>> listCareCategory;
	private ImageView ivMark;
	private BizDataAsyncTask<BaseModel> createTask;
	private TextView tvTextLeftCount;
	private ImageView ivMike;
	private RelativeLayout rlRecordModule;
	private LinearLayout llMikeView;
	private LinearLayout llCancelView;
	private Button btnRecord;
	private boolean cancelRecord;
	private File curCameraImage;
	private TextView tvTopic;
	/**
	 * Stays "0" only when the category list is null or empty; otherwise init sets it to the first
	 * category's id.
	 */
	private String selectCateId = "0";
	private int action;
	private File curCameraVideo;
	
	private ZYAudioRecorder recorder;

	private ProgressBar pbPrepareRecord;
	private LinearLayout llMarkModule;
	private TextView tvMarkPromptInfo;
	private List<Map<String, String>> mCommentCategoryList;
	/**
	 * These three JSON arrays are built in the send branch of onClick and passed to the job by
	 * publish. If send took the no-attachment path, they keep whatever value they had before,
	 * which is null on a first send.
	 */
	private String addedAudioListjosn;
	private String addedAudioMp4Listjson;
	private String addedPicListjson;
	private QiNiuUpload niuUpload=new QiNiuUpload();
	
	/**
	 * Null until onServiceConnected runs; publish calls submitCareJob on it without a check.
	 */
	private BackgroundJobService bgJobService;     
	ServiceConnection bgJobServiceConn = new ServiceConnection() {
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            
            // The binder is cast to the service's own binder type, which exposes the service
            // instance directly, so the service must be in this process.
            BackgroundJobService.BackgroundJobBinder binder = (BackgroundJobService.BackgroundJobBinder)service;
            bgJobService = binder.getBackgroundJobService();
        }
    };
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_care);
		// The uploader gets its context and token before any view exists, so uploads started from
		// onClick can use the token.
		niuUpload.setContext(this);
		niuUpload.setToken();
		init();
		// bindService is asynchronous. bgJobService stays null until the connection callback
		// fires, and onDestroy undoes this with unbindService.
		Intent intent = new Intent( this , BackgroundJobService.class );  
        bindService( intent , bgJobServiceConn , Context.BIND_AUTO_CREATE );
	}

	private void init() {
		// waitingView is an inherited field; publish and onFeedback show and hide it.
		waitingView = (WaitingView) findViewById(WaitingView.WAITING_VIEW_ID);
		edtContent = (EditText) findViewById(R.id.edt_weibo_content);
		llAddedImageContainer = (LinearLayout) findViewById(R.id.ll_added_pic_container);
		llAddedVideoContainer = (LinearLayout) findViewById(R.id.ll_added_video_container);
		llAddedVideoMp4Container = (LinearLayout) findViewById(R.id.ll_added_video_mp4_container);
		llMarkModule = (LinearLayout) findViewById(R.id.ll_mark_module);
		ivMark = (ImageView) findViewById(R.id.iv_mark);

		tvMarkPromptInfo = (TextView) findViewById(R.id.tv_mark_prompt_info);
		tvMarkPromptInfo.setOnClickListener(this);
		tvTextLeftCount = (TextView) findViewById(R.id.tv_text_left_count);
		tvTopic = (TextView) findViewById(R.id.tv_topic);
		tvTopic.setOnClickListener(this);
		listCareCategory = CareCategoryList.GetCareCategoryList();
		
		// Preselects the first category, so a post always carries a real category id whenever the
		// list has entries.
		if (listCareCategory != null && listCareCategory.size() > 0) {
			selectCateId = listCareCategory.get(0).get("id");
			tvTopic.setText(listCareCategory.get(0).get("name"));
		}
		findViewById(R.id.btn_back).setOnClickListener(this);

		findViewById(R.id.btn_send).setOnClickListener(this);
		ImageView llAddPic = (ImageView) findViewById(R.id.ll_add_pic);
		llAddPic.setOnClickListener(this);

		LinearLayout llSyncTo = (LinearLayout) findViewById(R.id.ll_sync_to);
		llSyncTo.setOnClickListener(this);

		ImageView llAddVideo = (ImageView) findViewById(R.id.ll_add_video);
		llAddVideo.setOnClickListener(this);

		findViewById(R.id.ll_add_mention).setOnClickListener(this);

		LinearLayout llMore = (LinearLayout) findViewById(R.id.ll_more);
		// The "more" entry is hidden, although it keeps a click listener; onClick has no case for
		// it.
		llMore.setVisibility(View.GONE);
		llMore.setOnClickListener(this);

		initRecord();

		Intent i = getIntent();
		// When the starting intent carries no action extra, the value falls back to 62, the only
		// action this screen handles.
		action = i.getIntExtra(AppConfig.ActionCode.ACTION_KEY, 62);
		
		edtContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Saving on every change means the draft survives the activity being killed.
				// Confirming the abort dialog in onBackPressed clears it again.
				String strCareContent = s.toString();
				// 保存草稿
				AppLocalCache.saveCareDraft(strCareContent);

				// Counts the trimmed text. Example: 1005 characters shows a red "-5" and blocks
				// sending; 995 shows a grey "5"; from 989 down the counter is hidden.
				int textCount = strCareContent.trim().length();
				if (textCount > TEXT_MAX_COUNT) {
					tvTextLeftCount.setVisibility(View.VISIBLE);
					tvTextLeftCount.setTextColor(0xffff0000);
					tvTextLeftCount.setText((TEXT_MAX_COUNT - textCount) + "");
					textOutRange = true;
				} else if (TEXT_MAX_COUNT - textCount <= 10) {
					tvTextLeftCount.setVisibility(View.VISIBLE);
					tvTextLeftCount.setTextColor(0xff888888);
					tvTextLeftCount.setText((TEXT_MAX_COUNT - textCount) + "");
					textOutRange = false;
				} else {
					tvTextLeftCount.setVisibility(View.INVISIBLE);
					textOutRange = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// For action 62 the mark module is hidden and any saved draft is restored. setText fires
		// the watcher, so the same draft is saved again and the counter refreshes, and the cursor
		// is moved to the end.
		switch (action) {
			case 62: {
				edtContent.setHint("快来发布关爱吧……");
				llMarkModule.setVisibility(View.GONE);

				String strCareDraft = AppLocalCache.getCareDraft();
				if (strCareDraft != null && strCareDraft.trim().length() > 0) {
					edtContent.setText(strCareDraft);
					edtContent.setSelection(strCareDraft.length());
				}
				break;
			}
			default:
				break;
		}
		// Loaded here and loaded again by showCommentCategoryListWindow each time that popup
		// opens.
		mCommentCategoryList = CommentCategoryList.GetCommentCategoryList();
	}

	@Override
	public void onClick(View v) {
		// Total count of photos, recordings and videos, taken before dispatch. The send branch
		// uses it to choose the upload path and passes it with every upload.
		int size = addedTempImagelist.size() + recordFiles.size() + addedTempVideolist.size();
		// Toggling the mark only flips the selected state; unlike every other click it does not
		// hide the keyboard.
		if (v.getId() == R.id.iv_mark || v.getId() == R.id.tv_mark_prompt_info) {
			// 标记为点评的点评分类按钮的触发
			ivMark.setSelected(!ivMark.isSelected());

		} else {
			SoftInputUtil.hideSoftKeyboard(edtContent);
			switch (v.getId()) {
				case R.id.btn_back: {
					onBackPressed();
					break;
				}
				case R.id.tv_topic: {
					ChangeCategory(tvTopic);
					break;
				}
				case R.id.btn_send: {
					// The waiting view is shown on both paths. publish hides it again when a check
					// fails, and onFeedback hides it when creation ends.
					waitingView.show();
					// With attachments, publish is not called here: it runs when onFeedback
					// receives the upload action. Each of the three blocks builds a new descriptor
					// list and overwrites its JSON field, so a type with no files becomes "[]".
					if (size > 0) {
						List<WeiboCircleFile> addedAttachments;

						if (recordFiles != null) {
							addedAttachments = new ArrayList<WeiboCircleFile>();
							for (File audio : recordFiles) {
								WeiboCircleFile weiboCircleFile = new WeiboCircleFile();
								// The unique key names the uploaded object and is stored in the
								// descriptor, so the JSON sent with the post refers to the same
								// key as the upload.
								weiboCircleFile.setKey(StringUtility.getUniqueId());
								weiboCircleFile.setType(".amr");
								weiboCircleFile.setJson();
								niuUpload.upload(weiboCircleFile.getKey(),audio.getPath(),size);
								addedAttachments.add(weiboCircleFile);
							}
							addedAudioListjosn=genPicJosnStrs(addedAttachments);
						}
						if (addedTempImagelist != null) {
							addedAttachments = new ArrayList<WeiboCircleFile>();
							for (ImageInFolder imageInFolder : addedTempImagelist) {
								WeiboCircleFile weiboCircleFile = new WeiboCircleFile();
								weiboCircleFile.setKey(StringUtility.getUniqueId());
								weiboCircleFile.setType(".jpg");
								weiboCircleFile.setJson();
								// The compressed path is uploaded, not the original. It is set
								// when the image is added (setOneSelectedImage or the gallery
								// result).
								// Queued behind the resize tasks, so the compress file is written before it is uploaded.
								new AsyncTask<Void, Void, Void>() {
									@Override
									protected Void doInBackground(Void... params) {
										// The upload runs on the AsyncTask worker thread rather
										// than the UI thread.
										niuUpload.upload(weiboCircleFile.getKey(),imageInFolder.getCompresspath(),size);
										return null;
									}
								}.execute();
								addedAttachments.add(weiboCircleFile);
							}
							addedPicListjson=genPicJosnStrs(addedAttachments);
						}
						
						if (addedTempVideolist != null) {
							addedAttachments = new ArrayList<WeiboCircleFile>();
							for (Video video : addedTempVideolist) {
								WeiboCircleFile weiboCircleFile = new WeiboCircleFile();
								weiboCircleFile.setKey(StringUtility.getUniqueId());
								weiboCircleFile.setType(".mp4");
								weiboCircleFile.setJson();
								// Videos are uploaded from their original path with no compression
								// step, as are audio clips.
								niuUpload.upload(weiboCircleFile.getKey(),video.getPath(),size);
								addedAttachments.add(weiboCircleFile);
							}
							addedAudioMp4Listjson=genPicJosnStrs(addedAttachments);
						}
						
						
					} else {
						publish();
					}
				
					break;
				}
				case R.id.ll_add_pic: {
					showAddPicDialog();
					break;
				}
				case R.id.ll_add_video: {
					showAddVideoDialog();
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Shows the category list in a popup near the topic view; it returns at once when there are no
	 * categories.
	 */
	private void ChangeCategory(View view) {
		if (listCareCategory == null || listCareCategory.size() == 0) {
			return;
		}
		final PopupWindow popupOrgsWindow = new PopupWindow(this);
		LinearLayout windowView = (LinearLayout) View.inflate(this, R.layout.category_list_window, null);
		ListView lvCategoryList = (ListView) windowView.findViewById(R.id.lv_org_list);
		popupOrgsWindow.setContentView(windowView);
		lvCategoryList.setAdapter(new CareCategoryListAdapter(listCareCategory, this));
		lvCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popupOrgsWindow.dismiss();
				Map<String, String> selectedCate = listCareCategory.get(position);
				if (selectCateId != selectedCate.get("id")) {
					// The chosen id becomes selectCateId, which publish sends and the adapter uses
					// to highlight the current row the next time the popup opens.
					selectCateId = selectedCate.get("id");
					tvTopic.setText((selectedCate.get("name")));
				}
			}
		});

		// The width is 9/16 of the screen. The height is estimated in dp from the row count: with
		// 5 categories, 56+22+3*28+45 = 207dp. If the estimate fits under windowMaxHeight, the
		// popup wraps its content; otherwise it is capped at windowMaxHeight and the list scrolls.
		int windowWidth = App.screenWidth * 9 / 16;
		int windwoHeight = DensityUtil.dip2px(this, 56 + 22 + (listCareCategory.size() - 2) * 28 + 45);
		App.Logger.e("window", "height=" + windwoHeight + " maxHeight=" + windowMaxHeight);
		if (windwoHeight <= windowMaxHeight) {
			windwoHeight = WindowManager.LayoutParams.WRAP_CONTENT;
		} else {
			windwoHeight = windowMaxHeight;
		}
		popupOrgsWindow.setHeight(windwoHeight);
		popupOrgsWindow.setWidth(windowWidth);
		popupOrgsWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.transparent_image));
		popupOrgsWindow.setFocusable(true);

		int arrowHeight = DensityUtil.dip2px(this, 10);

		int[] location = new int[2];
		view.getLocationOnScreen(location);

		// Centred horizontally. The top sits 44dp below the anchor's top edge minus the 10dp
		// arrow, so 34dp below it.
		int xPos = App.screenWidth / 2 - windowWidth / 2;
		int yPos = location[1] + DensityUtil.dip2px(this, 44) - arrowHeight;

		popupOrgsWindow.showAtLocation(view, Gravity.NO_GRAVITY, xPos, yPos);
	}

	/**
	 * Reads selectCateId each time a row is bound, so the highlight follows the selection that was
	 * current when the row was drawn.
	 */
	private class CareCategoryListAdapter extends BaseAdapter {
		private List<Map<String, String>> mCates;
		private Context context;

		public CareCategoryListAdapter(List<Map<String, String>> cates, Context context) {
			mCates = cates;
			this.context = context;
		}

		@Override
		public int getCount() {
			return mCates.size();
		}

		@Override
		public Object getItem(int position) {
			return mCates.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrgViewHolder holder;
			if (convertView == null) {
				holder = new OrgViewHolder();
				convertView = View.inflate(context, R.layout.org_item_in_window, null);
				holder.tvOrgName = (TextView) convertView.findViewById(R.id.tv_org_name);
				convertView.setTag(holder);
			} else {
				holder = (OrgViewHolder) convertView.getTag();
			}

			Map<String, String> cate = mCates.get(position);
			holder.tvOrgName.setText(cate.get("name"));
			// Recycled rows need the else branch, or a reused view would keep the highlight of the
			// row it last showed.
			if (cate.get("id").equals(selectCateId)) {
				holder.tvOrgName.setSelected(true);
			} else {
				holder.tvOrgName.setSelected(false);
			}
			return convertView;
		}
	}

	private class OrgViewHolder {
		private TextView tvOrgName;
	}

	/**
	 * Returns false and shows the limit message once 9 photos are already held. Both picker
	 * options check it before opening.
	 */
	private boolean canAddedMoreImages() {
		if (addedTempImagelist.size() >= 9) {
			App.Logger.t(this, R.string.pic_max_count_is_five);
			return false;
		}
		return true;
	}
	/**
	 * Option 0 keeps the camera's target file in curCameraImage, which request code 4765 reads
	 * back. Option 1 passes the current list to the gallery picker, whose result arrives on 4767.
	 */
	private void showAddPicDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setItems(R.array.select_picture, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0: {
						if (canAddedMoreImages()) {
							curCameraImage = SelectPictureUtil.selectPicFromCamera(CreateCareAct.this);
						}
						break;
					}
					case 1: {
						if (canAddedMoreImages()) {
							SelectPictureUtil.selectPicFromSdCard(CreateCareAct.this, addedTempImagelist);
						}
						break;
					}
					default:
						break;
				}
			}
		});

		b.create().show();
	}

	private ArrayList<AttachPic> genMemAttachPics() {
		ArrayList<AttachPic> pics = new ArrayList<AttachPic>();
		for (ImageInFolder ati : addedTempImagelist) {
			String path = "file://" + ati.getPath();

			pics.add(new AttachPic(path, path, path));
		}
		return pics;
	}

	/**
	 * Adds one photo, typically from the camera. It shows a thumbnail, runs transImage on the
	 * original path and records a compress path in the app cache under the same file name.
	 * Example: a.jpg in DCIM maps to <cache root>/a.jpg.
	 */
	private void setOneSelectedImage(final ImageInFolder image) {
		final View view = View.inflate(this, R.layout.added_image_item, null);
		RoundImageView ivImage = (RoundImageView) view.findViewById(R.id.iv_image);
		ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
		ivImage.setCorner(2);
		ivImage.setImageSize(DensityUtil.dip2px(this, 74));
		ivImage.setImageBitmap(Compress.compressPicToBitmap(new File(image.getPath())));
		ivDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deleting removes both the view and the list entry. The container is hidden only
				// when no photos and no recordings remain.
				llAddedImageContainer.removeView(view);
				addedTempImagelist.remove(image);
				if (addedTempImagelist.size() == 0&&recordFiles.size()==0) {
					llAddedImageContainer.setVisibility(View.GONE);
				}
			}
		});
		CreateWeiboAct.transImage(image.getPath());
		File f=new File(image.getPath());
		llAddedImageContainer.addView(view, new LinearLayout.LayoutParams(DensityUtil.dip2px(this, 98), DensityUtil.dip2px(this, 98)));
		image.setCompresspath(FileUtil.getAppRootCacheDir() + File.separator + f.getName());
		addedTempImagelist.add(image);
		llAddedImageContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Rebuilds every photo view from addedTempImagelist. Unlike setOneSelectedImage it rotates
	 * each thumbnail by its EXIF orientation and clips it, and it leaves compress paths to the
	 * caller.
	 */
	private void setSelectedImageList() {
		llAddedImageContainer.removeAllViews();
		if (addedTempImagelist.size() == 0) {
			return;
		}

		for (final ImageInFolder imageInFolder : addedTempImagelist) {
			final View view = View.inflate(this, R.layout.added_image_item, null);
			RoundImageView ivImage = (RoundImageView) view.findViewById(R.id.iv_image);
			ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
			ivImage.setCorner(2);
			ivImage.setImageSize(DensityUtil.dip2px(this, 74));
			Bitmap bitmap = Compress.compressPicToBitmap(new File(imageInFolder.getPath()));
			// Maps the EXIF orientation tag to degrees. Any other tag value, or an IOException
			// while reading, leaves 0 and the bitmap is shown unrotated.
			int degree = 0;
			try {
				ExifInterface exifInterface = new ExifInterface(imageInFolder.getPath());

				int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_270:
						degree = 270;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						degree = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						degree = 90;
						break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (degree != 0) {
				Matrix m = new Matrix();
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				m.setRotate(degree);
				// The matrix rotates the whole bitmap with filtering; for 90 or 270 degrees, width
				// and height swap in the result.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
			}
			ivImage.setImageBitmap(ImageZoomUtil.clipImage(bitmap));
			ivDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					llAddedImageContainer.removeView(view);
					addedTempImagelist.remove(imageInFolder);
					if (addedTempImagelist.size() == 0&&recordFiles.size()==0) {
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

	/**
	 * Checks run in order: network, then text length, then emptiness. Each failure shows a message
	 * and hides the waiting view. On success it broadcasts a placeholder Care, logs the behaviour
	 * and submits the job.
	 */
	private void publish() {
		if (!NetworkDetector.isNetworkAvailable(this)) {
			App.Logger.t(this, R.string.network_not_available);
			waitingView.hide();
			return;
		}

		final String content = edtContent.getText().toString().trim();
		if (textOutRange) {
			App.Logger.t(this, R.string.text_count_out_1000);
			waitingView.hide();
			return;
		}

		CareBackgroundJob<BaseModel> careBgJob = new CareBackgroundJob<BaseModel>();
		CareJobParam param = new CareJobParam();
		careBgJob.setParam(param);
		careBgJob.setJobTimeMillis(System.currentTimeMillis());
		final User user = App.getCurrentUser();

		// The same cacheId becomes the param's cache id, the job's cache id, the placeholder
		// Care's id and cache id, and the CareInfo's cache id, tying the pending item to its job.
		int cacheId = StringUtil.genMinusUniqueId();
		param.setCacheId(cacheId);

		switch (action) {
			case 62: {
				
				// The job receives both the raw file lists and the JSON descriptors built during
				// send, plus the chosen category id.
				param.setContent(content);
				param.setAddedPicList(addedTempImagelist);
				param.setAddedAudioList(recordFiles);
				param.setAddedAudioMp4List(addedTempVideolist);
				param.setCareCategory(selectCateId);
				param.setAddedAudioListjosn(addedAudioListjosn);
				param.setAddedAudioMp4Listjson(addedAudioMp4Listjson);
				param.setAddedPicListjson(addedPicListjson);

				// Runs after the parameters are filled, so an empty post hides the waiting view and
				// returns without submitting.
				if (content.length() == 0 && addedTempImagelist.size() == 0 && recordFiles.size() == 0
						&& addedTempVideolist.size() == 0) {
					App.Logger.t(this, R.string.please_input_content);
					waitingView.hide();
					return;
				}

				waitingView.show();
				careBgJob.setCacheId(cacheId);

				Care memCare = new Care();
				memCare.setCareId(cacheId);
				memCare.setCacheId(cacheId);
				// Requires a current user with a default student, since the receiver is that
				// student's id.
				memCare.setUid(user.getId());
				memCare.setUserface(user.getFace());
				memCare.setUsername(user.getUserName());
				memCare.setContent(content);
				memCare.setAttachPics(genMemAttachPics());
				memCare.setReceiver(user.getDefaultStudent().getStudentId());
				// The timestamp is Unix seconds narrowed to int.
				memCare.setTimestamp((int) (System.currentTimeMillis() / 1000));
				param.setOperatedCare(memCare);

				careBgJob.setJobTarget(1);

				CareInfo careInfo = new CareInfo();
				careInfo.setCare(memCare);
				careInfo.setCacheId(cacheId);
				// The sending broadcast carries the placeholder CareInfo. onFeedback in this
				// activity ignores that action.
				Intent i=new Intent();
				i.putExtra("model" , careInfo);
				i.setAction("evmeza.action.sending.common.care");
				sendBroadcast(i);
				BehaviorLogBiz behaviorLogBiz = new BehaviorLogBiz();
				behaviorLogBiz.behavi(this, AppLocalCache.getCurrentOrgId(), BehaviorLogKey.GROWUP_TREE);
				// Submitting needs the service connection; bgJobService is null if it has not
				// connected yet.
				bgJobService.submitCareJob(careBgJob);
		
				break;
			}
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// The camera result is valid only with RESULT_OK. The file is scanned into the media
			// store, then added through setOneSelectedImage.
			case 4765: {
				if (resultCode == Activity.RESULT_OK) {
					SelectPictureUtil.notifySystemScanOneFile(this, curCameraImage);
					setOneSelectedImage(new ImageInFolder(curCameraImage.getAbsolutePath()));
				}
				break;
			}
			// The picker was given the current list, so the returned list replaces it wholesale.
			// Every entry, old or new, is run through transImage again and gets its compress path,
			// and then all views are rebuilt.
			case 4767: {
				if (resultCode == 83921) {
					addedTempImagelist = data.getParcelableArrayListExtra("selected_image_list");
					ArrayList<ImageInFolder> arrayList = new ArrayList<ImageInFolder>();
					for (ImageInFolder s : addedTempImagelist) {
						CreateWeiboAct.transImage(s.getPath());
						File f = new File(s.getPath());
						s.setCompresspath(FileUtil.getAppRootCacheDir() + File.separator + f.getName());
						arrayList.add(s);
					}
					// Clearing and refilling from arrayList leaves the same objects in the same
					// order.
					addedTempImagelist.clear();
					addedTempImagelist.addAll(arrayList);
					setSelectedImageList();
				}

				break;
			}
			case 5765: {
				if (resultCode == Activity.RESULT_OK) {
					// The File is built from the URI string; if no such file exists, the branch
					// stops without adding anything.
					Uri uri = data.getData();
					String path = uri.toString();
					curCameraVideo = new File(path);
					if (curCameraVideo == null || !curCameraVideo.exists()) {
						break;
					}
					SelectPictureUtil.notifySystemScanOneFile(this, curCameraVideo);
					try {
						// The provider's record is preferred. Otherwise a bare Video with path and
						// byte length is built. Any exception here is swallowed and no video is
						// added.
						AbstructProvider provider = new VideoProvider(this);
						Video video = provider.getVideo(curCameraVideo.getPath());
						if (video == null) {
							video = new Video();
							video.setPath(curCameraVideo.getAbsolutePath());
							video.setSize(curCameraVideo.length());
						}

						setOneSelectedVideo(video);
					} catch (Exception e) {
					}
				}

				break;
			}
			case 5767:
				if (resultCode == 83921) {
					// Like the photo result, the returned list replaces the current one and the
					// views are rebuilt.
					addedTempVideolist = data.getParcelableArrayListExtra("selected_video_list");
					setSelectedVideoList();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Leaves without asking only when the text, syncToOrgList and photos are all empty;
		// recordings and videos are not checked. Confirming the prompt clears the saved draft
		// before finishing.
		if (StringUtil.isEmpty(edtContent.getText().toString()) && syncToOrgList.size() <= 0
				&& addedTempImagelist.size() <= 0) {
			finishWithAnim();
			return;
		}

		new PromptOkCancel(this) {

			@Override
			protected void onOk() {
				AppLocalCache.saveCareDraft("");
				finishWithAnim();
			}
		}.show(R.string.prompt, R.string.confirm_abort_edit);
	}

	private ArrayList<Organization> syncToOrgList = new ArrayList<Organization>();

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the soft keyboard shown whenever the screen returns to the foreground.
		SoftInputUtil.setSoftInputAlwaysVisiable(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (createTask != null) {
			createTask.cancel(true);
		}
		// Pairs with the bindService call in onCreate.
		unbindService( bgJobServiceConn );
	}

	/**
	 * View.setTag with a key requires an application resource id as that key, so an existing
	 * string resource id is reused for it.
	 */
	private static final int TAG_AUDIO_OBJECT = R.string.about;

	private static final int TEXT_MAX_COUNT = 1000;
	/**
	 * The button position can only be read after layout, so it is fetched on the first touch.
	 * recordBtnRange[1] is the button's top edge on screen and serves as the cancel threshold.
	 */
	private boolean rangeHasInited = false;
	private int[] recordBtnRange = new int[2];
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

				 if (!rangeHasInited) {
					 initRecordBtnRange();
				 }

				 switch (event.getAction()) {
					 case MotionEvent.ACTION_DOWN: {
						 // 没有录音才可以初始化
						 if (!recorder.isRecording()) {
							 cancelRecord = false;
							 btnRecord.setText(R.string.up_finish_record);
							 rlRecordModule.setVisibility(View.VISIBLE);
							 pbPrepareRecord.setVisibility(View.VISIBLE); // 默认显示菊花
							 llMikeView.setVisibility(View.GONE);
							 llCancelView.setVisibility(View.GONE);
							 ZYAudioPlayer.getInstance().resetPlayer();

							 // 延迟启动录音；松开过快则不录制
							 btnRecord.postDelayed(new Runnable() {

								 @Override
								 public void run() {
									 // Releasing before the 500ms delay sets cancelRecord in the
									 // UP branch, because nothing is recording yet. Example:
									 // lifting at 300ms makes this runnable show the too-short
									 // message instead of starting.
									 if (cancelRecord) {
										 App.Logger.t(App.getAppContext(), R.string.record_duration_too_sort);
									 } else {
										 try {
											 recorder.startRecord();
										 } catch (Exception e) {
											 ToastUtil.showShortToast(CreateCareAct.this, R.string.recode_fail);
											 e.printStackTrace();
										 }

										 // The posted runnable swaps the spinner for the
										 // microphone view on the next pass of the looper; this
										 // happens even when startRecord threw.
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
					 }
					 case MotionEvent.ACTION_MOVE: {
						 if (recorder.isRecording()) {
							 // Dragging above the button's top edge switches to the cancel view;
							 // moving back below it restores the microphone.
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
					 case MotionEvent.ACTION_UP:
					 case MotionEvent.ACTION_CANCEL: {
						 rlRecordModule.setVisibility(View.GONE);
						 btnRecord.setText(R.string.down_start_record);
						 // Releasing above the top edge discards the clip through cancelRecord;
						 // releasing anywhere else stops it normally.
						 if (recorder.isRecording()) {
							 if (event.getRawY() < recordBtnRange[1]) {
								 // 取消录音
								 recorder.cancelRecord();
							 } else {
								 recorder.stopRecord();
							 }
						 } else {
							 if (!cancelRecord) {
								 cancelRecord = true;
							 }
						 }
						 break;
					 }
				 }
				 // Consuming every event keeps MOVE and UP coming to this button for the whole
				 // gesture.
				 return true;
			 }
		 });

		recorder.setRecorderListener(new ZYAudioRecorder.ZYRecorderListener() {

			@Override
			public void onUpdateMike(int voiceAmplitude) {
				updateMikeImage(voiceAmplitude);
			}

			@Override
			public void onRemindLeftTime(int leftTime) {
			}

			// 录音结束
			@Override
			public void onRecordFinished(int recordTime, final File audioFile) {
				// Each finished clip is appended to recordFiles and gets a tappable thumbnail. The
				// ZYAudio stored under TAG_AUDIO_OBJECT is what onAudioClicklistener plays.
				rlRecordModule.setVisibility(View.GONE);
				recordFiles.add(audioFile);

				final View view = View.inflate(CreateCareAct.this, R.layout.added_image_item, null);
				RoundImageView ivImage = (RoundImageView) view.findViewById(R.id.iv_image);
				ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
				ivImage.setCorner(2);
				ivImage.setImageSize(DensityUtil.dip2px(CreateCareAct.this, 74));
				ivImage.setImageResource(R.drawable.msg_group_icon_notification);
				ivImage.setOnClickListener(onAudioClicklistener);

				ivImage.init(RoundImageView.LTR);
				ZYAudio audio = new ZYAudio();
				audio.setFileName(audioFile.getName());
				audio.setAudioUrl(audioFile.getAbsolutePath());
				audio.setStatus(ZYAudio.AudioStatus.PLAYING);
				ivImage.setTag(TAG_AUDIO_OBJECT, audio);

				ivDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Removing the last clip hides the audio container; the photo delete
						// handlers also check recordFiles before hiding their own container.
						llAddedVideoContainer.removeView(view);
						recordFiles.remove(audioFile);
						if (recordFiles.size() == 0) {
							llAddedVideoContainer.setVisibility(View.GONE);
						}
					}
				});

				llAddedVideoContainer.addView(view, new LinearLayout.LayoutParams(DensityUtil.dip2px(
						CreateCareAct.this, 58), DensityUtil.dip2px(CreateCareAct.this, 58)));
				llAddedVideoContainer.setVisibility(View.VISIBLE);
			}
		});
	}
	/**
	 * Recorded clips in recording order; the send loop uploads each one as ".amr".
	 */
	private ArrayList<File> recordFiles = new ArrayList<File>();

	private void initRecordBtnRange() {
		btnRecord.getLocationOnScreen(recordBtnRange);
		rangeHasInited = true;
	}

	/**
	 * Maps amplitude to seven images: below 200 gives mike_1, then 200–799 gives 2, 800–3199 gives
	 * 3, 3200–6999 gives 4, 7000–13999 gives 5, 14000–19999 gives 6, and 20000 and up gives 7.
	 * Example: 5000 shows mike_4.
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
	 * Both options check the one-video limit first. Option 1 passes the current list to the
	 * picker, whose result request code 5767 handles.
	 */
	private void showAddVideoDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setItems(R.array.select_video, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0: {
						if (canAddedMoreVideos()) {
							SelectPictureUtil.selectVideoFromCameraBySurfaceView(CreateCareAct.this);
						}
						break;
					}
					case 1: {
						if (canAddedMoreVideos()) {
							SelectPictureUtil.selectVideoFromSdCard(CreateCareAct.this, addedTempVideolist);
						}
						break;
					}
					default:
						break;
				}
			}
		});

		b.create().show();
	}

	/**
	 * Allows a new video only while none is held, so at most one can be attached through these
	 * pickers.
	 */
	private boolean canAddedMoreVideos() {
		if (addedTempVideolist.size() >= 1) {
			App.Logger.t(this, R.string.video_max_count_is_five);
			return false;
		}
		return true;
	}
	/**
	 * Appends one video view and entry. Tapping the thumbnail opens ShowVideoAct with the video's
	 * path as "url".
	 */
	private void setOneSelectedVideo(final Video video) {
		final View view = View.inflate(this, R.layout.added_image_item, null);
		RoundImageView ivImage = (RoundImageView) view.findViewById(R.id.iv_image);
		ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
		ivImage.setCorner(2);
		ivImage.setImageSize(DensityUtil.dip2px(this, 74));
		ivImage.setImageResource(R.drawable.msg_group2_icon_notification);
		ivDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				llAddedVideoMp4Container.removeView(view);
				addedTempVideolist.remove(video);
				if( addedTempVideolist.size() == 0 && recordFiles.size()==0 ) {
					llAddedVideoMp4Container.setVisibility(View.GONE);
				}
			}
		});
		ivImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreateCareAct.this, ShowVideoAct.class);
				intent.putExtra("url", video.getPath());
				startActivity(intent);
			}
		});
		llAddedVideoMp4Container.addView(view, new LinearLayout.LayoutParams(DensityUtil.dip2px(this, 58),
				DensityUtil.dip2px(this, 58)));
		addedTempVideolist.add(video);
		llAddedVideoMp4Container.setVisibility(View.VISIBLE);
	}

	/**
	 * Rebuilds all video views from the list. Here deletion hides the container once no videos
	 * remain, without looking at recordings.
	 */
	private void setSelectedVideoList() {
		llAddedVideoMp4Container.removeAllViews();
		if (addedTempVideolist.size() == 0) {
			return;
		}

		for (final Video video : addedTempVideolist) {
			final View view = View.inflate(this, R.layout.added_image_item, null);
			RoundImageView ivImage = (RoundImageView) view.findViewById(R.id.iv_image);
			ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
			ivImage.setCorner(2);
			ivImage.setImageSize(DensityUtil.dip2px(this, 74));
			ivImage.setImageResource(R.drawable.msg_group2_icon_notification);
			ivDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					llAddedVideoMp4Container.removeView(view);
					addedTempVideolist.remove(video);
					if (addedTempVideolist.size() == 0) {
						llAddedVideoMp4Container.setVisibility(View.GONE);
					}
				}
			});
			ivImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CreateCareAct.this, ShowVideoAct.class);
					intent.putExtra("url", video.getPath());
					startActivity(intent);
				}
			});
			llAddedVideoMp4Container.addView(view, new LinearLayout.LayoutParams(DensityUtil.dip2px(this, 58),
					DensityUtil.dip2px(this, 58)));
		}
		if (addedTempVideolist.size() > 0) {
			llAddedVideoMp4Container.setVisibility(View.VISIBLE);
		} else {
			llAddedVideoMp4Container.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("unused")
	private void showCommentCategoryListWindow(View view) {
		// Copies the reloaded list into a new list for the adapter. Sizing and placement follow
		// ChangeCategory. Clicking a row only dismisses the popup.
		mCommentCategoryList = CommentCategoryList.GetCommentCategoryList();
		final PopupWindow popupOrgsWindow = new PopupWindow(this);
		LinearLayout windowView = (LinearLayout) View.inflate(this, R.layout.comment_category_list_window, null);
		ListView lvMobuleList = (ListView) windowView.findViewById(R.id.lv_module_category_list);

		final List<Map<String, String>> moduleCategoryList = new ArrayList<Map<String, String>>();
		moduleCategoryList.addAll(mCommentCategoryList);
		lvMobuleList.setAdapter(new CommentCategoryAdapter(moduleCategoryList));
		popupOrgsWindow.setContentView(windowView);

		lvMobuleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popupOrgsWindow.dismiss();
				Map<String, String> selectedCate = moduleCategoryList.get(position);
			}
		});

		int windowWidth = App.screenWidth * 9 / 16;
		int windwoHeight = DensityUtil.dip2px(this, 56 + 22 + (mCommentCategoryList.size() - 2) * 28 + 45);
		App.Logger.e("window", "height=" + windwoHeight + " maxHeight=" + windowMaxHeight);
		if (windwoHeight <= windowMaxHeight) {
			windwoHeight = WindowManager.LayoutParams.WRAP_CONTENT;
		} else {
			windwoHeight = windowMaxHeight;
		}
		popupOrgsWindow.setHeight(windwoHeight);
		popupOrgsWindow.setWidth(windowWidth);
		popupOrgsWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.transparent_image));
		popupOrgsWindow.setFocusable(true);

		int arrowHeight = DensityUtil.dip2px(this, 10);

		int[] location = new int[2];
		view.getLocationOnScreen(location);

		int xPos = App.screenWidth / 2 - windowWidth / 2;
		int yPos = location[1] + DensityUtil.dip2px(this, 44) - arrowHeight;

		popupOrgsWindow.showAtLocation(view, Gravity.NO_GRAVITY, xPos, yPos);
	}

	// 点评的分类
	private class CommentCategoryAdapter extends BaseAdapter {
		/**
		 * Shadows the activity field of the same name; the adapter works on the copy passed to its
		 * constructor.
		 */
		private List<Map<String, String>> mCommentCategoryList;

		public CommentCategoryAdapter(List<Map<String, String>> moduleCategoryList) {
			this.mCommentCategoryList = moduleCategoryList;
		}

		@Override
		public int getCount() {
			return mCommentCategoryList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCommentCategoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentCategoryViewHolder holder;
			if (convertView == null) {
				holder = new CommentCategoryViewHolder();
				convertView = View.inflate(CreateCareAct.this, R.layout.comment_category_item_in_window, null);
				holder.tvCommentCategoryName = (TextView) convertView.findViewById(R.id.tv_module_category_name);
				convertView.setTag(holder);
			} else {
				holder = (CommentCategoryViewHolder) convertView.getTag();
			}

			Map<String, String> moduleCategory = mCommentCategoryList.get(position);
			holder.tvCommentCategoryName.setText(moduleCategory.get("name"));

			return convertView;
		}
	}

	private class CommentCategoryViewHolder {
		private TextView tvCommentCategoryName;
	}

	/**
	 * Reads the ZYAudio stored on the tapped thumbnail and hands it to the shared player. The
	 * thumbnail's indicator is hidden when the clip goes idle and shown while it plays.
	 */
	private View.OnClickListener onAudioClicklistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			final ZYAudio audio = (ZYAudio) v.getTag(TAG_AUDIO_OBJECT);

			final RoundImageView ivPlaying = (RoundImageView) v;
			ZYAudioPlayer.getInstance().manageAudio(audio, new ZYAudioPlayer.OnAudioStatusChangeListener() {

				@Override
				public void onAudioStatusChange(ZYAudio audio) {
					if (audio.getStatus() == ZYAudio.AudioStatus.IDLE) {
						ivPlaying.hide();
					} else if (audio.getStatus() == ZYAudio.AudioStatus.PLAYING) {
						ivPlaying.show();
					}
				}
			});
		}
	};

	
	@Override
	public void onFeedback(Intent intent) {
		// The sending broadcast this activity sends itself is ignored. Success hides the waiting
		// view and closes the screen, failure only hides the waiting view, and the upload action
		// starts publish.
		final String action = intent.getAction();

        if ( ! action.equals("evmeza.action.sending.common.care")){
             if (action.equals("evmeza.action.create.common.care.ok")) {
				waitingView.hide();
				finishWithAnim();
			} else if (action.equals("evmeza.action.create.common.care.ng")) {
                waitingView.hide();
            } else if (action.equals("evmeza.action.upload.qiniu")) {
				publish();
			}
        }
    }

	/**
	 * Joins each descriptor's JSON with commas inside brackets, then drops the last comma.
	 * Example: two items {a} and {b} give "[{a},{b}]"; a null or empty list gives "[]".
	 */
	private String genPicJosnStrs(List<WeiboCircleFile> addedAttachments) {
		if (null==addedAttachments||addedAttachments.size() == 0) {
			return "[]";
		}
		String picStr = "[";
		for (WeiboCircleFile item : addedAttachments) {
			picStr += item.getJson() + ",";
		}
		return picStr.subSequence(0, picStr.length() - 1) + "]";
	}
}
