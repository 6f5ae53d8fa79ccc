/*
 * Shows a video web page in a WebView. init picks the title and URL from the intent, turns on
 * plugins and JavaScript, offers a flash player APK download when that package is absent, and
 * keeps same-host links inside the WebView while sending other links to outside apps.
 * FullscreenableChromeClient moves a page's custom view into a black full-screen container and
 * restores the window flags and orientation afterwards. The back button and the back key run the
 * same teardown before finishing.
 */
package cn.evmeza.ui.care;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.allrun.android.utils.HttpUtil;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.util.ui.PromptOkCancel;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class Video extends BaseReceiverAct {
	private WebView wv;
	private String videoName;
	private String videoUrl;
	private Button btnBack;
	private TextView tvCenter;
	private BizDataAsyncTask<File> apkDownloadTask;
	/**
	 * Extra key whose value is FRAGMENT or LIST; init only tests for FRAGMENT, and any other value
	 * falls through to the VIDEO_NAME and VIDEO_URL extras.
	 */
	public static final String COME_FROM = "come_from";// 是从班主任建议视频过来的还是首页点击课堂直播过来的
	public static final String LIST = "list";
	public static final String FRAGMENT = "fragment";
	public static final String VIDEO_NAME = "video_name";
	public static final String VIDEO_URL = "video_url";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.video_item);
		init();
	}

	@SuppressLint({ "JavascriptInterface", "NewApi", "SetJavaScriptEnabled" })
	private void init() {
		tvCenter = (TextView) findViewById(R.id.tv_header_center);
		btnBack = (Button) findViewById(R.id.btn_back);
		wv = (WebView) this.findViewById(R.id.wv_video_item);
		Intent intent = getIntent();
		// COME_FROM must be present, because getStringExtra returns null for a missing extra and
		// calling equals on that throws.
		if (intent.getStringExtra(COME_FROM).equals(FRAGMENT)) {
			videoName = getAppSession().getCurrentUser()
					.getDefaultOrganization().getShortName()
					+ " " + "课堂在线";
			videoUrl = "http://video.example/videoDemo/live.html";

		} else {
			videoName = intent.getStringExtra(VIDEO_NAME);
			videoUrl = intent.getStringExtra(VIDEO_URL);
		}
		tvCenter.setText(videoName);
		WebSettings settign = wv.getSettings();
		// 允许播放flash插件
		settign.setPluginState(WebSettings.PluginState.ON);
		settign.setJavaScriptEnabled(true);
		FullscreenableChromeClient mFullscreenableChromeClient = new FullscreenableChromeClient(
				this);
		wv.setWebViewClient(new WebViewClient());
		wv.setWebChromeClient(mFullscreenableChromeClient);
		// 未安装flash时提示下载
		boolean chack = this.check();
		// The prompt appears only when check finds no flash package, and choosing OK starts
		// downloadFlash; loadUrl below runs either way.
		if (!chack) {
			new PromptOkCancel(this) {
				@Override
				protected void onOk() {
					Video.this.downloadFlash();
				}
			}.show("友情提示", R.string.download_flash);
		}
		// The bridge registered next makes AndroidBridge visible to page script as the global
		// object android, so goMarket starts the same download as the prompt.
		wv.loadUrl(videoUrl);
		// new AndroidBridge()：为Android提供一个桥接器与js交互
		wv.addJavascriptInterface(new AndroidBridge(), "android");
		// 覆盖WebView默认通过第三方或者是系统浏览器打开网页的行为，使同站点网页用WebView打开，其他链接交给系统浏览器
		wv.setWebViewClient(new WebViewClient() {
			// Always returns true, so the WebView never navigates on its own. Hosts are compared
			// without regard to case: with videoUrl on host A, a link to a page on A is loaded
			// here through loadUrl, and a link to host B goes to an ACTION_VIEW activity. When
			// videoUrl is null, every link is sent out.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri target = Uri.parse(url);
				String host = videoUrl == null ? null : Uri.parse(videoUrl).getHost();
				if (host != null && host.equalsIgnoreCase(target.getHost())) {
					// 返回值是true的时候控制去WebView打开，为false调用系统浏览器或第三方浏览器
					view.loadUrl(url);
					return true;
				}
				try {
					Video.this.startActivity(new Intent(Intent.ACTION_VIEW, target));
				} catch (ActivityNotFoundException e) {
					// 没有可以打开该链接的应用
				}
				return true;
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same teardown as onBackPressed: unload the page, drop the child views and pause
				// the WebView, then finish.
				wv.loadUrl("");
				wv.removeAllViews();
				wv.onPause();
				finish();
			}
		});

	}

	// 判断是否安装flash
	private boolean check() {
		// Scans every installed package for an exact package-name match; the GET_SERVICES flag
		// only adds service info and does not change the match.
		List<PackageInfo> infoList = getPackageManager()
				.getInstalledPackages(PackageManager.GET_SERVICES);
		for (PackageInfo info : infoList)
			if ("com.adobe.flashplayer".equals(info.packageName)) {
				return true;
			}
		return false;
	}

	private void downloadFlash() {
		// Runs the download through BizDataAsyncTask. doExecute saves the APK under the evmeza
		// folder of EXT_STORAGE_ROOT and turns an IOException into a ZYException, so the failure
		// reaches onExecuteException; on success the file is handed to an installer intent.
		apkDownloadTask = new BizDataAsyncTask<File>() {
			@Override
			protected File doExecute() throws ZYException, BizFailure {
				File file = new File(AppConfig.EXT_STORAGE_ROOT + File.separator + "evmeza",
						"com.adobe.flashplayer_11.1.115.81_liqucn.com.apk");
				try {
					String strUrl = "http://file.liqucn.com/upload/2011/"
							+ "shipin/com.adobe.flashplayer_11.1.115.81_liqucn.com.apk";
					HttpUtil.downloadFile(strUrl, file);
				} catch (IOException e) {
					throw new ZYException("download apk failure");
				}
				return file;
			}

			@Override
			protected void onExecuteSucceeded(File result) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(result),
						"application/vnd.android.package-archive");
				Video.this.startActivity(intent);
			}

			@Override
			protected void onExecuteException(ZYException exception) {
				App.Logger.t(App.getAppContext(),
						R.string.msg_new_version_detect_exception);
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				App.Logger.t(App.getAppContext(),
						R.string.msg_new_version_detect_exception);
			}
		};
		apkDownloadTask.execute();
	}

	private class AndroidBridge {
		public void goMarket() {
			Video.this.downloadFlash();
		}
	}

	@SuppressLint("NewApi")
	public class FullscreenableChromeClient extends WebChromeClient {

		/**
		 * Doubles as the full-screen flag: it is non-null while a custom view is shown and null
		 * otherwise.
		 */
		private View mCustomView;
		private FrameLayout mContentView;
		private FrameLayout mFullscreenContainer;
		private CustomViewCallback mCustomViewCallback;

		private final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		protected Activity mActivity = null;
		private int mOriginalOrientation;

		public FullscreenableChromeClient(Activity activity) {
			super();
			this.mActivity = activity;
		}

		@Override
		public void onShowCustomView(View view, int requestedOrientation,
				CustomViewCallback callback) {
			// The container is built only above ICE_CREAM_SANDWICH; on older versions only the
			// super call runs. A second show request while one is active is refused at once by
			// firing its callback, and the method returns before super.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (this.mCustomView != null) {
					callback.onCustomViewHidden();
					return;
				}
				// Saved so onHideCustomView can restore the activity's orientation after the
				// custom view has asked for its own.
				this.mOriginalOrientation = this.mActivity
						.getRequestedOrientation();
				FrameLayout decor = (FrameLayout) this.mActivity.getWindow()
						.getDecorView();
				this.mFullscreenContainer = new FullscreenHolder(this.mActivity);
				this.mFullscreenContainer.addView(view,
						COVER_SCREEN_PARAMS);
				decor.addView(this.mFullscreenContainer, COVER_SCREEN_PARAMS);
				this.mCustomView = view;
				this.setFullscreen(true);
				// Kept for onHideCustomView, which must call it to tell the WebView that the view
				// is gone.
				this.mCustomViewCallback = callback;
				this.mActivity.setRequestedOrientation(requestedOrientation);
			}
			super.onShowCustomView(view, requestedOrientation, callback);
		}

		@Override
		public void onHideCustomView() {
			if (this.mCustomView != null) {
				// Runs while mCustomView is still set, so setFullscreen resets that view's system
				// UI visibility and does not touch mContentView.
				this.setFullscreen(false);
				FrameLayout decor = (FrameLayout) this.mActivity.getWindow()
						.getDecorView();
				this.mCustomViewCallback.onCustomViewHidden();
				// The callback fires before the container is removed, then both references are
				// cleared so the next show request is accepted.
				decor.removeView(this.mFullscreenContainer);
				this.mFullscreenContainer = null;
				this.mCustomView = null;
				this.mActivity
						.setRequestedOrientation(this.mOriginalOrientation);
			}
		}

		private void setFullscreen(boolean enabled) {
			Window win = this.mActivity.getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			// Sets or clears only the FLAG_FULLSCREEN bit and leaves other window flags intact:
			// flags F become F | FLAG_FULLSCREEN, and clearing the bit returns them to F. The
			// attributes are reapplied in both cases.
			final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
			if (enabled) {
				winParams.flags |= bits;
			} else {
				winParams.flags &= ~bits;
				if (this.mCustomView != null) {
					this.mCustomView
							.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				} else {
					this.mContentView
							.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}
			win.setAttributes(winParams);
		}

		private class FullscreenHolder extends FrameLayout {

			public FullscreenHolder(Context ctx) {
				super(ctx);
				// Black backdrop behind the custom view. onTouchEvent returns true, so the touches
				// it receives are consumed and do not reach the page underneath.
				this.setBackgroundColor(ctx.getResources().getColor(
						android.R.color.black));
			}

			@Override
			public boolean onTouchEvent(MotionEvent evt) {
				return true;
			}
		}
	}

	/**
	 * 返回时停止视频播放并关闭页面
	 */
	@Override
	@SuppressLint("NewApi")
	public void onBackPressed() {
		wv.loadUrl("");
		wv.removeAllViews();
		wv.onPause();
		finish();
		super.onBackPressed();
	}
}
