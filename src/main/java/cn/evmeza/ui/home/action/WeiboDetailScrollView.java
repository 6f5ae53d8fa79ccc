/*
 * Forwards every scroll change to OnScrollingListener. It fires onScrolledToBottomListener on a
 * downward scroll that reaches the end of the first child. Both listeners are optional and can be
 * replaced at any time.
 */
package cn.evmeza.ui.home.action;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * 详情页的 ScrollView：滚动时回调 OnScrollingListener（用来显示吸顶的标签栏），
 * 滚到底部时回调 onScrolledToBottomListener（用来加载下一页评论或赞）。
 */
public class WeiboDetailScrollView extends ScrollView {

	public interface OnScrollingListener {
		void onScrolling(int l, int t, int oldl, int oldt);
	}

	public interface onScrolledToBottomListener {
		void onScrolledToBottom();
	}

	private OnScrollingListener onScrollingListener;
	private onScrolledToBottomListener onScrolledToBottomListener;

	public WeiboDetailScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollingListener(OnScrollingListener listener) {
		this.onScrollingListener = listener;
	}

	public void setOnScrolledToBottomListener(onScrolledToBottomListener listener) {
		this.onScrolledToBottomListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollingListener != null) {
			onScrollingListener.onScrolling(l, t, oldl, oldt);
		}
		// Example: a 2000 px child in an 800 px view counts as at the bottom once t is 1200 or
		// more. The callback fires on every further downward change at the bottom, so the receiver
		// must tolerate repeats, as XXListView.refreshFooter does by skipping while a load runs.
		View child = getChildAt(0);
		// 向下滚动并到达底部
		if (child != null && t > oldt && t + getHeight() >= child.getMeasuredHeight()
				&& onScrolledToBottomListener != null) {
			onScrolledToBottomListener.onScrolledToBottom();
		}
	}
}
