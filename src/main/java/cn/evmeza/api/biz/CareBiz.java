/*
 * Growth-record (care) operations for the current user. Each method takes the user's id, default
 * organisation or default student from App, calls the matching CareWeb endpoint and turns the
 * reply into model objects. String replies are parsed with org.json and passed to model
 * constructors, while JsonElement replies are mapped with Gson or turned back into text. Paged
 * lists forward since_id and max_id with a fixed page size of 10 and come back as BaseModel lists.
 */
package cn.evmeza.api.biz;

import android.util.Log;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.api.web.CareWeb;
import cn.evmeza.model.Care;
import cn.evmeza.model.CareAlbum;
import cn.evmeza.model.CareAlbumTemplate;
import cn.evmeza.model.CareDynamicInfo;
import cn.evmeza.model.CareInfo;
import cn.evmeza.model.CareInitInfo;
import cn.evmeza.model.CareRank;
import cn.evmeza.model.Comment;
import cn.evmeza.model.User;
import cn.evmeza.model.WeiboLikedUser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成长新鲜页面接口
 * <p>name : CareBiz </p>
 *
 */
public class CareBiz extends BaseBiz {

	/**
	 * 发布一条成长
	 * @param content
	 * @param nReceiver
	 * @param picJson
	 * @param audioJson
	 * @param videoJson
	 * @param careCategory
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static CareInfo publishCare(String content, int nReceiver, String picJson, String audioJson, String videoJson, String careCategory) throws BizFailure, ZYException 
	{
		// The default organisation id is sent as a string, and the literals 2 and 1 are passed to
		// CareWeb as given.
		String orgId = String.valueOf(App.getCurrentUser().getDefaultOrgId());

		CareInfo jsCareInfo = null;
		// If the reply is not a JSON object or CareInfo cannot read it, the exception is dropped
		// and null is returned, so callers must check for null.
		try {
			jsCareInfo = new CareInfo(new JSONObject(
					CareWeb.publishCare(orgId, content, 2, nReceiver, 1, picJson, audioJson, videoJson, careCategory)));
		} catch (JSONException e) {
		}
		return jsCareInfo;
	}
	
	/**
	 * 取得初始的成长记录信息列表
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static CareInitInfo getInitCareInfoList() throws BizFailure, ZYException, JSONException {
		User userCurr = App.getCurrentUser();
		
		String orgId = String.valueOf(userCurr.getDefaultOrgId());
		// The list is scoped to the user's default student within the default organisation.
		int studentId = userCurr.getDefaultStudent().getStudentId();
		
		String result = CareWeb.GetInitCareInfoList(orgId, studentId);

		JSONObject jsonObject = new JSONObject(result);
		return new CareInitInfo(jsonObject);
	}
	
	/**
	 * 取得成长记录信息列表
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static CareInitInfo getCareInfoList(String year, String month) throws BizFailure, ZYException, JSONException {
		User user = App.getCurrentUser();
		String orgId = String.valueOf(user.getDefaultOrgId());
		// This overload always uses the default student; the one below takes an explicit student
		// id and paging bounds.
		String result = CareWeb.GetCareInfoList(year, month, orgId, user.getDefaultStudent().getStudentId());
		JSONObject jsonObject = new JSONObject(result);
		return new CareInitInfo(jsonObject);
	}
	
	/**
	 * 取得成长记录信息列表
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static CareInitInfo getCareInfoList(String year, String month, int studentid, int since_id, int max_id) throws BizFailure, ZYException, JSONException {
		String orgId = String.valueOf(App.getCurrentUser().getDefaultOrgId());
		// since_id and max_id are forwarded unchanged to bound the requested page.
		String result = CareWeb.GetCareInfoList(year, month, orgId, studentid, since_id, max_id);
		JSONObject jsonObject = new JSONObject(result);
		return new CareInitInfo(jsonObject);
	}
	
	
	/**
	 * 获取成长记录的详情
	 * @param careId
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 * @throws JSONException 
	 */
	public static Care getCareDetail(int careId) throws BizFailure, ZYException, JSONException {
		String element = CareWeb.GetCareDetail(careId);
		JSONObject jsonObject = new JSONObject(element);
		return new Care(jsonObject);
	}
	
	
	/**
	 * 成长排名
	 * @return
	 * @throws JSONException 
	 * @throws ZYException 
	 * @throws BizFailure 
	 */
	public static CareRank GetCareRank() throws JSONException, BizFailure, ZYException{
		User userCurr = App.getCurrentUser();
		String orgId = String.valueOf(userCurr.getDefaultOrgId());
		int studentId = userCurr.getDefaultStudent().getStudentId();
		String result = CareWeb.GetCareRank(orgId, studentId);
		JSONObject jsonObject = new JSONObject(result);
		return new CareRank(jsonObject);
	}
	
	
	/**
	 * 用户当前圈子的未发萌态提示
	 * @return
	 * @throws BizFailure 
	 * @throws ZYException 
	 * @throws JSONException 
	 */
	public static List<String> GetNotPublishPrompt() throws JSONException, BizFailure, ZYException{
		User userCurr = App.getCurrentUser();
		String orgId = String.valueOf(userCurr.getDefaultOrgId());

		// Elements are read with getAsString, so each must be a string-like primitive; the
		// returned list keeps the server's order.
		JsonArray result = CareWeb.GetNotPublishPrompt(orgId, userCurr.getId());
		
		List<String> listMessage = new ArrayList<String>();
		for(int i = 0;i < result.size(); i++){
			String str = result.get(i).getAsString();
			listMessage.add(str);
		}
		
		return listMessage;
	}
	
	
	
	/**
	 * 删除萌态
	 * @param careId
	 * @param orgId
	 * @param studentID
	 * @throws ZYException 
	 * @throws BizFailure 
	 */
	public static void deleteCare(int careId, int orgId, int studentID) throws BizFailure, ZYException{
		// Passes the ids straight through; any failure reaches the caller as BizFailure or
		// ZYException.
		CareWeb.deleteCare(careId, orgId, studentID);
	}
	
	
	
	/**
	 * 设置成长动态一键发送开关
	 * @param isOnOff 开关状态
	 * @return boolean 是否设置成功 true:成功 false:失败
 	 * @throws ZYException 
	 * @throws BizFailure 
	 */
	public static boolean SetGrowUpOnOff(int isOnOff) throws BizFailure, ZYException {
		int uid = App.getCurrentUser().getId();
        // The boolean reply from CareWeb is returned as is.
        return CareWeb.SetGrowUpOnOff(uid,isOnOff);
	}
	
	
	/**
	 *  查询成长动态
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static List<BaseModel> GetCareInfoDynamic(int since_id, int max_id) throws BizFailure, ZYException {
		User userCurr = App.getCurrentUser();
		int uid = userCurr.getId();
		int orgId = userCurr.getDefaultOrgId();
		// Asks for at most 10 entries between since_id and max_id.
		String result = CareWeb.GetCareInfoDynamic(uid, orgId, since_id, max_id,10);
		try {
			List<BaseModel> readPersonal = new ArrayList<BaseModel>();
			// A blank reply or the literal text "null" means no data and yields an empty list
			// instead of a parse error.
			if(result.trim().equals("") || result.trim().equals("null")){
				return readPersonal;
			}
			JSONArray ja = new JSONArray(result);
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				// An entry that CareDynamicInfo cannot read is logged and skipped, so the list can
				// be shorter than the array.
				try {
					readPersonal.add(new CareDynamicInfo(jo));
				} catch (JSONException e) {
					Log.e("======= ReadBiz =======", "转换数据出错！！！");
				}
			}
			return readPersonal;
		} catch (JSONException e) {
			// A reply that is not a JSON array, or an element that is not an object, surfaces as
			// ZYException.
			throw new ZYException();
		}
	}
	
	/**
	 * 赞动态
	 * @param care_id
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static int LikeCareDynamic(int care_id) throws BizFailure, ZYException {
		int uid = App.getCurrentUser().getId();
        int result = CareWeb.LikeCareDynamic(uid,care_id);
		return result;
	}
	
	/**
	 * 取消赞动态
	 * @param care_id
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static int UnLikeCareDynamic(int care_id) throws BizFailure, ZYException {
		int uid = App.getCurrentUser().getId();
        int result = CareWeb.UnLikeCareDynamic(uid, care_id);
		return result;
	}
	
	
	/**
	 * 取得对某条成长动态的评论列表
	 * @param care_id
	 * @param since_id
	 * @param max_id
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static List<BaseModel> GetComments(int care_id, int since_id, int max_id) throws BizFailure, ZYException {

		// There is no blank-reply check here, so an empty reply fails to parse and becomes
		// ZYException.
		String result = CareWeb.GetComments(care_id, since_id, max_id,10);
		try {
			List<BaseModel> comments = new ArrayList<BaseModel>();
			JSONArray ja = new JSONArray(result);
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				try {
					// Comments that fail to parse are skipped without logging.
					comments.add(new Comment(jo));
				} catch (JSONException e) {
				}
			}
			return comments;
		} catch (JSONException e) {
			throw new ZYException();
		}
	}
	
	
	/**
	 * 取得对某条成长记录的赞用户列表
	 * @param care_id
	 * @param maxId
	 * @param count
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	@SuppressWarnings("unchecked")
	public static List<BaseModel> GetLikes(int care_id, int maxId, int count) throws BizFailure, ZYException {
		List<BaseModel> userList = new ArrayList<BaseModel>();
		JsonElement element = CareWeb.GetLikes(care_id, maxId, count);
		Gson gson = new GsonBuilder().serializeNulls().create();
		// Gson maps the element straight to WeiboLikedUser objects, which are then added to a
		// BaseModel list for the adapter.
		List<WeiboLikedUser> users = gson.fromJson(element,
				new TypeToken<List<WeiboLikedUser>>() {}.getType());
		userList.addAll(users);
		return userList;
	}
	
	
	/**
	 * 评论动态
	 * @param care_id 成长动态id
	 * @param reply_comment_id 回复的评论id
	 * @param comment_content 评论内容
	 * @return
	 * @throws BizFailure 
	 * @throws ZYException 
	 */
	public static Comment CommentCareDynamic(int care_id, int reply_comment_id, String comment_content) throws BizFailure, ZYException {
		int uid = App.getCurrentUser().getId();
		JsonElement element = CareWeb.CommentCareDynamic(uid, care_id, reply_comment_id, comment_content);
		Comment comment = null;
		try {
			// The element is turned back into text so org.json can read it, and the comment sits
			// under the "comment" key.
			JSONObject tempJSO = new JSONObject(element.toString());
			if (tempJSO.has("comment")) {
				// With no "comment" key, or on a parse error, the method returns null.
				comment = new Comment(new JSONObject(tempJSO.getString("comment")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			comment = null;
		}
		return comment;
	}

	
	/**
	 * 删除成长动态评论
	 * @param id
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static int DeleteCareDynamicComment(int id) throws BizFailure, ZYException {
		int uid = App.getCurrentUser().getId();
		// The reply element is only written to the error log.
		JsonElement element = CareWeb.DeleteCareDynamicComment(id, uid);
		Log.e("======= DeleteReadDynamic =======", "element :" + element);
		int result = 0;
		return result;
	}
	
	
	/**
	 * 获取照片题册
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 * @throws JSONException
	 */
	public static List<BaseModel> getCareAlbumByUid() 
			throws BizFailure, ZYException, JSONException{
		int uid = App.getCurrentUser().getId();
		int orgid = App.getCurrentUser().getDefaultOrgId();
		List<BaseModel> albumList = new ArrayList<BaseModel>();
		String result = CareWeb.getCareAlbumByUid(uid,orgid);
		// An empty array skips the loop and returns the empty list. Unlike the dynamic and comment
		// lists, an album that CareAlbum cannot read throws JSONException to the caller.
		JSONArray jsonArray = new JSONArray(result);
    	if (jsonArray.length() > 0) {  
            for (int i = 0; i < jsonArray.length(); i++) {  
                JSONObject jsonObject = jsonArray.getJSONObject(i); 
                albumList.add(new CareAlbum(jsonObject));
            }  
            return albumList;
        }  
		return albumList;
	}
	
	/**
	 * 通过id获取成长相册详情
	 * @return Album
	 * @throws BizFailure
	 * @throws ZYException
	 * @throws JSONException
	 */
	public static CareAlbum getAlbumInfoById(int albumid) 
			throws BizFailure, ZYException, JSONException{
		// The reply must be a single JSON object; anything else throws JSONException.
		String result = CareWeb.getAlbumInfoById(albumid);
		JSONObject jsonObject = new JSONObject(result);
		return new CareAlbum(jsonObject);
	}
	
	/**
	 * 获取相册模板列表
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 * @throws JSONException
	 */
	public static List<BaseModel> getAlbumTemplate() 
			throws BizFailure, ZYException, JSONException{
		int uid = App.getCurrentUser().getId();
		List<BaseModel> templateList = new ArrayList<BaseModel>();
		String result = CareWeb.getAlbumTemplate(uid);
		// Follows the same pattern as the album list: an empty array returns an empty list, and a
		// bad entry throws to the caller.
		JSONArray jsonArray = new JSONArray(result);
    	if (jsonArray.length() > 0) {  
            for (int i = 0; i < jsonArray.length(); i++) {  
                JSONObject jsonObject = jsonArray.getJSONObject(i); 
                templateList.add(new CareAlbumTemplate(jsonObject));
            }  
            return templateList;
        }  
		return templateList;
	}
	
	/**
	 * 保存成长记录相册
	 * @param templateId
	 * @param albumId
	 * @param name
	 * @param wishWord
	 * @param cover
	 * @param careIds
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static String saveCareAlbum(int templateId,int albumId,String name, String wishWord, String cover, String careIds) 
			throws BizFailure, ZYException {
		// Sends the same owner fields as createCareAlbum, plus albumId to name the album being
		// saved.
		int uid = App.getCurrentUser().getId();
		int studentId = App.getCurrentUser().getDefaultStudent().getStudentId();
		int orgid = App.getCurrentUser().getDefaultOrgId();
		return CareWeb.saveCareAlbum(templateId,albumId,uid,studentId,orgid, name, wishWord, cover, careIds);
	}
	
	/**
	 * 创建成长记录相册
	 * @param templateId
	 * @param name
	 * @param wishWord
	 * @param cover
	 * @param careIds
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static String createCareAlbum(int templateId, String name, String wishWord, String cover, String careIds) 
			throws BizFailure, ZYException {
		// The owner fields are the current user's id, default student and default organisation.
		int uid = App.getCurrentUser().getId();
		int studentId = App.getCurrentUser().getDefaultStudent().getStudentId();
		int orgid = App.getCurrentUser().getDefaultOrgId();
		return CareWeb.createCareAlbum(templateId,uid,studentId,orgid,name, wishWord, cover, careIds);
	}
	
	public static String GetPayUrl(int templateId,String account) 
			throws BizFailure, ZYException {
		int uid = App.getCurrentUser().getId();
		// CareWeb takes the account before the template id, the reverse of this method's
		// parameters.
		return CareWeb.GetPayUrl(uid,account,templateId);
	}
	
	public static Integer CheckIsCanShare(int templateId) 
			throws BizFailure, ZYException {
		int uid = App.getCurrentUser().getId();
		// The Integer from CareWeb is returned unchanged.
		return CareWeb.CheckIsCanShare(uid,templateId);
	}
	
}
