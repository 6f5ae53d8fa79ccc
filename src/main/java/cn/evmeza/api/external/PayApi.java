/*
 * Script-facing payment bridge that starts Alipay or WeChat payments on background tasks. An
 * Alipay result is decoded into a status string and passed to the abstract doFinish together with
 * the current callback method name. WeChat outcomes are shown only as toasts. The callback name
 * defaults to "PayCallBack" and is broadcast whenever it changes.
 */
package cn.evmeza.api.external;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.R;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.util.ToastUtil;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PayApi {

	private Context context;
	public final static String SUCCEDDED = "success";
	public final static String FAILED = "fail";
	public final static String CANCEL = "cancel";
	public final static int WX_NOT_INSTALLED = 1;
	public final static int WX_VERSION_LOW = 2;
	public final static int WX_ORDER_SUCCESS = 0;
	public final static int WX_ORDER_FAIL = 3;
	private String m_strCallBackMethodName;
	
	public PayApi(Context context) {
		this.context = context;
		m_strCallBackMethodName = "PayCallBack";
	}
	
	@JavascriptInterface
	public void payByWay(String orderInfo, String way) {
		// Both checks run independently; a way matching neither string does nothing.
		if("weixin".equals(way)) {
			weiXinPay(orderInfo);
		}
		if("zhifubao".equals(way)) {
			zhiFuBaoPay(orderInfo);
		}
	}
	
	@JavascriptInterface
	public void zhiFuBaoPay(String orderInfo) {
		// No WaitingView is passed, so no progress indicator is shown.
		new BizDataAsyncTask<String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doExecute() throws ZYException, BizFailure {
				// context must be an Activity; otherwise the cast throws inside doExecute and is
				// not caught by the base task.
				PayTask alipay = new PayTask((Activity) context);
				String result = alipay.pay(orderInfo);
				return result;
			}
			
			@Override
			protected void onExecuteSucceeded(String result) {
				// Takes the four characters at indexes 14 to 17 of the raw result. "9000" maps to
				// success, "6001" to cancel and anything else to fail; a result shorter than 18
				// characters throws here.
				String strResult = result.substring(14, 18);
				if("9000".equals(strResult)) {
					doFinish(m_strCallBackMethodName, SUCCEDDED);
				} else if("6001".equals(strResult)) {
					doFinish(m_strCallBackMethodName, CANCEL);
				} else {
					doFinish(m_strCallBackMethodName, FAILED);
				}
			}

		}.execute();
	}
	
	@JavascriptInterface
	public void weiXinPay(String orderInfo) {
		new BizDataAsyncTask<Integer>() {

			@Override
			protected Integer doExecute() throws ZYException, BizFailure {
				// A null orderInfo skips the request entirely yet still returns WX_ORDER_SUCCESS.
				if (orderInfo != null) {
					PayReq req = new PayReq();
					IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);
					boolean isInstalled = msgApi.isWXAppInstalled();
					if (!isInstalled) {
						return WX_NOT_INSTALLED;
					}
					boolean isPaySupported = msgApi.isWXAppSupportAPI();
					if (!isPaySupported) {
						return WX_VERSION_LOW;
					}
					try {
						JSONObject tempJO = new JSONObject(orderInfo);
						req.appId = tempJO.getString("appid");
						req.partnerId = tempJO.getString("partnerid");
						req.prepayId = tempJO.getString("prepayid");
						req.packageValue = tempJO.getString("package");
						req.nonceStr = tempJO.getString("noncestr");
						req.timeStamp = tempJO.getString("timestamp");
						req.sign = tempJO.getString("sign");
						// The app is registered with the appid from the order just before the
						// request is sent.
						msgApi.registerApp(tempJO.getString("appid"));
						msgApi.sendReq(req);
					} catch (JSONException e) {
						return WX_ORDER_FAIL;
					}
				}
				return WX_ORDER_SUCCESS;
			}

			@Override
			protected void onExecuteSucceeded(Integer result) {
				if (result != null) {
					// WX_ORDER_SUCCESS has no case, so a sent request shows nothing. WX_ORDER_FAIL
					// falls through to the empty default.
					switch (result) {
					case WX_NOT_INSTALLED:
						ToastUtil.showShortToast(context, R.string.weixin_not_installed);;
						break;
					case WX_VERSION_LOW:
						ToastUtil.showShortToast(context, R.string.weixin_version_low);;
						break;
					case WX_ORDER_FAIL:
						ToastUtil.showShortToast(context, R.string.weixin_order_fail);;
					default:
						break;
					}
				}
			}

		}.execute();
	}
	
	/**
	 * 设置js支付的回调方法名称
	 * @param strCallBackMethodName
	 */
	public void setPayCallBackMethod(String strCallBackMethodName) {
		// The name is stored for later doFinish calls and also broadcast with extra "js_method" so
		// receivers can pick up the new callback.
		this.m_strCallBackMethodName = strCallBackMethodName;
		Intent intent = new Intent();
		intent.putExtra("js_method", m_strCallBackMethodName);
		intent.setAction("evmeza.action.change.js.method");
		context.sendBroadcast(intent);
	}
	
	/**
	 * Called on the UI thread from onExecuteSucceeded, only on the Alipay path.
	 */
	public abstract void doFinish(String callBackMethodName, String status);
}
