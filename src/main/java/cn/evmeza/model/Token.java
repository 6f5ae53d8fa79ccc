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
}
