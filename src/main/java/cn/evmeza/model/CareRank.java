/*
 * Reads the top three students and the caller's own child from JSON. Any missing entry is replaced
 * with an empty CareStudentInfo, so no getter here ever returns null. It is not Parcelable.
 */
package cn.evmeza.model;

import cn.allrun.model.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成长排行：班里前三名和自己的孩子。
 * 键：first、second、third、self（学生对象；缺省时给一个空的学生，界面直接取值不判空）。
 */
public class CareRank extends BaseModel {

	private CareStudentInfo firstCareStudentInfo;
	private CareStudentInfo secondCareStudentInfo;
	private CareStudentInfo thirdCareStudentInfo;
	private CareStudentInfo selfCareStudentInfo;

	public CareRank(JSONObject jo) throws JSONException {
		firstCareStudentInfo = readStudent(jo, "first");
		secondCareStudentInfo = readStudent(jo, "second");
		thirdCareStudentInfo = readStudent(jo, "third");
		selfCareStudentInfo = readStudent(jo, "self");
	}

	private static CareStudentInfo readStudent(JSONObject jo, String key) throws JSONException {
		// optJSONObject gives null for a missing key or a value that is not an object. Both cases
		// fall back to the no-argument CareStudentInfo, whose ints are 0 and whose strings are
		// null.
		JSONObject student = jo.optJSONObject(key);
		return student == null ? new CareStudentInfo() : new CareStudentInfo(student);
	}

	public CareStudentInfo getFirstCareStudentInfo() {
		return firstCareStudentInfo;
	}

	public CareStudentInfo getSecondCareStudentInfo() {
		return secondCareStudentInfo;
	}

	public CareStudentInfo getThirdCareStudentInfo() {
		return thirdCareStudentInfo;
	}

	public CareStudentInfo getSelfCareStudentInfo() {
		return selfCareStudentInfo;
	}
}
