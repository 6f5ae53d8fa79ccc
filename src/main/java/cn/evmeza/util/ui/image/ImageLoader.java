/*
 * Wraps universal-image-loader. uil lazily initializes the library's global loader with its
 * default configuration on first use. options builds display settings that show one drawable while
 * loading, for an empty URI and on failure. loadOriginalImage combines the two with a transparent
 * placeholder. The wrapper instance holds no state; only the library's own singleton is shared.
 */
package cn.evmeza.util.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import cn.evmeza.R;

/**
 * 图片加载：包装 universal-image-loader，第一次使用时用默认配置初始化。
 */
public class ImageLoader {

	private static ImageLoader instance;

	private ImageLoader() {
	}

	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	/**
	 * 确保 universal-image-loader 已初始化（应用里别处直接调用它的 getInstance 时也用得上）
	 */
	static com.nostra13.universalimageloader.core.ImageLoader uil(Context context) {
		com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		if (!loader.isInited()) {
			// The application context is passed, so the global configuration does not keep the
			// calling screen's context.
			loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		return loader;
	}

	static DisplayImageOptions options(int defaultRes) {
		// The same drawable covers loading, empty URI and failure. Memory and disk caching let a
		// repeat display of a URL skip the download. RGB_565 stores 2 bytes per pixel instead of 4
		// and drops transparency.
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultRes)
				.showImageForEmptyUri(defaultRes)
				.showImageOnFail(defaultRes)
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * 加载原图（不压缩成缩略图）
	 */
	public void loadOriginalImage(String url, ImageView imageView) {
		uil(imageView.getContext()).displayImage(url, imageView, options(R.drawable.transparent_image));
	}
}
