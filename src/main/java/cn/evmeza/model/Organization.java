/*
 * Represents a school or class and can be built four ways: empty, from id and name, from a JSON
 * object, or by Gson through the field annotations. It can also be written back to JSON and passed
 * between Android components as a Parcelable. toJson uses the same keys as the JSON constructor,
 * so its output can be fed back into that constructor. Identity rests on id alone, which lets
 * lists and sets treat two copies with different names or types as the same organization.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.util.BuildModelDebugUtil;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 机构（学校、班级）。Gson 按 @SerializedName 的键读取；两个机构 id 相同即相等。
 */
public class Organization extends BaseModel implements Parcelable {

	@SerializedName("id")
	private int id;
	@SerializedName("name")
	private String name;
	@SerializedName("short_name")
	private String shortName;
	@SerializedName("school_id")
	private int schoolId;
	@SerializedName("school_name")
	private String schoolName;
	// 0 为可在首页切换的机构
	@SerializedName("org_type")
	private int orgType;
	// 1 为发言人
	@SerializedName("spokesman_level")
	private int spokesmanLevel;
	@SerializedName("headership")
	private String headership;
	// 2 为已认证
	@SerializedName("is_attestation")
	private int isAttestation;
	@SerializedName("log_url")
	private String logUrl;
	@SerializedName("camera_code")
	private String cameraCode;
	@SerializedName("camera_url")
	private String cameraUrl;

	public Organization() {
	}

	/**
	 * Leaves every other field at 0 or null, which is enough for equals and hashCode because they
	 * use only id.
	 */
	public Organization(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * "id" 必须有，其余键缺省为 0 或 null。
	 */
	public Organization(JSONObject json) throws JSONException {
		try {
			id = json.getInt("id");
			name = User.optString(json, "name");
			shortName = User.optString(json, "short_name");
			schoolId = json.optInt("school_id");
			schoolName = User.optString(json, "school_name");
			orgType = json.optInt("org_type");
			spokesmanLevel = json.optInt("spokesman_level");
			headership = User.optString(json, "headership");
			isAttestation = json.optInt("is_attestation");
			logUrl = User.optString(json, "log_url");
			cameraCode = User.optString(json, "camera_code");
			cameraUrl = User.optString(json, "camera_url");
		} catch (JSONException e) {
			BuildModelDebugUtil.Debug(getClass(), json, e);
			throw e;
		}
	}

	/** 与构造函数相同的键 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		// putOpt skips null values, so a null string field leaves its key out of the output, while
		// the int fields are always written, zeros included.
		json.putOpt("name", name);
		json.putOpt("short_name", shortName);
		json.put("school_id", schoolId);
		json.putOpt("school_name", schoolName);
		json.put("org_type", orgType);
		json.put("spokesman_level", spokesmanLevel);
		json.putOpt("headership", headership);
		json.put("is_attestation", isAttestation);
		json.putOpt("log_url", logUrl);
		json.putOpt("camera_code", cameraCode);
		json.putOpt("camera_url", cameraUrl);
		return json;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	public int getSchoolId() {
		return schoolId;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public int getOrgType() {
		return orgType;
	}

	public int getSpokesmanLevel() {
		return spokesmanLevel;
	}

	public String getHeadership() {
		return headership;
	}

	public int getIsAttestation() {
		return isAttestation;
	}

	public String getLogUrl() {
		return logUrl;
	}

	public String getCameraCode() {
		return cameraCode;
	}

	public String getCameraUrl() {
		return cameraUrl;
	}

	@Override
	public boolean equals(Object o) {
		// Example: new Organization(5, "A").equals(new Organization(5, "B")) is true, because only
		// id is compared.
		return (o instanceof Organization) && ((Organization) o).id == id;
	}

	@Override
	public int hashCode() {
		// Returning id keeps hashCode consistent with equals: equal ids give equal hashes.
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field layout is left entirely to QuickSetParcelableUtil; CREATOR reads through the
		// same helper with the same class, which keeps the two sides matched.
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<Organization> CREATOR = new Parcelable.Creator<Organization>() {
		@Override
		public Organization createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, Organization.class);
		}

		@Override
		public Organization[] newArray(int size) {
			return new Organization[size];
		}
	};
}
