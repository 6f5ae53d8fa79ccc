/*
 * An Android screen for writing a review of the book whose id and name come in the launching
 * intent, with up to two optional pictures held in the slots curCameraImage and curLocalImage. A
 * dialog lets the user fill a slot from the camera or the card, onActivityResult fills the slot
 * named by clickViewId and shows its preview, and the delete icons empty a slot again. On save,
 * empty text is refused; otherwise each chosen picture is uploaded through QiNiuUpload, after a
 * confirm dialog when one slot is empty, and its JSON is kept for the submission. saveBookReview
 * submits through the bound BackgroundJobService, either directly when no picture is sent or from
 * onFeedback when the evmeza.action.upload.qiniu broadcast arrives.
 */
package cn.evmeza.ui.read;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.model.ImageInFolder;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.BehaviorLogBiz;
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.BehaviorLogKey;
import cn.evmeza.model.ReadDynamic;
import cn.evmeza.model.User;
import cn.evmeza.model.WeiboCircleFile;
import cn.evmeza.service.BackgroundJobService;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.home.CreateWeiboAct;
import cn.evmeza.ui.home.action.QiNiuUpload;
import cn.evmeza.util.FileUtil;
import cn.evmeza.util.ui.image.SelectPictureUtil;

import com.allrun.common.StringUtility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 书评添加Act
 */
public class ReadBookReviewAct extends BaseReceiverAct {
	private Button m_back;

	private EditText edtBookReview;
	/**
	 * ivShowFile previews curLocalImage and ivShowPhone previews curCameraImage; each delete icon
	 * is made visible only once its preview has been loaded in onActivityResult.
	 */
	private ImageView ivShowFile, ivShowPhone, iv_delete_phone, iv_delete_file;// 分别显示本地文件和手机上传
	/**
	 * Set only in onServiceConnected, so it stays null until the binding made in onCreate
	 * completes, and saveBookReview needs it by then.
	 */
	private BackgroundJobService bgJobService;
	/**
	 * Only reset by the delete handlers; the JSON actually submitted is held in curCameraImagejson
	 * and curLocalImagejson.
	 */
	private String fileJson = "[]", phoneJson = "[]"; // 所传图片的json;
	/**
	 * curCameraImage is the slot filled through uploadPhone and curLocalImage the slot filled
	 * through uploadFile, whichever source supplied the picture; null means the slot is empty.
	 */
	private File curCameraImage, curLocalImage, file, phone; // 相机或者本地内存上的当前实例图片File
	/**
	 * View id of the upload button last tapped, kept so that onActivityResult knows which slot the
	 * returned picture belongs to.
	 */
	private int clickViewId;
	// 图书ID和图书名称
	private int bookid = 0;
	private String bookname = "";
	/**
	 * JSON array strings passed to submitReadReview, built from the picture keys when uploads
	 * start; "[]" means no picture.
	 */
	private String curCameraImagejson = "[]", curLocalImagejson = "[]";

	// 上传七牛
	private QiNiuUpload niuUpload = new QiNiuUpload();

	public static final String BOOK_ID = "book_id";
	public static final String BOOK_NAME = "book_name";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_book_review_act);
		// 七牛图片上传初始化
		niuUpload.setContext(this);
		// The token is requested once here, before any upload started by save or the confirm
		// dialogs.
		niuUpload.setToken();
		Intent intent = getIntent();
		// Both extras must be present; when either is missing or the id is 0, a toast is shown but
		// the screen stays open with bookid left at 0.
		if (intent.hasExtra(BOOK_ID) && intent.hasExtra(BOOK_NAME)) {
			bookid = intent.getIntExtra(BOOK_ID, 0);
			bookname = intent.getStringExtra(BOOK_NAME);
			if (bookid == 0) {
				Toast.makeText(this, "亲，图书Id没带过来吆（^o^）", Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			Toast.makeText(this, "亲，图书Id没带过来吆（^o^）", Toast.LENGTH_SHORT)
					.show();
		}
		// 绑定Service
		bindService(new Intent(this, BackgroundJobService.class),
				bgJobServiceConn, BIND_AUTO_CREATE);
		init();
	}

	/**
	 * Looks up the views and wires the back and delete buttons; save, uploadFile, uploadPhone and
	 * back take a View and serve as click handlers elsewhere.
	 */
	private void init() {
		edtBookReview = (EditText) findViewById(R.id.edt_book_review);
		ivShowFile = (ImageView) findViewById(R.id.iv_show_file);
		ivShowPhone = (ImageView) findViewById(R.id.iv_show_phone);
		waitingView = (WaitingView) this.findViewById(R.id.waiting_view);

		iv_delete_phone = (ImageView) this.findViewById(R.id.iv_delete_phone);
		iv_delete_file = (ImageView) this.findViewById(R.id.iv_delete_file);
		m_back = (Button) findViewById(R.id.btn_back);

		m_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finishWithAnim();
			}
		});
		// 设置删除手机上传图片
		iv_delete_phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The icon is hidden even if the slot is already empty, but the slot, preview and
				// JSON are cleared only when a picture was set.
				iv_delete_phone.setVisibility(View.GONE);
				if (curCameraImage != null) {
					curCameraImage = null;
					ivShowPhone.setImageResource(0);
					ivShowPhone.setBackgroundResource(0);
					ivShowPhone.setImageDrawable(null);
					if (!phoneJson.equals("[]")) {
						phoneJson = "[]";
					}
					if (phone != null) {
						phone = null;
					}
				}
			}
		});
		iv_delete_file.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				iv_delete_file.setVisibility(View.GONE);
				if (curLocalImage != null) {
					curLocalImage = null;
					ivShowFile.setImageResource(0);
					ivShowFile.setImageResource(0);
					ivShowFile.setImageDrawable(null);
					if (!fileJson.equals("[]")) {
						fileJson = "[]";
					}
					if (file != null) {
						file = null;
					}
				}
			}
		});

	}

	/**
	 * Routes by which slots are filled: neither goes to checkAll, only curLocalImage to
	 * checkPhone, only curCameraImage to checkFile, and both uploads straight away with no dialog.
	 */
	public void save(View v) {
		int count = 0;
		if ("".equals(edtBookReview.getText().toString())) {
			Toast.makeText(this, "请输入评价!", Toast.LENGTH_SHORT).show();
			edtBookReview.setFocusable(true);
		} else {
			if (curCameraImage == null && curLocalImage == null) {
				checkAll();
			} else {
				if (curCameraImage == null) {
					checkPhone();
				} else {
					// count is 1 once the camera slot is known to be filled and becomes 2 when
					// both are, so in the both-filled branch each upload is passed 2.
					count++;
					if (curLocalImage == null) {
						checkFile();
					} else {
						count++;
						// 必填项不为空
						if (curLocalImage != null || curCameraImage != null) {
							waitingView.show();
							// 上传思维导图
							if (curLocalImage != null) {
								// Each upload gets a fresh unique key and the .jpg type; the JSON
								// is built from that key at once, while saveBookReview waits for
								// onFeedback rather than being called here.
								List<WeiboCircleFile> addedAttachments = new ArrayList<WeiboCircleFile>();
								WeiboCircleFile weiboCircleFile = new WeiboCircleFile();
								weiboCircleFile.setKey(StringUtility
										.getUniqueId());
								weiboCircleFile.setType(".jpg");
								weiboCircleFile.setJson();
								niuUpload.upload(weiboCircleFile.getKey(),
										curLocalImage.getAbsolutePath(), count);
								addedAttachments.add(weiboCircleFile);
								// With one attachment whose JSON is J, genPicJosnStrs returns
								// "[J]".
								curLocalImagejson = genPicJosnStrs(addedAttachments);
							}
							// 上传书评图片
							if (curCameraImage != null) {
								List<WeiboCircleFile> addedAttachments = new ArrayList<WeiboCircleFile>();
								WeiboCircleFile weiboCircleFile = new WeiboCircleFile();
								weiboCircleFile.setKey(StringUtility
										.getUniqueId());
								weiboCircleFile.setType(".jpg");
								weiboCircleFile.setJson();
								niuUpload.upload(weiboCircleFile.getKey(),
										curCameraImage.getAbsolutePath(), count);
								addedAttachments.add(weiboCircleFile);
								curCameraImagejson = genPicJosnStrs(addedAttachments);
							}
						} else {
							saveBookReview();
						}
					}

				}
			}

		}
	}

	/**
	 * Asked when no picture is chosen; confirming saves the text alone, cancelling just closes the
	 * dialog and leaves the screen as it was.
	 */
	private void checkAll() {
		Dialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("您还没有上传书评图片及思维导图，确定现在添加书评？")
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								saveBookReview();
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		alertDialog.show();
	}

	/**
	 * Reached when only curCameraImage is set; confirming uploads that one picture with a count of
	 * 1, and the later broadcast triggers the save.
	 */
	private void checkFile() {
		Dialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("您还没有上传思维导图，确定现在添加书评？")
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (curCameraImage != null) {
									waitingView.show();
									// The slot is repointed to a file of the same name in the app
									// cache directory, e.g. a path ending in a.jpg becomes the
									// cache directory plus a.jpg, which is where onActivityResult
									// places picked images.
									File f = new File(curCameraImage
											.getAbsolutePath());
									curCameraImage = new File(FileUtil
											.getAppRootCacheDir()
											+ File.separator + f.getName());
									List<WeiboCircleFile> addedAttachments = new ArrayList<WeiboCircleFile>();
									WeiboCircleFile weiboCircleFile = new WeiboCircleFile();
									weiboCircleFile.setKey(StringUtility
											.getUniqueId());
									weiboCircleFile.setType(".jpg");
									weiboCircleFile.setJson();
									niuUpload.upload(weiboCircleFile.getKey(),
											curCameraImage.getAbsolutePath(), 1);
									addedAttachments.add(weiboCircleFile);
									curCameraImagejson = genPicJosnStrs(addedAttachments);
								} else {
									saveBookReview();
								}
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		alertDialog.show();
	}

	/**
	 * Mirror of checkFile for the case where only curLocalImage is set; its picture is uploaded
	 * with a count of 1.
	 */
	private void checkPhone() {
		Dialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("您还没有上传书评图片，确定现在添加书评？")
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (curLocalImage != null) {
									waitingView.show();
									File f1 = new File(curLocalImage
											.getAbsolutePath());
									curLocalImage = new File(FileUtil
											.getAppRootCacheDir()
											+ File.separator + f1.getName());
									List<WeiboCircleFile> addedAttachments = new ArrayList<WeiboCircleFile>();
									WeiboCircleFile weiboCircleFile = new WeiboCircleFile();
									weiboCircleFile.setKey(StringUtility
											.getUniqueId());
									weiboCircleFile.setType(".jpg");
									weiboCircleFile.setJson();
									niuUpload.upload(weiboCircleFile.getKey(),
											curLocalImage.getAbsolutePath(), 1);
									addedAttachments.add(weiboCircleFile);
									curLocalImagejson = genPicJosnStrs(addedAttachments);
								} else {
									saveBookReview();
								}
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		alertDialog.show();
	}

	/**
	 * Builds a placeholder ReadDynamic with id -1, zero counts and the sending flag set, holding
	 * the review text, both slot files and both JSON strings, then submits the same data through
	 * the service.
	 */
	private void saveBookReview() {
		final User user = App.getCurrentUser();
		final ReadDynamic tempRD = new ReadDynamic();
		tempRD.setSendingFlag(true);
		tempRD.setPhoneFile(curCameraImage);
		tempRD.setMindFile(curLocalImage);
		tempRD.setUsername(user.getUserName());
		tempRD.setBookid(bookid);
		tempRD.setId(-1);
		tempRD.setCommont_count(0);
		tempRD.setPraise_count(0);
		tempRD.setReviews(edtBookReview.getText().toString());
		tempRD.setFace(user.getFace());
		tempRD.setBookName(bookname);
		tempRD.setAttachPics(new ArrayList<AttachPic>());
		tempRD.setMindFileJson(curLocalImagejson);
		tempRD.setPhoneFileJson(curCameraImagejson);
		// 提交书评
		bgJobService.submitReadReview(bookid, edtBookReview.getText()
				.toString(), curCameraImagejson, curLocalImagejson, tempRD);
		// The placeholder is broadcast under the extra readDynamic with the dynamic.sending action
		// before the screen closes.
		Intent readDynamicSending = new Intent();
		// 行为日志记录
		BehaviorLogBiz behaviorLogBiz = new BehaviorLogBiz();
		behaviorLogBiz.behavi(ReadBookReviewAct.this, App.getCurrentUser()
				.getDefaultOrgId(), BehaviorLogKey.READ_ADD_BOKEMESSAGE);
		readDynamicSending.putExtra("readDynamic", tempRD);
		readDynamicSending
				.setAction("evmeza.action.refresh.dynamic.sending");
		ReadBookReviewAct.this.sendBroadcast(readDynamicSending);
		// Hides the waiting view shown by save or the confirm dialogs, then closes the screen.
		waitingView.hide();
		finishWithAnim();
	}

	/**
	 * Three stages run in order: the 4765 result, the 4767 result, then the preview for the slot
	 * in clickViewId, which runs for any request code that reaches it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 4765 is the camera result. A result that is not OK wrote no photo: it empties the slot the
		// camera was to fill and returns before any preview is shown.
		switch (requestCode) {
		case 4765:
			if (resultCode == RESULT_OK) {
				switch (clickViewId) {
				case R.id.iv_book_review_upload_phone:
					// The camera path already sits in the slot, stored when the dialog item was
					// tapped, so only the scan and transImage are needed here.
					SelectPictureUtil.notifySystemScanOneFile(this,
							curCameraImage);
					CreateWeiboAct.transImage(curCameraImage.getAbsolutePath());
					break;
				case R.id.iv_book_review_upload_file:
					SelectPictureUtil.notifySystemScanOneFile(this,
							curLocalImage);
					CreateWeiboAct.transImage(curLocalImage.getAbsolutePath());
					break;
				default:
					break;
				}
			} else {
				if (clickViewId == R.id.iv_book_review_upload_phone) {
					curCameraImage = null;
				} else {
					curLocalImage = null;
				}
				return;
			}
			break;

		default:
			break;
		}

		switch (requestCode) {
		case 4767:
			// A 4767 result without data leaves the slot and preview unchanged.
			if (data == null) {
				return;
			}
			ImageInFolder selectImg = (ImageInFolder) data
					.getParcelableExtra("selected_image_list");
			CreateWeiboAct.transImage(selectImg.getPath());
			File f = new File(selectImg.getPath());
			// The slot is given the cache-directory path with the picked file's name, not the
			// picked file itself.
			selectImg.setCompresspath(FileUtil.getAppRootCacheDir()
					+ File.separator + f.getName());
			switch (clickViewId) {
			case R.id.iv_book_review_upload_phone:
				curCameraImage = new File(selectImg.getCompresspath());
				break;
			case R.id.iv_book_review_upload_file:
				curLocalImage = new File(selectImg.getCompresspath());
				break;
			default:
				break;
			}
		}

		// The camera slot is previewed unconditionally, while the file slot is previewed and its
		// delete icon shown only if the cache file exists.
		switch (clickViewId) {
		case R.id.iv_book_review_upload_phone:
			ImageLoader.getInstance().displayImage(
					"file://" + curCameraImage.getAbsolutePath(), ivShowPhone,
					new DisplayImageOptions.Builder()
							.showStubImage(R.drawable.transparent_image)
							.cacheInMemory(true).cacheOnDisc(false)
							.bitmapConfig(Bitmap.Config.RGB_565).build());
			iv_delete_phone.setVisibility(View.VISIBLE);
			break;
		case R.id.iv_book_review_upload_file:
			if (curLocalImage.exists()) {
				ImageLoader.getInstance().displayImage(
						"file://" + curLocalImage.getAbsolutePath(),
						ivShowFile,
						new DisplayImageOptions.Builder()
								.showStubImage(R.drawable.transparent_image)
								.cacheInMemory(true).cacheOnDisc(false)
								.bitmapConfig(Bitmap.Config.RGB_565).build());
				iv_delete_file.setVisibility(View.VISIBLE);
			}

			break;
		default:
			break;
		}

	}

	/**
	 * 上传本地的图片
	 * 
	 * @param v
	 */
	public void uploadFile(View v) {
		// Records the tapped view; item 0 stores the camera target file in curLocalImage at once,
		// while item 1 leaves the slot to be filled in onActivityResult.
		clickViewId = v.getId();
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setItems(R.array.select_picture, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					curLocalImage = SelectPictureUtil
							.selectPicFromCamera(ReadBookReviewAct.this);
					break;
				case 1:
					SelectPictureUtil
							.selectOnePicFromSdCard(ReadBookReviewAct.this);
					break;
				default:
					break;
				}
			}
		});
		b.create().show();
	}

	/**
	 * 上传手机中的照片
	 * 
	 * @param v
	 */
	public void uploadPhone(View v) {
		// Same as uploadFile but filling curCameraImage, so the phone preview and delete icon are
		// used.
		clickViewId = v.getId();
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setItems(R.array.select_picture, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					curCameraImage = SelectPictureUtil
							.selectPicFromCamera(ReadBookReviewAct.this);
					break;
				case 1:
					SelectPictureUtil
							.selectOnePicFromSdCard(ReadBookReviewAct.this);
					break;
				default:
					break;
				}
			}
		});
		b.create().show();
	}

	public void back(View v) {
		finishWithAnim();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the binding made in onCreate.
		unbindService(bgJobServiceConn);
	}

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

	/**
	 * Joins each attachment's JSON with commas inside brackets; null or empty input gives "[]".
	 */
	private String genPicJosnStrs(List<WeiboCircleFile> addedAttachments) {
		if (addedAttachments == null || addedAttachments.size() == 0) {
			return "[]";
		}
		String picStr = "[";
		for (WeiboCircleFile item : addedAttachments) {
			picStr += item.getJson() + ",";
		}
		// Drops the trailing comma: for items A and B the text "[A,B," becomes "[A,B]".
		return picStr.subSequence(0, picStr.length() - 1) + "]";
	}

	@Override
	protected void onFeedback(Intent intent) {
		super.onFeedback(intent);
		// The evmeza.action.upload.qiniu action runs saveBookReview with the JSON strings set when
		// the uploads started.
		if (intent.getAction().equals("evmeza.action.upload.qiniu")) {
			saveBookReview();
		} else if (intent.getAction().equals("evmeza.action.upload.qiniu.ng")) {
			// 图片上传失败：不带这次的图片，界面可以再发
			curCameraImagejson = curLocalImagejson = "[]";
			waitingView.hide();
		}
	}
}
