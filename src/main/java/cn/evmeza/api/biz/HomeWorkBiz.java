/*
 * Business layer for homework questions and answers. Each method calls HomeWorkWeb and parses its
 * raw JSON string reply with org.json into HomeWork or Answer models. Organization and user ids
 * sent with several requests come from App.getCurrentUser() rather than from parameters.
 * Publishing swallows parse errors and returns null. List parsing skips entries that fail but
 * raises ZYException when the array itself is malformed.
 */
package cn.evmeza.api.biz;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.api.web.HomeWorkWeb;
import cn.evmeza.model.Answer;
import cn.evmeza.model.HomeWork;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeWorkBiz extends BaseBiz
{
	
	public static HomeWork publishHomeWork(String content, String attchment, String audioUrl) throws BizFailure, ZYException
	{
		String orgId = String.valueOf(App.getCurrentUser().getDefaultOrgId());
		HomeWork work = null;
		try
		{
			 // If the reply is not a JSON object, or HomeWork rejects it, the JSONException is
			 // swallowed and null is returned, so callers must check for null.
			 work = new HomeWork(new JSONObject(HomeWorkWeb.publishHomeWork(orgId, content, attchment ,audioUrl)));
			 
		} catch (JSONException e)
		{
			
		}
		return work;
	}

	public static BaseModel PublishAnswer(String content, String attchment, String audioUrl,int quesId) throws BizFailure, ZYException
	{
		String orgId = String.valueOf(App.getCurrentUser().getDefaultOrgId());
		Answer answer = null;
		try
		{
			// Same handling as publishHomeWork: any parse failure leaves answer null, and null is
			// returned.
			JSONObject o = new JSONObject(HomeWorkWeb.PublishAnswer(orgId, content, attchment ,audioUrl,quesId));
			answer = new Answer(o);
		} catch (JSONException e)
		{
			
		}
		return answer;
	}
	
	public static List<BaseModel> retrieveHomeWorks(int userId,String subName) throws BizFailure, ZYException
	{
		// Calls the three-argument form with qId fixed at 0.
		return retrieveHomeWorks(userId,subName, 0);
	}
	
	public static List<BaseModel> retrieveHomeWorks(int userId,String subName, int qId) throws BizFailure, ZYException
	{
		String result = HomeWorkWeb.retrieveHomeWorks(userId, qId, 10 ,subName);
		return constructWeiboList(result);
	}
	
	/**
	 * Builds HomeWork items despite its name. Entries whose constructor fails are dropped
	 * silently, while a malformed array or a non-object element raises ZYException.
	 */
	private static List<BaseModel> constructWeiboList(String strWeiboJsonArray) throws ZYException
	{
		try
		{
			List<BaseModel> homeworks = new ArrayList<BaseModel>();
			JSONArray ja = new JSONArray(strWeiboJsonArray);
			for (int i = 0; i < ja.length(); i++) 
			{
				JSONObject jo = ja.getJSONObject(i);
				try
				{
					homeworks.add(new HomeWork(jo));
				} catch (JSONException e)
				{
				}

			}
			return homeworks;
		} catch (JSONException e)
		{
			throw new ZYException();
		}
	}
	
	public static List<BaseModel> retrieveAnwser(int questionId) throws BizFailure,ZYException
	{
		String result=HomeWorkWeb.retrieveAnwser(questionId);
		try
		{
			List<BaseModel> anwsers = new ArrayList<BaseModel>();
			
			
			// The reply must be an object holding an "Answer" array. A missing key throws
			// JSONException, which becomes ZYException, whereas a single bad answer is only
			// skipped.
			JSONObject o=new JSONObject(result);
			JSONArray jo=o.getJSONArray("Answer");
			for (int i = 0; i < jo.length(); i++) 
			{
				JSONObject jc = jo.getJSONObject(i);
				try
				{
					anwsers.add(new Answer(jc));
				} catch (JSONException e)
				{
				}
			}
			return anwsers;
		}catch(JSONException e)
		{
			throw new ZYException();
		}		
	}
	
	public static Boolean closeQuestion(int questionId) throws BizFailure,ZYException
	{
		return HomeWorkWeb.closeQuestion(questionId);
	}
	
	public static Boolean AcceptAnswer(int questionId,int answerId) throws BizFailure,ZYException
	{
		return HomeWorkWeb.AcceptAnswer(questionId,answerId);
	}
	
	public static Boolean UpdateStatCountSign() throws BizFailure,ZYException
	{
		// The signing user is always the current app user, never a parameter.
		int userId= App.getCurrentUser().getId();
		return HomeWorkWeb.UpdateStatCountSign(userId);
	}
}
