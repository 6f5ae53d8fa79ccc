/*
 * Builds one user row of a habit's participant list from a JSON object, where only username is
 * mandatory. A parsing failure is logged with the JSON and rethrown. The Gson keys on the fields
 * match the keys the constructor reads, so either route fills the same fields.
 */
package cn.evmeza.model;

import cn.allrun.model.BaseModel;
import cn.evmeza.util.BuildModelDebugUtil;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 坚持某个好习惯的一名用户：学校、班级、姓名和已签到天数。
 */
public class HabitInfo extends BaseModel {

	@SerializedName("uid")
	private int uid;
	@SerializedName("username")
	private String uname;
	@SerializedName("orgname")
	private String orgName;
	@SerializedName("schoolname")
	private String schoolName;
	@SerializedName("signin_days")
	private int signInDays;

	/**
	 * "username" 必须有，其余键缺省为 0 或 null。
	 */
	public HabitInfo(JSONObject json) throws JSONException {
		try {
			uname = json.getString("username");
			// uid is stored but this class gives it no getter.
			uid = json.optInt("uid");
			orgName = User.optString(json, "orgname");
			schoolName = User.optString(json, "schoolname");
			signInDays = json.optInt("signin_days");
		} catch (JSONException e) {
			BuildModelDebugUtil.Debug(getClass(), json, e);
			throw e;
		}
	}

	public String getUname() {
		return uname;
	}

	public String getOrgName() {
		return orgName;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public int getSignInDays() {
		return signInDays;
	}
}
