// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi): plain, WeChat is not installed, nothing is paid.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

/** 微信 API 接口（只含本应用用到的方法） */
public interface IWXAPI {

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	boolean registerApp(String appId);

	boolean sendReq(PayReq req);
}
