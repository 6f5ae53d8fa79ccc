/*
 * Carries the inputs of a ShowEdu job as plain fields with getters and setters: text content,
 * topic and category, the added picture and audio lists with their JSON strings, the post being
 * operated on, and a cache id. Each method only reads or writes its own field, so no value is
 * checked, copied or converted here.
 */
package cn.evmeza.ui.homework;

import cn.allrun.model.ImageInFolder;
import cn.evmeza.model.ShowEdu;
import cn.evmeza.service.job.JobParam;

import java.io.File;
import java.util.List;

public class ShowEduJobParam extends JobParam {
	/**
	 * The JSON strings and the lists are separate fields; setting one never fills in the other.
	 */
	private String addedPicListjson;
	private String addedAudioListjosn;
	private String addedAudioMp4Listjson;
	private String content;
	private List<ImageInFolder> addedPicList;
	private String picJson;
	private ShowEdu operatedShowEdu;
	/**
	 * Both ints default to 0 until set.
	 */
	private int cacheId;
	/**
	 * Holds File references as given; the list is stored, not copied.
	 */
	private List<File> addedAudioList;
	private String audioJson;
	private int category;
	private String topic;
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
	public ShowEdu getOperatedShowEdu() {
		return operatedShowEdu;
	}
	public void setOperatedShowEdu(ShowEdu operatedShowEdu) {
		this.operatedShowEdu = operatedShowEdu;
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
	public void setAddedAudioList(List<File> addedAudioList) {
		this.addedAudioList = addedAudioList;
	}
	public String getAudioJson() {
		return audioJson;
	}
	public void setAudioJson(String audioJson) {
		this.audioJson = audioJson;
	}
	public int getCategory() {
		return category;
	}
	public void setCategory(int category) {
		this.category = category;
	}
	public String getTopic() {
		return topic;
	}
	public void setTopic(String topic) {
		this.topic = topic;
	}
	
	
}
