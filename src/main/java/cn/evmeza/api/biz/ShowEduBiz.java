/*
 * Business layer for Q&A topics. It publishes topics and replies for the current user, lists
 * topics split into pinned and normal groups, and loads a topic's replies. The publish calls
 * swallow parse errors and return null. The list and reply loaders turn a malformed reply into
 * ZYException while dropping single bad items.
 */
package cn.evmeza.api.biz;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.api.web.ShowEduWeb;
import cn.evmeza.model.ShowEdu;
import cn.evmeza.model.ShowEduInfo;
import cn.evmeza.model.ShowEduReply;
import cn.evmeza.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowEduBiz extends BaseBiz {

	public static ShowEdu publishShowEdu(int category, String topic,
			String content, String picJson, String audioJson)
			throws BizFailure, ZYException {
		User user = App.getCurrentUser();
		// The organisation id is sent as a string for both publish calls.
		String orgId = String.valueOf(user.getDefaultOrgId());
		ShowEdu edu = null;
		try {
			JSONObject jsonObject = new JSONObject(ShowEduWeb.publishShowEdu(
					user.getId(), orgId, category, topic, content, picJson,
					audioJson));
			edu = new ShowEdu(jsonObject);
		} catch (JSONException e) {

		}

		// This is null when the reply is not a JSON object.
		return edu;
	}

	public static BaseModel PublishReply(final String content,
			final String picJson, final String audioJson, final int quesId)
			throws BizFailure, ZYException {
		User user = App.getCurrentUser();
		String orgIds = String.valueOf(user.getDefaultOrgId());
		ShowEduReply reply = null;
		try {
			reply = new ShowEduReply(new JSONObject(ShowEduWeb.PublishReply(
					user.getId(), orgIds, content, picJson, audioJson, quesId)));
		} catch (JSONException e) {

		}

		return reply;
	}

	public static ShowEduInfo retrieveShowEdus(String showEduCategoryId)
			throws BizFailure, ZYException {
		// This overload delegates with maxId 0.
		return retrieveShowEdus(showEduCategoryId, 0);
	}

	public static ShowEduInfo retrieveShowEdus(String showEduCategoryId,
			int maxId) throws BizFailure, ZYException {
		String result = ShowEduWeb.retrieveShowEdus(maxId, 10,
				showEduCategoryId);
		return constructShowListList(result);
	}

	/**
	 * Reads an object with optional SpecialTopic and NormalTopic arrays; a missing key leaves that
	 * list empty. Example: {"NormalTopic":[a,b]} with both items parsing gives zero pinned and two
	 * normal topics.
	 */
	private static ShowEduInfo constructShowListList(String strShowEduJsonArray)
			throws ZYException {
		try {
			JSONObject jsonObject = new JSONObject(strShowEduJsonArray);
			ShowEduInfo showEduInfo = new ShowEduInfo();
			List<BaseModel> listSpecialTopic = new ArrayList<BaseModel>();
			List<BaseModel> listNormalTopic = new ArrayList<BaseModel>();

			// 取置顶答题
			if (jsonObject.has("SpecialTopic")) {
				JSONArray ja = (JSONArray) jsonObject.get("SpecialTopic");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					try {
						listSpecialTopic.add(new ShowEdu(jo));
					} catch (JSONException e) {

					}
				}
			}
			// 取普通答题
			if (jsonObject.has("NormalTopic")) {
				JSONArray ja2 = (JSONArray) jsonObject.get("NormalTopic");
				for (int i = 0; i < ja2.length(); i++) {
					JSONObject jo = ja2.getJSONObject(i);
					try {
						listNormalTopic.add(new ShowEdu(jo));
					} catch (JSONException e) {

					}
				}
			}
			// Both lists are always set, even when empty.
			showEduInfo.setListSpecialTopic(listSpecialTopic);
			showEduInfo.setListNormalTopic(listNormalTopic);
			return showEduInfo;
		} catch (JSONException e) {
			throw new ZYException();
		}
	}

	public static List<BaseModel> retrieveShowEduReply(int showEduId)
			throws BizFailure, ZYException {
		String result = ShowEduWeb.retrieveShowEduReply(showEduId);
		try {
			List<BaseModel> showEduReplys = new ArrayList<BaseModel>();
			JSONObject ja = new JSONObject(result);
			// Reply and Topic are both required; getJSONArray and getJSONObject throw when a key
			// is absent, giving ZYException.
			JSONArray joReply = ja.getJSONArray("Reply");
			JSONObject joTopic = ja.getJSONObject("Topic");
			ShowEdu showEdu = new ShowEdu();
			if (joTopic != null) {
				showEdu = new ShowEdu(joTopic);
			}
			for (int i = 0; i < joReply.length(); i++) {
				JSONObject jc = joReply.getJSONObject(i);
				try {
					ShowEduReply showEduReply = new ShowEduReply(jc);
					// Every reply shares the same ShowEdu instance, so each reply carries its
					// topic.
					showEduReply.setShowEdu(showEdu);
					showEduReplys.add(showEduReply);
				} catch (JSONException e) {

				}
			}
			return showEduReplys;

		} catch (JSONException e) {
			throw new ZYException();
		}
	}

	public static Boolean UpdateStatCountSign(String strCategory)
			throws BizFailure, ZYException {
		int userId = App.getCurrentUser().getId();
		// The category is passed as text with the current user's id.
		return ShowEduWeb.UpdateStatCountSign(userId, strCategory);
	}

	public static void deleteShowEdu(int showEduId) throws BizFailure,
			ZYException {
		// The delete result is ignored; only a thrown exception signals failure.
		ShowEduWeb.deleteShowEdu(showEduId);
	}
	
	/**删除答疑评论*/
	public static boolean deleteComment(int commentId , int topicId) throws BizFailure,
		ZYException {
		return ShowEduWeb.deleteComment(commentId ,topicId);
	}
}
