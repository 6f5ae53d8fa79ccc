/*
 * Maps the version check reply onto VersionDescription with Gson; Gson returns null when the reply
 * is null.
 */
package cn.evmeza.api.biz;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.api.web.SquareWeb;
import cn.evmeza.model.VersionDescription;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * 广场（SquareApi）
 */
public class SquareBiz extends BaseBiz {

	/**
	 * 检测新版本：服务器上最新的版本号和说明，由调用方与本机版本比较
	 */
	public static VersionDescription detectNewVersion() throws BizFailure, ZYException {
		Gson gson = new GsonBuilder().serializeNulls().create();
		return gson.fromJson(SquareWeb.detectNewVersion(), VersionDescription.class);
	}
}
