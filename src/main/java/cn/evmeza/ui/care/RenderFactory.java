/*
 * Keeps one shared OpenglesRender. CreateOpenglesRender builds it on the first call and afterwards
 * returns that same instance, ignoring new arguments, until DestoryOpenglesRender destroys it and
 * clears the field.
 */
package cn.evmeza.ui.care;

import com.android.opengles.OpenglesRender;
import com.android.opengles.OpenglesView;

public class RenderFactory {

	private static OpenglesRender glRender;

	public static OpenglesRender CreateOpenglesRender(OpenglesView glView,
			int renderType) {
		if (glRender == null) {
			glRender = new OpenglesRender(glView, renderType);
		}
		return glRender;
	}

	public static void DestoryOpenglesRender() {
		if (glRender != null) {
			glRender.destory();
			glRender = null;
		}
	}
}
