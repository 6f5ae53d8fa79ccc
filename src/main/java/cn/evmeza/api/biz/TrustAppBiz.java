/*
 * Calls the registration endpoints that work before login and adapts their replies. Some replies
 * are returned as raw text, one is parsed into SchoolInfo models and one into an integer code.
 * toText flattens a JsonElement into a string: primitives lose their JSON quotes, while objects
 * and arrays keep their JSON form. None of these methods read the current user, so they can run
 * without a session.
 */
package cn.evmeza.api.biz;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.api.web.TrustAppWeb;
import cn.evmeza.model.SchoolInfo;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册相关（TrustApp，不带 access_token）：短信验证码、注册、邀请码、可选学校。
 */
public class TrustAppBiz extends BaseBiz {

	/**
	 * 给手机号发送注册验证码，返回服务器回复的文本（界面不读）
	 */
	public static String sendMobileVerify(String phone) throws BizFailure, ZYException {
		JsonElement element = TrustAppWeb.sendMobileVerify(phone);
		// A JSON string reply "ok" becomes ok, while {"errcode":0} stays as that JSON text.
		return toText(element);
	}

	/**
	 * 家长注册（apply_type 0 为选择学校班级注册，1 为申请注册），返回带 errcode 的回复文本
	 */
	public static String register(String school_code, String school_id, String school_name, String class_code,
			String class_id, String class_name, String student_name, String parent_name, String mobile, int sex,
			String verify, int apply_type, String teacher_name, int student_sex, String studentidcard)
			throws BizFailure, ZYException {
		return TrustAppWeb.register(school_code, school_id, school_name, class_code, class_id, class_name,
				student_name, parent_name, mobile, sex, verify, apply_type, teacher_name, student_sex, studentidcard);
	}

	/**
	 * 可注册的学校及其班级
	 */
	public static List<SchoolInfo> getSchoolInfo() throws BizFailure, ZYException {
		String result = TrustAppWeb.getSchoolInfo();
		List<SchoolInfo> schools = new ArrayList<SchoolInfo>();
		// Blank text or the literal null means no schools and gives an empty list.
		if (result == null || result.trim().equals("") || result.trim().equals("null")) {
			return schools;
		}
		try {
			JSONArray ja = new JSONArray(result);
			for (int i = 0; i < ja.length(); i++) {
				// optJSONObject returns null for entries that are not objects, so those are
				// skipped instead of failing the whole list.
				JSONObject jo = ja.optJSONObject(i);
				if (jo != null) {
					schools.add(new SchoolInfo(jo));
				}
			}
			return schools;
		} catch (JSONException e) {
			App.Logger.e("getSchoolInfo", "exception", e);
			// Only an unparsable top-level array reaches here; it is logged and rethrown as
			// ZYException.
			throw new ZYException(e);
		}
	}

	/**
	 * 邀请码对应的学生姓名，没有时为 null
	 */
	public static String getChildNameByInvitationCode(String invitationCode) throws BizFailure, ZYException {
		JsonElement element = TrustAppWeb.getStudentNameByInvite(invitationCode);
		return toText(element);
	}

	/**
	 * 校验邀请码，1 为有效
	 */
	public static Integer checkInvitationCode(String sender, String code) throws BizFailure, ZYException {
		JsonElement element = TrustAppWeb.checkInvitationCode(sender, code);
		// Objects, arrays and JSON null all give null, which is distinct from any numeric result.
		if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
			return null;
		}
		try {
			// A numeric string such as "1" parses to 1, while a non-numeric string such as "yes"
			// throws NumberFormatException and is mapped to null.
			return element.getAsInt();
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * 用邀请码注册家长账号，失败时抛 BizFailure
	 */
	public static void registerByInvite(String mobile, String name, int sex, int verify, String invite)
			throws BizFailure, ZYException {
		TrustAppWeb.registerByInvite(mobile, name, sex, verify, invite);
	}

	/**
	 * 用老师的邀请码注册（同时登记学生），返回带 errcode 的回复文本
	 */
	public static String registerByTeacherInvite(String studentName, String parentName, String mobile, int sex,
			int studentSex, String verify, String invite) throws BizFailure, ZYException {
		return TrustAppWeb.registerByTeacherInvite(studentName, parentName, mobile, sex, studentSex, verify, invite);
	}

	/**
	 * 字符串值取其内容，其他取 JSON 文本，没有值为 null
	 */
	private static String toText(JsonElement element) {
		if (element == null || element.isJsonNull()) {
			return null;
		}
		if (element.isJsonPrimitive()) {
			// getAsString turns a number or boolean into its text, e.g. 42 becomes "42".
			return element.getAsString();
		}
		return element.toString();
	}
}
