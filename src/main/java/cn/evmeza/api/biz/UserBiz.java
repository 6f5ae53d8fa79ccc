/*
 * Adapts UserWeb replies about users and message counters into models, strings, booleans or maps.
 * The user and detail calls map object replies with Gson and turn any non-object reply into
 * ZYException. Counter replies are read leniently, skipping items that do not fit. Methods that
 * take no user id read it from App.getCurrentUser, so they need a logged-in session.
 */
package cn.evmeza.api.biz;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.api.web.UserWeb;
import cn.evmeza.model.BaseMessage;
import cn.evmeza.model.User;
import cn.evmeza.model.UserDetail;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户相关：登录后的用户信息、用户详情、消息提醒开关、新消息计数与清除。
 */
public class UserBiz extends BaseBiz {

	/**
	 * 用登录得到的 token 取当前用户信息（登录页使用，此时 AppSession 中还没有 token）
	 */
	public static User getUserInfo(String token) throws BizFailure, ZYException {
		JsonElement element = UserWeb.getUserInfo(token);
		if (element == null || !element.isJsonObject()) {
			throw new ZYException("user_info: no user in reply");
		}
		Gson gson = new GsonBuilder().serializeNulls().create();
		User user = gson.fromJson(element, User.class);
		user.setDefaultOrganization();
		return user;
	}

	public static void bindClientForPush(String clientId, int version) throws BizFailure, ZYException {
		UserWeb.bindClientForPush(clientId, version);
	}

	public static UserDetail detail_new(int userId, String userName) throws BizFailure, ZYException {
		JsonElement element = UserWeb.detail_new(userId, userName);
		return toUserDetail(element);
	}

	public static UserDetail detail(int userId, String userName) throws BizFailure, ZYException {
		JsonElement element = UserWeb.detail(userId, userName);
		return toUserDetail(element);
	}

	/**
	 * Shared by detail and detail_new, which differ only in the UserWeb endpoint they call.
	 */
	private static UserDetail toUserDetail(JsonElement element) throws ZYException {
		if (element == null || !element.isJsonObject()) {
			throw new ZYException("detail: no user detail in reply");
		}
		Gson gson = new GsonBuilder().serializeNulls().create();
		return gson.fromJson(element, UserDetail.class);
	}

	/**
	 * 设置当前用户某个模块的消息提醒开关，onOff 为 1 开、0 关
	 */
	public static Boolean setMessOnOff(int onOff, String module, String type) throws BizFailure, ZYException {
		int uid = App.getCurrentUser().getId();
		JsonElement element = UserWeb.setMessOnOff(uid, onOff, module, type);
		// toBoolean treats an empty reply as success, so true here can also mean the server
		// returned nothing.
		return toBoolean(element);
	}

	/**
	 * 当前用户的消息提醒开关，原样返回 JSON 文本（界面自己解析）
	 */
	public static String getMessOnOff() throws BizFailure, ZYException {
		int uid = App.getCurrentUser().getId();
		JsonElement element = UserWeb.getMessOnOff(uid);
		// A JSON null reply comes back as the text null, not as a Java null.
		return element == null ? null : element.toString();
	}

	/**
	 * 清除当前用户在默认机构下某类消息的未读数
	 */
	public static Boolean clearMessageCount(int dataType) throws BizFailure, ZYException {
		// Uses the default organization; the two-argument overload clears counts for any other
		// organization.
		return clearMessageCount(dataType, App.getCurrentUser().getDefaultOrgId());
	}

	public static Boolean clearMessageCount(int dataType, int orgId) throws BizFailure, ZYException {
		int uid = App.getCurrentUser().getId();
		// UserWeb.clearMessageCount 的形参名与发送的键错位：第一个参数发为 uid，第二个发为 data_type
		JsonElement element = UserWeb.clearMessageCount(uid, dataType, orgId);
		return toBoolean(element);
	}

	/**
	 * 消息体图片剪切的倍数，返回数字文本
	 */
	public static String getInitConfig() throws BizFailure, ZYException {
		JsonElement element = UserWeb.getInitConfig();
		// Unlike the rest of this class, an empty reply is an error here, because the result is
		// meant to be a number.
		if (element == null || element.isJsonNull()) {
			throw new ZYException("getInitConfig: empty reply");
		}
		if (element.isJsonPrimitive()) {
			// A numeric reply such as 2 becomes "2", and a JSON string loses its quotes.
			return element.getAsString();
		}
		return element.toString();
	}

	/**
	 * 轮询：当前用户各机构各类新消息的未读数（UserApi/countRoll）。
	 * 返回的每项为 BaseMessage，读 org_id、data_type、unread_count 等键。
	 */
	public static List<BaseMessage> countRoll(int uid, int schoolId) throws BizFailure, ZYException {
		// countRoll and countNew both call UserWeb.countNew, and the overload is chosen by the
		// argument list.
		JsonElement element = UserWeb.countNew(uid, schoolId);
		List<BaseMessage> messages = new ArrayList<BaseMessage>();
		if (element == null || !element.isJsonArray()) {
			return messages;
		}
		JsonArray array = element.getAsJsonArray();
		for (JsonElement item : array) {
			// Non-object entries are skipped and unparsable objects are logged and dropped, so the
			// list can be shorter than the reply array.
			if (!item.isJsonObject()) {
				continue;
			}
			try {
				messages.add(new BaseMessage(new JSONObject(item.toString())));
			} catch (JSONException e) {
				App.Logger.e("countRoll", "exception", e);
			}
		}
		return messages;
	}

	/**
	 * 轮询：当前机构首页四类（消息、通知、作业、活动）比本地最新 id 新的条数（UserApi/countNew）。
	 * 返回回复对象中所有数值项（如 information、notice、homework、activity、book_show）。
	 */
	public static Map<String, Integer> countNew(int orgId, int sinceInformation, int sinceNotice, int sinceHomework,
			int sinceActivity, int schoolId) throws BizFailure, ZYException {
		JsonElement element = UserWeb.countNew(orgId, sinceInformation, sinceNotice, sinceHomework, sinceActivity, schoolId);
		Map<String, Integer> counts = new HashMap<String, Integer>();
		if (element == null || !element.isJsonObject()) {
			return counts;
		}
		JsonObject object = element.getAsJsonObject();
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			JsonElement value = entry.getValue();
			// Only primitives count. Example: {"notice":3,"homework":"2","tip":"x"} gives notice 3
			// and homework 2, because getAsInt parses numeric strings, while tip throws and is
			// skipped.
			if (value != null && value.isJsonPrimitive()) {
				try {
					counts.put(entry.getKey(), value.getAsInt());
				} catch (NumberFormatException e) {
					// 非数字的项忽略
				}
			}
		}
		return counts;
	}

	/**
	 * 回复为布尔值时取其值；没有返回值（只表示成功）时为 true
	 */
	private static Boolean toBoolean(JsonElement element) {
		if (element == null || element.isJsonNull()) {
			// No reply is read as plain success.
			return true;
		}
		if (element.isJsonPrimitive()) {
			JsonPrimitive p = element.getAsJsonPrimitive();
			if (p.isBoolean()) {
				return p.getAsBoolean();
			}
			if (p.isNumber()) {
				// Any nonzero number is true, e.g. 2 gives true and 0 gives false.
				return p.getAsInt() != 0;
			}
			// Strings count as true for true in any letter case or exactly 1; anything else, such
			// as yes, is false.
			return Boolean.parseBoolean(p.getAsString()) || "1".equals(p.getAsString());
		}
		// Object and array replies are also taken as success.
		return true;
	}
}
