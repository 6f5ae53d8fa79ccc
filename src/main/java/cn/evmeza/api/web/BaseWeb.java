/*
 * Shared HTTP layer that every module client in this package extends. request checks connectivity,
 * builds the URL from the module and method names, appends the session token and posts alternating
 * name/value pairs. It then hands the body to parseResponse, which unwraps the code/message/result
 * envelope or throws BizFailure. requestWithTokenMaunally uses a caller-supplied token instead,
 * and download returns the raw stream without parsing it.
 */
package cn.evmeza.api.web;

import android.annotation.SuppressLint;

import cn.allrun.android.utils.NetworkDetector;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.NetWorkNotAvailableException;
import cn.allrun.exception.OperationTimeOutException;
import cn.allrun.exception.ZYException;
import cn.allrun.http.Post;
import cn.evmeza.App;
import cn.evmeza.AppConfig;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

@SuppressLint("SimpleDateFormat")
public class BaseWeb {
	private static final String RESPONSE_RESULT = "result";
	private static final String RESPONSE_MESSAGE = "message";
	private static final String RESPONSE_ERROR = "error";
	private static final String RESPONSE_CODE = "code";

	/**
	 * Example: request("FileApi", "getAll", "company_id", 5) posts company_id=5 to API_URL +
	 * "/api/index.php/FileApi/getAll".
	 */
	protected static JsonElement request(String module, String method,
			Object... params) throws ZYException, BizFailure {

		// This check sits outside the try, so NetWorkNotAvailableException reaches the caller
		// unwrapped and nothing is sent.
		if (!NetworkDetector.isNetworkAvailable(App.getAppContext())) {
			throw new NetWorkNotAvailableException();
		}

		// Three params, for example, would leave a name without a value, so the call fails here
		// before anything is sent.
		if (params.length % 2 != 0) {
			throw new IllegalArgumentException("Invalid parameters count: "
					+ params.length);
		}

		Post post = new Post(buildRequestUrl(module, method));
        App.Logger.d("start city se rver url", buildRequestUrl(module,method));

        if (!module.equals("Oauth2") && !module.equals("TrustApp")) {
			// 不是这两个接口才需要加上access_token
			post.append("access_token",
					((App) App.getAppContext()).getAppSession().getToken());
			post.append("from", 2);
		}

		try {
			String jsonString = post.execute(params);
            App.Logger.e("response",jsonString);
			return parseResponse(jsonString);
		} catch (SocketTimeoutException se) {
		    App.Logger.e("request", "request exception", se);
			throw new OperationTimeOutException(se);
		} catch (BizFailure e) {
            App.Logger.e("request", "other request exception", e);
			throw e;
		} catch (IOException e) {
		    App.Logger.e("request", "request exception", e);
			throw new ZYException(e);
		} catch (JsonSyntaxException e) {
			throw e;
		} catch (Exception e) {
			App.Logger.e("request", "other request exception", e);
			throw new ZYException(e);
		}
	}

	/**
	 * Same flow as request, but the token comes from the caller. Timeouts are not logged, and
	 * since there is no JsonSyntaxException catch, malformed JSON ends up wrapped in ZYException.
	 */
	protected static JsonElement requestWithTokenMaunally(String module,
			String method, String token, Object... params) throws ZYException,
			BizFailure {

		if (!NetworkDetector.isNetworkAvailable(App.getAppContext())) {
			throw new NetWorkNotAvailableException();
		}

		if (params.length % 2 != 0) {
			throw new IllegalArgumentException("Invalid parameters count: "
					+ params.length);
		}

		Post post = new Post(buildRequestUrl(module, method));
        App.Logger.d("start city server url",buildRequestUrl(module,method));
		if (!module.equals("Oauth2") && !module.equals("TrustApp")) {
			// 不是这两个接口才需要加上access_token
			post.append("access_token", token);
			post.append("from", 2);
		}

		try {
			String jsonString = post.execute(params);
            App.Logger.e("response",jsonString);
			return parseResponse(jsonString);
		} catch (SocketTimeoutException se) {
			throw new OperationTimeOutException(se);
		} catch (BizFailure e) {
			App.Logger.e("request", "other request exception", e);
			throw e;
		} catch (IOException e) {
		    App.Logger.e("request", "request exception", e);
			throw new ZYException(e);
		} catch (Exception e) {
			App.Logger.e("request", "other request exception", e);
			throw new ZYException(e);
		}
	}

	/**
	 * No envelope check, no parity check and no from field happen here, and only Oauth2 skips the
	 * token. A RuntimeException from the transfer becomes a BizFailure carrying its message.
	 */
	public static InputStream download(String module, String method,
			Object... params) throws ZYException, BizFailure {

		if (!NetworkDetector.isNetworkAvailable(App.getAppContext())) {
			throw new NetWorkNotAvailableException();
		}

		Post post = new Post(buildRequestUrl(module, method));
        App.Logger.d("start city server url",buildRequestUrl(module,method));
		if (!module.equals("Oauth2")) {
			post.append("access_token",
					((App) App.getAppContext()).getAppSession().getToken());
		}

		try {
			return post.download(params);
		} catch (IOException e) {
		    App.Logger.e("request", "request exception", e);
			throw new ZYException(e);
		} catch (RuntimeException runtimeException) {
		    App.Logger.e("request", "request exception", runtimeException);
			throw new BizFailure(runtimeException.getMessage());
		} catch (Exception e) {
			App.Logger.e("request", "other request exception", e);
			throw new ZYException(e);
		}
	}

	/**
	 * Public, non-final and read on every buildRequestUrl call, so reassigning it redirects all
	 * later requests.
	 */
	public static String API_URL = "http://api.example";
	protected static String buildRequestUrl(String module, String method) {
		String format = String.format("/api/index.php/%s/%s", module, method);
		return API_URL + format;
	}

	/**
	 * 解析服务器返回的数据，出错时抛出BizFailure
	 */
	protected static JsonElement parseResponse(String response)
			throws ZYException, BizFailure {
		try {
			JsonElement resultElement;
			JsonParser jParser = new JsonParser();
			JsonObject jObject = jParser.parse(response).getAsJsonObject();
			// A body with "error" must also have "code"; otherwise the NullPointerException ends
			// up as a RuntimeException. Only the four listed codes that have a codeMsgMap entry
			// throw here, with the localized text and no code; other codes fall through to the
			// checks below.
			if (jObject.has("error")) {
				String code = jObject.get("code").getAsString();
				if (code.equals("10004") || code.equals("10005")
						|| code.equals("10007") || code.equals("10008")) {
					Integer msgId = AppConfig.CodeMsg.codeMsgMap.get(code);
					if (msgId != null) {
						throw new BizFailure(App.getAppContext().getString(
								msgId));
					}
				}
			}
			// A body without "code" is not an envelope and is returned whole.
			if (!jObject.has(RESPONSE_CODE)) {
				resultElement = jObject.getAsJsonObject();
			} else {
				String code = jObject.get(RESPONSE_CODE).getAsString();
				if (!code.equals("00000")) {
					String message = jObject.get(RESPONSE_MESSAGE)
							.getAsString();
                    App.Logger.d("start city server message", "code: " + code
                            + " message: " + message);
					// Both code groups behave the same. With a codeMsgMap entry,
					// {"code":"00002","message":"x"} throws BizFailure("00002", mapped text);
					// without one it reaches BizFailure("x") below, which carries no code.
					if (code.equals("00001") || code.equals("10004")
							|| code.equals("10005") || code.equals("10008")
							|| code.equals("00101") || code.equals("00102")
							|| code.equals("00103")) {
						Integer msgId = AppConfig.CodeMsg.codeMsgMap.get(code);
						if (msgId != null) {
							throw new BizFailure(code, App.getAppContext()
									.getString(msgId));
						}
					} else if (code.equals("00002") || code.equals("00004")
							|| code.equals("00005") || code.equals("00009")
							|| code.equals("00011") || code.equals("00012")||code.equals("00022")) {
						Integer msgId = AppConfig.CodeMsg.codeMsgMap.get(code);
						if (msgId != null) {
							throw new BizFailure(code, App.getAppContext()
									.getString(msgId));
						}
					}
					throw new BizFailure(message);
				} else {
					// get returns null when "result" is absent, so callers that call toString or
					// getAs on the result then throw NullPointerException.
					resultElement = jObject.get(RESPONSE_RESULT);
				}
			}

			return resultElement;
		} catch (Exception e) {
		    App.Logger.e("parseResponse", "parseResponse exception", e);
			if (e instanceof NullPointerException) {
				throw new RuntimeException(e);
			} else if (e instanceof JsonSyntaxException) {
				throw (JsonSyntaxException) e;
			} else if (e instanceof BizFailure) {
				throw (BizFailure) e;
			}
			throw new ZYException(e);
		}
	}

}
