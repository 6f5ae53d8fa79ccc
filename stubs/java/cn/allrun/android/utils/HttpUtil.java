// Stand-in for the maker's shared library (cn.allrun): written from this app's callers.
package cn.allrun.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 文件下载 */
public class HttpUtil {

	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	/** 下载进度回调 */
	public interface IDownloadCallback {
		void onProgress(long currentSize, long totalSize);
	}

	/** 把流的内容保存到文件（不关闭传入的流） */
	public static void downloadFile(InputStream is, File file) throws IOException {
		copy(is, file, -1, null);
	}

	public static void downloadFile(String url, File file) throws IOException {
		downloadFile(url, file, null);
	}

	/** GET 下载 url 到文件；callback 不为 null 时报告进度，结束时报告 (总量, 总量) */
	public static void downloadFile(String url, File file, IDownloadCallback callback) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		try {
			int status = conn.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				copy(in, file, conn.getContentLength(), callback);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private static void copy(InputStream in, File file, long total, IDownloadCallback callback) throws IOException {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(file);
		long current = 0;
		int lastPercent = -1;
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				current += n;
				// 只在百分比变化时回调，避免过于频繁
				if (callback != null && total > 0 && current < total) {
					int percent = (int) (current * 100 / total);
					if (percent != lastPercent) {
						lastPercent = percent;
						callback.onProgress(current, total);
					}
				}
			}
			out.flush();
		} finally {
			out.close();
		}
		if (callback != null) {
			callback.onProgress(current, current);
		}
	}
}
