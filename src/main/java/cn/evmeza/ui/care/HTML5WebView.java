/*
 * A WebView that builds its own page layout (custom_screen) and puts itself into the main content
 * area. The activity shows getLayout() instead of the bare view. Internal chrome and view clients
 * pass page events to one onHtml5WebViewListener. A client set from outside is consulted only for
 * link loading. Full-screen video swaps the main layout for a container holding the player view
 * until hideCustomView restores it.
 */
package cn.evmeza.ui.care;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.evmeza.R;

/**
 * 应用内浏览器的 WebView：getLayout() 返回整页布局 custom_screen（标题栏 header、网页区、底部前进后退刷新栏 rl_webact_footer），
 * 网页加载过程通过 onHtml5WebViewListener 通知页面；支持网页视频全屏（onShowCustomView）。
 * 页面另设的 WebViewClient 先处理 shouldOverrideUrlLoading，监听器仍收到全部页面事件。
 */
public class HTML5WebView extends WebView {

	/** 网页加载事件 */
	public interface onHtml5WebViewListener {
		void onProgressChanged(WebView view, int newProgress);

		boolean shouldOverrideUrlLoading(WebView view, String url);

		void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error);

		void doUpdateVisitedHistory(WebView view, String url, boolean isReload);

		void onPageStarted(WebView view, String url, Bitmap favicon);

		void onPageFinished(WebView view, String url);
	}

	private Context mContext;
	private FrameLayout mLayout;
	private FrameLayout mContentView;
	private FrameLayout mCustomViewContainer;
	private LinearLayout mMainLayout;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private onHtml5WebViewListener mListener;
	/** 页面自己设置的 WebViewClient */
	private WebViewClient mOuterClient;

	public HTML5WebView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		mLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.custom_screen, null);
		mMainLayout = (LinearLayout) mLayout.findViewById(R.id.outter_content);
		mContentView = (FrameLayout) mLayout.findViewById(R.id.main_content);
		mCustomViewContainer = (FrameLayout) mLayout.findViewById(R.id.fullscreen_custom_content);
		// The view adds itself at index 0, so the layout's other children in main_content stay on
		// top of it.
		mContentView.addView(this, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// super is used because this class's own setWebViewClient only records an outer client.
		// The internal client must stay installed.
		super.setWebChromeClient(new MyWebChromeClient());
		super.setWebViewClient(new MyWebViewClient());
	}

	/** 整页布局，作为 Activity 的 contentView */
	public ViewGroup getLayout() {
		return mLayout;
	}

	public void setOnHtml5WebViewListener(onHtml5WebViewListener listener) {
		this.mListener = listener;
	}

	/** 页面的 WebViewClient 不替换内部的，只先于监听器处理链接 */
	@Override
	public void setWebViewClient(WebViewClient client) {
		// The client is only stored. MyWebViewClient still receives every event and uses this
		// client only in shouldOverrideUrlLoading.
		this.mOuterClient = client;
	}

	public void hideCustomView() {
		// Without a custom view there is nothing to restore. The view is removed before the
		// callback is told, and the main layout is shown last.
		if (mCustomView == null) {
			return;
		}
		mCustomView.setVisibility(View.GONE);
		mCustomViewContainer.removeView(mCustomView);
		mCustomView = null;
		mCustomViewContainer.setVisibility(View.GONE);
		if (mCustomViewCallback != null) {
			mCustomViewCallback.onCustomViewHidden();
		}
		mMainLayout.setVisibility(View.VISIBLE);
	}

	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// While a custom view is showing, any further request is refused at once through its
			// own callback.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			mMainLayout.setVisibility(View.GONE);
			mCustomViewContainer.addView(view);
			mCustomView = view;
			mCustomViewCallback = callback;
			mCustomViewContainer.setVisibility(View.VISIBLE);
		}

		@Override
		public void onHideCustomView() {
			hideCustomView();
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (mListener != null) {
				mListener.onProgressChanged(view, newProgress);
			}
		}
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The outer client decides first. If it returns true, the listener is never asked.
			if (mOuterClient != null && mOuterClient.shouldOverrideUrlLoading(view, url)) {
				return true;
			}
			if (mListener != null) {
				return mListener.shouldOverrideUrlLoading(view, url);
			}
			return false;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// When no listener is set, the load that hit the certificate error is cancelled.
			if (mListener != null) {
				mListener.onReceivedSslError(view, handler, error);
			} else {
				handler.cancel();
			}
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			// Each page event runs the default handling first and then notifies the listener, if
			// one is set.
			super.doUpdateVisitedHistory(view, url, isReload);
			if (mListener != null) {
				mListener.doUpdateVisitedHistory(view, url, isReload);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (mListener != null) {
				mListener.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (mListener != null) {
				mListener.onPageFinished(view, url);
			}
		}
	}
}
