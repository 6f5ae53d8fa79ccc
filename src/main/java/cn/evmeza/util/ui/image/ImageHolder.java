/*
 * Picks the placeholder for each kind of picture and hands the load to the shared
 * universal-image-loader set up in ImageLoader. Every entry first turns a blank URL into null, so
 * the loader's empty-URI case shows the placeholder instead of trying to fetch.
 */
package cn.evmeza.util.ui.image;

import android.widget.ImageView;

import cn.evmeza.R;

/**
 * 头像、缩略图、原图的显示
 */
public class ImageHolder {

	public static void setAvatar(ImageView imageView, String url) {
		setAvatar(imageView, url, R.drawable.default_avatar);
	}

	/**
	 * @param defaultRes 加载中、地址为空或加载失败时显示的图片
	 */
	public static void setAvatar(ImageView imageView, String url, int defaultRes) {
		ImageLoader.uil(imageView.getContext()).displayImage(emptyToNull(url), imageView, ImageLoader.options(defaultRes));
	}

	public static void setThumbImage(ImageView imageView, String url) {
		ImageLoader.uil(imageView.getContext()).displayImage(emptyToNull(url), imageView,
				ImageLoader.options(R.drawable.default_attach_image));
	}

	public static void setOriginalImage(ImageView imageView, String url) {
		ImageLoader.getInstance().loadOriginalImage(emptyToNull(url), imageView);
	}

	/**
	 * Whitespace-only counts as empty, e.g. "  " gives null; a non-blank URL is returned
	 * untrimmed.
	 */
	private static String emptyToNull(String url) {
		return url == null || url.trim().length() == 0 ? null : url;
	}
}
