/*
 * Wraps the good-habit endpoints of GoodHabitWeb, filling in the current user's id and default
 * organization and turning replies into model lists. Replies come in two shapes. The dynamic lists
 * arrive as strings and go through constructHabitDynamicList. The others arrive as Gson
 * JsonElements, which toJSONArray re-serializes into org.json arrays so the models' JSONObject
 * constructors can be used. Entries that fail to parse are logged and skipped rather than failing
 * the page. Every method that reads App.getCurrentUser needs a logged-in user.
 */
package cn.evmeza.api.biz;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.api.web.GoodHabitWeb;
import cn.evmeza.model.Comment;
import cn.evmeza.model.GoodHabit;
import cn.evmeza.model.HabitCategory;
import cn.evmeza.model.HabitDynamic;
import cn.evmeza.model.HabitInfo;
import cn.evmeza.model.Organization;
import cn.evmeza.model.UserHabit;
import cn.evmeza.model.WeiboLikedUser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好习惯（HabitApi）：习惯动态、我的习惯、签到、赞和评论、发现习惯。uid 和 orgid 取当前用户。
 */
public class GoodHabitBiz extends BaseBiz {

	/** 发现页的分类列表 */
	public static final String KEY_CATE_LIST = "cateList";
	/** 发现页的习惯列表 */
	public static final String KEY_DATA = "data";

	/**
	 * 好习惯动态
	 */
	public static List<BaseModel> getHabitDynamic(int since_id, int max_id) throws BizFailure, ZYException {
		int orgId = App.getCurrentUser().getDefaultOrgId();
		int uid = App.getCurrentUser().getId();
		// since_id and max_id are passed through unchanged, with the fixed page size
		// DEFAULT_PAGE_COUNT.
		String result = GoodHabitWeb.getHabitDynamic(orgId, since_id, max_id, DEFAULT_PAGE_COUNT, uid);
		return constructHabitDynamicList(result);
	}

	/**
	 * 某个习惯下我的签到记录
	 */
	public static List<BaseModel> getMyHabitDynamic(int habitId, int since_id, int max_id) throws BizFailure, ZYException {
		int orgId = App.getCurrentUser().getDefaultOrgId();
		int uid = App.getCurrentUser().getId();
		String result = GoodHabitWeb.getMyHabitDynamic(habitId, orgId, since_id, max_id, DEFAULT_PAGE_COUNT, uid);
		return constructHabitDynamicList(result);
	}

	/**
	 * 某个习惯下别人的签到记录
	 */
	public static List<BaseModel> getHabitDynamicWithoutMe(int habitId, int since_id, int max_id) throws BizFailure, ZYException {
		int orgId = App.getCurrentUser().getDefaultOrgId();
		int uid = App.getCurrentUser().getId();
		String result = GoodHabitWeb.getHabitDynamicWithoutMe(habitId, orgId, since_id, max_id, DEFAULT_PAGE_COUNT, uid);
		return constructHabitDynamicList(result);
	}

	/**
	 * 坚持某个习惯的人，按页取
	 */
	public static List<BaseModel> getHabitInfo(int habitId, int page) throws BizFailure, ZYException {
		int orgId = App.getCurrentUser().getDefaultOrgId();
		// Paging here is by page number, so the since and max id slots are sent as 0.
		JsonElement element = GoodHabitWeb.getHabitInfo(orgId, 0, 0, DEFAULT_PAGE_COUNT, habitId, page);
		List<BaseModel> infos = new ArrayList<BaseModel>();
		// Passing KEY_DATA accepts either a bare array or an object holding the array under data;
		// anything else gives an empty list.
		JSONArray ja = toJSONArray(element, KEY_DATA);
		for (int i = 0; i < ja.length(); i++) {
			try {
				infos.add(new HabitInfo(ja.getJSONObject(i)));
			} catch (JSONException e) {
				App.Logger.e("getHabitInfo", "exception", e);
			}
		}
		return infos;
	}

	/**
	 * 我的习惯（带签到统计），回复不是 JSON 对象时抛 JSONException
	 */
	public static UserHabit getHabitByUser() throws BizFailure, ZYException, JSONException {
		int uid = App.getCurrentUser().getId();
		String result = GoodHabitWeb.getHabitByUser(uid);
		return new UserHabit(new JSONObject(result));
	}

	/**
	 * 习惯签到，picJson 为已上传图片的 JSON 数组
	 */
	public static Boolean habitSignIn(int insistId, String content, String picJson) throws BizFailure, ZYException {
		int uid = App.getCurrentUser().getId();
		int orgId = App.getCurrentUser().getDefaultOrgId();
		return GoodHabitWeb.habitSignIn(uid, insistId, orgId, content, picJson);
	}

	public static int LikeHabitDynamic(int detailId) throws BizFailure, ZYException {
		int uid = App.getCurrentUser().getId();
		return GoodHabitWeb.LikeHabitDynamic(uid, detailId);
	}

	public static int UnLikeHabitDynamic(int detailId) throws BizFailure, ZYException {
		int uid = App.getCurrentUser().getId();
		return GoodHabitWeb.UnLikeHabitDynamic(uid, detailId);
	}

	/**
	 * 赞过某条签到的人
	 */
	public static List<BaseModel> GetLikes(int detailId, int maxId, int count) throws BizFailure, ZYException {
		List<BaseModel> userList = new ArrayList<BaseModel>();
		JsonElement element = GoodHabitWeb.GetLikes(detailId, maxId, count);
		// A missing or non-array reply gives an empty list rather than null.
		if (element == null || !element.isJsonArray()) {
			return userList;
		}
		Gson gson = new GsonBuilder().serializeNulls().create();
		List<WeiboLikedUser> users = gson.fromJson(element, new TypeToken<List<WeiboLikedUser>>() {
		}.getType());
		// The WeiboLikedUser list is copied into a BaseModel list because List<WeiboLikedUser> is
		// not assignable to List<BaseModel>.
		userList.addAll(users);
		return userList;
	}

	/**
	 * 评论一条签到，回复中没有 "comment" 或解析失败时返回 null
	 */
	public static Comment CommentHabitDynamic(int detailId, int replyCommentId, String content) throws BizFailure, ZYException {
		int uid = App.getCurrentUser().getId();
		JsonElement element = GoodHabitWeb.CommentHabitDynamic(uid, detailId, replyCommentId, content);
		Comment comment = null;
		if (element == null || !element.isJsonObject()) {
			return null;
		}
		try {
			// The Gson element is re-serialized to text so that org.json can build the Comment
			// model.
			JSONObject jo = new JSONObject(element.toString());
			if (jo.has("comment")) {
				comment = new Comment(jo.getJSONObject("comment"));
			}
		} catch (JSONException e) {
			App.Logger.e("CommentHabitDynamic", "exception", e);
			comment = null;
		}
		return comment;
	}

	/**
	 * 发现页首屏：分类列表（键 cateList，HabitCategory）和第一页习惯（键 data，GoodHabit）
	 */
	public static Map<String, List<BaseModel>> GetHabitFindInfoInit() throws BizFailure, ZYException {
		int uid = App.getCurrentUser().getId();
		int orgId = App.getCurrentUser().getDefaultOrgId();
		// Always asks for page 1 with DEFAULT_PAGE_COUNT; later pages come from GetHabitFindInfo.
		JsonElement element = GoodHabitWeb.GetHabitFindInfoInit(uid, orgId, DEFAULT_PAGE_COUNT, 1);
		Map<String, List<BaseModel>> map = new HashMap<String, List<BaseModel>>();
		List<BaseModel> cates = new ArrayList<BaseModel>();
		List<BaseModel> habits = new ArrayList<BaseModel>();
		if (element != null && element.isJsonObject()) {
			JsonObject object = element.getAsJsonObject();
			// Read with a null key, so only a bare array under cateList is accepted.
			JSONArray cateArray = toJSONArray(object.get(KEY_CATE_LIST), null);
			for (int i = 0; i < cateArray.length(); i++) {
				try {
					cates.add(new HabitCategory(cateArray.getJSONObject(i)));
				} catch (JSONException e) {
					App.Logger.e("GetHabitFindInfoInit", "exception", e);
				}
			}
			habits = constructGoodHabitList(object.get(KEY_DATA));
		}
		// Both keys are always present and hold empty lists when the reply is missing or is not an
		// object.
		map.put(KEY_CATE_LIST, cates);
		map.put(KEY_DATA, habits);
		return map;
	}

	/**
	 * 某个分类下的习惯，按页取
	 */
	public static List<BaseModel> GetHabitFindInfo(String cate, int page) throws BizFailure, ZYException {
		int uid = App.getCurrentUser().getId();
		int orgId = App.getCurrentUser().getDefaultOrgId();
		JsonElement element = GoodHabitWeb.GetHabitFindInfo(uid, orgId, cate, DEFAULT_PAGE_COUNT, page);
		// Unwraps the data field when it is present; a bare array reply is used as it is.
		if (element != null && element.isJsonObject() && element.getAsJsonObject().has(KEY_DATA)) {
			element = element.getAsJsonObject().get(KEY_DATA);
		}
		return constructGoodHabitList(element);
	}

	/**
	 * 加入习惯，scho_id 为默认机构所属学校
	 */
	public static boolean JoinHabit(int habitId) throws BizFailure, ZYException {
		int uid = App.getCurrentUser().getId();
		int orgId = App.getCurrentUser().getDefaultOrgId();
		Organization org = App.getCurrentUser().getDefaultOrganization();
		// With no default organization the school id is sent as 0.
		int schoolId = org == null ? 0 : org.getSchoolId();
		return GoodHabitWeb.JoinHabit(habitId, uid, orgId, schoolId);
	}

	public static boolean giveUpHabit(int insistId) throws BizFailure, ZYException {
		return GoodHabitWeb.giveUpHabit(insistId);
	}

	private static List<BaseModel> constructGoodHabitList(JsonElement element) {
		List<BaseModel> habits = new ArrayList<BaseModel>();
		JSONArray ja = toJSONArray(element, null);
		for (int i = 0; i < ja.length(); i++) {
			try {
				habits.add(new GoodHabit(ja.getJSONObject(i)));
			} catch (JSONException e) {
				App.Logger.e("constructGoodHabitList", "exception", e);
			}
		}
		return habits;
	}

	/**
	 * 数组原样转换；对象则取其中 key 对应的数组；其他情况为空数组
	 */
	private static JSONArray toJSONArray(JsonElement element, String key) {
		// Example: {"data":[...]} with key data becomes the inner array; the same object with a
		// null key, or any primitive, becomes an empty array.
		if (element != null && element.isJsonObject() && key != null && element.getAsJsonObject().has(key)) {
			element = element.getAsJsonObject().get(key);
		}
		if (element == null || !element.isJsonArray()) {
			return new JSONArray();
		}
		try {
			// Goes through text because Gson and org.json trees are separate types.
			return new JSONArray(element.toString());
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	/**
	 * 与 ReadBiz 相同：空回复为空列表，解析不了的单条丢弃，整个数组解析失败抛 ZYException
	 */
	private static List<BaseModel> constructHabitDynamicList(String strJsonArray) throws ZYException {
		List<BaseModel> dynamics = new ArrayList<BaseModel>();
		// Blank text or the literal null counts as an empty reply, e.g. "  null " trims to null
		// and returns an empty list.
		if (strJsonArray == null || strJsonArray.trim().equals("") || strJsonArray.trim().equals("null")) {
			return dynamics;
		}
		try {
			JSONArray ja = new JSONArray(strJsonArray);
			for (int i = 0; i < ja.length(); i++) {
				// The inner catch drops one bad item; only a failure to parse the top-level array
				// reaches the outer catch and becomes ZYException.
				try {
					dynamics.add(new HabitDynamic(ja.getJSONObject(i)));
				} catch (JSONException e) {
					App.Logger.e("constructHabitDynamicList", "exception", e);
				}
			}
			return dynamics;
		} catch (JSONException e) {
			throw new ZYException(e);
		}
	}
}
