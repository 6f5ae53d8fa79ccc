/*
 * Shows a web page in an HTML5WebView with a title header and a footer of back, forward and
 * refresh buttons. onCreate reads the url, title and need_sso extras, configures the WebView and
 * either loads the url directly or first posts the cached access token to a single-sign-on
 * endpoint. The listener callbacks keep the footer buttons and loading percentage in step with the
 * WebView's history and progress. When the sign-on page finishes, onPageFinished loads the real
 * target, so the session is set up before the target page is requested. The system back key and
 * the footer buttons both move through the WebView's own history.
 */
package cn.evmeza.util.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.care.HTML5WebView;
import cn.evmeza.ui.care.HTML5WebView.onHtml5WebViewListener;

import org.apache.http.util.EncodingUtils;

public class WebAct extends BaseReceiverAct implements View.OnClickListener{

    private Button btnBack;
    private Button btnWebViewBack;
    private Button btnWebViewForward;
    private Button btnWebViewRefresh;
    private TextView tvTitle;

    private HTML5WebView webView;
    private RelativeLayout rlFooterNavigation;
    private RelativeLayout rlHeaderNavigation;
   
    private ViewGroup contentView;
    private String targetUrl;
    private String title;

    /**
     * When true, onCreate posts the token to the sign-on endpoint first and loads targetUrl only
     * after that page finishes.
     */
    private boolean needSSO = false;
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.Logger.e("XXXXXX", "onCreate");
        
        webView = new HTML5WebView(this);
        contentView = webView.getLayout();
        setContentView(contentView);
        rlHeaderNavigation = (RelativeLayout)findViewById(R.id.header);
        rlFooterNavigation = (RelativeLayout)findViewById(R.id.rl_webact_footer);
        
        btnBack = (Button) contentView.findViewById(R.id.btn_back);
        tvTitle = (TextView) contentView.findViewById(R.id.tv_title_text);
       
        Intent intent = getIntent();
        // The url extra must be present: a null value fails at the startsWith check below.
        targetUrl = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
        needSSO = intent.getBooleanExtra("need_sso", false);
        if(!(targetUrl.startsWith("http://") || targetUrl.startsWith("https://"))) {
            targetUrl  = "http://" + targetUrl;
        }
        App.Logger.e("WebAct", "url=" + targetUrl);
        
        
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(true);          //设置是否支持缩放
        webSettings.setBuiltInZoomControls(true);  //设置缩放控件是否显示
        // Keeps pinch zoom from the built-in controls but hides the on-screen zoom buttons; the
        // call needs API level 14, hence the guard.
        if (Build.VERSION.SDK_INT >= 14){
        	webSettings.setDisplayZoomControls(false);
        }
        webSettings.setUseWideViewPort(true);      //是否使用广视角，有一个设置为true，网页就会恢复1.0大小，自动适应手机屏幕，但是字变小了
        webSettings.setLoadWithOverviewMode(true); //是否全屏显示，有一个设置为true，网页就会恢复1.0大小，全屏显示，但是字变小了

        int screenDensity = getResources().getDisplayMetrics().densityDpi ;
        ZoomDensity zoomDensity = ZoomDensity.MEDIUM;
        // Only low (120dpi), medium (160dpi) and high (240dpi) densities are mapped; any other
        // value, such as 320dpi, keeps the MEDIUM default.
        switch (screenDensity){
            case DisplayMetrics.DENSITY_LOW :
            	zoomDensity = ZoomDensity.CLOSE ;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
            	zoomDensity = ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
            	zoomDensity = ZoomDensity.FAR;
                break;
        }
        webSettings.setDefaultZoom(zoomDensity); //按屏幕密度设置默认缩放：CLOSE 120dpi, MEDIUM 160dpi, FAR 240dpi
        
        if(needSSO){
            String ssoUrl = "http://sso.school.example/api/index.php?s=/AppApi/WebSSO";
            String ssoParam = "access_token=" + AppLocalCache.getToken();
            // Sends the token as a form body to the sign-on endpoint; onPageFinished recognises
            // that url and then loads targetUrl.
            webView.postUrl(ssoUrl, EncodingUtils.getBytes(ssoParam, "BASE64"));
        } else {
            webView.loadUrl(targetUrl);
        }
        webView.requestFocus();
        webView.requestFocusFromTouch();
       
        final TextView tvLoadingTip = (TextView)contentView.findViewById(R.id.tv_web_view_loading);

        btnBack = (Button) contentView.findViewById(R.id.btn_back);
        tvTitle = (TextView) contentView.findViewById(R.id.tv_title_text);
        btnWebViewBack = (Button) contentView.findViewById(R.id.btn_webview_tab_back);
        btnWebViewForward= (Button) contentView.findViewById(R.id.btn_webview_tab_forward);
        btnWebViewRefresh= (Button) contentView.findViewById(R.id.btn_webview_tab_refresh);
        btnBack.setOnClickListener(this);
        btnWebViewBack.setOnClickListener(this);
        btnWebViewForward.setOnClickListener(this);
        btnWebViewRefresh.setOnClickListener(this);
        // Must run after the footer buttons are looked up above, since it calls setEnabled on
        // them; at this point both are usually disabled because nothing is in the history yet.
        setButtonState();
        tvTitle.setText(title);
        tvLoadingTip.setText("0%");
        webView.setOnHtml5WebViewListener(new onHtml5WebViewListener(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            	tvLoadingTip.setText(new StringBuilder(String.valueOf(newProgress)).append("%").toString());
            	tvLoadingTip.setVisibility(View.VISIBLE);
            	// For example, a progress of 95 sets the text to "95%" and then hides it, so the
            	// tip is visible only below 90.
            	if(newProgress >= 90) {
            		tvLoadingTip.setVisibility(View.GONE);
            	}
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)   {
            	// Loads every link inside the same WebView and reports it as handled.
            	view.loadUrl(url);
            	return true;
            }

            @Override
            public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {
                // Refuses any page with a certificate error instead of loading it.
                handler.cancel() ;
            } 
            
            // 访问历史更新时刷新前进、后退按钮状态
            @Override
            public void doUpdateVisitedHistory (WebView view, String url, boolean isReload) {
              setButtonState();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	// 改变按钮状态
                setButtonState();        
                // The refresh button is hidden while a page loads and shown again in
                // onPageFinished.
                btnWebViewRefresh.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url){
            	btnWebViewRefresh.setVisibility(View.VISIBLE);
            	// Without a title extra, the header shows the loaded page's own title.
            	if(title == null){
            		tvTitle.setText(webView.getTitle());
            	}
            	// SSO 登录完成后再加载目标页面
            	if(url.contains("api/index.php?s=/AppApi/WebSSO")){
            	    webView.loadUrl(targetUrl);
            	}
            }
        });

        webView.setDownloadListener(new DownloadListener(){
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
			    // Downloads are handed to whatever app handles the url through ACTION_VIEW instead
			    // of being saved by the WebView.
			    Uri uri = Uri.parse(url);
			    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			    startActivity(intent);

			}
        });
        webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				 boolean bProcessed=false;
				 // Schemes other than http and https are opened by an external app; if none can
				 // handle them the failure is only logged, and the url is still reported as
				 // handled so the WebView does not try to load it.
				 if (!url.startsWith("http:") && !url.startsWith("https:")) {
					 Intent intent = new Intent(
							  Intent.ACTION_VIEW, Uri.parse(url));
					 try {
						 startActivity(intent);
					 } catch (ActivityNotFoundException e) {
						 App.Logger.e("WebAct", "no activity for url=" + url);
					 }
					 bProcessed = true;
				 } 
				 // Returning false lets the WebView load http and https urls itself.
				 return bProcessed;
			}
        });
    }
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		App.Logger.e("XXXXXX", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// Landscape hides both header and footer so the page fills the screen; portrait shows them
		// again.
		if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
			rlFooterNavigation.setVisibility(View.GONE);
			rlHeaderNavigation.setVisibility(View.GONE);
		} else if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
			rlFooterNavigation.setVisibility(View.VISIBLE);
			rlHeaderNavigation.setVisibility(View.VISIBLE);
		}

	}
    
    /**
     * Enables each footer button only when the WebView has history in that direction; called at
     * creation, on page start and on each history update.
     */
    private void setButtonState() {
		btnWebViewBack.setEnabled(webView.canGoBack());
		btnWebViewForward.setEnabled(webView.canGoForward());
		
	}
    
    @SuppressLint("NewApi")
	@Override
    protected void onPause() {
      super.onPause();
      // WebView.onPause and onResume need API level 11, so on older versions the page keeps
      // running in the background.
      if (Build.VERSION.SDK_INT >= 11){
          webView.onPause();  //webview.onPause()会将JS跟Video停止，但是不会destroy掉
      }
    }
    
    @SuppressLint("NewApi")
	@Override
    protected void onResume() {
      super.onResume();
      if (Build.VERSION.SDK_INT >= 11){
          webView.onResume();
      }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through the page history and closes the activity only when
        // there is no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
          webView.goBack();
          return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onClick(View v) {
    	 int resId=v.getId();
         switch(resId){
         case R.id.btn_back:
         	this.finish();
         	break;
         case R.id.btn_webview_tab_back:
        	 webView.goBack();
         	break;
         case R.id.btn_webview_tab_forward:
        	 webView.goForward();
        	break;
         case R.id.btn_webview_tab_refresh:
        	 webView.reload();
        	break;
         }
    }

}
