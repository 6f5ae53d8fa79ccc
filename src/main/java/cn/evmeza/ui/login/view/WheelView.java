/*
 * Draws a vertical picker from a WheelAdapter and turns vertical drags into item changes. Touch
 * moves feed scrollBy, which builds up a pixel offset and steps currentItem each time the offset
 * passes one row height. onDraw lays the rows out around the centre from currentItem plus that
 * offset. On release the offset is snapped to the nearest row and cleared. setAdapter resets the
 * position to the first item, and setCurrentItem accepts only indexes inside the adapter's range.
 */
package cn.evmeza.ui.login.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滚轮选择器：竖直显示 visibleItems 行，中间一行为当前项；上下拖动滚动，松手后停在最近的一项。
 */
public class WheelView extends View {
	private static final int DEFAULT_VISIBLE_ITEMS = 5;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;
	/** 拖动中的偏移（像素），正值表示向下拖 */
	private float scrollOffset = 0;
	private float lastY;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	/**
	 * Row height is fixed at construction as 2.2 times the converted text size; a text size of 18
	 * px, for example, gives (int) 39.6 = 39 px.
	 */
	private final int itemHeight;


	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
		textPaint.setTextSize(textSize);
		textPaint.setColor(0xFF888888);
		textPaint.setTextAlign(Paint.Align.CENTER);
		currentPaint.setTextSize(textSize);
		currentPaint.setColor(0xFF222222);
		currentPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(0xFFCCCCCC);
		itemHeight = (int) (textSize * 2.2f);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		currentItem = 0;
		scrollOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		// Zero or negative counts fall back to 5 rows, because the measured height is the row
		// count times itemHeight.
		visibleItems = count > 0 ? count : DEFAULT_VISIBLE_ITEMS;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** 超出范围的下标被忽略 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		if (index < 0 || index >= adapter.getItemsCount()) {
			return;
		}
		if (index != currentItem) {
			currentItem = index;
			scrollOffset = 0;
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for exactly visibleItems rows plus padding, and the parent's height spec may cap or
		// override this; for example, 5 rows of 39 px with no padding request 195 px.
		int height = resolveSize(itemHeight * visibleItems + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// With no width constraint the suggested minimum width is used instead of the spec size.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = getSuggestedMinimumWidth();
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		float centerX = getWidth() / 2f;
		// 中间一行的上下分隔线
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
		if (adapter == null) {
			return;
		}
		int count = adapter.getItemsCount();
		// One extra row is drawn beyond each half so that rows sliding in during a drag are
		// already painted; with 5 visible rows, i runs from -3 to 3.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			// Each row sits a whole number of rows from the centre, shifted by the live drag
			// offset.
			float y = centerY + i * itemHeight + scrollOffset;
			// The centre row keeps the dark paint only while it has been dragged less than half a
			// row away.
			Paint paint = (i == 0 && Math.abs(scrollOffset) < itemHeight / 2f) ? currentPaint : textPaint;
			// Moves the baseline by half of ascent plus descent so the glyphs are centred
			// vertically on y.
			float baseline = y - (paint.descent() + paint.ascent()) / 2f;
			canvas.drawText(text, centerX, baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || adapter == null || adapter.getItemsCount() == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			if (getParent() != null) {
				// Stops scrolling parents from taking over the vertical drag once it has started
				// here.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Applies only the change since the previous event, so each MOVE adds its own delta.
			scrollBy(event.getY() - lastY);
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 停在最近的一项
			if (Math.abs(scrollOffset) > itemHeight / 2f) {
				scrollBy(scrollOffset > 0 ? itemHeight - scrollOffset : -itemHeight - scrollOffset);
			}
			scrollOffset = 0;
			invalidate();
			break;
		}
		return true;
	}

	/** 按像素滚动；每滚过一行高度当前项前进或后退一项，到头即停 */
	private void scrollBy(float dy) {
		// Adding the delta first and then looping lets one fast move cross several rows. With 40
		// px rows, offset 0 and dy 95 at item 5, the offset goes to 95, then 55 at item 4, then 15
		// at item 3.
		scrollOffset += dy;
		int count = adapter.getItemsCount();
		while (scrollOffset >= itemHeight && currentItem > 0) {
			scrollOffset -= itemHeight;
			currentItem--;
		}
		while (scrollOffset <= -itemHeight && currentItem < count - 1) {
			scrollOffset += itemHeight;
			currentItem++;
		}
		// 到达两端时不再越界
		if (currentItem == 0 && scrollOffset > 0) {
			// At the first item a downward pull is capped at half a row, which also stops the
			// release snap from stepping past the end.
			scrollOffset = Math.min(scrollOffset, itemHeight / 2f);
		}
		if (currentItem == count - 1 && scrollOffset < 0) {
			// The same cap applies to an upward pull at the last item.
			scrollOffset = Math.max(scrollOffset, -itemHeight / 2f);
		}
		invalidate();
	}
}
