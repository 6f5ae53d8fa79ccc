// Stand-in for the maker's shared library (cn.allrun): written from this app's callers.
package cn.allrun.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** 图片压缩：按比例缩小后再按 JPEG 压缩 */
public class Compress {

	/** 上传用的最长边 */
	private static final int UPLOAD_MAX_SIDE = 1280;
	/** 界面预览用的最长边 */
	private static final int PREVIEW_MAX_SIDE = 800;
	private static final int JPEG_QUALITY = 80;

	/**
	 * 压缩图片用于上传（按 EXIF 方向转正），返回 JPEG 数据流。
	 * 不是图片的文件原样返回其内容；文件不可读时抛 IllegalArgumentException。
	 */
	public static InputStream compressPic(File file) {
		Bitmap bitmap = decodeRotated(file, UPLOAD_MAX_SIDE);
		if (bitmap != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bos);
			bitmap.recycle();
			return new ByteArrayInputStream(bos.toByteArray());
		}
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot read " + file, e);
		}
	}

	/** 缩小后的图片，解码失败返回 null */
	public static Bitmap compressPicToBitmap(File file) {
		return decode(file, PREVIEW_MAX_SIDE);
	}

	/** 缩小并按 EXIF 方向转正的图片，解码失败返回 null */
	public static Bitmap compressPicToRotatedBitmap(File file) {
		return decodeRotated(file, PREVIEW_MAX_SIDE);
	}

	private static Bitmap decode(File file, int maxSide) {
		if (file == null || !file.isFile()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		int sample = 1;
		if (opts.outWidth > 0 && opts.outHeight > 0) {
			int longest = Math.max(opts.outWidth, opts.outHeight);
			while (longest / (sample * 2) >= maxSide) {
				sample *= 2;
			}
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
	}

	private static Bitmap decodeRotated(File file, int maxSide) {
		Bitmap bitmap = decode(file, maxSide);
		if (bitmap == null) {
			return null;
		}
		int degree = readDegree(file);
		if (degree == 0) {
			return bitmap;
		}
		Matrix m = new Matrix();
		m.postRotate(degree);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	private static int readDegree(File file) {
		try {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (o) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}
}
