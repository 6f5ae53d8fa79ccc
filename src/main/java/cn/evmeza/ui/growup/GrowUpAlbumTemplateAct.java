/*
 * Activity for choosing a care album template, buying one, previewing it, and then creating or
 * saving the album with that template. onCreate reads the album details from Intent extras, then
 * getAlbumTemplate loads the template list in the background and rebuilds the grid adapter,
 * keeping the selected template id. A purchase runs pay, then the PayUtil check, then getPayUrl,
 * which opens the pay page. The save button takes the adapter's selection and calls createAlbum
 * when albumId is 0, otherwise saveAlbum. On success, both broadcast the album-list refresh action
 * and close the screen.
 */
package cn.evmeza.ui.growup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.CareBiz;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.model.CareAlbumTemplate;
import cn.evmeza.ui.BaseAct;
import cn.evmeza.util.PayUtil;
import cn.evmeza.util.ui.PromptOk;
import cn.evmeza.util.ui.PromptOkCancel;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GrowUpAlbumTemplateAct extends BaseAct implements View.OnClickListener {
	private Button btnSave, btnBack;

	private GrowUpAlbumTemplateAdapter adapter;

	private List<BaseModel> list = new ArrayList<BaseModel>();

	@SuppressLint("UseSparseArrays")
	private Map<Integer, ImageView> icons = new HashMap<Integer, ImageView>();

	private PullToRefreshGridView gridview;

	/**
	 * Stays 0 when the "albumId" extra is absent, and onClick then creates a new album instead of
	 * saving an existing one.
	 */
	private int albumId;

	/**
	 * Selected template. It is set by onPayClick, re-read from the adapter before saving, and
	 * carried into each new adapter after a reload; the adapter reports -1 when nothing is
	 * selected.
	 */
	private int templateId;

	/**
	 * Last template whose pay or preview button was clicked; preview() sends it as the "template"
	 * extra.
	 */
	private CareAlbumTemplate template;

	private String albumName;

	private String albumWishword;

	private String albumCoverJson;

	private String albumCareids;

	/**
	 * Set to "" when the extra is missing, so preview() leaves out the "cover" extra in that case.
	 */
	private String albumCover;

	/**
	 * Pay account, filled by the PayUtil check or by a 1001 activity result, and sent with
	 * templateId to fetch the pay URL.
	 */
	private String accountCode;

	private String payUrl;

	private PayUtil payUtil;

	protected BroadcastReceiver receiver;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.growup_album_template_act);
		initWidget();
		Intent intent = getIntent();
		// The else belongs to the inner if. A present extra of 0 is rejected, while an absent
		// extra leaves albumId at 0, which means a new album.
		if (intent.hasExtra("albumId"))
			if (intent.getIntExtra("albumId", 0) != 0) {
				albumId = intent.getIntExtra("albumId", 0);
			} else {
				App.Logger.t(getApplicationContext(), "获取相册id出错，请重试！");
				this.finishWithAnim();
			}
		if (intent.hasExtra("templateId"))

			if (intent.getIntExtra("templateId", 0) != 0) {
				templateId = intent.getIntExtra("templateId", 0);
				// Handing the id to the adapter lets getAlbumTemplate read it back and mark that
				// template selected in the rebuilt grid.
				adapter.setTemplateId(templateId);
			} else {
				App.Logger.t(getApplicationContext(), "获取相册模板id出错，请重试！");
				this.finishWithAnim();
			}
		// 关爱
		if (intent.hasExtra("careIds")) {
			albumCareids = intent.getStringExtra("careIds");
			if (albumCareids == null || albumCareids.equals("")) {
				App.Logger.t(this, "关爱信息获取失败，请重试！");
				this.finishWithAnim();
			}
		}
		if (intent.hasExtra("cover")) {
			// Unlike the other extras, only null is rejected here, so an empty cover string is
			// accepted.
			albumCover = intent.getStringExtra("cover");
			if (albumCover == null) {
				App.Logger.t(this, "封面获取失败，请重试！");
				this.finishWithAnim();
			}
		} else
			albumCover = "";
		// 寄语
		if (intent.hasExtra("wishWord")) {
			albumWishword = intent.getStringExtra("wishWord");
			if (albumWishword == null || albumWishword.equals("")) {
				App.Logger.t(this, "寄语获取失败，请重试！");
				this.finishWithAnim();
			}
		}
		// 画册名称
		if (intent.hasExtra("name")) {
			albumName = intent.getStringExtra("name");
			if (albumName == null || albumName.equals("")) {
				App.Logger.t(this, "画册名获取失败，请重试！");
				this.finishWithAnim();
			}
		}
		// 封面json数据
		if (intent.hasExtra("coverJson")) {
			albumCoverJson = intent.getStringExtra("coverJson");
			if (albumCoverJson == null || albumCoverJson.equals("")) {
				App.Logger.t(this, "封面数据获取失败，请重试！");
				this.finishWithAnim();
			}
		}
		getAlbumTemplate();
	}

	@SuppressLint("UseSparseArrays")
	private void initWidget() {
		btnSave = (Button) findViewById(R.id.btn_save);
		btnBack = (Button) findViewById(R.id.btn_back);

		btnSave.setOnClickListener(this);
		btnBack.setOnClickListener(this);

		// First adapter, over the still-empty list. getAlbumTemplate replaces it with one holding
		// the same callbacks whenever a load succeeds.
		adapter = new GrowUpAlbumTemplateAdapter(list, this) {

			@Override
			public void onPayClick(CareAlbumTemplate temp) {
				GrowUpAlbumTemplateAct.this.template = temp;
				GrowUpAlbumTemplateAct.this.templateId = temp.getId();
				pay(temp.getPrice(), GrowUpAlbumTemplateAct.this.templateId);

			}

			@Override
			public void onPreviewClick(CareAlbumTemplate tem) {
				GrowUpAlbumTemplateAct.this.template = tem;
				preview();
			}

		};

		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		gridview = (PullToRefreshGridView) findViewById(R.id.pullToRefreshTemplateGridView);
		// Pull-down reloads every template. Pull-up only ends the refresh animation, because
		// templates are not paged.
		gridview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				getAlbumTemplate();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				gridview.onRefreshComplete();
			}
		});

	}

	private void pay(int money, int templateId) {
		// A new PayUtil is made on each pay click. Its callbacks end the pay session with
		// finishPay on every path, and a non-empty account message goes on to getPayUrl.
		payUtil = new PayUtil(this, money) {

			@Override
			public void onFailure(String msg, int error) {

				payUtil.finishPay(null, null, null);
				App.Logger.t(getApplicationContext(), msg);
			}

			@Override
			public void onChechFinish(String msg, int error) {
				if (msg != null && !msg.equals("")) {
					accountCode = msg;
					getPayUrl();
				} else {
					App.Logger.t(getApplicationContext(),
							"获取账号出错！");
				}
				payUtil.finishPay(null, null, null);
			}

		};
		payUtil.startCheck(waitingView);

	}

	/**
	 * 获取模板
	 * */
	private void getAlbumTemplate() {

		waitingView.show();
		new EasyLocalTask<Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// A new empty list first (the grid still shows the old one). If the fetch
					// throws, the list is left empty and onPostExecute shows the failure prompt. A
					// null result is caught by the null check there.
					list = new ArrayList<BaseModel>();
					list = CareBiz.getAlbumTemplate();
				} catch (BizFailure e) {
					e.printStackTrace();
				} catch (ZYException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				waitingView.hide();
				// An empty or null list keeps the old adapter and asks the user to pull down to
				// retry.
				if (list != null && list.size() != 0) {

					// The old adapter's selection wins when it is nonzero. For example, if
					// template 7 was picked before a pull-down, templateId becomes 7 and the new
					// adapter marks 7 again. A -1 from the adapter is also nonzero and is copied.
					int tempId = adapter.getTemplateId();
					if (tempId != 0)
						templateId = tempId;
					adapter = new GrowUpAlbumTemplateAdapter(list,
							GrowUpAlbumTemplateAct.this) {

						@Override
						public void onPayClick(CareAlbumTemplate temp) {
							GrowUpAlbumTemplateAct.this.template = temp;
							GrowUpAlbumTemplateAct.this.templateId = temp.getId();
							pay(temp.getPrice(), GrowUpAlbumTemplateAct.this.templateId);
						}

						@Override
						public void onPreviewClick(CareAlbumTemplate tem) {
							GrowUpAlbumTemplateAct.this.template = tem;
							preview();
						}

					};

					if (templateId != 0)
						adapter.setTemplateId(templateId);
					// The grid shows a fresh adapter, not the old one, because the list field now
					// refers to a new object.
					gridview.setAdapter(adapter);
					gridview.onRefreshComplete();

				} else {
					gridview.onRefreshComplete();
					App.Logger.t(getApplicationContext(), "获取模板失败，请下拉刷新重试！");
				}
			}

		}.execute();
	}

	/**
	 * 保存画册
	 * */
	private void saveAlbum() {
		waitingView.show();
		new EasyLocalTask<Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					// 保存的时候需要一个数据库的id，如果是编辑的画册，就传编辑的画册的id
					String result = CareBiz.saveCareAlbum(templateId, albumId,
							albumName, albumWishword, albumCoverJson,
							albumCareids);
					return result;
				} catch (BizFailure e) {
					e.printStackTrace();
				} catch (ZYException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				waitingView.hide();
				// A null result means the call threw in the background. The user gets no message
				// and the screen stays open.
				if (result == null) {
					return;
				}
				JSONObject rArray;
				try {

					// errcode:0表示成功
					rArray = new JSONObject(result);
					// errcode 0 shows success, broadcasts the refresh action and finishes. 3003
					// with a non-empty "result" shows that text in a dialog whose OK does the same
					// broadcast and finish. Other codes show "result" as a toast. A reply without
					// "errcode" shows nothing.
					if (rArray.has("errcode")) {
						int errcode = rArray.getInt("errcode");
						if (errcode == 0) {
							App.Logger.t(App.getAppContext(), "保存成功！");
							Intent intent = new Intent();
							intent.setAction("evmeza.action.refresh.album.list");
							sendBroadcast(intent);
							GrowUpAlbumTemplateAct.this.finishWithAnim();
						} else if (errcode == 3003) {
							if (rArray.has("result")) {
								String msg = rArray.getString("result");
								if (msg != null && !msg.equals("")) {
									new PromptOk(GrowUpAlbumTemplateAct.this) {

										@Override
										protected void onOk() {
											Intent intent = new Intent();
											intent.setAction("evmeza.action.refresh.album.list");
											sendBroadcast(intent);
											GrowUpAlbumTemplateAct.this
													.finishWithAnim();
										}

									}.show("提示", msg, "确定");
								} else {
									App.Logger.t(getApplicationContext(),
											"数据异常，请重试！");
								}
							}
						} else if (rArray.has("result")) {
							String msg = rArray.getString("result");
							if (msg != null && !msg.equals("")) {
								App.Logger.t(getApplicationContext(), msg);
							} else {
								App.Logger.t(getApplicationContext(),
										"数据异常，请重试！");
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// 询问是否放弃
			new PromptOkCancel(this) {

				@Override
				protected void onOk() {
					GrowUpAlbumTemplateAct.this.finishWithAnim();
				}

			}.show(R.string.prompt, "确定放弃选择模板回到上一页吗？");

			break;
		case R.id.btn_save:
			// The adapter's selection decides what is saved, and -1 from it means no template is
			// selected.
			templateId = adapter.getTemplateId();
			if (templateId == -1) {
				App.Logger.t(getApplicationContext(), "请至少选择一个模板！");
				return;
			}
			// 保存和新建此时分开
			if (albumId == 0)
				createAlbum();
			else
				saveAlbum();

			break;
		}
	}

	/**
	 * Relies on templateId and accountCode already set by onPayClick and onChechFinish.
	 */
	private void getPayUrl() {
		waitingView.show();
		new EasyLocalTask<Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					return CareBiz.GetPayUrl(templateId, accountCode);

				} catch (BizFailure e) {
					e.printStackTrace();
				} catch (ZYException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				waitingView.hide();
				// The pay session ends before the reply is checked, so it also ends on failure.
				payUtil.finishPay(null, null, null);
				if (result == null) {
					return;
				}
				JSONObject rArray;

				try {

					rArray = new JSONObject(result);

					if (rArray.has("errcode")) {
						int errcode = rArray.getInt("errcode");
						// Codes 2001–2003 map to fixed retry messages. Any other nonzero code is
						// ignored without a message.
						switch (errcode) {
						case 0:
							if (rArray.has("result")) {
								payUrl = rArray.getString("result");
								if (payUrl != null && !payUrl.equals("")) {
									Intent intent = new Intent(
											GrowUpAlbumTemplateAct.this,
											GrowUpAlbumTemplatePayAct.class);
									intent.putExtra("url", payUrl);
									// Request 105 is also used by preview(), so onActivityResult
									// tells the two apart only by result code.
									startActivityForResult(intent, 105);
								} else {
									App.Logger.t(getApplicationContext(),
											"获取支付地址出错，请点击购买重试！");
								}
							}
							break;
						case 2001:
							App.Logger.t(getApplicationContext(),
									"获取模板价格失败,请点击购买重试！");
							break;
						case 2002:
							App.Logger.t(getApplicationContext(),
									"保存购买信息失败,请点击购买重试！");
							break;
						case 2003:
							App.Logger.t(getApplicationContext(),
									"交易请求失败,请点击购买重试！");
							break;
							
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}.execute();
	}

	/**
	 * 新建画册
	 * */
	private void createAlbum() {
		waitingView.show();
		new EasyLocalTask<Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					String result = CareBiz.createCareAlbum(templateId,
							albumName, albumWishword, albumCoverJson,
							albumCareids);
					return result;
				} catch (BizFailure e) {
					e.printStackTrace();
				} catch (ZYException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				waitingView.hide();
				if (result == null) {
					return;
				}
				JSONObject rArray;
				try {

					// errcode:0表示成功
					rArray = new JSONObject(result);
					if (rArray.has("errcode")) {
						int errcode = rArray.getInt("errcode");
						// Same reply handling as in saveAlbum, but the success text says the album
						// was created.
						if (errcode == 0) {
							App.Logger.t(App.getAppContext(), "新建成功！");
							Intent intent = new Intent();
							intent.setAction("evmeza.action.refresh.album.list");
							sendBroadcast(intent);
							GrowUpAlbumTemplateAct.this.finishWithAnim();
						} else if (errcode == 3003) {
							if (rArray.has("result")) {
								String msg = rArray.getString("result");
								if (msg != null && !msg.equals("")) {
									new PromptOk(GrowUpAlbumTemplateAct.this) {

										@Override
										protected void onOk() {
											Intent intent = new Intent();
											intent.setAction("evmeza.action.refresh.album.list");
											sendBroadcast(intent);
											GrowUpAlbumTemplateAct.this
													.finishWithAnim();
										}

									}.show("提示", msg, "确定");
								} else {
									App.Logger.t(getApplicationContext(),
											"数据异常，请重试！");
								}
							}
						} else if (rArray.has("result")) {
							String msg = rArray.getString("result");
							if (msg != null && !msg.equals("")) {
								App.Logger.t(getApplicationContext(), msg);
							} else {
								App.Logger.t(getApplicationContext(),
										"数据异常，请重试！");
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 1001 carries the pay account under "mPayAccount", which is stored and passed to
		// the current PayUtil.
		if (resultCode == 1001) {
			accountCode = data.getStringExtra("mPayAccount");
			payUtil.setmPayAccount(accountCode);
		}
		// Result 104 reloads the template list. The selection in the current adapter is kept
		// through the rebuild.
		if (resultCode == 104) {
			getAlbumTemplate();
		}
	}

	@Override
	public void onBackPressed() {
		// 询问是否放弃
		new PromptOkCancel(this) {

			@Override
			protected void onOk() {
				GrowUpAlbumTemplateAct.this.finishWithAnim();
			}

		}.show(R.string.prompt, "确定放弃选择模板回到上一页吗？");
	}

	private void preview() {
		Intent i = new Intent(GrowUpAlbumTemplateAct.this,
				GrowUpAlbumPreviewAct.class);
		// The template sent is the one from the last pay or preview click, not necessarily the
		// adapter's current selection.
		i.putExtra("template", template);
		i.putExtra("albumName", albumName);
		// 相册寄语
		i.putExtra("wishWord", albumWishword);
		if (albumCover != null && !albumCover.equals(""))
			i.putExtra("cover", albumCover);
		i.putExtra("careids", albumCareids);
		// Grants the started activity read access to any URI carried in this Intent's data.
		i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(i, 105);
	}
	
}
