/*
 * Business layer for organizations. Each method forwards to OrganizationWeb and either maps the
 * JsonElement reply with Gson onto Organization, OrganizationInfo or User, or reads an int or
 * boolean from it. retrieveOrganizations reorders the list so the configured official organization
 * comes first. retrieveOrganizationDetail prepares each recruitment's pictures and files before
 * returning them as BaseModel items. share builds the same text as GroupBiz.share but posts it
 * through OrganizationWeb.
 */
package cn.evmeza.api.biz;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.web.OrganizationWeb;
import cn.evmeza.model.Activity;
import cn.evmeza.model.AppBaseModel;
import cn.evmeza.model.Organization;
import cn.evmeza.model.OrganizationInfo;
import cn.evmeza.model.Policy;
import cn.evmeza.model.Recruitment;
import cn.evmeza.model.SupplyDemand;
import cn.evmeza.model.User;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class OrganizationBiz extends BaseBiz
{
	public static List<BaseModel> retrieveOrganizations() throws BizFailure, ZYException
	{
		JsonElement element = OrganizationWeb.retrieveOrganizations();
		Gson gson = new Gson();
		List<Organization> orgs = gson.fromJson(element, new TypeToken<List<Organization>>() {}.getType());
		List<BaseModel> models = new ArrayList<BaseModel>();
		// This probe carries only the official id, so indexOf depends on Organization.equals
		// matching entries by id.
		Organization officalOrg = new Organization();
		officalOrg.setId(AppConfig.OFFICIAL_ORG_ID);
		
		// A null parse result from a JSON null reply yields an empty list instead of failing.
		if(null != orgs)
		{
			int index = orgs.indexOf(officalOrg);
			
			// Move the official organization to the front of the list
			if(-1 != index)
			{
				// Example: [A, Official, C] becomes [Official, A, C], and the other entries keep
				// their relative order. When the official id is absent, the order is left
				// unchanged.
				Organization officalOrg1 = orgs.get(index);
				orgs.remove(index);
				orgs.add(0, officalOrg1);
			}
			models.addAll(orgs);
		}
		
		return models;
	}
	
	public static int joinOrganization(int currentOrgId, String code) throws BizFailure, ZYException
	{
		// The reply must be an int-convertible primitive, and that value is returned unchanged.
		return OrganizationWeb.joinOrganization(currentOrgId, code).getAsInt();
	}
	
	public static void exitOrganization(int currentOrgId) throws BizFailure, ZYException
	{
		OrganizationWeb.exitOrganization(currentOrgId);
	}
	
	public static List<BaseModel> searchOrganization(String orgName, int maxOrgId) throws BizFailure, ZYException
	{
		// Search results come in pages of 10, with maxOrgId passed through unchanged.
		JsonElement element = OrganizationWeb.searchOrganization(orgName, maxOrgId, 10);
		Gson gson = new GsonBuilder().serializeNulls().create();
		List<Organization> orgs = gson.fromJson(element, new TypeToken<List<Organization>>() {}.getType());
		List<BaseModel> bms = new ArrayList<BaseModel>();
		bms.addAll(orgs);
		return bms;
	}
	
	public static User createOrganization(String orgName, String orgShortName, String userName, boolean needVerify) throws BizFailure, ZYException
	{
		// The reply describes a User, which is returned as mapped rather than the new
		// organization.
		JsonElement element = OrganizationWeb.createOrganization(orgName, orgShortName, userName, needVerify);
		Gson gson = new GsonBuilder().serializeNulls().create();
		User user = gson.fromJson(element, User.class);
		return user;
	}
	
	public static OrganizationInfo retrieveOrganizationDetail(int currentOrgId) throws BizFailure, ZYException
	{
		JsonElement element = OrganizationWeb.retrieveOrganizationDetail(currentOrgId);
		Gson gson = new GsonBuilder().serializeNulls().create();
		OrganizationInfo info = gson.fromJson(element, OrganizationInfo.class);
		List<Recruitment> recruits = info.getRecruitments();
		List<BaseModel> models = new ArrayList<BaseModel>();
		// Each recruitment derives its pictures and files before it is listed. A JSONException
		// there is ignored, and the recruitment is still added.
		for(Recruitment r : recruits)
		{
			try
			{
				r.genPicsAndFiles();
			} catch (JSONException e)
			{
			}
			models.add(r);
		}
		// The BaseModel copy is stored alongside the original recruitment list, which stays set on
		// info.
		info.setRecruitModels(models);
		return info;
	}
	
	public static void setCurrentOrgForMobile(int orgId) throws BizFailure, ZYException
	{
		OrganizationWeb.setCurrentOrgForMobile(orgId);
	}

	public static boolean agreeFreshman(int classId, int userId) throws BizFailure, ZYException
	{
		JsonElement element = OrganizationWeb.agreeFreshman(classId, userId);
		// getAsBoolean requires the reply to be a boolean-convertible primitive.
		return element.getAsBoolean();
	}
	
	public static boolean disagreeFreshman(int orgId, int userId) throws BizFailure, ZYException
	{
		JsonElement element = OrganizationWeb.disagreeFreshman(orgId, userId);
		return element.getAsBoolean();
	}


	
	
	/**
	 * Same text rules as GroupBiz.share. The summary is cut to 100 characters plus "...", wrapped
	 * as "  【comment//summary】" or "  【summary】", and prefixed with a localized label. relType is
	 * 9 for a recruitment, 10 for a supply, 11 for a demand (any non-SUPPLY type), 12 for an
	 * activity and 13 for everything else, which is cast to Policy.
	 */
	public static void share(String objectIds, String userComment, AppBaseModel appModel) throws BizFailure, ZYException
	{
		String content = appModel.getSummary();
		if (content.length() > 100)
			content = content.substring(0, 100) + "...";

		if (StringUtil.isEmpty(userComment))
			content = "  【" + content + "】";
		else
			content = "  【" + userComment + "//" + content + "】";

		int relType;
		int relevancy;

		if (appModel instanceof Recruitment)
		{
			Recruitment r = (Recruitment) appModel;
			relType = 9;
			relevancy = r.getId();
			content = App.getAppContext().getString(R.string.share_one_recruitment) + content;
		} else if (appModel instanceof SupplyDemand)
		{
			SupplyDemand sd = (SupplyDemand) appModel;
			if (sd.getType() == SupplyDemand.SupplyDemandType.SUPPLY){
				content = App.getAppContext().getString(R.string.share_one_supply) + content;
				relType = 10;
			}else {
				content = App.getAppContext().getString(R.string.share_one_demand) + content;
				relType = 11;
			}
			relevancy = sd.getId();
		} else if (appModel instanceof Activity)
		{
			Activity act = (Activity) appModel;
			relType = 12;
			relevancy = act.getId();
			content = App.getAppContext().getString(R.string.share_one_activity) + content;

		} else
		{
			Policy p = (Policy) appModel;
			relevancy = p.getId();
			relType = 13;
			content = App.getAppContext().getString(R.string.share_one_policy) + content;
		}

		// The share is posted through OrganizationWeb rather than GroupWeb.
		OrganizationWeb.share(objectIds, relType, relevancy, content);
	}
}
