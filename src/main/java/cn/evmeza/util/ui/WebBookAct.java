package cn.evmeza.util.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.R;
import cn.evmeza.api.biz.task.BizDataAsyncTask;

import com.alipay.sdk.app.PayTask;

public class WebBookAct extends Activity implements View.OnClickListener{
	public  String m_strBookStore="图书城";
	/**
	 * Prefix of urls that carry a payment order; it is 8 characters long, which the substring in
	 * shouldOverrideUrlLoading relies on.
	 */
	public String m_strHander="order://";
	public String strBady; 
	
    private TextView m_TextViewTitle;
    private Button m_ButtonBack;
    private WebView m_WebView;
	
    private String targetUrl;
    private String title;

    @SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
    @Override
	protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_book);
        
        m_WebView = (WebView) findViewById(R.id.web_book_view);
        m_ButtonBack = (Button) findViewById(R.id.btn_back);
        m_TextViewTitle = (TextView) findViewById(R.id.tv_title_text);
       
        Intent intent = getIntent();
        targetUrl = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
        if(!(targetUrl.startsWith("http://") || targetUrl.startsWith("https://"))) {
        	targetUrl  = "http://" + targetUrl;
        }
        
        WebSettings webSettings = m_WebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);          //设置是否支持缩放
        webSettings.setBuiltInZoomControls(false);  //设置缩放控件是否显示
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Reads the API level from the string field SDK; level 14 and above supports
        // setDisplayZoomControls.
        if (Integer.parseInt(android.os.Build.VERSION.SDK) > 13) {  
        	webSettings.setDisplayZoomControls(false);
	    } 
        m_WebView.loadUrl(targetUrl);
        
        m_ButtonBack.setOnClickListener(this);        
        m_TextViewTitle.setText(title);
        
        m_WebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				 boolean bProcessed = false;

				 // Only non-http(s) urls are intercepted; returning false for http and https lets
				 // the WebView load them itself.
				 if (!url.startsWith("http:") && !url.startsWith("https:")) {
					 bProcessed = true;
					 // "order://" 之后是支付宝订单信息
					 if (url.startsWith(m_strHander)) {
						 strBady = url.toString().substring(8);
						 Alipay();
					 }
					 else {
					     // Other custom schemes are handed back to the WebView to load.
					     view.loadUrl(url);
					 }
				 }
				 return bProcessed;
			}
 
        });
        m_WebView.setWebChromeClient(new WebChromeClient());
	}
    
    @SuppressWarnings("deprecation")
	@Override  
    public void onBackPressed() {  
        finish();
        
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){

        case R.id.btn_back:
            finish();
            break;
        	
        	
        default:
        break;

        }
     }
    /**
     * Runs PayTask.pay through BizDataAsyncTask with the current strBady and reports the outcome
     * to the page.
     */
    public void Alipay(){
        new BizDataAsyncTask<String>() {
            @Override
			protected void onPreExecute() {


                super.onPreExecute();
            }
            
            @Override
            protected String doExecute() throws ZYException, BizFailure {
            	PayTask alipay = new PayTask(WebBookAct.this);
            	String result = alipay.pay(strBady);
                return result;


            }


            @Override
			protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
            }


            @Override
			protected void onExecuteSucceeded(String result) {
            	// 结果以 "resultStatus={9000}" 开头表示支付成功
            	if(result.substring(14, 18).equals("9000")){
            		m_WebView.loadUrl("javascript:GotoPaySuccess()");            		
            	}else{
            		m_WebView.loadUrl("javascript:GotoPayFail()");        
            	}
            	
            }
        }.execute();


    }
}
