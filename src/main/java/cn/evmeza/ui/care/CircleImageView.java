/*
 * Draws an ImageView cropped to a circle of radius min(width, height)/2 and, when border_width is
 * positive, a ring of border_color around it. The border attributes are read once in the
 * constructor. onDraw clips, lets ImageView draw, then strokes the ring outside the clip.
 */
package cn.evmeza.ui.care;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.evmeza.R;

/**
 * 圆形头像：图片裁成圆形，可带边框（属性 border_width、border_color）。
 */
public class CircleImageView extends ImageView {
	private int borderWidth = 0;
	private int borderColor = Color.WHITE;
	private final Path clipPath = new Path();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.WHITE);
		a.recycle();
		init();
	}

	private void init() {
		// CENTER_CROP fills the whole square, so the circular clip never shows empty corners.
		setScaleType(ScaleType.CENTER_CROP);
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		// Before layout the size is 0, so there is no circle to clip and the image is drawn
		// normally.
		if (radius <= 0) {
			super.onDraw(canvas);
			return;
		}
		clipPath.reset();
		// Example: a 100x100 view with a 4px border gives radius 50, and the image is clipped to
		// radius 46.
		clipPath.addCircle(cx, cy, radius - borderWidth, Path.Direction.CW);
		// Saving and restoring keeps the border from being clipped away along with the image.
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
		if (borderWidth > 0) {
			borderPaint.setColor(borderColor);
			borderPaint.setStrokeWidth(borderWidth);
			// The stroke is centred on its path, so radius 48 with width 4 fills 46 to 50, right
			// against the image edge.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}
}
