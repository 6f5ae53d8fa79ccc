/*
 * Lays out thumbnails of a post's pictures in a grid. setImagesData rebuilds one ImageView per
 * shown picture and fixes rows and columns. onMeasure sizes every cell and the total height from
 * them, and onLayout places each child by row and column. The full picture list is kept, so a tap
 * opens the viewer on all pictures, not only the first nine.
 */
package cn.evmeza.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.allrun.android.utils.DensityUtil;
import cn.evmeza.model.AttachPic;
import cn.evmeza.util.ui.ImageAct;
import cn.evmeza.util.ui.image.ImageHolder;

import java.util.ArrayList;

/**
 * 九宫格图片：最多 9 张缩略图，1 张时显示大一些，4 张时排成 2×2，其余每行 3 张。
 * 点击某张图打开 ImageAct（extras "index"、"pics"）。
 */
public class NineGridLayout extends ViewGroup {
	private static final int MAX_COUNT = 9;

	/**
	 * Held by reference; the click listeners read it on tap, so the viewer gets every picture,
	 * even those beyond MAX_COUNT.
	 */
	private ArrayList<AttachPic> images = new ArrayList<AttachPic>();
	private int gap;
	private int rows;
	private int columns;

	public NineGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Gap between cells in pixels, e.g. 8 at density 2.
		gap = DensityUtil.dip2px(context, 4);
	}

	public void setImagesData(ArrayList<AttachPic> pics) {
		// A null list means no pictures.
		images = pics == null ? new ArrayList<AttachPic>() : pics;
		removeAllViews();
		int count = Math.min(images.size(), MAX_COUNT);
		// With no pictures, rows stays 0, which gives a content height of 0.
		if (count == 0) {
			rows = 0;
			columns = 0;
			requestLayout();
			return;
		}
		// Examples: 4 gives 2 columns and 2 rows; 5 gives 3 columns and (5+2)/3 = 2 rows; 2 gives
		// 2 columns and 1 row.
		if (count == 4) {
			columns = 2;
		} else {
			columns = Math.min(count, 3);
		}
		rows = (count + columns - 1) / columns;
		for (int i = 0; i < count; i++) {
			// Copied into a final local so each listener keeps its own index.
			final int index = i;
			ImageView iv = new ImageView(getContext());
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getContext(), ImageAct.class);
					i.putExtra("index", index);
					i.putParcelableArrayListExtra("pics", images);
					getContext().startActivity(i);
				}
			});
			ImageHolder.setThumbImage(iv, images.get(i).getThumbMiddleUrl());
			addView(iv);
		}
		requestLayout();
	}

	/** 每格边长：一张图时占 2/3 宽，否则按 3 列分 */
	private int cellSize(int width) {
		// Relies on setImagesData having added exactly one child per shown picture.
		if (getChildCount() == 1) {
			return width * 2 / 3;
		}
		// Cells are a third of the width minus two gaps, even with 2 columns, so a 2×2 grid fills
		// about two thirds of the width. Example: width 300 and gap 8 give (300−16)/3 = 94.
		return (width - gap * 2) / 3;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// An unspecified width arrives as 0; the screen width is used instead so cells still get a
		// size.
		if (width <= 0) {
			width = getResources().getDisplayMetrics().widthPixels;
		}
		int cell = cellSize(width);
		int childSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childSpec, childSpec);
		}
		// Example: 2 rows of 94 with a gap of 8 give 196, to which the vertical padding is added.
		int height = rows == 0 ? 0 : rows * cell + (rows - 1) * gap;
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height + getPaddingTop() + getPaddingBottom());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l - getPaddingLeft() - getPaddingRight();
		int cell = cellSize(width);
		for (int i = 0; i < getChildCount(); i++) {
			// columns is non-zero here, because children exist only after setImagesData has set
			// it.
			int row = i / columns;
			int column = i % columns;
			int left = getPaddingLeft() + column * (cell + gap);
			int top = getPaddingTop() + row * (cell + gap);
			getChildAt(i).layout(left, top, left + cell, top + cell);
		}
	}
}
