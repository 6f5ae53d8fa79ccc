package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信息分类：1 消息，2 通知，3 作业，4 活动；orgId 为分类所属的学校机构。
 */
public class WeiboCategory extends BaseModel implements Parcelable {

	@SerializedName("id")
	private int id;
	@SerializedName("name")
	private String name;
	@SerializedName("orgid")
	private int orgID;

	public WeiboCategory() {
	}

	public WeiboCategory(JSONObject json) throws JSONException {
		id = json.getInt("id");
		name = User.optString(json, "name");
		orgID = json.optInt("orgid");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.putOpt("name", name);
		json.put("orgid", orgID);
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

	public void setName(String name) {
		this.name = name;
	}

	public int getOrgID() {
		return orgID;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<WeiboCategory> CREATOR = new Parcelable.Creator<WeiboCategory>() {
		@Override
		public WeiboCategory createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, WeiboCategory.class);
		}

		@Override
		public WeiboCategory[] newArray(int size) {
			return new WeiboCategory[size];
		}
	};
}
