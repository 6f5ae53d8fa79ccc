package cn.evmeza.model;

import cn.allrun.model.BaseModel;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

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

	public VersionDescription(JSONObject json) {
		versionName = User.optString(json, "version_name");
		versionDescription = User.optString(json, "description");
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getVersionDescription() {
		return versionDescription;
	}

	public void setVersionDescription(String versionDescription) {
		this.versionDescription = versionDescription;
	}
}
