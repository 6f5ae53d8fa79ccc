/*
 * Wraps the BillingApi module's payment-account calls. Each method passes its arguments as
 * name/value pairs to BaseWeb.request, which adds the session token and unwraps the server
 * envelope. The result comes back as JSON text via toString, or as a Boolean for the bind and
 * unbind calls. Server error codes surface as BizFailure and transport problems as ZYException,
 * and callers parse the returned text themselves.
 */
package cn.evmeza.api.web;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;

import com.google.gson.JsonElement;

import org.json.JSONException;

public class BillingWeb extends BaseWeb {

	/**
	 * 支付接口
	 */
	private final static String MODULE_BILLING = "BillingApi";

	/**
	 * 获得帐户信息
	 * 
	 * @param uid
	 */
	public static String ChargeInfo(int uid) throws BizFailure, ZYException {
		// The "result" payload is serialized back to JSON text, and the caller does the parsing.
		JsonElement json = request(MODULE_BILLING, "ChargeInfo", "uid", uid);
		return json.toString();
	}

	/***
	 * 返回账户余额
	 * 
	 * @param accountcode
	 *            移动支付账号
	 */
	public static String GetBalance(String accountcode) throws BizFailure,
			ZYException {
		// The argument is sent under the server's field name "accountcode".
		JsonElement json = request(MODULE_BILLING, "GetBalance", "accountcode",
				accountcode);
		return json.toString();
	}

	/***
	 * 获取收支列表
	 * 
	 * @param usercode
	 *            用户名
	 * @param type
	 *            收支类型
	 * @param page
	 *            页码
	 * @param pagesize
	 *            每页条数
	 */
	public static String GetInExpense(String usercode, int type,
			int amountfrom, int amountto, int timefrom, int timeend, int page,
			int pagesize) throws BizFailure, ZYException, JSONException {
		JsonElement json = request(MODULE_BILLING, "GetInExpense",
				"accountcode", usercode, "type", 0, "amountfrom", 0,
				"amountto", 0, "timefrom", 0, "timeend", 0, "page", page,
				"pagesize", 20);
		return json.toString();
	}

	/***
	 * 移动支付接口App账户充值
	 * 
	 * @param usercode
	 *            支付账号
	 * @param amount
	 *            金额
	 */
	public static String Recharge(String usercode, int amount)
			throws BizFailure, ZYException, JSONException {
		// Sends only accountcode and amount; the WeChat variant below also adds a fixed usertype
		// of "P".
		JsonElement json = request(MODULE_BILLING, "Recharge", "accountcode",
				usercode, "amount", amount);
		return json.toString();
	}

	/***
	 * 移动支付接口App账户充值(微信支付)
	 * 
	 * @param usercode
	 *            支付账号
	 * @param amount
	 *            金额
	 */
	public static String RechargeWeixin(String usercode, int amount)
			throws BizFailure, ZYException, JSONException {
		// usertype is always "P" here, whatever account type the caller has.
		JsonElement json = request(MODULE_BILLING, "RechargeWeixin",
				"accountcode", usercode, "amount", amount, "usertype", "P");
		return json.toString();
	}

	/***
	 * 注册家长帐号
	 * 
	 * @param accountcode
	 *            手机号
	 * @param username
	 *            家长姓名
	 * @param email
	 *            邮箱
	 * @param entrance
	 *            接入方
	 * @param sealant
	 *            密钥
	 * @param usercode
	 *            用户编号
	 * @param usertype
	 *            用户类型 家长P 老师T 管理员A
	 */
	public static String RegisterUser(String accountcode, String username,
			String email, String entrance, String sealant, String usercode,
			String usertype) throws BizFailure, ZYException, JSONException {
		// All seven arguments are forwarded unchanged under matching names, plus a fixed handset
		// field.
		JsonElement json = request(MODULE_BILLING, "RegisterUser",
				"accountcode", accountcode, "username", username, "email",
				email, "entrance", entrance, "sealant", sealant, "usercode",
				usercode, "usertype", usertype, "handset", "");
		return json.toString();
	}

	/***
	 * 查询家长帐号
	 * 
	 * @param usercode
	 *            用户id
	 */
	public static String GetPayAccount(String usercode) throws BizFailure,
			ZYException, JSONException {
		// The lookup uses usercode alone, and the account comes back as JSON text.
		JsonElement json = request(MODULE_BILLING, "GetPayAccount", "usercode",
				usercode);
		return json.toString();
	}

	/***
	 * 认证家长帐号
	 * 
	 * @param usercode
	 *            家长帐号
	 * @param usertype
	 *            帐号类型
	 * @param accountcode
	 *            手机号
	 * @param password
	 *            密码
	 */
	public static Boolean BindPayAccount(String usercode, String usertype,
			String accountcode, String password) throws BizFailure,
			ZYException, JSONException {
		// The result must be a JSON primitive such as true or false; getAsBoolean throws if the
		// server returns an object instead.
		JsonElement json = request(MODULE_BILLING, "BindPayAccount",
				"usercode", usercode, "usertype", usertype, "accountcode",
				accountcode, "password", password);
		return json.getAsBoolean();
	}

	/***
	 * 解绑家长帐号
	 * 
	 * @param usercode
	 *            家长帐号
	 * @param usertype
	 *            帐号类型
	 */
	public static Boolean UnBindPayAccount(String usercode, String usertype)
			throws BizFailure, ZYException, JSONException {
		// Sends only usercode and usertype and reads the result the same way as BindPayAccount.
		JsonElement json = request(MODULE_BILLING, "UnBindPayAccount",
				"usercode", usercode, "usertype", usertype);
		return json.getAsBoolean();
	}
}
