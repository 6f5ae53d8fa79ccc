/*
 * Wraps ServingWeb for service accounts: listing, follow and unfollow, posting messages by content
 * or keyword, paging messages, and uploading images. Every call that returns messages goes through
 * constructServingMessage, which maps the JSON list with Gson and derives each message's pictures
 * and files. Callers pass user ids explicitly instead of this class reading them from App.
 */
package cn.evmeza.api.biz;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.AddedAttachment;
import cn.allrun.model.BaseModel;
import cn.evmeza.api.web.ServingWeb;
import cn.evmeza.model.Serving;
import cn.evmeza.model.ServingMessage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ServingBiz extends BaseBiz {

	public static List<BaseModel> retrieveServings(final int userId, final int strProvince,
			final int strCity, final boolean all, final int maxId,final String key,
			final int count) throws BizFailure, ZYException {

		JsonElement element = ServingWeb.retrieveServings(userId, strProvince, strCity,
				all, maxId,key, count);
		Gson gson = new GsonBuilder().serializeNulls().create();
		
		List<Serving> servings = gson.fromJson(element,
				new TypeToken<List<Serving>>() {
				}.getType());
		
		List<BaseModel> models = new ArrayList<BaseModel>();
		models.addAll(servings);
		
		return models;
	}

	public static boolean subscribe(int servingId, int userId)
			throws BizFailure, ZYException {
		JsonElement element = ServingWeb.doFollow(servingId, userId);
		// Gson converts the reply element to a boolean; a JSON object reply throws instead.
		return element.getAsBoolean();
	}

	public static boolean unSubscribe(int servingId, int userId)
			throws BizFailure, ZYException {
		JsonElement element = ServingWeb.cancelFollow(servingId, userId);
		return element.getAsBoolean();
	}
	
	public static List<BaseModel> publish(int servingId, int servingOrgId, final String content,
			final String pic) throws BizFailure, ZYException {
		JsonElement result = ServingWeb.publishInfo(servingId, servingOrgId, content, pic);
		
		// Publishing returns a message list parsed the same way as paging.
		return constructServingMessage(result);
	}
	
	public static List<BaseModel> publishByKeyword(int servingId, int servingOrgId, final String keyword) throws BizFailure, ZYException {
		JsonElement result = ServingWeb.publishByKeyword(servingId, servingOrgId, keyword);
		
		return constructServingMessage(result);
	}
	
	public static List<BaseModel> retrieveMessages(int servingId, int maxId) throws BizFailure, ZYException {
		// Messages are paged 5 at a time, unlike the 10 used elsewhere.
		JsonElement element = ServingWeb.retrieveServingMessages(servingId, maxId, 5);
		return constructServingMessage(element);
	}

	private static List<BaseModel> constructServingMessage(JsonElement element)
			throws ZYException {
		Gson gson = new GsonBuilder().serializeNulls().create();
		List<ServingMessage> sms = gson.fromJson(element,
				new TypeToken<List<ServingMessage>>() {
				}.getType());
		List<BaseModel> baseModels = new ArrayList<BaseModel>();
		for (ServingMessage sm : sms) {
			try {
				// A message whose attachment data fails to parse is still added.
				sm.genPicsAndFiles();
			} catch (JSONException e) {
			}
			baseModels.add(sm);
		}
		return baseModels;
	}

	public static AddedAttachment uploadPic(File file) throws BizFailure,
			ZYException {
		JsonElement element = ServingWeb.uploadPic(file);
		return new AddedAttachment(element.toString(), file);
	}

}
