// Stand-in for support-v4's DrawerLayout (missing from support-v4 r7): plain FrameLayout, only declared as a field by the app.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** 抽屉布局替身：普通 FrameLayout */
public class DrawerLayout extends FrameLayout {

	/**
	 * Children just stack as in FrameLayout; the support DrawerLayout slides gravity-tagged
	 * children in as drawers.
	 */
	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
