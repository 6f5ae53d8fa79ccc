/*
 * Lets the user top up a wallet account with a typed amount, through Alipay or WeChat Pay. init
 * reads the account id, an optional caller flag and the starting balance from the launching
 * intent. A click on the recharge button copies the amount into value and starts one of two server
 * requests for an order. The Alipay path fetches an order string and then pays it in a second
 * task. The WeChat path builds a PayReq, hands it to the SDK, and gets the outcome later through
 * onFeedback; both success paths close the screen with the same result rules.
 */
package cn.evmeza.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.BillingBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.ui.BaseReceiverAct;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWalletRechargeAct extends BaseReceiverAct implements 
		View.OnClickListener{

	private WaitingView waitingView;
	private EditText editTextValue;
	private Button buttonRecharge;
	private TextView textViewCode;
	
	//付款方式
	private ImageView imAlipay;
	private ImageView imWxpay;
	private LinearLayout linAlipay;
	private LinearLayout linWxpay;
	/**
	 * Account id from the intent extra "accId". It stays null when that extra is missing, and in
	 * that case the recharge button never gets a listener.
	 */
	private String accountCode;
	/**
	 * Trimmed amount text, captured on each recharge click. The order tasks and the later success
	 * handlers all parse this same string with Integer.valueOf, so the amount sent and the amount
	 * added to the balance match.
	 */
	private String value;
	/**
	 * Balance passed in by the caller, or 0 when absent. It is only read to report the new balance
	 * back when isPayUtil is set.
	 */
	private int accountBlance;
	/**
	 * Order string from the Alipay order request, handed unchanged to PayTask.pay in alipay().
	 */
	private String orderInfo;
	
	
	//微信支付
	PayReq req = new PayReq();
	/**
	 * WeChat SDK handle. It registers the app id taken from each fetched order and sends req; req
	 * is replaced for each order and read by wxpay().
	 */
	final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
	/**
	 * True when the caller wants the new balance back with result 1002; otherwise a success
	 * returns result 108 with no data.
	 */
	private Boolean isPayUtil = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_wallet_recharge);
		init();
		initData();

	}

	private void init() {
		Button btnBack;
		//加载控件
		btnBack = (Button) findViewById(R.id.btn_back);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		editTextValue = (EditText) findViewById(R.id.editTextValue); //充值金额
		buttonRecharge = (Button) findViewById(R.id.buttonRecharge);  //充值
		textViewCode = (TextView) findViewById(R.id.textViewCode);   //账户代码
		//付款方式选择
		linAlipay = (LinearLayout) findViewById(R.id.alipay);	
		linAlipay.setOnClickListener(this);
		linWxpay = (LinearLayout) findViewById(R.id.wxpay);
		linWxpay.setOnClickListener(this);
		imAlipay = (ImageView) findViewById(R.id.alipay_image);
		imWxpay = (ImageView) findViewById(R.id.wxpay_image);
		//监听事件
		btnBack.setOnClickListener(this);

		//获取账户信息
		Intent dataIntent = getIntent();
		// The recharge button gets its click listener only when an account id is present; without
		// one, only this toast appears.
		if(dataIntent != null && dataIntent.hasExtra("accId")){
			accountCode = dataIntent.getStringExtra("accId");
			textViewCode.setText(accountCode);
			buttonRecharge.setOnClickListener(this);		
			if(dataIntent.hasExtra("isPayUtil")){
				isPayUtil = dataIntent.getBooleanExtra("isPayUtil", false);
			}
			if(dataIntent.hasExtra("accountBlance")){
				accountBlance = dataIntent.getIntExtra("accountBlance", 0);
			}
		}else{
			Toast.makeText(this,  "获取用户账户信息失败，请退出当前页面重新进入。", Toast.LENGTH_LONG).show();
		}
	}

	private void initData() {

	}

	@Override
	protected void onFeedback(Intent intent) {
		super.onFeedback(intent);
		
		String action = intent.getAction();
		// Only the success action closes the screen. The failure and user actions just stop the
		// spinner so the user can try again.
		if (action.equals("evmeza.action.wx.pay.ok")) {
			waitingView.hide();
			if(isPayUtil){
				//如果是支付工具调用，向支付工具返回参数
				Intent payUtilParams = new Intent();
				// Example: a passed balance of 50 and a typed amount of "20" report 70.
				payUtilParams.putExtra("mAccountBlance", accountBlance + Integer.valueOf(value));
				setResult(1002,payUtilParams);
				finish();				
			}else{
			   setResult(108);	
			   finish();
			}
		}else if(action.equals("evmeza.action.wx.pay.fal")){
			waitingView.hide();
		}else if(action.equals("evmeza.action.wx.pay.user")){
			waitingView.hide();
		}
			
	
	}

	/**
	 * 监听
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finishWithAnim();
			break;
			
		// Selecting one method clears the other.
		case R.id.alipay:
			// The two ImageView selected flags are the only record of the chosen method read at
			// recharge time. Tapping the chosen one again leaves no method chosen.
			if (imAlipay.isSelected()) {
				imAlipay.setBackgroundResource(R.drawable.growup_care_noselect);
				imAlipay.setSelected(false);
			} else {
				imAlipay.setBackgroundResource(R.drawable.growup_care_select);
				imAlipay.setSelected(true);
				imWxpay.setBackgroundResource(R.drawable.growup_care_noselect);
				imWxpay.setSelected(false);
			}
			break;
			
		case R.id.wxpay:
			if (imWxpay.isSelected()) {
				imWxpay.setBackgroundResource(R.drawable.growup_care_noselect);
				imWxpay.setSelected(false);

			} else {
				imWxpay.setBackgroundResource(R.drawable.growup_care_select);
				imWxpay.setSelected(true);
				imAlipay.setBackgroundResource(R.drawable.growup_care_noselect);
				imAlipay.setSelected(false);
			}
			break;
			
		case R.id.buttonRecharge:
			value = editTextValue.getText().toString().trim();
			// Empty text and the literal "null" are rejected here; any other text goes on to
			// Integer.valueOf in the order tasks.
			if(value == null || value.equals("") || value.equals("null")){
				Toast.makeText(this,  "请填写有效的金额。", Toast.LENGTH_LONG).show();
			}else {
				
				// Alipay is checked first, but the selection handling above never leaves both
				// flags set.
				if (imAlipay.isSelected()) {
					getAlipayOrderInfo();
				} else if (imWxpay.isSelected()) {
					getWxpayOrderInfo();
				}
				 else {
						App.Logger.t(getApplicationContext(), "请至少选择一种付款方式！");
					}		
			}			
			break;

		}
	}
	
	/**
	 * 支付宝充值：获取信息
	 */
	private void getAlipayOrderInfo() {
		// The spinner shows while the order is fetched and again while alipay() pays.
		waitingView.show();
		
		// First of two tasks: it asks the server for an Alipay order for accountCode and the
		// integer amount. It returns the raw JSON text, or null when the call throws
		// JSONException.
		new BizDataAsyncTask<String>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

			}
			
			@Override
			protected String doExecute() throws ZYException, BizFailure {
				String result = null;
				try {
					result = BillingBiz.Recharge(accountCode, Integer.valueOf(value));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result){
				super.onPostExecute(result);
				
			}
			
			@Override
			protected void onExecuteSucceeded(String result) {//做的事情完成 后做的事情
				waitingView.hide();
				if(result != null) {
					try {
						JSONObject tempJO = new JSONObject(result);
						
						// Payment starts only with errcode 0 and a usable orderinfo. A nonzero
						// errcode is shown through AppConfig.ErrorCode, and a missing errcode or
						// orderinfo gets the generic toast; an orderinfo that is empty or "null"
						// falls through with no message.
						if(tempJO.has("errcode")) {
							int tempEC = tempJO.getInt("errcode");
							if(tempEC == 0) {
								if(tempJO.has("orderinfo")){
									orderInfo = tempJO.getString("orderinfo");
									if(orderInfo != null && !"".equals(orderInfo) && !"null".equals(orderInfo)){
										alipay();
									}
								}else{
									Toast.makeText(MyWalletRechargeAct.this,  "获取信息失败。", Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								
								
								AppConfig.ErrorCode.toastForError(MyWalletRechargeAct.this, tempEC);
							}
						}
						else {
							Toast.makeText(MyWalletRechargeAct.this,  "获取信息失败。", Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				waitingView.hide();
				Toast.makeText(MyWalletRechargeAct.this,  "获取信息失败。", Toast.LENGTH_LONG).show();
			}
			
		}.execute();
	}	
	/**
	 * 支付宝开始充值
	 */
	private void alipay() {
		waitingView.show();
		// Second task: PayTask.pay takes the activity and the order string and returns the SDK's
		// result text, which is parsed below.
		new BizDataAsyncTask<String>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

			}
			
			@Override
			protected String doExecute() throws ZYException, BizFailure {
				
				String result = null;
				PayTask alipay = new PayTask(MyWalletRechargeAct.this);
				result = alipay.pay(orderInfo);
				
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result){
				super.onPostExecute(result);
				
			}
			
			@Override
			protected void onExecuteSucceeded(String result) {//做的事情完成 后做的事情
				waitingView.hide();
				// Only a resultStatus of "9000" counts as paid. Any other status, or null, leaves
				// the screen open with the spinner hidden.
				if(!"9000".equals(alipayResultStatus(result))){
					return;
				}
				if(isPayUtil){
					//如果是支付工具调用，向支付工具返回参数
					Intent payUtilParams = new Intent();
					payUtilParams.putExtra("mAccountBlance", accountBlance + Integer.valueOf(value));
					setResult(1002,payUtilParams);
					finish();				
				}
				else
				{
					setResult(108);
					finish();
				}
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				waitingView.hide();
				
			}
			
		}.execute();
	}	
	
	/**
	 * Pulls the resultStatus value out of a semicolon-separated Alipay result. Example:
	 * "resultStatus={9000};memo={};result={...}" splits into three items; the first starts with
	 * the key, "{9000}" loses its braces and "9000" is returned. Returns null for null input or
	 * when no item carries the key.
	 */
	private static String alipayResultStatus(String result) {
		if (result == null) {
			return null;
		}
		for (String part : result.split(";")) {
			String item = part.trim();
			if (item.startsWith("resultStatus=")) {
				return item.substring("resultStatus=".length()).replace("{", "").replace("}", "").trim();
			}
		}
		return null;
	}
	
	/*** 微信充值 **/
	
	private void getWxpayOrderInfo() {
		
		waitingView.show();
		
		// Asks the server for a WeChat order. Every exception, including NumberFormatException
		// from non-numeric amount text, is caught here and leaves result null.
		new BizDataAsyncTask<String>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

			}
			
			@Override
			protected String doExecute() {	
				String result = null;
				try {					
					result = BillingBiz.RechargeWeixin(accountCode, Integer.valueOf(value));
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (BizFailure e) {
					e.printStackTrace();
				} catch (ZYException e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result){
				super.onPostExecute(result);
				
			}
			
			@Override
			protected void onExecuteSucceeded(String result) {//做的事情完成 后做的事情
				// A null result skips all parsing, and the spinner is hidden at the end of this
				// method on every path.
				if(result != null) {
					try {
						JSONObject tempJO = new JSONObject(result);
						if(tempJO.has("errcode")) {
							int tempEC = tempJO.getInt("errcode");
							if(tempEC == 0) {
								// orderspec is a JSON string nested inside the response. Its seven
								// fields fill a fresh PayReq, and a missing field stops the work
								// before the app id is registered or anything is sent.
								if(tempJO.has("orderspec")){
									JSONObject orderspec=new JSONObject(tempJO.getString("orderspec"));
									req = new PayReq();
									try {
										req.appId = orderspec.getString("appid");
										req.partnerId = orderspec.getString("partnerid");
										req.prepayId = orderspec.getString("prepayid");
										req.packageValue = orderspec.getString("package") ;
										req.nonceStr = orderspec.getString("noncestr");
										req.timeStamp = orderspec.getString("timestamp");
										req.sign = orderspec.getString("sign");
								
										msgApi.registerApp((orderspec.getString("appid")));
										wxpay();
									} catch (Exception e) {
										Toast.makeText(MyWalletRechargeAct.this, "生成订单信息失败！！！", Toast.LENGTH_SHORT).show();
									}
								}
							}
							else
							{
								
								AppConfig.ErrorCode.toastForError(MyWalletRechargeAct.this, tempEC);
							}
						}
						else {
							Toast.makeText(MyWalletRechargeAct.this,  "获取信息失败。", Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				waitingView.hide();
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				
				waitingView.hide();
				
				Toast.makeText(MyWalletRechargeAct.this,  "获取信息失败。", Toast.LENGTH_LONG).show();
			}
			
		}.execute();
	}
	
	/**
	 * Sends whatever req holds at the time, so it must follow a successful orderspec parse. The
	 * payment outcome arrives later through onFeedback.
	 */
	public void wxpay(){
			msgApi.sendReq(req);
	}
}
