/*
 * Holds a flag for each module read from JSON, and optInt turns a missing key into 0. Setters
 * allow a flag to be changed after parsing. The class is not Parcelable.
 */
package cn.evmeza.model;

import cn.allrun.model.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各模块是否已开通：1 已开通，0 未开通。缺少的键按未开通。
 */
public class Charge extends BaseModel {

	private int weibo;
	private int care;
	private int showEdu;
	private int growUp;
	private int schoolNews;

	public Charge() {
	}

	public Charge(JSONObject json) throws JSONException {
		weibo = json.optInt("weibo");
		care = json.optInt("care");
		// Field names use camel case, but the keys are lower-case words run together, so renaming
		// a field does not change the key it reads.
		showEdu = json.optInt("showedu");
		growUp = json.optInt("growup");
		schoolNews = json.optInt("schoolnews");
	}

	public int getWeibo() {
		return weibo;
	}

	public void setWeibo(int weibo) {
		this.weibo = weibo;
	}

	public int getCare() {
		return care;
	}

	public void setCare(int care) {
		this.care = care;
	}

	public int getShowEdu() {
		return showEdu;
	}

	public void setShowEdu(int showEdu) {
		this.showEdu = showEdu;
	}

	public int getGrowUp() {
		return growUp;
	}

	public void setGrowUp(int growUp) {
		this.growUp = growUp;
	}

	public int getSchoolNews() {
		return schoolNews;
	}

	public void setSchoolNews(int schoolNews) {
		this.schoolNews = schoolNews;
	}
}
