/*
 * Loads news for the school of the current user's default organisation in pages of 10, turning
 * each array item into SchoolNews and skipping items that fail. It also reports a sign stat for
 * the current user.
 */
package cn.evmeza.api.biz;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.api.web.SchoolNewsWeb;
import cn.evmeza.model.SchoolNews;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolNewsBiz extends BaseBiz {

	public static List<BaseModel> retrieveSchoolNewss() throws BizFailure,
			ZYException {
		return retrieveSchoolNewss(0);
	}

	public static List<BaseModel> retrieveSchoolNewss(int maxId)
			throws BizFailure, ZYException {
		
		int schoolId = App.getCurrentUser().getDefaultOrganization()
				.getSchoolId();
		

		String result = SchoolNewsWeb.retrieveSchoolNewss(maxId, 10, schoolId);
		return constructWeiboList(result);
	}

	private static List<BaseModel> constructWeiboList(String strWeiboJsonArray)
			throws ZYException {
		try {
			List<BaseModel> schoolNewss = new ArrayList<BaseModel>();
			// There is no blank check, so empty or "null" text throws JSONException and becomes
			// ZYException.
			JSONArray ja = new JSONArray(strWeiboJsonArray);

			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				try {
					schoolNewss.add(new SchoolNews(jo));
				} catch (JSONException e) {

				}
			}
			return schoolNewss;
		} catch (JSONException e) {
			throw new ZYException();
		}
	}
	
	public static Boolean UpdateStatCountSign() throws BizFailure,
			ZYException {
		int userId = App.getCurrentUser().getId();
		// The web layer's Boolean result is passed through unchanged.
		return SchoolNewsWeb.UpdateStatCountSign(userId);
	}
}
