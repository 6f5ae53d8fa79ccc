// Stand-in for the maker's shared library (cn.allrun): written from this app's callers.
package cn.allrun.http;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 以 application/x-www-form-urlencoded (UTF-8) 方式 POST 表单。
 * 先发 append 的固定参数，再发 execute/download 传入的键值对；null 值发空串。
 */
public class Post {

	private static final String CHARSET = "UTF-8";
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	private final String url;
	private final List<Object[]> params = new ArrayList<Object[]>();

	public Post(String url) {
		this.url = url;
	}

	public void append(String key, Object value) {
		params.add(new Object[] { key, value });
	}

	/** 发送请求并返回响应正文；超时抛 SocketTimeoutException */
	public String execute(Object... kv) throws IOException {
		HttpURLConnection conn = open(kv);
		try {
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null) {
				throw new IOException("HTTP " + status + " " + url);
			}
			try {
				return readText(in);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/** 发送请求并返回响应正文的流，调用者负责关闭 */
	public InputStream download(Object... kv) throws IOException {
		final HttpURLConnection conn = open(kv);
		int status = conn.getResponseCode();
		if (status >= 400) {
			conn.disconnect();
			throw new IOException("HTTP " + status + " " + url);
		}
		return new FilterInputStream(conn.getInputStream()) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					conn.disconnect();
				}
			}
		};
	}

	private HttpURLConnection open(Object... kv) throws IOException {
		if (kv.length % 2 != 0) {
			throw new IllegalArgumentException("Invalid parameters count: " + kv.length);
		}
		byte[] body = buildBody(kv).getBytes(CHARSET);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream out = conn.getOutputStream();
		try {
			out.write(body);
			out.flush();
		} finally {
			out.close();
		}
		return conn;
	}

	private String buildBody(Object... kv) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Object[] p : params) {
			appendPair(sb, p[0], p[1]);
		}
		for (int i = 0; i < kv.length; i += 2) {
			appendPair(sb, kv[i], kv[i + 1]);
		}
		return sb.toString();
	}

	private static void appendPair(StringBuilder sb, Object key, Object value) throws IOException {
		if (sb.length() > 0) {
			sb.append('&');
		}
		sb.append(URLEncoder.encode(String.valueOf(key), CHARSET));
		sb.append('=');
		sb.append(URLEncoder.encode(value == null ? "" : String.valueOf(value), CHARSET));
	}

	private static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		return new String(bos.toByteArray(), CHARSET);
	}
}
