/*
 * Exchanges the given User for an access Token by calling Oauth2Web.accessToken and mapping the
 * JSON reply onto Token with Gson.
 */
package cn.evmeza.api.biz;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.api.web.Oauth2Web;
import cn.evmeza.model.Token;
import cn.evmeza.model.User;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

public class Oauth2Biz  extends BaseBiz
{
	public static Token accessToken(User user) throws BizFailure, ZYException
	{
		JsonElement element = Oauth2Web.accessToken(user);
		Gson gson = new GsonBuilder().serializeNulls().create();
		// A JSON null reply yields a null Token rather than an exception.
		return gson.fromJson(element, Token.class);
	}
}
