/*
 * Business layer for job posts. It fetches categories, post lists, and post detail with comments
 * through RecruitmentWeb, maps the JSON to models with Gson, and uploads images for new posts.
 * Each Recruitment built for a list or detail has genPicsAndFiles called after Gson fills its
 * fields, so picture and file data are derived from the parsed strings.
 */
package cn.evmeza.api.biz;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.AddedAttachment;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.api.web.RecruitmentWeb;
import cn.evmeza.model.AppComment;
import cn.evmeza.model.AppCommentInfo;
import cn.evmeza.model.PostType;
import cn.evmeza.model.Recruitment;
import cn.evmeza.model.RecruitmentInfo;
import cn.evmeza.model.Weibo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecruitmentBiz extends BaseBiz {

	public static Weibo publish(int job, String description, String workPlace,
			String email, String picJson) throws BizFailure, ZYException {
		int orgId = App.getCurrentUser().getDefaultOrgId();
		Weibo weibo = null;
		// If the publish reply is not a JSON object, the JSONException is swallowed and null is
		// returned.
		try {
			weibo = new Weibo(new JSONObject(RecruitmentWeb.publish(orgId, job,
					description, workPlace, email, picJson).toString()));
		} catch (JSONException e) {
		}

		return weibo;
	}
	
	/**
	 * 获得招聘求职栏目前几条等信息
	 */
	public static List<PostType> retrieveJobCategories() throws BizFailure, ZYException {
		JsonElement element = RecruitmentWeb.retrieveJobCategories();
		Gson gson = new Gson();
		List<PostType> PostLists = gson.fromJson(element,
				new TypeToken<List<PostType>>() {
				}.getType());
			
		return PostLists;
	}

	public static List<BaseModel> retrieveRecruitments(int orgId,
			int jobCategoryId) throws BizFailure, ZYException {
		// This overload delegates with maxId 0.
		return retrieveRecruitments(orgId, jobCategoryId, 0);
	}
	
	/**
	 * 根据id获得招聘信息详情、以及评论信息
	 */
	public static RecruitmentInfo retrieveRecruitmentInfo(int id) throws BizFailure, ZYException {
		String result = RecruitmentWeb.retrieveRecruitmentInfo(id , 10);
		return constructRecruitmentInfo(result);
	}

	public static List<BaseModel> retrieveRecruitments(int orgId,
			int jobCategoryId, int maxId) throws BizFailure, ZYException {

		JsonElement element = RecruitmentWeb.retrieveRecruitments(orgId,
				jobCategoryId, maxId, 10);
		Gson gson = new GsonBuilder().serializeNulls().create();
		List<Recruitment> recruits = gson.fromJson(element,
				new TypeToken<List<Recruitment>>() {
				}.getType());
		List<BaseModel> baseModels = new ArrayList<BaseModel>();
		// A post whose attachment data fails to parse is still kept, only without derived pictures
		// and files.
		for (Recruitment r : recruits) {
			try {
				r.genPicsAndFiles();
			} catch (JSONException e) {
			}

			baseModels.add(r);
		}

		return baseModels;
	}
	

	public static AddedAttachment uploadPic(File file) throws ZYException,
			BizFailure {
		JsonElement element = RecruitmentWeb.uploadPic(file);
		// The raw upload reply text is handed to AddedAttachment together with the local file.
		return new AddedAttachment(element.toString(), file);
	}
	
	
	/**
	 * 解析招聘信息详情
	 */
	private static RecruitmentInfo constructRecruitmentInfo(String strMsg) throws ZYException {
		try {
			RecruitmentInfo recruitmentInfo = new RecruitmentInfo();
			// An exactly empty object gives null. Any other reply must carry lookperson, comments
			// and comment keys, or the call fails with ZYException.
			if(strMsg.equals("{}")){
				recruitmentInfo = null;
			}else{
				//读取招聘信息
				String strInfo = new JSONObject(strMsg).getString("lookperson");
				Gson gson = new GsonBuilder().serializeNulls().create();
				Recruitment recruitment = gson.fromJson(strInfo, Recruitment.class);
				// Unlike the list path, a picture parse error here fails the whole detail.
				recruitment.genPicsAndFiles();//处理图片字符串
				recruitmentInfo.setRecruitment(recruitment);
				//处理招聘评论信息
				AppCommentInfo comment = constructCommentInfo(strMsg);
				recruitmentInfo.setAppComment(comment);
			}
			return recruitmentInfo;
		} catch (JSONException e) {
			throw new ZYException(e);
		}
	}
	
	/**
	 * 招聘信息中的评论解析
	 */
	private static AppCommentInfo constructCommentInfo(String strMsg)
			throws ZYException {
		try {
			JSONObject jo = new JSONObject(strMsg);
			// comments holds the comment list, which is read as text for Gson; comment is read
			// separately as an int count.
			String strComment = jo.getString("comments");
			int iCommentCount = jo.getInt("comment");
			
			AppCommentInfo comment = new AppCommentInfo();
			Gson gson = new GsonBuilder().serializeNulls().create();
			List<AppComment> commentInfos = gson.fromJson(strComment,
					new TypeToken<List<AppComment>>() {
					}.getType());
			comment.setComments(commentInfos);
			comment.setCommentCount(iCommentCount);
			
			return comment;
		} catch (JSONException e) {
			throw new ZYException();
		}
	}
	
}
