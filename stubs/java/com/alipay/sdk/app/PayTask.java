// Stand-in for the Alipay SDK (com.alipay.sdk.app): billing, it never pays and always answers "not paid".
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * 支付宝支付替身：设备上没有支付宝，pay 返回用户取消（6001）的结果串，格式与 SDK 相同，
 * 调用方按 substring(14, 18) 或 resultStatus={...} 解析。
 */
public class PayTask {

	/** 未支付的结果 */
	public static final String RESULT_NOT_PAID = "resultStatus={6001};memo={支付未完成};result={}";

	public PayTask(Activity activity) {
	}

	/** 同步调用，返回支付结果串 */
	public String pay(String orderInfo) {
		return RESULT_NOT_PAID;
	}
}
