/*
 * Screen for creating or editing an album. The user enters a name and a wish text, ticks care
 * entries in an expandable list grouped by date, and may set a cover image; save then hands all of
 * this to GrowUpAlbumTemplateAct. onCreate registers a receiver, binds the views in Init, fills
 * the form from a "sendCareAlbum" extra when editing, and calls loadInitData; expanding a later,
 * still-empty group fetches that month through loadDataByDate and loadMonthData. Cover images come
 * from addCover/onActivityResult, or from getCover when editing, and both go through uploadCover.
 * uploadCover fills coverJson and cover, which toTemplate later reads; background tasks and UI
 * callbacks share curCameraImage, coverJson and cover.
 */
package cn.evmeza.ui.growup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.allrun.android.utils.Compress;
import cn.allrun.android.utils.HttpUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.AddedAttachment;
import cn.allrun.model.BaseModel;
import cn.allrun.model.ImageInFolder;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.CareBiz;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.model.Care;
import cn.evmeza.model.CareAlbum;
import cn.evmeza.model.CareDate;
import cn.evmeza.model.CareInitInfo;
import cn.evmeza.model.WeiboCircleFile;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.home.CreateWeiboAct;
import cn.evmeza.ui.home.action.QiNiuUpload;
import cn.evmeza.util.FileUtil;
import cn.evmeza.util.ui.image.ImageHolder;
import cn.evmeza.util.ui.image.ImageZoomUtil;
import cn.evmeza.util.ui.image.SelectPictureUtil;

import com.allrun.common.StringUtility;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 创建、编辑相册
 */
public class GrowUpCreateAlbumAct extends BaseReceiverAct implements
		View.OnClickListener {

	private Button btnBack;
	private EditText edAlbumName;
	private EditText edWishWord;
	private ImageView ivAlbumFace;

	/**
	 * Result of the initial fetch, null after a failed load; getGroupData and getParentsData(0)
	 * read it.
	 */
	private CareInitInfo careInfo;
	/**
	 * Result of one month's fetch; only getParentsData(1) reads it.
	 */
	private CareInitInfo careInfoUpdate;

	private BroadcastReceiver receiver;
	private GrowUpAlbumCareAdapter mAdapter;
	private CareExpandableListView listView;
	private Button btnTocomplate;

	private TextView tvHeader;// 头部标题

	/**
	 * Non-null only when the screen was opened with a non-null "sendCareAlbum" extra; it turns on
	 * adapter preselection and the albumId/templateId extras in toTemplate.
	 */
	private CareAlbum mCareAlbum;// 创建或者修改

	private String name, wishword;
	/**
	 * Set by the camera choice, the gallery result, or the getCover download; uploadCover later
	 * repoints it into the app cache directory.
	 */
	private File curCameraImage;// 图片的本地路径
	/**
	 * Preset from the edited album, then replaced by the adapter's selection in save.
	 */
	private List<Integer> selectCareIds;
	/**
	 * Stays "[]" until an upload succeeds; toTemplate always passes it on, even while an upload is
	 * still running.
	 */
	private String coverJson = "[]";// 照片对象字符串,用于创建光影册
	/**
	 * Comma-joined selected ids, e.g. [3, 7, 12] becomes "3,7,12".
	 */
	private String careids = "";
	/**
	 * When editing, starts as the album's cover URL; uploadCover overwrites it with the "picurl"
	 * of the uploaded file.
	 */
	private String cover;
	/**
	 * Local copy of the existing cover downloaded by getCover; deleted once its upload yields a
	 * cover URL.
	 */
	private File imageFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.growup_create_album);
		selectCareIds = new ArrayList<Integer>();
		// Forwards broadcasts to onFeedback; onDestroy unregisters it.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onFeedback(intent);
			}
		};

		QiNiuUpload niuUpload = new QiNiuUpload();
		niuUpload.setContext(GrowUpCreateAlbumAct.this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("evmeza.action.refresh.album.list");
		// From API 33 a flag can be passed, and RECEIVER_NOT_EXPORTED keeps broadcasts from other
		// apps out of this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		// Must run before the extra is read, because the edit branch writes into the views that
		// Init looks up.
		Init();
		Intent i = getIntent();
		if (i.hasExtra("sendCareAlbum")) {
			mCareAlbum = i.getParcelableExtra("sendCareAlbum");
			tvHeader.setText("编辑光影册");
			if (mCareAlbum != null) {
				// The adapter does not exist yet; loadInitData applies these ids once it has built
				// the adapter.
				selectCareIds = mCareAlbum.getCareIds();
				edAlbumName.setText(mCareAlbum.getName());
				edWishWord.setText(mCareAlbum.getWishWord());
				if (mCareAlbum.getAlbumCover() != null) {
					ImageHolder.setThumbImage(ivAlbumFace, mCareAlbum
							.getAlbumCover().getThumbMiddleUrl());
					// The existing cover is downloaded and uploaded again so that coverJson gets
					// filled; until then cover holds the album's own URL.
					getCover(mCareAlbum.getAlbumCover().getThumbMiddleUrl());
					cover = mCareAlbum.getAlbumCover().getCoverUrl();
				}
			}

		}
		// false means first load, which builds the adapter.
		loadInitData(false);
	}

	private void Init() {
		tvHeader = (TextView) findViewById(R.id.tv_header_center);
		edAlbumName = (EditText) findViewById(R.id.ed_album_name);
		edWishWord = (EditText) findViewById(R.id.ed_wish_word);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		ivAlbumFace = (ImageView) findViewById(R.id.iv_album_face);
		ivAlbumFace.setOnClickListener(this);
		btnTocomplate = (Button) findViewById(R.id.btn_toComplate);
		btnTocomplate.setOnClickListener(this);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		listView = (CareExpandableListView) findViewById(R.id.expandableListViewGrowUp);
		// Both listeners swap the group's arrow icon through the adapter's view map and do nothing
		// while that map is empty.
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				if (mAdapter.getGroupsViewMap().size() != 0) {
					View v = (View) mAdapter.getGroupsViewMap().get(groupPosition);
					if (v != null) {
						ImageView img = (ImageView) v
								.findViewById(R.id.imageViewGroup);
						img.setBackgroundResource(R.drawable.growup_coll);
					}
				}
			}
		});
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				if (mAdapter.getGroupsViewMap().size() != 0) {
					View v = (View) mAdapter.getGroupsViewMap().get(groupPosition);
					if (v != null) {
						ImageView img = (ImageView) v
								.findViewById(R.id.imageViewGroup);
						img.setBackgroundResource(R.drawable.growup_expe);
					}
					int vCount = mAdapter.getChildrenCount(groupPosition);
					// Group 0 gets its children from the initial load, so it is excluded. Other
					// groups are fetched on their first expand; a group whose fetch adds nothing
					// is fetched again on the next expand.
					if (groupPosition != 0 && vCount == 0) {
						loadDataByDate(groupPosition, mAdapter);
					}
				}
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				// true keeps the current adapter: careInfo is fetched again but no new adapter is
				// built from it.
				loadInitData(true);
			}
		});
	}

	private void loadInitData(final boolean flag) {
		waitingView.show();
		new EasyLocalTask<Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Any exception becomes null, so a failed load only stops the spinners and leaves
				// the list as it was.
				try {
					careInfo = CareBiz.getInitCareInfoList();
				} catch (Exception e) {
					careInfo = null;
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (careInfo == null) {
					listView.onRefreshComplete();
					waitingView.hide();
					return;
				} else {
					if (!flag) {
						List<BaseModel> careDate = getGroupData();
						mAdapter = new GrowUpAlbumCareAdapter(careDate,
								getParentsData(0), GrowUpCreateAlbumAct.this);
						listView.setAdapter(mAdapter);// 将适配器装入ExpandableListView

						// Preselection applies only when editing an album.
						if (mCareAlbum != null) {
							mAdapter.setSelectids(selectCareIds);
						}
					}
					// Expanding group 0 also triggers the expand listener, which skips lazy
					// loading for position 0.
					listView.expandGroup(0);
					listView.onRefreshComplete();
					waitingView.hide();
				}
			}
		}.execute();
	};

	@SuppressLint("SimpleDateFormat")
	private void loadDataByDate(int groupPosition,
			GrowUpAlbumCareAdapter mAdapter2) {
		// The group timestamp is in seconds, so it is scaled to milliseconds. It is formatted in
		// the default time zone into a four-digit year and a two-digit month, e.g. March gives
		// "03".
		long nCareDate = ((CareDate) mAdapter2.getGroup(groupPosition))
				.getTimestamp() * 1000L;
		DateFormat df = new SimpleDateFormat("yyyy");
		String strYear = df.format(nCareDate);
		DateFormat df1 = new SimpleDateFormat("MM");
		String strMonth = df1.format(nCareDate);
		loadMonthData(strYear, strMonth, groupPosition);
	}

	/**
	 * 加载某一个月的数据
	 */
	private void loadMonthData(final String strYear, final String strMonth,
			final int groupPosition) {
		waitingView.show();
		new EasyLocalTask<Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					careInfoUpdate = CareBiz.getCareInfoList(strYear, strMonth);
				} catch (Exception e) {
					careInfoUpdate = null;
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (careInfoUpdate != null) {
					// Every date bucket of the month is passed to fillData for the same group
					// position.
					ArrayList<List<BaseModel>> parents = getParentsData(1);
					for (int i = 0; i < parents.size(); i++) {
						List<BaseModel> item = parents.get(i);
						if (item != null) {
							mAdapter.fillData(groupPosition, item);
						}
					}
					mAdapter.notifyDataSetChanged();
					waitingView.hide();
				} else {
					Toast.makeText(App.getAppContext(), "加载数据失败！", Toast.LENGTH_LONG).show();
					waitingView.hide();
				}
			}
		}.execute();
	}

	private List<BaseModel> getGroupData() {
		// One group per CareDate, kept in the server's order.
		ArrayList<BaseModel> group = new ArrayList<BaseModel>();
		List<CareDate> careDate = careInfo.getCareDates();
		for (int i = 0; i < careDate.size(); i++) {
			group.add(careDate.get(i));
		}
		return group;
	}

	/**
	 * Splits the Care entries into runs of equal ctime and skips entries whose isEmpty is 1. For
	 * example, ctimes A, A, B (empty), B, A give [[A, A], [B], [A]]. Every entry must be a Care,
	 * or the cast fails.
	 */
	private ArrayList<List<BaseModel>> getParentsData(int type) {
		List<BaseModel> parents;
		if (type == 1) {// 通过日期加载数据
			parents = careInfoUpdate.getCareParents();
		} else {// 默认加载状态
			parents = careInfo.getCareParents();
		}
		ArrayList<List<BaseModel>> list = new ArrayList<List<BaseModel>>();
		ArrayList<BaseModel> item = null;
		String strDate = "";
		for (int i = 0; i < parents.size(); i++) {
			Care care = (Care) parents.get(i);
			if (care.getIsEmpty() == 1) {
				continue;
			}
			// A new bucket starts whenever ctime differs from the last kept entry, so equal dates
			// that are not adjacent land in separate buckets.
			if (!strDate.equals(care.getCtime())) {
				if (item != null) {
					list.add(item);
				}
				item = new ArrayList<BaseModel>();
			}
			care.setGrowupType("parent");
			strDate = care.getCtime();
			item.add(care);
		}
		// Guarantees at least one, possibly empty, child list even when every entry was skipped.
		if (item == null) {
			item = new ArrayList<BaseModel>();
		}
		list.add(item);
		return list;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Same discard confirmation as onBackPressed; "取消" only dismisses the dialog.
			Dialog alertDialog = new AlertDialog.Builder(this)
					.setMessage("确定放弃本次编辑吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finishWithAnim();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			alertDialog.show();
			break;
		case R.id.iv_album_face:
			addCover(v);
			break;

		case R.id.btn_toComplate:
			save();
			break;
		}
	}

	public void save() {
		// Checks run in order (name, then wish word, both trimmed), and the first failure focuses
		// its field.
		name = edAlbumName.getText().toString().trim();
		wishword = edWishWord.getText().toString().trim();
		if (StringUtil.isEmpty(name)) {
			App.Logger.t(App.getAppContext(), R.string.name_empty);
			edAlbumName.requestFocus();
		} else if (StringUtil.isEmpty(wishword)) {
			App.Logger.t(App.getAppContext(), R.string.wishword_empty);
			edWishWord.requestFocus();
		} else {
			if (selectCareIds == null) {
				selectCareIds = new ArrayList<Integer>();
			}
			// While the adapter is null (initial load failed or still running), save does nothing
			// and shows no message.
			if (mAdapter != null) {
				selectCareIds = mAdapter.getSelectids();
				if (selectCareIds.size() > 0) {
					careids = "";
					for (int i = 0; i < selectCareIds.size(); i++) {
						careids = careids + selectCareIds.get(i) + ",";
					}
					// Drops the trailing comma: "3,7,12," becomes "3,7,12".
					careids = careids.substring(0, careids.length() - 1);
					// Without a local cover file the user must confirm first. When editing,
					// getCover sets this file, so an album whose cover downloaded successfully
					// skips the prompt.
					if (curCameraImage == null) {
						Dialog alertDialog = new AlertDialog.Builder(this)
								.setTitle("提示")
								.setMessage("您还没有上传封面，确定去装扮吗？")
								.setIcon(R.drawable.ic_launcher)
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												toTemplate();
											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).create();
						alertDialog.show();
						return;
					}

					toTemplate();
				} else {
					App.Logger.t(App.getAppContext(), R.string.care_empty);
				}
			}
		}
	}

	private void toTemplate() {
		Intent toTemplate = new Intent(GrowUpCreateAlbumAct.this,
				GrowUpAlbumTemplateAct.class);
		// albumId and templateId go along only when editing; cover goes along only when non-empty.
		if (mCareAlbum != null) {
			toTemplate.putExtra("albumId", mCareAlbum.getId());
			toTemplate.putExtra("templateId", mCareAlbum.getTemplateId());
		}
		toTemplate.putExtra("careIds", careids);
		toTemplate.putExtra("name", name);
		toTemplate.putExtra("wishWord", wishword);
		toTemplate.putExtra("coverJson", coverJson);
		if (cover != null && !cover.equals("")) {
			toTemplate.putExtra("cover", cover);
		}
		startActivity(toTemplate);
	}

	public void addCover(View v) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setItems(R.array.select_picture,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Camera choice: the returned target file is kept so that onActivityResult
						// can read the photo. Gallery choice: the selected path comes back in the
						// result intent.
						switch (which) {
						case 0:
							curCameraImage = SelectPictureUtil
									.selectPicFromCamera(GrowUpCreateAlbumAct.this);
							break;
						case 1:
							SelectPictureUtil
									.selectOnePicFromSdCard(GrowUpCreateAlbumAct.this);
							break;
						}
					}
				});
		b.create().show();
	}

	// 添加图片
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		/** 拍照 */
		case 4765:
			// A cancelled or failed result returns early and leaves the current cover untouched.
			if (resultCode == RESULT_OK) {
				String bmdUrl = null;
				SelectPictureUtil.notifySystemScanOneFile(
						GrowUpCreateAlbumAct.this, curCameraImage);
				bmdUrl = curCameraImage.getAbsolutePath();
				CreateWeiboAct.transImage(bmdUrl);
			} else {
				return;
			}
			break;
		/** 选择图片 */
		case 4767:
			// For this request the gallery signals success with its own result code, not
			// RESULT_OK.
			if (resultCode == 83921) {
				String bmdUrl = null;
				ImageInFolder selectImg = data
						.getParcelableExtra("selected_image_list");
				curCameraImage = new File(selectImg.getPath());
				bmdUrl = curCameraImage.getAbsolutePath();
				CreateWeiboAct.transImage(bmdUrl);
				curCameraImage.exists();
			} else {
				return;
			}
			break;
		default:
			break;
		}

		// Shared tail for both sources and for any other request code: compress, clip, show the
		// preview, then start the upload.
		if (curCameraImage != null) {
			Bitmap picBmp = Compress.compressPicToBitmap(new File(
					curCameraImage.getPath()));
			ivAlbumFace
					.setImageBitmap(ImageZoomUtil.clipImage(picBmp));
			uploadCover();
		} else {
			Toast.makeText(GrowUpCreateAlbumAct.this, "相机出错请重新拍照",
					5).show();
		}
	}

	/**
	 * 组装附件Json字符串
	 */
	private String genPicJosnStr(List<AddedAttachment> addedAttachments)
			throws Exception {
		// Joins each attachment's JSON text into an array; null or empty input gives "[]". For
		// example, items {a} and {b} give "[{a},{b}]".
		if (addedAttachments == null || addedAttachments.size() == 0) {
			return "[]";
		}
		String picStr = "[";
		for (AddedAttachment item : addedAttachments) {
			picStr = picStr + item.getJsonString() + ",";
		}
		picStr = picStr.subSequence(0, picStr.length() - 1) + "]";
		return picStr;
	}

	@Override
	public void onBackPressed() {
		// Going back always needs confirmation, because leaving discards the form.
		Dialog alertDialog = new AlertDialog.Builder(this)
				.setMessage("确定放弃本次编辑吗？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finishWithAnim();
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		alertDialog.show();
	}

	private void getCover(final String imageUrl) {
		new EasyLocalTask<Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the UI thread. Only a 200 response is saved, to a time-stamped file in
				// the app cache directory, and it becomes both imageFile and curCameraImage.
				HttpGet httpGet = new HttpGet(imageUrl);
				try {
					HttpResponse httpResponses = new DefaultHttpClient()
							.execute(httpGet);
					if (httpResponses.getStatusLine().getStatusCode() == 200) {
						InputStream is = httpResponses.getEntity()
								.getContent();
						imageFile = new File(FileUtil.getAppRootCacheDir()
								+ File.separator + System.currentTimeMillis()
								+ ".jpg");
						HttpUtil.downloadFile(is, imageFile); // 下载文件保存本地
						curCameraImage = imageFile;
						is.close();
					}

				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (curCameraImage == null) {
					App.Logger.t(getApplicationContext(), "缓存封面文件失败，请返回重试！");
				} else {
					uploadCover();
				}
			};
		}.execute();
	}

	// 上传封面
	private void uploadCover() {
		new EasyLocalTask<Void, Void>() {
			@Override
			protected void onPreExecute() {
				// The spinner is not hidden in this task; onFeedback hides it when the upload
				// broadcast action arrives.
				waitingView.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				if (curCameraImage != null) {
					List<WeiboCircleFile> addedAttachments = new ArrayList<WeiboCircleFile>();
					try {
						// The file actually uploaded is the one with the same name in the app
						// cache directory, and curCameraImage keeps pointing there afterwards.
						File f = new File(curCameraImage.getAbsolutePath());
						curCameraImage = new File(
								FileUtil.getAppRootCacheDir() + File.separator
										+ f.getName());
						QiNiuUpload mQiNiuUpload = new QiNiuUpload();
						WeiboCircleFile weiboCircleFile = new WeiboCircleFile();
						// A unique key names the uploaded object; setJson builds the JSON that
						// genPicJosnStrs collects into coverJson.
						weiboCircleFile.setKey(StringUtility.getUniqueId());
						weiboCircleFile.setType(".jpg");
						weiboCircleFile.setJson();
						curCameraImage.getAbsolutePath();
						mQiNiuUpload.upload(weiboCircleFile.getKey(),
								curCameraImage.getAbsolutePath(), 1);
						addedAttachments.add(weiboCircleFile);
						coverJson = genPicJosnStrs(addedAttachments);
						JSONArray ja = new JSONArray(coverJson);
						// Only the first array entry's "picurl" becomes cover; the downloaded copy
						// is deleted after that read.
						if (ja.length() > 0) {
							JSONObject jo = ja.getJSONObject(0);
							cover = jo.getString("picurl");
							if (imageFile != null) {
								if (imageFile.exists()) {
									imageFile.delete();
								}
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (coverJson == "[]") {
					App.Logger.t(getApplicationContext(), "上传封面失败！");
				}
			};
		}.execute();
	}

	@Override
	protected void onFeedback(Intent intent) {
		super.onFeedback(intent);
		// The album list refresh broadcast, the only action registered in onCreate, closes this
		// screen.
		if (intent.getAction().equals("evmeza.action.refresh.album.list")) {
			finishWithAnim();
		} else if (intent.getAction().equals("evmeza.action.upload.qiniu")) {
			waitingView.hide();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; the null check covers a destroy that comes
		// before registration.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	/**
	 * 组装附件Json字符串
	 */
	private String genPicJosnStrs(List<WeiboCircleFile> addedAttachments) {
		// Same array joining as genPicJosnStr but uses getJson; uploadCover parses its output with
		// JSONArray.
		if (addedAttachments == null || addedAttachments.size() == 0) {
			return "[]";
		}
		String picStr = "[";
		for (WeiboCircleFile item : addedAttachments) {
			picStr = picStr + item.getJson() + ",";
		}
		picStr = picStr.subSequence(0, picStr.length() - 1) + "]";
		return picStr;
	}
}
