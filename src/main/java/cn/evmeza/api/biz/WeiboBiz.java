/*
 * Wraps WeiboWeb calls for the class feed: paged lists, single posts, likes, the organization
 * contact tree and media uploads. List and contact replies arrive as text and are parsed with
 * org.json into models, and items that fail are dropped. Uploads wrap the reply text together with
 * the local file in an AddedAttachment. Calls that need an organization use the current user's
 * default one, so they require a logged-in session.
 */
package cn.evmeza.api.biz;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.AddedAttachment;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.api.web.WeiboWeb;
import cn.evmeza.model.OrgStructNode;
import cn.evmeza.model.Organization;
import cn.evmeza.model.User;
import cn.evmeza.model.Weibo;

import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 班级/首页微博（StatusesApi）：列表、详情、赞、通讯录和附件上传。
 */
public class WeiboBiz extends BaseBiz {

	/**
	 * 当前用户默认机构下某个分类的微博。maxId 为 0 取第一页，否则取 collect_id 小于 maxId 的下一页。
	 */
	public static List<BaseModel> retrieveWeibos(int maxId, int cateId) throws BizFailure, ZYException {
		User user = App.getCurrentUser();
		int orgId = user.getDefaultOrgId();
		Organization org = user.getDefaultOrganization();
		// School id falls back to 0 when the user has no default organization.
		int schoolId = org == null ? 0 : org.getSchoolId();
		String result = WeiboWeb.retrieveWeibos(orgId, maxId, DEFAULT_PAGE_COUNT, cateId, schoolId);
		return constructWeiboList(result);
	}

	/**
	 * 单条微博，返回服务器的原始对象（界面自己构建 Weibo）
	 */
	public static JsonElement getWeibo(int weiboId) throws BizFailure, ZYException {
		int orgId = App.getCurrentUser().getDefaultOrgId();
		return WeiboWeb.getWeibo(orgId, weiboId);
	}

	public static int likeWeibo(int weiboId) throws BizFailure, ZYException {
		int orgId = App.getCurrentUser().getDefaultOrgId();
		// Only liking sends the organization id; unlikeWeibo sends just the post id.
		return WeiboWeb.likeWeibo(orgId, weiboId);
	}

	public static int unlikeWeibo(int weiboId) throws BizFailure, ZYException {
		return WeiboWeb.unlikeWeibo(weiboId);
	}

	/**
	 * 机构通讯录：部门树（每个部门带人员和下级部门）。回复可以是部门数组，也可以是单个根部门。
	 */
	public static List<OrgStructNode> retrieveContacts(int orgId) throws BizFailure, ZYException {
		String result = WeiboWeb.retrieveContacts(orgId);
		List<OrgStructNode> nodes = new ArrayList<OrgStructNode>();
		if (result == null || result.trim().equals("") || result.trim().equals("null")) {
			return nodes;
		}
		try {
			// nextValue reads the first JSON value without assuming its type, so an array and a
			// single root object are both handled; a bare string or number matches neither branch
			// and gives an empty list.
			Object json = new JSONTokener(result).nextValue();
			if (json instanceof JSONArray) {
				JSONArray ja = (JSONArray) json;
				for (int i = 0; i < ja.length(); i++) {
					try {
						nodes.add(new OrgStructNode(ja.getJSONObject(i)));
					} catch (JSONException e) {
						App.Logger.e("retrieveContacts", "exception", e);
					}
				}
			} else if (json instanceof JSONObject) {
				nodes.add(new OrgStructNode((JSONObject) json));
			}
			return nodes;
		} catch (JSONException e) {
			// Only malformed top-level text ends up here.
			throw new ZYException(e);
		}
	}

	/**
	 * 上传图片，返回服务器给的附件信息
	 */
	public static AddedAttachment uploadPic(File file) throws BizFailure, ZYException {
		JsonElement element = WeiboWeb.uploadPic(file);
		// A missing reply is passed on as null text, and the local file is kept alongside it.
		return new AddedAttachment(element == null ? null : element.toString(), file);
	}

	/**
	 * 上传语音，文件不存在时抛 ZYException
	 */
	public static AddedAttachment uploadVoice(File file) throws BizFailure, ZYException {
		try {
			JsonElement element = WeiboWeb.uploadVoice(file);
			return new AddedAttachment(element == null ? null : element.toString(), file);
		} catch (FileNotFoundException e) {
			throw new ZYException(e);
		}
	}

	/**
	 * 与 GroupBiz 相同：解析不了的单条微博记日志后丢弃，整个数组解析失败抛 ZYException
	 */
	private static List<BaseModel> constructWeiboList(String strWeiboJsonArray) throws ZYException {
		List<BaseModel> weibos = new ArrayList<BaseModel>();
		if (strWeiboJsonArray == null || strWeiboJsonArray.trim().equals("")
				|| strWeiboJsonArray.trim().equals("null")) {
			return weibos;
		}
		try {
			JSONArray ja = new JSONArray(strWeiboJsonArray);
			for (int i = 0; i < ja.length(); i++) {
				// getJSONObject sits outside the inner try, so an entry that is not an object
				// aborts the whole list with ZYException, while a Weibo constructor failure drops
				// only that item.
				JSONObject jo = ja.getJSONObject(i);
				try {
					weibos.add(new Weibo(jo));
				} catch (JSONException e) {
					App.Logger.e("constructWeiboList", "exception", e);
				}
			}
			return weibos;
		} catch (JSONException e) {
			throw new ZYException(e);
		}
	}
}
