/*
 * Handles campus activities and homework answers. Activity lists are fetched for the user's
 * default organisation and parsed into CareCampusActivity models. Answers are read from the
 * "Answer" array inside a JSON object. The close, accept and sign-count calls pass straight
 * through to HomeWorkWeb, and the last one adds the current user's id.
 */
package cn.evmeza.api.biz;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.api.web.CareCampusActivityWeb;
import cn.evmeza.api.web.HomeWorkWeb;
import cn.evmeza.model.Answer;
import cn.evmeza.model.CareCampusActivity;
import cn.evmeza.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <p>name : CareCampusActivityBiz </p>
 *
 */
public class CareCampusActivityBiz extends BaseBiz {

	/**
	 * 取得校园活动列表
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static List<BaseModel> retrieveCareCampusActivitys() throws BizFailure, ZYException {
		User user = App.getCurrentUser();
		String result = CareCampusActivityWeb.retrieveCareCampusActivitys(user.getDefaultOrgId());
		// Parsing is done by constructCareCampusActivityList.
		return constructCareCampusActivityList(result);

	}

	/**
	 * Returns an empty list for an empty array. A malformed array becomes ZYException, while
	 * single activities that fail to parse are skipped.
	 */
	private static List<BaseModel> constructCareCampusActivityList(String strCareCampusActivityArray) throws ZYException {
		try {
			List<BaseModel> careCampusActivitys = new ArrayList<BaseModel>();
			JSONArray ja = new JSONArray(strCareCampusActivityArray);
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				try {
					careCampusActivitys.add(new CareCampusActivity(jo));
				} catch (JSONException e) {
				}
			}
			return careCampusActivitys;
		} catch (JSONException e) {
			throw new ZYException();
		}
	}
	/**
	 * 取得作业的回复列表
	 * @param homeWorkId
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static List<BaseModel> retrieveAnwser(int homeWorkId) throws BizFailure, ZYException {
		String result = HomeWorkWeb.retrieveAnwser(homeWorkId);
		try {
			List<BaseModel> anwsers = new ArrayList<BaseModel>();
			// The reply must be a JSON object whose "Answer" key holds the array; a missing key or
			// a non-object reply throws JSONException, which becomes ZYException.
			JSONArray ja = new JSONObject(result).getJSONArray("Answer");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				try {
					// Answers that fail to parse are dropped silently, so the list can be shorter
					// than the array.
					anwsers.add(new Answer(jo));
				} catch (JSONException e) {
				}
			}
			return anwsers;
		} catch (JSONException e) {
			throw new ZYException();
		}
	}
	
	/**
	 * 
	 * 关闭提问
	 * @param quesId
	 * @return
	 */
	public static Boolean closeQuestion(int quesId) throws BizFailure, ZYException{
		// The Boolean from HomeWorkWeb is returned unchanged.
		return HomeWorkWeb.closeQuestion(quesId);
	}
	
	/**
	 * 
	 * 采用回答
	 * @param quesId
	 * @param answerId
	 * @return
	 */
	public static Boolean AcceptAnswer(int quesId,int answerId) throws BizFailure, ZYException{
		// Both ids are forwarded as given, and the Boolean reply is returned unchanged.
		return HomeWorkWeb.AcceptAnswer(quesId,answerId);
	}
	
	public static Boolean UpdateStatCountSign()throws BizFailure, ZYException{
		// Only the current user's id is sent.
		int userId = App.getCurrentUser().getId();
		return HomeWorkWeb.UpdateStatCountSign(userId);
	}
}
