/*
 * Clips the inherited image drawing to a rounded rectangle when a radius is set, and can force a
 * square size through layout params.
 */
package cn.evmeza.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;

import cn.allrun.android.widget.AudioPlayingImageView;

/**
 * 圆角图片：setCorner 设圆角半径（dp），setImageSize 设宽高（px）。
 * 继承 AudioPlayingImageView，语音附件可用 init/show/hide 播放动画。
 */
public class RoundImageView extends AudioPlayingImageView {
	/**
	 * Radius in pixels; 0 means no clipping.
	 */
	private float cornerPx;
	private final Path clipPath = new Path();
	private final RectF rect = new RectF();

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 圆角半径，单位 dp */
	public void setCorner(int cornerDp) {
		// Example: 6dp at density 2 gives 12px; invalidate redraws with the new clip.
		this.cornerPx = cornerDp * getResources().getDisplayMetrics().density;
		invalidate();
	}

	/** 宽高都设为 size 像素 */
	public void setImageSize(int size) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Before the view is attached it may have no layout params, so new ones are made.
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(size, size);
		} else {
			lp.width = size;
			lp.height = size;
		}
		setLayoutParams(lp);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (cornerPx > 0) {
			// The path and rectangle are reused fields, rebuilt from the current size on each
			// draw, so size changes are followed without allocating.
			clipPath.reset();
			rect.set(0, 0, getWidth(), getHeight());
			clipPath.addRoundRect(rect, cornerPx, cornerPx, Path.Direction.CW);
			// save and restore confine the clip to the inherited drawing, so later drawing on the
			// same canvas is not clipped.
			canvas.save();
			canvas.clipPath(clipPath);
			super.onDraw(canvas);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	}
}
