package cn.evmeza.model;

import cn.allrun.model.BaseModel;

import com.google.gson.annotations.SerializedName;

/**
 * OAuth2 令牌，Gson 从 access_token 接口的回复读取。
 */
public class Token extends BaseModel {

	@SerializedName("access_token")
	private String access_token;
	// 有效期（秒）
	@SerializedName("expires_in")
	private int expires_in;
	@SerializedName("refresh_token")
	private String refresh_token;

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public int getExpires_in() {
		return expires_in;
	}

	public void setExpires_in(int expires_in) {
		this.expires_in = expires_in;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}
}
