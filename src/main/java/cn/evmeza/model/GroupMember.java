package cn.evmeza.model;

import cn.allrun.model.BaseModel;

import com.google.gson.annotations.SerializedName;

/**
 * Group member filled by Gson through the SerializedName keys. Unlike the neighbouring models, it
 * has no JSON constructor and is not Parcelable.
 */
public class GroupMember extends BaseModel {

	@SerializedName("user_id")
	private int mUserId;
	/**
	 * Kept as the raw int from is_admin, not as a boolean.
	 */
	@SerializedName("is_admin")
	private int mIsAdmin;
	@SerializedName("user_name")
	private String mUserName;
	@SerializedName("user_face")
	private String mUserFace;
	@SerializedName("user_name_py")
	private String mUserNamePy;
	@SerializedName("sex")
	private int mSex;

	/**
	 * @return the userId
	 */
	public int getUserId() {
		return mUserId;
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public void setUserId(int userId) {
		this.mUserId = userId;
	}

	/**
	 * @return the isAdmin
	 */
	public int getIsAdmin() {
		return mIsAdmin;
	}

	/**
	 * @param isAdmin
	 *            the isAdmin to set
	 */
	public void setIsAdmin(int isAdmin) {
		this.mIsAdmin = isAdmin;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return mUserName;
	}

	/**
	 * @param userName
	 *            the userName to set
	 */
	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	/**
	 * @return the userFace
	 */
	public String getUserFace() {
		return mUserFace;
	}

	/**
	 * @param userFace
	 *            the userFace to set
	 */
	public void setUserFace(String userFace) {
		this.mUserFace = userFace;
	}

	/**
	 * @return the userNamePy
	 */
	public String getUserNamePy() {
		return mUserNamePy;
	}

	/**
	 * @param userNamePy
	 *            the userNamePy to set
	 */
	public void setUserNamePy(String userNamePy) {
		this.mUserNamePy = userNamePy;
	}

	/**
	 * @return the sex
	 */
	public int getSex() {
		return mSex;
	}

	/**
	 * @param sex
	 *            the sex to set
	 */
	public void setSex(int sex) {
		this.mSex = sex;
	}

}
