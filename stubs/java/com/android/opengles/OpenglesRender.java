// Stand-in for the vendor OpenGL video renderer (com.android.opengles): plain, renders nothing.
package com.android.opengles;

/** 渲染器替身：绑定到视图，不渲染；destory 后解除绑定 */
public class OpenglesRender {

	private OpenglesView view;

	public OpenglesRender(OpenglesView view, int renderType) {
		this.view = view;
	}

	public void destory() {
		view = null;
	}
}
