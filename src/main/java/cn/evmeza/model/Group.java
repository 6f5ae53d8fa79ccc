package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.AppConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * Group mapped by Gson through the SerializedName keys. The same fields travel through a Parcel
 * via QuickSetParcelableUtil.
 */
public class Group extends BaseModel implements Parcelable {

	@SerializedName("group_id")
	private int mId;
	@SerializedName("group_name")
	private String mName;
	@SerializedName("logo")
	private String mLogo;
	@SerializedName("remark")
	private String mRemark;
	@SerializedName("creator")
	private int mCreator;
	@SerializedName("ctime")
	private int mCtime;
	@SerializedName("bulletin")
	private String mBulletin;
	@SerializedName("weibo_count")
	private int mWeiboCount;
	@SerializedName("ctrl_state")
	private int mCtrlState;
	@SerializedName("creator_face")
	private String mCreatorFace;
	@SerializedName("creator_name")
	private String mCreatorName;
	@SerializedName("person_count")
	private int mPersonCount;

	/**
	 * Client-side selection flag with no server key. Gson still writes it under its field name in
	 * toJsonString.
	 */
	private boolean isSelected;

	public Group() {
	}

	public Group(int id) {
		super();
		mId = id;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return mId;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.mId = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * @return the logo
	 */
	public String getLogo() {
		// Returns the stored path prefixed with the upload URL, so do not feed the result back
		// into setLogo or the prefix doubles. A null path yields the prefix followed by "null".
		return AppConfig.SERVER_STORAGE_UPLOAD_URL + mLogo;
	}

	/**
	 * @param logo
	 *            the logo to set
	 */
	public void setLogo(String logo) {
		this.mLogo = logo;
	}

	/**
	 * @return the remark
	 */
	public String getRemark() {
		return mRemark;
	}

	/**
	 * @param remark
	 *            the remark to set
	 */
	public void setRemark(String remark) {
		this.mRemark = remark;
	}

	/**
	 * @return the creator
	 */
	public int getCreator() {
		return mCreator;
	}

	/**
	 * @param creator
	 *            the creator to set
	 */
	public void setCreator(int creator) {
		this.mCreator = creator;
	}

	/**
	 * @return the ctime
	 */
	public int getCtime() {
		return mCtime;
	}

	/**
	 * @param ctime
	 *            the ctime to set
	 */
	public void setCtime(int ctime) {
		this.mCtime = ctime;
	}

	/**
	 * @return the bulletin
	 */
	public String getBulletin() {
		return mBulletin;
	}

	/**
	 * @param bulletin
	 *            the bulletin to set
	 */
	public void setBulletin(String bulletin) {
		this.mBulletin = bulletin;
	}

	/**
	 * @return the weiboCount
	 */
	public int getWeiboCount() {
		return mWeiboCount;
	}

	/**
	 * @param weiboCount
	 *            the weiboCount to set
	 */
	public void setWeiboCount(int weiboCount) {
		this.mWeiboCount = weiboCount;
	}

	/**
	 * @return the ctrlState
	 */
	public int getCtrlState() {
		return mCtrlState;
	}

	/**
	 * @param ctrlState
	 *            the ctrlState to set
	 */
	public void setCtrlState(int ctrlState) {
		this.mCtrlState = ctrlState;
	}

	/**
	 * @return the creatorFace
	 */
	public String getCreatorFace() {
		return mCreatorFace;
	}

	/**
	 * @param creatorFace
	 *            the creatorFace to set
	 */
	public void setCreatorFace(String creatorFace) {
		this.mCreatorFace = creatorFace;
	}

	/**
	 * @return the creatorName
	 */
	public String getCreatorName() {
		return mCreatorName;
	}

	/**
	 * @param creatorName
	 *            the creatorName to set
	 */
	public void setCreatorName(String creatorName) {
		this.mCreatorName = creatorName;
	}

	/**
	 * @return the personCount
	 */
	public int getPersonCount() {
		return mPersonCount;
	}

	/**
	 * @param personCount
	 *            the personCount to set
	 */
	public void setPersonCount(int personCount) {
		this.mPersonCount = personCount;
	}

	/**
	 * @return the selected
	 */
	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * @param selected
	 *            the selected to set
	 */
	public void setSelected(boolean selected) {
		this.isSelected = selected;
	}

	/**
	 * Equality rests on the id alone, so two groups with the same id but different names compare
	 * equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Group) {
			Group g = (Group) o;
			if (g.getId() == mId)
				return true;
			else
				return false;
		} else
			return false;
	}

	public String toJsonString() {
		// serializeNulls keeps null fields in the output as JSON null instead of dropping them.
		Gson gson = new GsonBuilder().serializeNulls().create();
		return gson.toJson(this);
	}

	// Parcelable
	public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {

		@Override
		public Group createFromParcel(Parcel source) {
			// The extra class arguments must match those passed in writeToParcel, or the read will
			// not line up with what was written.
			Group person = (Group) QuickSetParcelableUtil.read(source, Group.class, Parcelable.Creator.class, JsonElement.class);
			return person;
		}

		@Override
		public Group[] newArray(int size) {
			return new Group[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this, Parcelable.Creator.class, JsonElement.class);
	}

}
