package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.util.BuildModelDebugUtil;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前登录用户（也用于群成员等只带部分字段的用户）。
 * Gson 按 @SerializedName 的键读取服务器返回；toJsonString() 写出同样的键，
 * 存入 t_user.user_json，再由 User(JSONObject, true) 读回。
 */
public class User extends BaseModel implements Parcelable {

	@SerializedName("id")
	private int id;
	@SerializedName("usercode")
	private String usercode;
	@SerializedName("accountcode")
	private String accountcode;
	@SerializedName("user_name")
	private String userName;
	@SerializedName("user_name_py")
	private String pinYin;
	@SerializedName("face")
	private String face;
	@SerializedName("sex")
	private int sex;
	@SerializedName("mobile")
	private String phoneNumber;
	@SerializedName("email")
	private String email;
	// 密码只保存在本地
	@SerializedName("password")
	private String password;
	@SerializedName("province")
	private int province;
	@SerializedName("city")
	private int city;
	@SerializedName("location")
	private String location;
	@SerializedName("followers_count")
	private int followerCount;
	@SerializedName("followed_count")
	private int followingCount;
	@SerializedName("birthday")
	private int birthday;
	@SerializedName("signature")
	private String mood;
	@SerializedName("growup_isonoff")
	private int growup_isonoff;
	@SerializedName("inited")
	private int inited;
	@SerializedName("usertype")
	private String userType;
	@SerializedName("default_org_id")
	private int defaultOrgId;
	@SerializedName("organizations")
	private List<Organization> organizations = new ArrayList<Organization>();
	@SerializedName("categorys")
	private List<WeiboCategory> categorys;
	@SerializedName("default_student")
	private CareStudentInfo defaultStudent;

	public User() {
	}

	/**
	 * 从 JSON 构建用户。"id" 必须有，其余键缺省为 0 或 null。
	 * fromLocal 为 true 时（本地缓存 user_json）同时读回本地保存的密码。
	 */
	public User(JSONObject json, boolean fromLocal) throws JSONException {
		try {
			id = json.getInt("id");
			usercode = optString(json, "usercode");
			accountcode = optString(json, "accountcode");
			userName = optString(json, "user_name");
			pinYin = optString(json, "user_name_py");
			face = optString(json, "face");
			sex = json.optInt("sex");
			phoneNumber = optString(json, "mobile");
			email = optString(json, "email");
			if (fromLocal) {
				password = optString(json, "password");
			}
			province = json.optInt("province");
			city = json.optInt("city");
			location = optString(json, "location");
			followerCount = json.optInt("followers_count");
			followingCount = json.optInt("followed_count");
			birthday = json.optInt("birthday");
			mood = optString(json, "signature");
			growup_isonoff = json.optInt("growup_isonoff");
			inited = json.optInt("inited");
			userType = optString(json, "usertype");
			defaultOrgId = json.optInt("default_org_id");
			organizations = new ArrayList<Organization>();
			JSONArray orgs = json.optJSONArray("organizations");
			if (orgs != null) {
				for (int i = 0; i < orgs.length(); i++) {
					organizations.add(new Organization(orgs.getJSONObject(i)));
				}
			}
			JSONArray cates = json.optJSONArray("categorys");
			if (cates != null) {
				categorys = new ArrayList<WeiboCategory>();
				for (int i = 0; i < cates.length(); i++) {
					categorys.add(new WeiboCategory(cates.getJSONObject(i)));
				}
			}
			JSONObject student = json.optJSONObject("default_student");
			if (student != null) {
				defaultStudent = new CareStudentInfo(student);
			}
		} catch (JSONException e) {
			BuildModelDebugUtil.Debug(getClass(), json, e);
			throw e;
		}
	}

	static String optString(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key, null);
	}

	/**
	 * 写出与构造函数相同的键，null 值不写。
	 */
	public String toJsonString() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.putOpt("usercode", usercode);
			json.putOpt("accountcode", accountcode);
			json.putOpt("user_name", userName);
			json.putOpt("user_name_py", pinYin);
			json.putOpt("face", face);
			json.put("sex", sex);
			json.putOpt("mobile", phoneNumber);
			json.putOpt("email", email);
			json.putOpt("password", password);
			json.put("province", province);
			json.put("city", city);
			json.putOpt("location", location);
			json.put("followers_count", followerCount);
			json.put("followed_count", followingCount);
			json.put("birthday", birthday);
			json.putOpt("signature", mood);
			json.put("growup_isonoff", growup_isonoff);
			json.put("inited", inited);
			json.putOpt("usertype", userType);
			json.put("default_org_id", defaultOrgId);
			JSONArray orgs = new JSONArray();
			if (organizations != null) {
				for (Organization org : organizations) {
					orgs.put(org.toJson());
				}
			}
			json.put("organizations", orgs);
			if (categorys != null) {
				JSONArray cates = new JSONArray();
				for (WeiboCategory cate : categorys) {
					cates.put(cate.toJson());
				}
				json.put("categorys", cates);
			}
			if (defaultStudent != null) {
				json.put("default_student", defaultStudent.toJson());
			}
		} catch (JSONException e) {
			// put 只在键为 null 或数值非法时抛出，这里不会发生
		}
		return json.toString();
	}

	/**
	 * 载入后选定当前机构：orgId 是用户所属机构之一时作为默认机构，否则保留服务器给的默认机构。
	 */
	public void loadData(int orgId) {
		if (findOrganization(orgId) != null) {
			defaultOrgId = orgId;
		}
		setDefaultOrganization();
	}

	/**
	 * 默认机构不在机构列表中时，改用第一个机构。
	 */
	public void setDefaultOrganization() {
		if (findOrganization(defaultOrgId) == null && organizations != null && organizations.size() > 0) {
			defaultOrgId = organizations.get(0).getId();
		}
	}

	/**
	 * id 等于 default_org_id 的机构；没有时取第一个，没有机构时为 null。
	 */
	public Organization getDefaultOrganization() {
		Organization org = findOrganization(defaultOrgId);
		if (org == null && organizations != null && organizations.size() > 0) {
			org = organizations.get(0);
		}
		return org;
	}

	private Organization findOrganization(int orgId) {
		if (organizations != null) {
			for (Organization org : organizations) {
				if (org.getId() == orgId) {
					return org;
				}
			}
		}
		return null;
	}

	/** 密码的 MD5，登录与注册时发送 */
	public String getMd5Pwd() {
		return StringUtil.toMD5String(password);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsercode() {
		return usercode;
	}

	public String getAccountcode() {
		return accountcode;
	}

	public void setAccountcode(String accountcode) {
		this.accountcode = accountcode;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPinYin(String pinYin) {
		this.pinYin = pinYin;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getProvince() {
		return province;
	}

	public int getCity() {
		return city;
	}

	public String getLocation() {
		return location;
	}

	public int getFollowerCount() {
		return followerCount;
	}

	public int getFollowingCount() {
		return followingCount;
	}

	public int getBirthday() {
		return birthday;
	}

	public String getMood() {
		return mood;
	}

	public void setMood(String mood) {
		this.mood = mood;
	}

	public int getGrowup_isonoff() {
		return growup_isonoff;
	}

	public void setGrowup_isonoff(int growup_isonoff) {
		this.growup_isonoff = growup_isonoff;
	}

	public int getInited() {
		return inited;
	}

	public String getUserType() {
		return userType;
	}

	public int getDefaultOrgId() {
		return defaultOrgId;
	}

	public void setDefaultOrgId(int defaultOrgId) {
		this.defaultOrgId = defaultOrgId;
	}

	public List<Organization> getOrganizations() {
		return organizations;
	}

	public void setOrganizations(List<Organization> organizations) {
		this.organizations = organizations;
	}

	public List<WeiboCategory> getCategorys() {
		return categorys;
	}

	public void setCategorys(List<WeiboCategory> categorys) {
		this.categorys = categorys;
	}

	public CareStudentInfo getDefaultStudent() {
		return defaultStudent;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, User.class);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
