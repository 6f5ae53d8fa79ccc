/*
 * Holds everything one growth-record publish needs. The UI fills it through setters, and
 * CareBackgroundJobTask reads the content, the category and the attachment lists and JSON. Each
 * attachment kind has both a file list and a JSON string.
 */
package cn.evmeza.ui.growup;

import cn.allrun.model.ImageInFolder;
import cn.evmeza.model.Care;
import cn.evmeza.service.job.JobParam;
import cn.evmeza.util.ui.video.Video;

import java.io.File;
import java.util.List;

/**
 * 发布成长记录的参数。附件 json 是界面上传（七牛）时拼好的，没有附件时为 null。
 */
public class CareJobParam extends JobParam {
	/**
	 * May be null, and the task then sends an empty string.
	 */
	private String content;
	private List<ImageInFolder> addedPicList;
	private List<File> addedAudioList;
	private List<Video> addedAudioMp4List;
	/**
	 * The category id string as listed by CareCategoryList, passed unchanged to
	 * CareBiz.publishCare.
	 */
	private String careCategory;
	/**
	 * When set, it is passed to genPicJson ahead of addedPicList. addedAudioListjosn pairs with
	 * addedAudioList in the same way.
	 */
	private String addedPicListjson;
	private String addedAudioListjosn;
	/**
	 * Read without any list fallback, and a blank value sends "[]".
	 */
	private String addedAudioMp4Listjson;
	private Care operatedCare;
	private int cacheId;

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

	public List<File> getAddedAudioList() {
		return addedAudioList;
	}

	public void setAddedAudioList(List<File> addedAudioList) {
		this.addedAudioList = addedAudioList;
	}

	public void setAddedAudioMp4List(List<Video> addedAudioMp4List) {
		this.addedAudioMp4List = addedAudioMp4List;
	}

	public String getCareCategory() {
		return careCategory;
	}

	public void setCareCategory(String careCategory) {
		this.careCategory = careCategory;
	}

	public String getAddedPicListjson() {
		return addedPicListjson;
	}

	public void setAddedPicListjson(String addedPicListjson) {
		this.addedPicListjson = addedPicListjson;
	}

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

	public void setOperatedCare(Care operatedCare) {
		this.operatedCare = operatedCare;
	}

	public void setCacheId(int cacheId) {
		this.cacheId = cacheId;
	}
}
