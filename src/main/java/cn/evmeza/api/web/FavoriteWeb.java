/*
 * Adds, removes and pages a user's favorite posts through the server's FavoritesApi module,
 * passing every call through BaseWeb.request.
 */
package cn.evmeza.api.web;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;

import com.google.gson.JsonElement;

public class FavoriteWeb extends BaseWeb {

	public static final String MODULE_FAVORITE = "FavoritesApi";

	/**
	 * 收藏
	 */
	public static JsonElement favorite(int weiboId) throws BizFailure,
			ZYException {
		return request(MODULE_FAVORITE, "create", "id", weiboId);
	}

	/**
	 * 取消收藏
	 */
	public static JsonElement unFavorite(int weiboId) throws BizFailure,
			ZYException {
		return request(MODULE_FAVORITE, "destroy", "id", weiboId);
	}

	/**
	 * 取收藏列表
	 * 
	 * @param orgId
	 *            学校ID
	 */
	public static JsonElement retrieveFavoriteWeibos(int orgId, int maxId,
			int count) throws BizFailure, ZYException {
		JsonElement json;
		// A maxId of 0 or less leaves out max_id, so only company_id and count are posted. A maxId
		// of 120 would add max_id=120 ahead of them.
		if (maxId <= 0) {// 不传max_id
			json = request(MODULE_FAVORITE, "index", "company_id", orgId,
					"count", count);
		} else {
			json = request(MODULE_FAVORITE, "index", "max_id", maxId,
					"company_id", orgId, "count", count);
		}
		return json;
	}
}
