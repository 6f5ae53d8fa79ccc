/*
 * Shows a per-user page in a WebView and turns specially tagged links into native media actions.
 * onCreate wires the back button, then loadWebView configures the WebView and loads a URL built
 * from config constants plus the current user's id, but only when the network is available.
 * MyWebViewClient intercepts every navigation. Links of the form address?type?... with type sound,
 * video or image are handled natively, and all other links are loaded again in the same WebView.
 * The waiting view is shown when a page starts and hidden when it finishes.
 */
package cn.evmeza.ui.space;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.Locale;

import cn.allrun.android.utils.NetworkDetector;
import cn.allrun.android.widget.WaitingView;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.ui.BaseFragmentAct;
import cn.evmeza.util.audio.ZYAudio;
import cn.evmeza.util.audio.ZYAudioPlayer;
import cn.evmeza.util.ui.ImageAct;
import cn.evmeza.util.ui.video.ShowVideoAct;

/**
 * 空间信息界面
 *
 */
public class SpaceFragmentAct extends BaseFragmentAct {
	
	private Button btnBack;// 返回按钮
	private WebView mWebView;
	private WaitingView waitingView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.space_fragment);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishWithAnim();
			}
		});
		// Runs after setContentView, because the findViewById calls inside need the inflated
		// layout.
		loadWebView();
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void loadWebView() {
		mWebView = (WebView) findViewById(R.id.webViewSpace);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		// When offline, only a message is shown: the WebView is neither configured nor loaded, and
		// no client is attached.
		if (!NetworkDetector.isNetworkAvailable(this)) {
			App.Logger.t(this, R.string.network_not_available);
		} else {
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(false);// 不支持缩放
			webSettings.setBuiltInZoomControls(false);
			/*Android sdk版本大于13时使用*/
			if (Integer.parseInt(Build.VERSION.SDK) > 13) {
				webSettings.setDisplayZoomControls(false);// 隐藏原生的缩放控件
			}
			mWebView.setWebViewClient(new MyWebViewClient());
			// App.getCurrentUser() must return a user here; its id is appended directly after the
			// config prefix.
			mWebView.loadUrl(AppConfig.LOAD_URL+ AppConfig.ROOT_WEBVIEW_FUNCTION+App.getCurrentUser().getId());
		}
	}
	
	private static String toJsString(String value) {
		StringBuilder sb = new StringBuilder("'");
		for (char c : value.toCharArray()) {
			if (c < 128 && Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		return sb.append('\'').toString();
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url.contains("?")&&!url.endsWith("?")) {
				String[] totalData = url.split("[?]");
				final String dataType = totalData[1];
				final String dataUrl = totalData[0];
				if("sound".equals(dataType)) {
					//声音文件
					final String dataId = totalData[2];
					ZYAudio audio = new ZYAudio();
					String[] tempData = dataUrl.split("/");
					// The audio file name is the last '/'-separated segment of the address before
					// the first '?'.
					audio.setFileName(tempData[tempData.length -1]);
					audio.setAudioUrl(dataUrl);
					audio.setStatus(ZYAudio.AudioStatus.PLAYING);
					// The page is told playback has started before the player is asked to play;
					// the listener later calls StopSoundAction with the same id once the status
					// turns IDLE.
					mWebView.loadUrl("javascript:StartSoundAction("+toJsString(dataId)+")");
					ZYAudioPlayer.getInstance().manageAudio(audio,new ZYAudioPlayer.OnAudioStatusChangeListener() {
						
						@Override
						public void onAudioStatusChange(ZYAudio audio) {
							if(audio.getStatus()==ZYAudio.AudioStatus.IDLE) {
								mWebView.loadUrl("javascript:StopSoundAction("+toJsString(dataId)+")");
							}
						}
					});
				} else if("video".equals(dataType)) {
					//视频文件
					Intent intent=new Intent(SpaceFragmentAct.this, ShowVideoAct.class);
					intent.putExtra("url", dataUrl);
					startActivity(intent);
				} else if("image".equals(dataType)) {
					//图片文件
					Intent intent=new Intent(SpaceFragmentAct.this, ImageAct.class);
					intent.putExtra("url", dataUrl);
					startActivity(intent);
				} else {
					//网址文件
					view.loadUrl(url);
				}
			} else {
				view.loadUrl(url);
			}
			// Returning true stops the WebView's own navigation, so every non-media link must go
			// through view.loadUrl above.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// When offline, the waiting view stays hidden and the superclass is not called.
			if (!NetworkDetector.isNetworkAvailable(SpaceFragmentAct.this)) {
				App.Logger.t(SpaceFragmentAct.this, R.string.network_not_available);
			} else {
				waitingView.show();
				super.onPageStarted(view, url, favicon);
			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The waiting view is hidden on every page finish, whether or not onPageStarted showed
			// it.
			waitingView.hide();
			super.onPageFinished(view, url);
		}
	}

	
	
}
