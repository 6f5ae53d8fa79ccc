package cn.evmeza.ui.care;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allrun.android.utils.DensityUtil;
import cn.evmeza.R;

/**
 * 应用内浏览器的 WebView：getLayout() 返回整页布局（标题栏 header、网页区、底部前进后退刷新栏 rl_webact_footer），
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
		int dp48 = DensityUtil.dip2px(context, 48);

		mLayout = new FrameLayout(context);
		mLayout.setId(R.id.fullscreen_custom_content);

		mMainLayout = new LinearLayout(context);
		mMainLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.addView(mMainLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// 标题栏
		RelativeLayout header = new RelativeLayout(context);
		header.setId(R.id.header);
		header.setBackgroundColor(0xFF2E8BD8);
		Button btnBack = new Button(context);
		btnBack.setId(R.id.btn_back);
		btnBack.setText("返回");
		RelativeLayout.LayoutParams backLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		backLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		header.addView(btnBack, backLp);
		TextView tvTitle = new TextView(context);
		tvTitle.setId(R.id.tv_title_text);
		tvTitle.setTextColor(Color.WHITE);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tvTitle.setSingleLine(true);
		RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		titleLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		header.addView(tvTitle, titleLp);
		mMainLayout.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp48));

		// 网页区
		mContentView = new FrameLayout(context);
		mContentView.setId(R.id.main_content);
		mContentView.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		TextView tvLoading = new TextView(context);
		tvLoading.setId(R.id.tv_web_view_loading);
		FrameLayout.LayoutParams loadingLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		mContentView.addView(tvLoading, loadingLp);
		mMainLayout.addView(mContentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		// 底部：后退、前进、刷新
		RelativeLayout footer = new RelativeLayout(context);
		footer.setId(R.id.rl_webact_footer);
		footer.addView(footerButton(context, R.id.btn_webview_tab_back, "后退"),
				footerParams(RelativeLayout.ALIGN_PARENT_LEFT));
		footer.addView(footerButton(context, R.id.btn_webview_tab_forward, "前进"),
				footerParams(RelativeLayout.CENTER_HORIZONTAL));
		footer.addView(footerButton(context, R.id.btn_webview_tab_refresh, "刷新"),
				footerParams(RelativeLayout.ALIGN_PARENT_RIGHT));
		mMainLayout.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp48));

		// 全屏视频容器
		mCustomViewContainer = new FrameLayout(context);
		mCustomViewContainer.setBackgroundColor(Color.BLACK);
		mCustomViewContainer.setVisibility(View.GONE);
		mLayout.addView(mCustomViewContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		super.setWebChromeClient(new MyWebChromeClient());
		super.setWebViewClient(new MyWebViewClient());
	}

	private static Button footerButton(Context context, int id, String text) {
		Button button = new Button(context);
		button.setId(id);
		button.setText(text);
		return button;
	}

	private static RelativeLayout.LayoutParams footerParams(int rule) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(rule);
		return lp;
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
		this.mOuterClient = client;
	}

	public void hideCustomView() {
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
			if (mListener != null) {
				mListener.onReceivedSslError(view, handler, error);
			} else {
				handler.cancel();
			}
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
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
