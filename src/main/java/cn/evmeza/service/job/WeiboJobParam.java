/*
 * A plain data holder that extends JobParam and carries the inputs and intermediate results of one
 * job. By its field types, those inputs are Weibo, Comment and SupplyDemand models, image and
 * audio files, target org and group ids, and several JSON strings. It has no logic: every getter
 * returns the field as stored, and every setter overwrites it without checks or conversion. Some
 * data appears twice, as an object list and as a JSON string (for example addedPicList and
 * addedPicListjson). Nothing here keeps those pairs in step, so whoever fills the holder has to
 * set both.
 */
package cn.evmeza.service.job;

import cn.allrun.model.ImageInFolder;
import cn.evmeza.model.Comment;
import cn.evmeza.model.SupplyDemand;
import cn.evmeza.model.Weibo;

import java.io.File;
import java.util.List;

/**
 * No constructor is declared, so until a setter runs each int field reads 0, the boolean reads
 * false and every reference reads null. Callers must treat those as "not set".
 */
public class WeiboJobParam extends JobParam {
	
	private String orgIds;
	private String groupIds;
	private String content;
	/**
	 * This single int id is separate from the groupIds string above, and setting one never changes
	 * the other.
	 */
	private int groupId;
	private String picJson;
	private String sinaJson;
	private String fileJson;
	private int postId;
	
	/**
	 * This defaults to false, so a job built without setCommentWhenTrans(true) sees the flag off.
	 */
	private boolean commentWhenTrans;
	
	private String jobDescription;
	private String workplace;
	private String email;
	private Weibo operatedWeibo;
	private Comment commentParam;
	private Weibo transWeiboParam;
	
	/**
	 * The list is kept by reference. A caller that changes the list after setAddedPicList, or
	 * changes the list returned by getAddedPicList, changes what this holder carries.
	 */
	private List<ImageInFolder> addedPicList;
	
	private List<File> addedAudioList;
	
	private SupplyDemand.SupplyDemandCategory category;
	private SupplyDemand.SupplyDemandType type;

	/**
	 * This string is independent of addedPicList, so setAddedPicList never fills it in.
	 */
	private String addedPicListjson;
	
	private String addedAudioListjosn;
	
	private String audioJson;
	
	private String addedAudioMp4Listjson;
	
	public String getAddedAudioListjosn() {
		return addedAudioListjosn;
	}

	public void setAddedAudioListjosn(String addedAudioListjosn) {
		this.addedAudioListjosn = addedAudioListjosn;
	}

	public String getAddedAudioMp4Listjson() {
		return addedAudioMp4Listjson;
	}

	public void setAddedAudioMp4Listjson(String addedAudioMp4Listjson) {
		this.addedAudioMp4Listjson = addedAudioMp4Listjson;
	}

	public String getAddedPicListjson() {
		return addedPicListjson;
	}

	public void setAddedPicListjson(String addedPicListjson) {
		this.addedPicListjson = addedPicListjson;
	}

	/**
	 * The cache fields below are only ever written through their setters. This class never fills
	 * them from the other fields.
	 */
	private Weibo cacheTransWeibo;
	
	private Comment cacheComment;
	
	/**
	 * This reads 0 until setCacheId is called, so 0 cannot be told apart from "never set".
	 */
	private int cacheId;
	
	private int cateId;
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public List<ImageInFolder> getAddedPicList() {
		return addedPicList;
	}

	public void setAddedPicList(List<ImageInFolder> addedPicList) {
		this.addedPicList = addedPicList;
	}

	public String getPicJson() {
		return picJson;
	}

	public void setPicJson(String picJson) {
		this.picJson = picJson;
	}
	
	public String getFileJson() {
		return fileJson;
	}

	public void setFileJson(String fileJson) {
		this.fileJson = fileJson;
	}
	
	public String getSinaJson() {
		return sinaJson;
	}

	public void setSinaJson(String sinaJson) {
		this.sinaJson = sinaJson;
	}

	public int getGroupId() {
		return groupId;
	}
	
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	
	public String getOrgIds() {
		return orgIds;
	}

	public void setOrgIds(String orgIds) {
		this.orgIds = orgIds;
	}

	public String getGroupIds() {
		return groupIds;
	}

	public void setGroupIds(String groupIds) {
		this.groupIds = groupIds;
	}
	
	public boolean isCommentWhenTrans() {
		return commentWhenTrans;
	}
	public void setCommentWhenTrans(boolean commentWhenTrans) {
		this.commentWhenTrans = commentWhenTrans;
	}	

	public int getPostId() {
		return postId;
	}

	public void setPostId(int postId) {
		this.postId = postId;
	}

	public String getJobDescription() {
		return jobDescription;
	}
	
	public void setJobDescription(String jobDescription) {
		this.jobDescription = jobDescription;
	}
	
	public String getWorkplace() {
		return workplace;
	}
	
	public void setWorkplace(String workplace) {
		this.workplace = workplace;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	public SupplyDemand.SupplyDemandCategory getCategory() {
		return category;
	}
	public void setCategory(SupplyDemand.SupplyDemandCategory category) {
		this.category = category;
	}
	public SupplyDemand.SupplyDemandType getType() {
		return type;
	}
	public void setType(SupplyDemand.SupplyDemandType type) {
		this.type = type;
	}
	
	public Weibo getOperatedWeibo() {
		return operatedWeibo;
	}
	public void setOperatedWeibo(Weibo operatedWeibo) {
		this.operatedWeibo = operatedWeibo;
	}

	public Comment getCommentParam() {
		return commentParam;
	}
	
	public void setCommentParam(Comment commentParam) {
		this.commentParam = commentParam;
	}
	
	public Weibo getTransWeiboParam() {
		return transWeiboParam;
	}
	
	public void setTransWeiboParam(Weibo transWeiboParam) {
		this.transWeiboParam = transWeiboParam;
	}

	public Weibo getCacheTransWeibo() {
		return cacheTransWeibo;
	}

	public void setCacheTransWeibo(Weibo cacheTransWeibo) {
		this.cacheTransWeibo = cacheTransWeibo;
	}

	public Comment getCacheComment() {
		return cacheComment;
	}

	public void setCacheComment(Comment cacheComment) {
		this.cacheComment = cacheComment;
	}

	public int getCacheId() {
		return cacheId;
	}

	public void setCacheId(int cacheId) {
		this.cacheId = cacheId;
	}

	public List<File> getAddedAudioList() {
		return addedAudioList;
	}

	/**
	 * The list is stored as given and not copied, so later changes to it by the caller show
	 * through getAddedAudioList.
	 */
	public void setAddedAudioList(List<File> addedAudioList) {
		this.addedAudioList = addedAudioList;
	}

	public String getAudioJson() {
		return audioJson;
	}

	public void setAudioJson(String audioJson) {
		this.audioJson = audioJson;
	}

	public int getCateId() {
		return cateId;
	}

	public void setCateId(int cateId) {
		this.cateId = cateId;
	}

}
