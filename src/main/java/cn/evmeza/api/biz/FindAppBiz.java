/*
 * Fetches the discovery page's app list for the current user and returns the server reply as raw
 * JSON text.
 */
package cn.evmeza.api.biz;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.api.web.FindAppWeb;
import cn.evmeza.model.Organization;
import cn.evmeza.model.User;

import com.google.gson.JsonElement;

/**
 * 发现页的应用列表（FindApi）
 */
public class FindAppBiz extends BaseBiz {

	/**
	 * 当前用户可用的应用，原样返回 JSON 文本：界面读 "a"（应用）和 "t"（顶部）两个数组。
	 * 班级取默认机构，学校取默认机构所属学校；机构模型没有学校代码，schoolcode 发空串。
	 * 密码发登录密码的 MD5（与登录、页面取用户信息时相同）。
	 */
	public static String getALLApps() throws BizFailure, ZYException {
		User user = App.getCurrentUser();
		Organization org = user.getDefaultOrganization();
		// A user without a default organization sends school id 0.
		int schoolId = org == null ? 0 : org.getSchoolId();
		String password = AppConfig.getPassword();
		// An empty saved password sends an empty string instead of a hash.
		String md5Pwd = StringUtil.isEmpty(password) ? "" : StringUtil.toMD5String(password);
		JsonElement element = FindAppWeb.getAllApps(user.getId(), user.getUsercode(), schoolId, "",
				user.getDefaultOrgId(), user.getPhoneNumber(), md5Pwd, user.getUserType());
		if (element == null || element.isJsonNull()) {
			// A missing reply and a JSON null both give null, so callers must handle having no
			// data.
			return null;
		}
		return element.toString();
	}
}
