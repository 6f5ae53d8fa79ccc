/*
 * Business layer for groups. Each method calls the matching GroupWeb request and turns its JSON
 * reply into app models. Gson maps JsonElement replies onto Group, GroupMember and Topic. Weibo
 * lists arrive as raw strings and are parsed with org.json through constructWeiboList. Several
 * list results are copied into List<BaseModel>. The class keeps no state of its own, and errors
 * from the web layer pass straight through as BizFailure or ZYException.
 */
package cn.evmeza.api.biz;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.web.GroupWeb;
import cn.evmeza.model.Activity;
import cn.evmeza.model.AppBaseModel;
import cn.evmeza.model.Group;
import cn.evmeza.model.GroupMember;
import cn.evmeza.model.Policy;
import cn.evmeza.model.Recruitment;
import cn.evmeza.model.SupplyDemand;
import cn.evmeza.model.Topic;
import cn.evmeza.model.User;
import cn.evmeza.model.Weibo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupBiz extends BaseBiz
{
	public static Group createGroup(String groupName, String summary, String logoPath ) throws BizFailure, ZYException
	{
		JsonElement element = GroupWeb.createGroup(groupName, summary, logoPath);
		// serializeNulls only changes how Gson writes JSON, so for this fromJson call it behaves
		// like a default Gson; a JSON null reply gives a null Group.
		Gson gson = new GsonBuilder().serializeNulls().create();
		Group group = gson.fromJson(element, Group.class);
		return group;
	}

	
	public static List<BaseModel> retrieveGroups(int useId, boolean isFromCache, int maxGroupId, String search) throws BizFailure, ZYException 
	{
		// Groups are always listed under the configured official organization, not one chosen by
		// the caller; maxGroupId and search are passed through unchanged with a page size of 10.
		int orgId = AppConfig.OFFICIAL_ORG_ID;
		JsonElement element = GroupWeb.retrieveGroups(orgId, useId, isFromCache, maxGroupId, search, 10);
		Gson gson = new GsonBuilder().serializeNulls().create();
		List<Group> groups = gson.fromJson(element, new TypeToken<List<Group>>() {}.getType());
		// Copied into a new BaseModel list because a List<Group> cannot be returned as
		// List<BaseModel> directly under Java generics.
		List<BaseModel> models = new ArrayList<BaseModel>();
		models.addAll(groups);
		return models;
	}
	
	public static void apply(int groupId, String remark) throws BizFailure, ZYException
	{
		GroupWeb.apply(groupId, remark);
	}
	
	public static void agreeApplication(int groupId, int userId) throws BizFailure, ZYException
	{
		GroupWeb.agreeApplication(groupId, userId, 1);
	}
	
	public static void disagreeApplication(int groupId, int userId, int noticeId) throws BizFailure, ZYException
	{
		GroupWeb.disagreeApplication(groupId, userId, noticeId);
	}
	
	public static void agreeInvitation(int noticeId, int orgId) throws BizFailure, ZYException
	{
		GroupWeb.agreeInvitation(noticeId, orgId);
	}
	
	public static void disagreeInvitation(int noticeId) throws BizFailure, ZYException
	{
		GroupWeb.disagreeInvitation(noticeId);
	}
	
	
	public static List<User> retrieveGroupMembers(int groupId, boolean isFromCache, int maxUserId) throws BizFailure, ZYException
	{
		// Members are requested in pages of 10. Each GroupMember is reduced to a User carrying
		// only id, name, face, pinyin and sex, so every other User field keeps its default.
		JsonElement element = GroupWeb.retrieveGroupMembers(groupId, isFromCache, maxUserId, 10);
		Gson gson = new GsonBuilder().serializeNulls().create();
		List<User> users = new ArrayList<User>();
		List<GroupMember> gms = gson.fromJson(element, new TypeToken<List<GroupMember>>() {}.getType());
		for(GroupMember gm : gms)
		{
			User user = new User();
			user.setId(gm.getUserId());
			user.setUserName(gm.getUserName());
			user.setFace(gm.getUserFace());
			user.setPinYin(gm.getUserNamePy());
			user.setSex(gm.getSex());
			users.add(user);
		}
		return users;
	}
	public static List<BaseModel> retrieveGroupMembers(int groupId, int maxUserId) throws BizFailure, ZYException
	{
		// Unlike the overload above, this one never reads from the cache and returns the
		// GroupMember objects themselves instead of converted Users.
		JsonElement element = GroupWeb.retrieveGroupMembers(groupId, false, maxUserId, 10);
		Gson gson = new GsonBuilder().serializeNulls().create();
		List<GroupMember> gms = gson.fromJson(element, new TypeToken<List<GroupMember>>() {}.getType());
		List<BaseModel> bms = new ArrayList<BaseModel>();
		bms.addAll(gms);
		return bms;
	}
	
	
	public static List<Topic> retrieveGroupTopics(int groupId) throws BizFailure, ZYException 
	{
		// Topic, topic-detail and weibo requests send a fixed orgId of 1, whereas retrieveGroups
		// uses AppConfig.OFFICIAL_ORG_ID.
		int orgId = 1;
		JsonElement element = GroupWeb.retrievetGroupTopics(orgId, groupId);
		Gson gson = new GsonBuilder().serializeNulls().create();
		List<Topic> topics = gson.fromJson(element, new TypeToken<List<Topic>>() {}.getType());
		return topics;
	}
	
	public static List<BaseModel> retrieveWeibosOfTopic(String keyword, int groupId, int maxGroupId) throws BizFailure, ZYException 
	{
		int orgId = 1;
		// The reply is a raw JSON array string, so it is parsed by constructWeiboList instead of
		// Gson.
		String result = GroupWeb.retrieveGroupTopicDetail(keyword, orgId, groupId, maxGroupId, 10);
		return constructWeiboList(result);
	}
	
	public static List<BaseModel> retrieveGroupWeibos(int groupId, int maxGroupId) throws BizFailure, ZYException 
	{
		int orgId = 1;
		String result = GroupWeb.retrieveGroupWeibos(orgId, groupId, maxGroupId, 10);
		return constructWeiboList(result);
	}
	
	/**
	 * Parses a JSON array of weibo objects; an empty array gives an empty list. A Weibo whose
	 * constructor throws JSONException is logged and skipped, so the result can be shorter than
	 * the array. If the string is not a JSON array, or an element is not an object, the whole call
	 * fails with ZYException, because getJSONObject sits outside the inner try.
	 */
	private static List<BaseModel> constructWeiboList(String strWeiboJsonArray) throws ZYException
	{
		try
		{
			List<BaseModel> weibos = new ArrayList<BaseModel>();
			JSONArray ja = new JSONArray(strWeiboJsonArray);
			for (int i = 0; i < ja.length(); i++) 
			{
				JSONObject jo = ja.getJSONObject(i);
				try
				{
					weibos.add(new Weibo(jo));
				} catch (JSONException e)
				{
					App.Logger.e("constructWeiboList", "exception", e);
				}

			}
			return weibos;
		} catch (JSONException e)
		{
			throw new ZYException();
		}
	}
	
	public static int exit( int groupId) throws BizFailure , ZYException
	{
		// The reply must be a JSON primitive convertible to int; that number is returned
		// unchanged.
		int reduceNumber= GroupWeb.exitGroup(groupId).getAsInt();
		return reduceNumber;
	}
	public static void dispand(int groupId) throws BizFailure,ZYException
	{
		// The disband request carries the official organization id, not an id taken from the
		// group.
		int orgId=AppConfig.OFFICIAL_ORG_ID;
		GroupWeb.disbandGroup(groupId,orgId);
	}


	/*
	 * relType：9：招聘信息， 10：供应信息， 11：需求信息，12：活动，13：政策
	 */
	public static void share(String objectIds, String userComment, AppBaseModel appModel) throws BizFailure, ZYException
	{
		// The summary is cut to 100 characters plus "...", so a 150-character summary becomes 103
		// characters. It is then wrapped in 【】 after two spaces. A non-empty comment goes first,
		// separated by //, giving "  【comment//summary】".
		String content = appModel.getSummary();
		if (content.length() > 100)
			content = content.substring(0, 100) + "...";

		if (StringUtil.isEmpty(userComment))
			content = "  【" + content + "】";
		else
			content = "  【" + userComment + "//" + content + "】";

		int relType;
		int relevancy;

		// The model's runtime type picks both the relType code and the localized prefix string. A
		// model that is not a Recruitment, SupplyDemand or Activity is cast to Policy.
		if (appModel instanceof Recruitment)
		{
			Recruitment r = (Recruitment) appModel;
			relType = 9;
			relevancy = r.getId();
			content = App.getAppContext().getString(R.string.share_one_recruitment) + content;
		} else if (appModel instanceof SupplyDemand)
		{
			SupplyDemand sd = (SupplyDemand) appModel;
			// A SupplyDemand whose type is anything other than SUPPLY, a null type included, is
			// shared as a demand.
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

		// objectIds is sent as given, and the prefixed content is the final text posted.
		GroupWeb.share(objectIds, relType, relevancy, content);
	}
}
