/*
 * Central place for server addresses and for settings kept in one global SharedPreferences file
 * that is shared by all users. The address fields are mutable statics, so other code can replace
 * them at runtime. The preference accessors go through pref() on every call. Every write uses
 * commit, which is synchronous and blocks the caller until the file is written. Nested classes
 * hold an intent extra key, a failure toast and the server error-code table.
 */
package cn.evmeza;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/** 全局配置：登录前就要用到的设置存在全局 SharedPreferences（不按用户分） */
public class AppConfig {

	/** MQTT 服务器地址（host:port），登录成功后保存 */
	public static String MQTT_SERVER = "mqtt.example:1883";

	/** 各区学校列表（JSON 数组，City） */
	public static String SCHOOL_HEADER_URL = "http://header.school-portal.example/header.txt";

	/**
	 * Evaluated once, when AppConfig is first loaded; later changes to external storage are not
	 * reflected.
	 */
	public static final String EXT_STORAGE_ROOT = Environment.getExternalStorageDirectory().getPath();
	public static final String NEW_VERSION_APK_URL = "http://download.example/evmeza/EvmeZa.apk";
	/** 每日提示，一天取一次 */
	public static String PROMPT_TEXT_URL = "http://download.example/evmeza/prompt.txt";
	public static final String LIVE_APK_URL = "http://download.example/evmeza/live.apk";
	public static final String APK_NAME_FOR_LIVE = "live.apk";
	/** 网页服务器（班级空间） */
	public static String LOAD_URL = "http://load.school.example";
	public static final String ROOT_WEBVIEW_FUNCTION = "/space/index.php?uid=";
	/** 上传文件的下载地址前缀，后接七牛 key */
	public static String SERVER_STORAGE_UPLOAD_URL = "http://api.example/uploads/";
	/** 七牛表单上传地址 */
	public static String QINIU_UPLOAD_URL = "http://upload.example/";
	public static String BOOK_CITY = "http://book.example/city/";
	/** 应用下载二维码图片（我的 → 二维码） */
	public static String ANDROID_TWO_DIMENSION_CODE_PARENT = "http://api.example/qrcode/parent/";
	public static String CARE_CAMPUS_ACTIVITY_LOGO_URL = "http://api.example/uploads/activity/logo/";
	/** 成长相册的播放页所在的站点（相册预览、分享的地址） */
	public static String ALBUM_URL = "http://album.example";
	public static String CARE_CAMPUS_ACTIVITY_VIDEO_URL = "http://api.example/uploads/activity/video/";

	/** 官方组织 */
	public static final int OFFICIAL_ORG_ID = 1;

	private static final String PREF_NAME = "app_config";
	private static final String MQTT = "mqtt";
	private static final String PASSWORD = "password";
	private static final String CITY_NAME = "city_name";
	private static final String ZONE_NAME = "zone_name";
	private static final String AREA_NAME = "area_name";
	private static final String SCH_ID = "sch_id";
	private static final String PROMPT_DATE = "prompt_date";

	private static SharedPreferences pref() {
		// Looks the preferences up through the application context on each call, so it needs
		// App.attachBaseContext to have run.
		return App.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private static void put(String key, String value) {
		// commit rather than apply, so the value is on disk when this returns; its boolean result
		// is discarded.
		pref().edit().putString(key, value).commit();
	}

	public static String getMqtt() {
		// The string getters return an empty string, never null, when nothing was saved, so
		// callers check emptiness.
		return pref().getString(MQTT, "");
	}

	public static void setMqtt(String mqtt) {
		put(MQTT, mqtt);
	}

	/** 登录密码明文，调用方自己做 MD5 */
	public static String getPassword() {
		return pref().getString(PASSWORD, "");
	}

	public static void setPassword(String password) {
		put(PASSWORD, password);
	}

	public static String getCityName() {
		return pref().getString(CITY_NAME, "");
	}

	public static void setCityName(String cityName) {
		put(CITY_NAME, cityName);
	}

	public static String getZoneName() {
		return pref().getString(ZONE_NAME, "");
	}

	public static void setZoneName(String zoneName) {
		put(ZONE_NAME, zoneName);
	}

	/** 市-区-学校 */
	public static String getAreaName() {
		return pref().getString(AREA_NAME, "");
	}

	public static void setAreaName(String areaName) {
		put(AREA_NAME, areaName);
	}

	public static int getSch_id() {
		// 0 when no school has been saved.
		return pref().getInt(SCH_ID, 0);
	}

	public static void setSch_id(int schId) {
		// Written directly as an int because put only handles strings.
		pref().edit().putInt(SCH_ID, schId).commit();
	}

	/** yyyyMMdd */
	public static String getPromptDate() {
		// Empty until savePromptDate is first called.
		return pref().getString(PROMPT_DATE, "");
	}

	public static void savePromptDate(String date) {
		put(PROMPT_DATE, date);
	}

	public static class ActionCode {
		public static final String ACTION_KEY = "action_code";
	}

	public static class ErrorCode {
		public static void toastForError(Context context, int errcode) {
			// Shows the generic failure text with the code appended, e.g. errcode 7 gives that
			// text followed by "(7)".
			Toast.makeText(context, context.getString(R.string.opreation_failure) + "(" + errcode + ")",
					Toast.LENGTH_LONG).show();
		}
	}

	/** 服务器错误码 -> 提示文字 */
	public static class CodeMsg {
		/**
		 * Keys are five-digit strings, so a lookup must use the exact text including leading
		 * zeros; an unknown code gives null from get. Several codes share one message.
		 */
		public static final Map<String, Integer> codeMsgMap = new HashMap<String, Integer>();
		static {
			codeMsgMap.put("00001", R.string.msg_account_not_exists);
			codeMsgMap.put("00002", R.string.msg_error_password);
			codeMsgMap.put("00004", R.string.msg_user_not_init);
			codeMsgMap.put("00005", R.string.msg_limit_access);
			codeMsgMap.put("00009", R.string.msg_account_error);
			codeMsgMap.put("00011", R.string.msg_user_twi_teacher_type);
			codeMsgMap.put("00012", R.string.msg_user_twi_student_type);
			codeMsgMap.put("00022", R.string.msg_account_not_school);
			codeMsgMap.put("00101", R.string.msg_email_occupied);
			codeMsgMap.put("00102", R.string.msg_org_name_occupied);
			codeMsgMap.put("00103", R.string.msg_phone_number_exists);
			codeMsgMap.put("10004", R.string.auth_expire);
			codeMsgMap.put("10005", R.string.auth_failure);
			codeMsgMap.put("10007", R.string.auth_expire);
			codeMsgMap.put("10008", R.string.auth_failure);
		}
	}
}
