/*
 * Fetches one school's care-campus activity list from CareVodListApi GetVodList. orgId is sent as
 * "orgid", and the result returns as JSON text.
 */
package cn.evmeza.api.web;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;

import com.google.gson.JsonElement;

public class CareCampusActivityWeb extends BaseWeb {

	/**
	 * 关爱校园活动列表
	 */
	private final static String MODULE_CARECAMPUSACTIVITY = "CareVodListApi";

	/***
	 * 取得关爱校园活动列表
	 */
	public static String retrieveCareCampusActivitys(int orgId)
			throws BizFailure, ZYException {
		JsonElement json = request(MODULE_CARECAMPUSACTIVITY, "GetVodList",
				"orgid", orgId);
		return json.toString();
	}
}
