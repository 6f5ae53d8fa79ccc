/*
 * Cuts the centered square out of an attachment bitmap and shrinks it to a thumbnail side of about
 * 80dp when it is larger.
 */
package cn.evmeza.util.ui.image;

import android.content.res.Resources;
import android.graphics.Bitmap;

/**
 * 附件图片的尺寸与裁剪
 */
public class ImageZoomUtil {

	/** 附件缩略图的边长（像素，约 80dp） */
	public static final int ATTACH_PIC_MAX_SIZE = (int) (80 * Resources.getSystem().getDisplayMetrics().density + 0.5f);

	/**
	 * 从中间裁出正方形，并缩放到 ATTACH_PIC_MAX_SIZE
	 */
	public static Bitmap clipImage(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int side = Math.min(w, h);
		// Example: 400×300 gives side 300 and offsets (50, 0). At density 2 the limit is (int)(160
		// + 0.5) = 160, so the square is then scaled to 160×160.
		Bitmap square = Bitmap.createBitmap(bitmap, (w - side) / 2, (h - side) / 2, side, side);
		// Squares no bigger than the limit are returned unscaled, so small pictures are never
		// enlarged.
		if (side <= ATTACH_PIC_MAX_SIZE) {
			return square;
		}
		return Bitmap.createScaledBitmap(square, ATTACH_PIC_MAX_SIZE, ATTACH_PIC_MAX_SIZE, true);
	}
}
