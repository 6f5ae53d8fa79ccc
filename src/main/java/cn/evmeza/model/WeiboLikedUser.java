package cn.evmeza.model;

import cn.allrun.model.BaseModel;

import com.google.gson.annotations.SerializedName;

/**
 * 赞过某条动态的用户，Gson 读取；id 为这条赞的 id（列表分页的 max_id）。
 */
public class WeiboLikedUser extends BaseModel {

	@SerializedName("id")
	private int id;
	@SerializedName("uid")
	private int uid;
	@SerializedName("uname")
	private String uname;
	@SerializedName("uface")
	private String uface;
	@SerializedName("ctime")
	private int ctime;

	public int getId() {
		return id;
	}

	public int getUid() {
		return uid;
	}

	public String getUname() {
		return uname;
	}

	public String getUface() {
		return uface;
	}
}
