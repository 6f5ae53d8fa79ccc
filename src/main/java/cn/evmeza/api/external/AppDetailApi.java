/*
 * Exposes device and app details to page scripts through JavascriptInterface methods. The values
 * are captured once in the constructor, and getAppInfo packs them into a JSON string.
 */
package cn.evmeza.api.external;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

import cn.allrun.android.utils.DeviceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDetailApi {
	public static final int VERSION = 1;
	public static final String SYSTEM_NAME = "sysname";
	public static final String PHONE_VERSION = "modelno";
	public static final String APP_VERSION = "appver";
	private String m_strSystemName;
	private String m_strSystemVersion;
	private String m_strAppVersion;
	private Context context;
	
	public AppDetailApi(Context context) {
		this.context = context;
		// Despite its name, m_strSystemName holds the device model, which getAppInfo reports under
		// "modelno".
		this.m_strSystemName = Build.MODEL;
		this.m_strSystemVersion = Build.VERSION.RELEASE;
		this.m_strAppVersion = DeviceUtil.getVesionName(this.context);
	}
	
	@JavascriptInterface
	public String getAppInfo() {
		JSONObject objectAppInfo = new JSONObject();
		try {
			// The release is appended directly, so release "9" gives "Android9".
			objectAppInfo.put(SYSTEM_NAME, "Android" + m_strSystemVersion);
			objectAppInfo.put(PHONE_VERSION, m_strSystemName);
			objectAppInfo.put(APP_VERSION, m_strAppVersion);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return objectAppInfo.toString();
	}
	
	@JavascriptInterface
	public int getApiVersion() {
		return VERSION;
	}
	
	@JavascriptInterface
	public String getSystemName() {
		return m_strSystemName;
	}
}
