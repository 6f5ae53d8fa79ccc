/*
 * Describes one student's growth values and face images. It is filled either from JSON by the
 * constructor or by Gson through the SerializedName keys, which match the keys the constructor
 * reads. toJson writes the same keys back, so its output can be given to the constructor again.
 * The empty constructor backs the placeholder CareRank uses for a missing entry, and Parcel
 * support comes from QuickSetParcelableUtil.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学生的成长（关爱）信息：用户的默认学生，以及关爱排行中的一名学生。
 */
public class CareStudentInfo extends BaseModel implements Parcelable {

	/**
	 * These Gson names must stay equal to the keys used by the JSON constructor and toJson, or the
	 * two ways of filling the object will disagree.
	 */
	@SerializedName("student_id")
	private int studentId;
	@SerializedName("student_name")
	private String studentName;
	@SerializedName("student_face")
	private String studentFace;
	@SerializedName("face")
	private String face;
	// 综合值、家长值、教师值
	@SerializedName("compare_value")
	private int compareValue;
	@SerializedName("parents_value")
	private int parentsValue;
	@SerializedName("teacher_value")
	private int teacherValue;

	public CareStudentInfo() {
	}

	/**
	 * 所有键都可缺省，缺省为 0 或 null。
	 */
	public CareStudentInfo(JSONObject json) throws JSONException {
		studentId = json.optInt("student_id");
		studentName = User.optString(json, "student_name");
		studentFace = User.optString(json, "student_face");
		face = User.optString(json, "face");
		compareValue = json.optInt("compare_value");
		parentsValue = json.optInt("parents_value");
		teacherValue = json.optInt("teacher_value");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("student_id", studentId);
		// putOpt leaves out a key whose value is null, while the ints are always written. A
		// student with no name therefore yields JSON without student_name.
		json.putOpt("student_name", studentName);
		json.putOpt("student_face", studentFace);
		json.putOpt("face", face);
		json.put("compare_value", compareValue);
		json.put("parents_value", parentsValue);
		json.put("teacher_value", teacherValue);
		return json;
	}

	public int getStudentId() {
		return studentId;
	}

	public String getStudentName() {
		return studentName;
	}

	public String getStudentFace() {
		return studentFace;
	}

	public String getFace() {
		return face;
	}

	public int getCompareValue() {
		return compareValue;
	}

	public int getParentsValue() {
		return parentsValue;
	}

	public int getTeacherValue() {
		return teacherValue;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<CareStudentInfo> CREATOR = new Parcelable.Creator<CareStudentInfo>() {
		@Override
		public CareStudentInfo createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, CareStudentInfo.class);
		}

		@Override
		public CareStudentInfo[] newArray(int size) {
			return new CareStudentInfo[size];
		}
	};
}
