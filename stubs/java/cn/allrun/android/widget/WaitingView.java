// Stand-in for the maker's shared library (cn.allrun): written from this app's callers.
package cn.allrun.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 加载中遮罩：半透明背景加居中的进度圈，显示时挡住下面的点击。
 * 布局里不写 android:visibility 时初始隐藏；show()/hide() 切换。
 */
public class WaitingView extends FrameLayout {

	/** 界面按此 id 查找等待视图；取值与应用 R.id.waiting_view 相同（0x7f0804e1） */
	public static final int WAITING_VIEW_ID = 0x7f0804e1;

	public WaitingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getId() == View.NO_ID) {
			setId(WAITING_VIEW_ID);
		}
		setBackgroundColor(Color.argb(0x55, 0, 0, 0));
		setClickable(true);
		ProgressBar progressBar = new ProgressBar(context);
		addView(progressBar, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "visibility") == null) {
			setVisibility(View.GONE);
		}
	}

	public void show() {
		setVisibility(View.VISIBLE);
		bringToFront();
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}
}
