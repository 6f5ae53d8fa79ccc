/*
 * Holds one app tile of the discovery page. It is either built from a server JSON object or
 * created empty and filled through setters. The JSON constructor reads the content, name, icon and
 * type, but never titlePicture, which is only set through setTitlePicture. A JSON failure is
 * logged together with the offending object and then rethrown, so the caller still decides what to
 * do with a bad entry.
 */
package cn.evmeza.model;

import cn.allrun.model.BaseModel;
import cn.evmeza.util.BuildModelDebugUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发现页的一个应用。appType：0 本地应用（appContent 为 AppName 中的名字），1 网页（appContent 为网址），
 * 3 补齐表格的空格子。titlePicture 为顶部轮播图的 drawable id。
 */
public class FindAppService extends BaseModel {

	/** 本地应用的名字（appContent） */
	public static final class AppName {
		public static final String albumpicture = "albumpicture";
		public static final String growup = "growup";
		public static final String habit = "habit";
		public static final String makerspace = "makerspace";
		public static final String read = "read";
		public static final String showedu = "showedu";
		public static final String space = "space";
	}

	private String appName;
	private String appIcon;
	private int appType;
	private String appContent;
	private int titlePicture;

	public FindAppService() {
	}

	/**
	 * app_content 必须有；app_name、app_icon 缺省为 ""，app_type 缺省为 0。
	 */
	public FindAppService(JSONObject json) throws JSONException {
		try {
			// getString throws when app_content is absent, which aborts the whole object; the
			// other keys use opt methods and fall back to their defaults.
			appContent = json.getString("app_content");
			appName = json.optString("app_name", "");
			appIcon = json.optString("app_icon", "");
			appType = json.optInt("app_type");
		} catch (JSONException e) {
			BuildModelDebugUtil.Debug(getClass(), json, e);
			throw e;
		}
	}

	public String getAppName() {
		return appName;
	}

	public String getAppIcon() {
		return appIcon;
	}

	public int getAppType() {
		return appType;
	}

	public void setAppType(int appType) {
		this.appType = appType;
	}

	public String getAppContent() {
		return appContent;
	}

	public void setAppContent(String appContent) {
		this.appContent = appContent;
	}

	public int getTitlePicture() {
		return titlePicture;
	}

	public void setTitlePicture(int titlePicture) {
		this.titlePicture = titlePicture;
	}
}
