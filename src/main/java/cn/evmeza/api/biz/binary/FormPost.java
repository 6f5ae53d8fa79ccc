/*
 * Sends a multipart/form-data POST with HttpURLConnection and returns the response body as UTF-8
 * text. post first builds the whole body in memory: one text part per parameter, then an optional
 * file part, then the closing boundary. It then sends that body with a fixed length and reads
 * either the normal stream or the error stream. readText drains the chosen stream.
 */
package cn.evmeza.api.biz.binary;

import cn.allrun.exception.OperationTimeOutException;
import cn.allrun.exception.ZYException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * 以 multipart/form-data 方式 POST：每个参数一个文本部分，再加一个文件部分，返回响应正文。
 */
public class FormPost {

	private static final String CHARSET = "UTF-8";
	private static final String CRLF = "\r\n";
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 60 * 1000;

	/**
	 * 超时抛 OperationTimeOutException，其他 IO 错误包装成 ZYException。文件流发送后关闭。
	 */
	public static String post(String url, Map<String, String> params, FormFile file) throws ZYException {
		// A random UUID with its dashes removed makes the boundary unlikely to appear inside any
		// part's content, where it would end the part early.
		String boundary = "----EvmezaFormBoundary" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			// 先在内存中拼好请求体，以固定长度发送
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				// 文本参数
				if (params != null) {
					for (Map.Entry<String, String> entry : params.entrySet()) {
						StringBuilder sb = new StringBuilder();
						sb.append("--").append(boundary).append(CRLF);
						sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(CRLF);
						sb.append("Content-Type: text/plain; charset=").append(CHARSET).append(CRLF);
						sb.append(CRLF);
						// A null value is sent as an empty part rather than as the text null.
						sb.append(entry.getValue() == null ? "" : entry.getValue()).append(CRLF);
						out.write(sb.toString().getBytes(CHARSET));
					}
				}
				// 文件部分
				if (file != null) {
					StringBuilder sb = new StringBuilder();
					sb.append("--").append(boundary).append(CRLF);
					sb.append("Content-Disposition: form-data; name=\"").append(file.getPartName())
							.append("\"; filename=\"").append(file.getFileName()).append("\"").append(CRLF);
					sb.append("Content-Type: ").append(file.getContentType()).append(CRLF);
					sb.append(CRLF);
					out.write(sb.toString().getBytes(CHARSET));
					InputStream in = file.getData();
					// With no data stream the part is sent with empty content. The stream is
					// closed even when copying fails, so callers cannot read it again afterwards.
					if (in != null) {
						try {
							byte[] buf = new byte[8192];
							int n;
							while ((n = in.read(buf)) != -1) {
								out.write(buf, 0, n);
							}
						} finally {
							in.close();
						}
					}
					// This CRLF separates the file bytes from the next boundary line.
					out.write(CRLF.getBytes(CHARSET));
				}
				// The closing boundary ends with two dashes. With no params and no file, the body
				// is only this line.
				out.write(("--" + boundary + "--" + CRLF).getBytes(CHARSET));
			} finally {
				out.close();
			}
			byte[] body = out.toByteArray();
			// Fixed-length mode needs the exact byte count before anything is written, which is
			// why the body is fully buffered first. It sends a Content-Length header instead of
			// chunking.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			try {
				os.write(body);
				os.flush();
			} finally {
				os.close();
			}

			int status = conn.getResponseCode();
			// Status 400 and above is read from the error stream, so an error response's body is
			// returned as text just like a success. A missing stream becomes an IOException, which
			// is wrapped below.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null) {
				throw new IOException("HTTP " + status + " " + url);
			}
			try {
				return readText(in);
			} finally {
				in.close();
			}
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is an IOException, so this catch must stay before the general
			// one or timeouts would turn into ZYException.
			throw new OperationTimeOutException(e);
		} catch (IOException e) {
			throw new ZYException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads to the end of the stream and decodes all the bytes at once, so multibyte UTF-8
	 * characters split across reads stay intact.
	 */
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
