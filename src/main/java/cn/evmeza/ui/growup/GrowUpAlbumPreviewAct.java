/*
 * Shows a growth album preview in a WebView and, when a template comes with it, lets the user
 * apply or buy that template. The launching Intent's flags pick the mode: 0 reads a CareAlbum
 * extra and loads the page by album id, while 1 reads care-record ids, cover, wish text, album
 * name and template and builds a path-style URL from them. Tapping use either returns result 104
 * at once, when the template is free or already paid, or runs PayUtil's account check, fetches a
 * pay URL in the background and opens GrowUpAlbumTemplatePayAct. A 104 result from that screen is
 * passed on to this activity's caller.
 */
package cn.evmeza.ui.growup;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allrun.android.utils.NetworkDetector;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.CareBiz;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.model.CareAlbum;
import cn.evmeza.model.CareAlbumTemplate;
import cn.evmeza.ui.BaseAct;
import cn.evmeza.util.PayUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GrowUpAlbumPreviewAct extends BaseAct implements View.OnClickListener{

	private WebView mWebView;
	private RelativeLayout titleLayout;
	private Button btnBack;
	private TextView albumName;
	private TextView tvUse;
	/**
	 * Set only in mode 0; loadWebView puts its id into the page URL.
	 */
	private CareAlbum album;
	//私有模板
	private CareAlbumTemplate template;
	private String name;
	private Intent intent;

	private String payUrl;
	/**
	 * Pay account from PayUtil's check or from a 1001 result; it is sent with the template id to
	 * CareBiz.GetPayUrl.
	 */
	private String accountCode;
	private PayUtil payUtil;

	//关爱记录的id
	private String careids;
	//照片
	private String cover;
	/**
	 * Raw wish text; loadWebView stores its UTF-8 URL-encoded form in word.
	 */
	private String wishWord;

	private String word;

	/**
	 * Encoded cover. It stays null when no cover extra arrived, and then the URL without a cover
	 * segment is used.
	 */
	private String coverUrl;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grow_up_album_preview_act);
        intent = getIntent();

        //画册的
    	if (intent.getFlags() ==0 ) {
    		if (intent.hasExtra("album")) {
    			album = (CareAlbum) intent.getParcelableExtra("album");
        		if (album == null) {
    				App.Logger.t(this, "画册信息获取失败，请重试！");
    				finishWithAnim();
    			}
        		else{
        			name = album.getName();
        		}
    		}
		}
    	//关爱记录的
    	else if (intent.getFlags() ==1 ) {
    		if (intent.hasExtra("careids")) {
    			careids = intent.getStringExtra("careids");
    			if (careids == null || careids.equals("")) {
    				App.Logger.t(GrowUpAlbumPreviewAct.this, "关爱信息获取失败，请重试！");
    				finishWithAnim();
    			}
			}
    		if (intent.hasExtra("cover")) {
    			String tempCover = intent.getStringExtra("cover");
    			if (tempCover == null  ) {
    				App.Logger.t(this, "封面获取失败，请重试！");
    				finishWithAnim();
				}
    			else{
    				//路径中的"/"换成"-"后再传给页面
    				cover = tempCover.replace("/", "-");
    			}
			}
    		if (intent.hasExtra("wishWord")) {
				wishWord = intent.getStringExtra("wishWord");
				if (wishWord == null || wishWord.equals("")) {
					App.Logger.t(GrowUpAlbumPreviewAct.this, "寄语获取失败，请重试！");
					finishWithAnim();
				}
			}
    		if (intent.hasExtra("albumName")) {
    			name = intent.getStringExtra("albumName");
				if (name == null || name.equals("")) {
					App.Logger.t(GrowUpAlbumPreviewAct.this, "画册名获取失败，请重试！");
					finishWithAnim();
				}
			}
            if (intent.hasExtra("template")) {
            	// Only when this extra is present does loadWebView show the use label, and the
            	// mode 1 URL reads the template's id.
            	template = (CareAlbumTemplate) intent.getParcelableExtra("template");
            }
		}
    	loadWebView();
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    private void loadWebView() {
		mWebView = (WebView)findViewById(R.id.webViewAlbum);
		titleLayout = (RelativeLayout)findViewById(R.id.title);
		albumName = (TextView) findViewById(R.id.name);
		tvUse = (TextView) findViewById(R.id.use);
		tvUse.setOnClickListener(this);
		albumName.setText(name);
		if (template !=null) {
			tvUse.setVisibility(View.VISIBLE);
		}
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		// Shown and hidden by the pay check and by the pay URL request.
		waitingView = (WaitingView) findViewById(R.id.waiting_view);

		// Without a network only a message is shown: the page is never loaded and the settings and
		// clients below stay unset.
		if (!NetworkDetector.isNetworkAvailable(this)) {
			App.Logger.t(this, R.string.network_not_available);
		}else{
			WebSettings webSettings = mWebView.getSettings();
			//设置WebView属性，能够执行Javascript脚本
			webSettings.setJavaScriptEnabled(true);
			//不支持缩放
			webSettings.setSupportZoom(false);
			//设置不能缩放
			webSettings.setBuiltInZoomControls(false);
			//缩放的操作按钮的显示或隐藏，传入false时隐藏，传入true时显示 4.0及以上
			if (Integer.parseInt(Build.VERSION.SDK) > 13) {
				webSettings.setDisplayZoomControls(false);
			}
			//获取webChromeClient并设置
			mWebView.setWebChromeClient(new MyWebChromeClient());

			// Every link the page tries to open goes to the system as an ACTION_VIEW intent, and
			// returning true keeps the WebView on its page. If no app handles the link, it is only
			// logged.
			mWebView.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						App.Logger.e("GrowUpAlbumPreviewAct", "no activity for url=" + url);
					}
					return true;
				}
				//页面加载完后调用页面JS方法，启动背景音乐
				@Override
				public void onPageFinished(WebView view, String url) {
					mWebView.loadUrl("javascript:playMuisc()");
				}
			});
			//把画册id传过去
			if (intent.getFlags()==0) {
				// For example album id 7 gives ALBUM_URL +
				// "/mobile/index.php?s=/Album/index/albumid/7".
				mWebView.loadUrl(AppConfig.ALBUM_URL + "/mobile/index.php?s=/Album/index/albumid/"+album.getId());
			}
			//关爱记录id传过去
			else if (intent.getFlags()==1) {
				try {
					// The values go in as path segments, so wish text and cover are UTF-8 encoded;
					// spaces become "+", and the "-" put into the cover stays as it is.
					word = URLEncoder.encode(wishWord,"utf-8");
					if (cover!=null) {
						coverUrl = URLEncoder.encode(cover,"utf-8");
						// Segment order is cares, cover, wish_word, album_type, template_id; the
						// else branch is the same without cover.
						mWebView.loadUrl(AppConfig.ALBUM_URL + "/mobile/index.php?s=/Album/index/cares/"+careids+"/cover/"+coverUrl+"/wish_word/"+word+"/album_type/"+CareAlbum.type_care+"/template_id/"+template.getId());
					}else{
						mWebView.loadUrl(AppConfig.ALBUM_URL + "/mobile/index.php?s=/Album/index/cares/"+careids+"/wish_word/"+word+"/album_type/"+CareAlbum.type_care+"/template_id/"+template.getId());
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else{
				mWebView.loadUrl(AppConfig.ALBUM_URL);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		//页面退后时，背景音乐结束
		mWebView.loadUrl("");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		mWebView.loadUrl("");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			mWebView.loadUrl("");
			break;
		case R.id.use:
			// A template priced 0 or already paid (isPay 1) needs no payment, so result 104 tells
			// the caller to use it.
			if (template.getIsPay() == 1 || template.getPrice()==0) {
				setResult(104);
				finishWithAnim();
			}else {
            	pay(template.getPrice(),template.getId());
			}
			break;
		}
	}

	/**
	 * Confirms every JavaScript alert at once and returns true, so no alert dialog appears and the
	 * page's script goes on.
	 */
	private class MyWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			result.confirm();
			return true;
		}
	}

	private class MyWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
			return true;
		}
		//监听webView的处理状态
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			mWebView.loadUrl("javascript:playMuisc()");
		}
	}

	   /**
	    * Creates a PayUtil for the given amount and starts its account check with the waiting
	    * view; the two overrides decide what follows.
	    */
	   private void pay(int money,final int templateid) {

			  payUtil = new PayUtil(this, money) {

		         @Override
		         public void onFailure(String msg, int error) {
		             payUtil.finishPay(null, null, null);
		             App.Logger.t(getApplicationContext(), msg);
		         }
		         @Override
		         public void onChechFinish(String msg, int error) {
		             if (msg == null || msg.equals("")) {
		                 App.Logger.t(getApplicationContext(), "获取账号出错！");
		             } else {
		            	 accountCode = msg;
		            	 getPayUrl();
		       		}
		             payUtil.finishPay(null, null, null);
		         }

		     };
		     payUtil.startCheck(waitingView);
	 }

	//获取支付地址
    private void getPayUrl() {
        waitingView.show();
        new EasyLocalTask<Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				// A BizFailure or ZYException yields null, which onPostExecute treats as nothing
				// to do.
				try {
					return CareBiz.GetPayUrl(template.getId(),accountCode);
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
				payUtil.finishPay(null, null, null);
				if (result == null) {
					return;
				}
				try {
					JSONObject resultArray = new JSONObject(result);
					// The reply's errcode picks the path: 0 with a non-empty result opens the pay
					// page, and 2001 to 2003 show messages for price, save and request failures.
					// Other codes and a missing errcode change nothing.
					if (resultArray.has("errcode")) {
						int errcode = resultArray.getInt("errcode");
						switch (errcode) {
						case 0:
							if (resultArray.has("result")) {
								payUrl = resultArray.getString("result");
								if (payUrl == null || payUrl.equals("")) {
									App.Logger.t(getApplicationContext(), "获取支付地址出错，请点击购买重试！");
								}
								else {
									Intent intent = new Intent(GrowUpAlbumPreviewAct.this,GrowUpAlbumTemplatePayAct.class);
									intent.putExtra("url", payUrl);
									// Request code 105; the pay screen's outcome comes back
									// through onActivityResult.
									startActivityForResult(intent,105);
								}

							}
							break;
						case 2001:
							App.Logger.t(getApplicationContext(), "获取模板价格失败,请点击购买重试！");
							break;
						case 2002:
							App.Logger.t(getApplicationContext(), "保存购买信息失败,请点击购买重试！");
							break;
						case 2003:
							App.Logger.t(getApplicationContext(), "交易请求失败,请点击购买重试！");
							break;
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
		// Only result codes are checked, not the request code. 1001 carries a new pay account in
		// the mPayAccount extra, which is stored here and in PayUtil. 104 is passed on to this
		// activity's caller before it closes.
		if (resultCode==1001) {
			accountCode = data.getStringExtra("mPayAccount");
			payUtil.setmPayAccount(accountCode);
		}
		if (resultCode==104) {
			setResult(104);
			finishWithAnim();
		}
	}
}
