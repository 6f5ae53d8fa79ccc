/*
 * Obtains an access token with an OAuth2 password grant to the Oauth2 access_token action. It uses
 * the user's phone number as username, the MD5 password field as password, and user type P.
 */
package cn.evmeza.api.web;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.model.User;

import com.google.gson.JsonElement;

/**
 *
 * 认证，获取令牌
 */
public class Oauth2Web extends BaseWeb {

    public static final String MODULE_OAUTH = "Oauth2";

    public static JsonElement accessToken(User user) throws BizFailure, ZYException {
        return request(MODULE_OAUTH, "access_token",
                "client_id", "YOUR_CLIENT_ID",
                "client_secret", "YOUR_CLIENT_SECRET",
                "grant_type", "password",
                "username", user.getPhoneNumber(),
                "password", user.getMd5Pwd(),
                "usertype", "P");
    }

}
