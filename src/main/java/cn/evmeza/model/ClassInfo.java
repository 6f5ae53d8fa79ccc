/*
 * Holds one class of a school, read from JSON or by Gson through the SerializedName keys. The
 * constructor declares no JSONException, and a missing class_id becomes 0.
 */
package cn.evmeza.model;

import cn.allrun.model.BaseModel;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * 学校下的一个班级（见 SchoolInfo）。
 */
public class ClassInfo extends BaseModel {

	@SerializedName("class_id")
	private int class_id;
	@SerializedName("class_code")
	private String class_code;
	@SerializedName("class_name")
	private String class_name;

	public ClassInfo(JSONObject json) {
		class_id = json.optInt("class_id");
		class_code = User.optString(json, "class_code");
		class_name = User.optString(json, "class_name");
	}

	public int getClass_id() {
		return class_id;
	}

	public String getClass_code() {
		return class_code;
	}

	public String getClass_name() {
		return class_name;
	}
}
