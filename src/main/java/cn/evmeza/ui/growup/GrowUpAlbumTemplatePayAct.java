/*
 * Payment screen for an album template. onCreate loads the url extra in a JavaScript-enabled
 * WebView and exposes PayBridge to the page as "evmeza". The page ends the flow by calling
 * payFinish, which closes the screen and sets RESULT_PAID only when the status is "success".
 */
package cn.evmeza.ui.growup;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.evmeza.R;
import cn.evmeza.ui.BaseReceiverAct;

/**
 * 相册模板购买：打开 CareAlbumApi/GetPayUrl 返回的支付页面。
 * 页面通过 JS 接口 evmeza.payFinish(status) 告知结果，status 为 "success" 时返回 104（已购买），否则视为未支付。
 */
public class GrowUpAlbumTemplatePayAct extends BaseReceiverAct implements View.OnClickListener {

	public static final int RESULT_PAID = 104;

	private WebView webView;

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grow_up_album_template_pay_act);
		findViewById(R.id.btn_back).setOnClickListener(this);
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.addJavascriptInterface(new PayBridge(), "evmeza");
		String url = getIntent().getStringExtra("url");
		// Without a url extra, the WebView stays blank until the user goes back.
		if (null != url) {
			webView.loadUrl(url);
		}
	}

	private class PayBridge {
		@JavascriptInterface
		public void payFinish(final String status) {
			// Calls from JavaScript arrive off the UI thread, so setting the result and finishing
			// run through runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ("success".equals(status)) {
						setResult(RESULT_PAID);
					}
					finishWithAnim();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finishWithAnim();
		}
	}
}
