/*
 * Gives the inherited AudioPlayingImageView a drawn speaker-and-waves icon when no image was set
 * in the layout. The drawable implements Animatable and Runnable: start() drops to one wave and
 * reschedules itself every 300 ms. Each run cycles the wave count, and stop() cancels the pending
 * callback and redraws all three waves.
 */
package cn.evmeza.ui.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;

import cn.allrun.android.widget.AudioPlayingImageView;

/**
 * 微博、作业里的语音附件图标：一个小喇叭加三道声波。
 * show() 时声波逐道闪动表示正在播放，hide() 时停下并显示全部声波。
 */
public class AudioPlayingWeiboImageView extends AudioPlayingImageView {

	public AudioPlayingWeiboImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A drawable from the layout attributes takes priority; the wave drawable is only a
		// default.
		if (getDrawable() == null) {
			setImageDrawable(new VoiceWaveDrawable(context.getResources().getDisplayMetrics().density));
		}
	}

	/** 声波图标，实现 Animatable 以便 show()/hide() 控制动画 */
	private static class VoiceWaveDrawable extends Drawable implements Animatable, Runnable {
		/**
		 * Milliseconds between animation steps.
		 */
		private static final long FRAME_DURATION = 300;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float density;
		private final RectF arcRect = new RectF();
		private boolean running;
		/** 当前显示的声波道数 1..3 */
		private int waves = 3;

		VoiceWaveDrawable(float density) {
			this.density = density;
			paint.setColor(0xFF5B9BD5);
			paint.setStrokeWidth(2 * density);
			paint.setStrokeCap(Paint.Cap.ROUND);
		}

		@Override
		public void draw(Canvas canvas) {
			android.graphics.Rect b = getBounds();
			float cy = b.exactCenterY();
			// Sizes scale from the shorter side. At the intrinsic 36×30 dp and density 2, the
			// bounds are 72×60 px and unit is 10 px. The dot sits 12 px from the left with radius
			// 6 px, and the arc radii are 19, 30 and 41 px.
			float unit = Math.min(b.width(), b.height()) / 6f;
			// 喇叭
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(b.left + unit * 1.2f, cy, unit * 0.6f, paint);
			// 声波
			paint.setStyle(Paint.Style.STROKE);
			for (int i = 1; i <= waves; i++) {
				float r = unit * (0.8f + i * 1.1f);
				arcRect.set(b.left + unit * 1.2f - r, cy - r, b.left + unit * 1.2f + r, cy + r);
				// Each arc spans 90 degrees centred on the positive x axis, so the waves open to
				// the right of the dot.
				canvas.drawArc(arcRect, -45, 90, false, paint);
			}
		}

		@Override
		public int getIntrinsicWidth() {
			return (int) (36 * density);
		}

		@Override
		public int getIntrinsicHeight() {
			return (int) (30 * density);
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
			invalidateSelf();
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			paint.setColorFilter(colorFilter);
			invalidateSelf();
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void start() {
			// Calls to start() while already running are ignored, so only one callback chain is
			// ever scheduled.
			if (!running) {
				running = true;
				waves = 1;
				invalidateSelf();
				scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DURATION);
			}
		}

		@Override
		public void stop() {
			running = false;
			// Removing the pending callback ends the chain, and waves goes back to 3 so a stopped
			// icon shows the full set.
			unscheduleSelf(this);
			waves = 3;
			invalidateSelf();
		}

		@Override
		public boolean isRunning() {
			return running;
		}

		@Override
		public void run() {
			// This guards against a callback that was already dispatched when stop() ran.
			if (!running) {
				return;
			}
			// Steps from 1 to 2, 2 to 3 and 3 back to 1.
			waves = waves % 3 + 1;
			invalidateSelf();
			scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DURATION);
		}
	}
}
