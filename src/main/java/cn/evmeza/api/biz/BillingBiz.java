/*
 * Billing calls for the current user, layered over BillingWeb. Most methods pass their arguments
 * straight through. Several add the current user's numeric id or user code, and ChargeInfo parses
 * its reply into a Charge object.
 */
package cn.evmeza.api.biz;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.api.web.BillingWeb;
import cn.evmeza.model.Charge;
import cn.evmeza.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <p>name : BillingBiz </p>
 */
public class BillingBiz extends BaseBiz {

	public static Charge ChargeInfo() throws BizFailure, ZYException,JSONException {
		User userCurr = App.getCurrentUser();
		// ChargeInfo sends the numeric user id, whereas the pay-account methods below send the
		// user code.
		String result = BillingWeb.ChargeInfo(userCurr.getId());
		// A reply that is not a JSON object throws JSONException to the caller.
		JSONObject jsonObject = new JSONObject(result);
		return new Charge(jsonObject);
	}
	public static String GetBalance(String accountCode) throws BizFailure, ZYException,JSONException {
		return BillingWeb.GetBalance(accountCode);
	}
	/**
	 * Page and page size are forwarded unchanged; none of the BaseBiz default page counts is
	 * applied here.
	 */
	public static String GetInExpense(String accountcode,int type,int amountfrom, int amountto, int timefrom, int timeend, int page,int pagesize) throws BizFailure, ZYException,JSONException {
		return BillingWeb.GetInExpense(accountcode, type, amountfrom, amountto, timefrom, timeend,page,pagesize);
	}
	public static String Recharge(String accountcode,int amount) throws BizFailure, ZYException,JSONException {
		return BillingWeb.Recharge(accountcode,amount);
	}
	public static String RechargeWeixin(String accountcode,int amount) throws BizFailure, ZYException,JSONException {
		return BillingWeb.RechargeWeixin(accountcode,amount);
	}
	public static Boolean BindPayAccount(String accountcode,String password) throws BizFailure, ZYException,JSONException {
		User userCurr = App.getCurrentUser();
		// The literal "P" is sent next to the user code here, in UnBindPayAccount and in
		// RegisterUser.
		return BillingWeb.BindPayAccount(userCurr.getUsercode(),"P",accountcode,password);
	}
	public static Boolean UnBindPayAccount() throws BizFailure, ZYException,JSONException {
		User userCurr = App.getCurrentUser();
		return BillingWeb.UnBindPayAccount(userCurr.getUsercode(),"P");
	}
	public static String RegisterUser(String accountcode, String username, String email,String entrance, String sealant) throws BizFailure, ZYException,JSONException {
		User userCurr = App.getCurrentUser();
		// The caller's fields go first, and the current user's code and "P" are appended at the
		// end.
		return BillingWeb.RegisterUser(accountcode, username, email, entrance, sealant,userCurr.getUsercode(),"P");
	}
	public static String GetPayAccount() throws BizFailure, ZYException,JSONException {
		User userCurr = App.getCurrentUser();
		// Looks up the pay account by the current user's code alone.
		return BillingWeb.GetPayAccount(userCurr.getUsercode());
	}
}
