/*
 * Resolves the app's cache root and creates it, preferring external cache storage and falling back
 * to internal cache.
 */
package cn.evmeza.util;

import android.content.Context;

import cn.evmeza.App;

import java.io.File;

/**
 * 程序自己的文件目录。
 */
public class FileUtil {

	/**
	 * 程序的缓存根目录（压缩后的图片、录音、下载的附件都放在这里），不存在时创建。
	 * 优先用外部存储上的缓存目录，这样其他程序（查看附件、安装 apk）也能读取。
	 */
	public static String getAppRootCacheDir() {
		Context context = App.getAppContext();
		File dir = context.getExternalCacheDir();
		// getExternalCacheDir returns null when shared storage is not available, so internal cache
		// is used instead.
		if (dir == null) {
			dir = context.getCacheDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
