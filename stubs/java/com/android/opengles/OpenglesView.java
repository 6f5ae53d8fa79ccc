// Stand-in for the vendor OpenGL video renderer (com.android.opengles): plain View that draws nothing.
package com.android.opengles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** 视频渲染视图替身：不绘制任何内容 */
public class OpenglesView extends View {

	public OpenglesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
