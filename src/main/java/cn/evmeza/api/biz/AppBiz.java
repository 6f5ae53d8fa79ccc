/*
 * Fetches an organisation's apps from the web layer and maps the returned JSON array onto OrgApp
 * objects with Gson.
 */
package cn.evmeza.api.biz;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.api.web.AppWeb;
import cn.evmeza.model.OrgApp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 
 * <p>name : AppBiz </p>
 *
 */
public class AppBiz extends BaseBiz {

	public static List<OrgApp> retrieveAllApps(int orgId) throws BizFailure, ZYException{
		JsonElement rst =  AppWeb.getAllApps(orgId);
		Gson gson = new GsonBuilder().serializeNulls().create();
		// The anonymous TypeToken keeps the generic element type, so Gson builds OrgApp instances
		// rather than plain maps.
		List<OrgApp> resultList = gson.fromJson(rst,new TypeToken<List<OrgApp>>(){}.getType());
		return resultList;
	}
	
}
