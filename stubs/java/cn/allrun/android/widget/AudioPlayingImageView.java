// Stand-in for the maker's shared library (cn.allrun): written from this app's callers.
package cn.allrun.android.widget;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 语音播放图标：show() 播放动画（图片为动画时），hide() 停止并回到第一帧。
 * init 设定声波方向，RTL 时左右镜像。
 */
public class AudioPlayingImageView extends ImageView {

	/** 声波从左向右 */
	public static final int LTR = 0;
	/** 声波从右向左 */
	public static final int RTL = 1;

	protected int direction = LTR;

	public AudioPlayingImageView(Context context) {
		super(context);
	}

	public AudioPlayingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(int direction) {
		this.direction = direction;
		setScaleX(direction == RTL ? -1f : 1f);
		hide();
	}

	/** 开始播放动画 */
	public void show() {
		Drawable d = getDrawable();
		if (d instanceof Animatable) {
			((Animatable) d).start();
		}
	}

	/** 停止播放动画 */
	public void hide() {
		Drawable d = getDrawable();
		if (d instanceof Animatable) {
			((Animatable) d).stop();
		}
		if (d instanceof AnimationDrawable) {
			((AnimationDrawable) d).selectDrawable(0);
		}
	}
}
