/*
 * Plain Gson target for one web app an organization offers; it has no constructor logic, and mId
 * is filled but never exposed.
 */
package cn.evmeza.model;

import com.google.gson.annotations.SerializedName;

/**
 * 机构开通的一个网页应用，由 Gson 填充。
 */
public class OrgApp {
	@SerializedName("id")
	private int mId;
	@SerializedName("name")
	private String mName;
	@SerializedName("logo")
	private String mLogo;
	@SerializedName("url")
	private String mUrl;

	public String getName() {
		return mName;
	}

	public String getLogo() {
		return mLogo;
	}

	public String getUrl() {
		return mUrl;
	}
}
