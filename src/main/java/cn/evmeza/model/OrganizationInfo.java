/*
 * Gson target for an organization's details plus its recruitment list. A second, transient list
 * holds display-ready models and is not part of the JSON, because Gson skips transient fields.
 */
package cn.evmeza.model;

import cn.allrun.model.BaseModel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 机构详情，由 Gson 填充：机构的基本信息和它的招聘列表（recruitments）。
 */
public class OrganizationInfo extends BaseModel {
	@SerializedName("id")
	private int mId;
	@SerializedName("name")
	private String mName;
	@SerializedName("logo")
	private String mLogo;
	@SerializedName("description")
	private String mDescription;
	@SerializedName("recruitments")
	private List<Recruitment> mRecruitments;

	/**
	 * 招聘列表处理好附件后的副本，供列表显示
	 */
	private transient List<BaseModel> mRecruitModels;

	/**
	 * 没有招聘时返回空列表
	 */
	public List<Recruitment> getRecruitments() {
		if (mRecruitments == null) {
			// The empty list is stored, so later calls return the same instance and changes made
			// to it stay in the model.
			mRecruitments = new ArrayList<Recruitment>();
		}
		return mRecruitments;
	}

	public void setRecruitModels(List<BaseModel> recruitModels) {
		mRecruitModels = recruitModels;
	}
}
