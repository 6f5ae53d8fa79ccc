/*
 * Parses a person in the address book from JSON, with uid required and every other key optional.
 * Gson can also fill it through the SerializedName keys, which match the JSON keys. Identity rests
 * on uid alone: equals and hashCode both use it, so two entries for the same uid collapse into one
 * in a HashSet. Failed required reads are logged with the raw JSON through BuildModelDebugUtil and
 * rethrown, and Parcel support comes from QuickSetParcelableUtil.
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
 * 通讯录中的一个人（t_employee 的一行）。uid 相同即相等。
 */
public class Employee extends BaseModel implements Parcelable {

	/**
	 * Gson reads these names, and the JSON constructor must read the same keys, so changing one
	 * means changing both.
	 */
	@SerializedName("uid")
	private int uid;
	@SerializedName("user_name")
	private String name;
	@SerializedName("user_name_py")
	private String namePy;
	@SerializedName("email")
	private String email;
	@SerializedName("mobile")
	private String mobile;
	@SerializedName("sex")
	private int sex;
	@SerializedName("usertype")
	private String userType;
	@SerializedName("face")
	private String userface;
	@SerializedName("dept_id")
	private int deptId;
	@SerializedName("dept_name")
	private String deptName;
	// 附加说明，例如“李小明的家长”
	@SerializedName("extra_attr")
	private String extraAttr;
	// 1 为公开手机号
	@SerializedName("show_phone")
	private int showPhone;

	public Employee() {
	}

	/**
	 * "uid" 必须有，其余键缺省为 0 或 null。
	 */
	public Employee(JSONObject json) throws JSONException {
		try {
			// The only required read: getInt throws for a missing or non-integer uid, and the
			// catch logs the exception and rethrows it.
			uid = json.getInt("uid");
			name = User.optString(json, "user_name");
			namePy = User.optString(json, "user_name_py");
			email = User.optString(json, "email");
			mobile = User.optString(json, "mobile");
			sex = json.optInt("sex");
			userType = User.optString(json, "usertype");
			userface = User.optString(json, "face");
			deptId = json.optInt("dept_id");
			deptName = User.optString(json, "dept_name");
			extraAttr = User.optString(json, "extra_attr");
			showPhone = json.optInt("show_phone");
		} catch (JSONException e) {
			BuildModelDebugUtil.Debug(getClass(), json, e);
			throw e;
		}
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNamePy() {
		return namePy;
	}

	public String getEmail() {
		return email;
	}

	public String getMobile() {
		return mobile;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getUserType() {
		return userType;
	}

	public String getUserface() {
		return userface;
	}

	public void setUserface(String userface) {
		this.userface = userface;
	}

	public void setDeptId(int deptId) {
		this.deptId = deptId;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public String getExtraAttr() {
		return extraAttr;
	}

	public void setExtraAttr(String extraAttr) {
		this.extraAttr = extraAttr;
	}

	public int getShowPhone() {
		return showPhone;
	}

	@Override
	public boolean equals(Object o) {
		// Example: uid 42 in one department and uid 42 in another are equal, whatever their names
		// or dept_id.
		return (o instanceof Employee) && ((Employee) o).uid == uid;
	}

	@Override
	public int hashCode() {
		// Returning uid gives equal employees equal hashes, because equals compares only uid.
		return uid;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<Employee> CREATOR = new Parcelable.Creator<Employee>() {
		@Override
		public Employee createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, Employee.class);
		}

		@Override
		public Employee[] newArray(int size) {
			return new Employee[size];
		}
	};
}
