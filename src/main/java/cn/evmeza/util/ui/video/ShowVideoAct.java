/*
 * Plays one video in a WebView by loading a page whose HTML video element autoplays with controls.
 * The WebView follows the screen's pause, resume and destroy.
 */
package cn.evmeza.util.ui.video;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.evmeza.R;
import cn.evmeza.ui.BaseAct;

/**
 * 播放视频：extra "url" 是网络地址或本地文件路径
 */
public class ShowVideoAct extends BaseAct {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_video);

		String url = getIntent().getStringExtra("url");
		// Without a URL the screen closes before webView is set; the null checks in the lifecycle
		// methods cover that case.
		if (url == null || url.length() == 0) {
			finish();
			return;
		}
		// 本地路径转成 file:// 地址
		if (url.startsWith("/")) {
			url = "file://" + url;
		}

		webView = (WebView) findViewById(R.id.play_video_webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		// Without this, autoplay would wait for a tap on the page.
		settings.setMediaPlaybackRequiresUserGesture(false);
		webView.setWebChromeClient(new WebChromeClient());
		// A double quote in the URL is percent-encoded so it cannot end the src attribute early.
		String html = "<html><body style=\"margin:0;background:#000\">"
				+ "<video src=\"" + url.replace("\"", "%22") + "\" controls autoplay "
				+ "style=\"width:100%;height:100%\"></video></body></html>";
		// For a local file, the file URL itself is the page's base URL, so the page loads under a
		// file origin; network URLs get no base.
		webView.loadDataWithBaseURL(url.startsWith("file://") ? url : null, html, "text/html", "utf-8", null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (webView != null) {
			webView.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// The WebView is destroyed before super.onDestroy, while the activity is still intact.
			webView.destroy();
		}
		super.onDestroy();
	}
}
