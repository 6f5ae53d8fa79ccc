package cn.evmeza.model;

import cn.allrun.model.BaseModel;

import com.google.gson.annotations.SerializedName;

/**
 * 服务器上最新版本的版本名和更新说明。
 */
public class VersionDescription extends BaseModel {

	@SerializedName("version_name")
	private String versionName;
	@SerializedName("description")
	private String versionDescription;

	public VersionDescription() {
	}

	public String getVersionName() {
		return versionName;
	}

	public String getVersionDescription() {
		return versionDescription;
	}
}
