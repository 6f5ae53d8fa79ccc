/*
 * Parses one school and its classes from JSON without ever throwing. Every key is optional and the
 * class list is always created, so get_class never returns null after construction. The Gson keys
 * on the fields match the keys read by hand.
 */
package cn.evmeza.model;

import cn.allrun.model.BaseModel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 注册时可选的学校及其班级（TrustApp/getSchoolInfo）。
 */
public class SchoolInfo extends BaseModel {

	@SerializedName("school_id")
	private int school_id;
	@SerializedName("school_code")
	private String school_code;
	@SerializedName("school_name")
	private String school_name;
	@SerializedName("class")
	private List<ClassInfo> _class;

	/**
	 * 所有键都可缺省；没有 "class" 时班级列表为空。
	 */
	public SchoolInfo(JSONObject json) {
		school_id = json.optInt("school_id");
		school_code = User.optString(json, "school_code");
		school_name = User.optString(json, "school_name");
		_class = new ArrayList<ClassInfo>();
		JSONArray classes = json.optJSONArray("class");
		if (classes != null) {
			for (int i = 0; i < classes.length(); i++) {
				JSONObject jo = classes.optJSONObject(i);
				// Entries that are not JSON objects are skipped; for example, [{..}, 5, {..}]
				// yields two ClassInfo objects.
				if (jo != null) {
					_class.add(new ClassInfo(jo));
				}
			}
		}
	}

	public int getSchool_id() {
		return school_id;
	}

	public String getSchool_code() {
		return school_code;
	}

	public String getSchool_name() {
		return school_name;
	}

	public List<ClassInfo> get_class() {
		return _class;
	}
}
