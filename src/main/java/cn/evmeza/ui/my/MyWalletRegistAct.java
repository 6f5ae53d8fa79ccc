/*
 * Collects and checks the fields for a new wallet account, then asks the server to register it and
 * bind it to the current user. registPayAccount checks the inputs in a fixed order and stops at
 * the first failure with a toast. Only when every check passes does it start a BizDataAsyncTask
 * that calls BillingBiz.RegisterUser. The parsed response either posts to mHandler, which returns
 * the account code to the caller and closes the screen, or shows a toast and leaves the form open.
 */
package cn.evmeza.ui.my;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.BillingBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.ui.BaseReceiverAct;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWalletRegistAct extends BaseReceiverAct implements 
		View.OnClickListener{

	private WaitingView waitingView;
	private EditText editTextCode;
	private EditText editTextName;
	private EditText editTextEmail;
	private EditText editTextLoginPwd;
	private EditText editTextLoginPwd1;
	private EditText editTextPayPwd;
	private EditText editTextPayPwd1;
	private Button buttonRegister;
	
	/**
	 * Built in onCreate after init. It is the one place that sets the result and finishes, for
	 * messages 1 and 2.
	 */
	private Handler mHandler;
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_wallet_register);
		init();
		initData();
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Intent resultIt = new Intent();
				// The result code equals msg.what, and the "value" extra repeats it as text: 1
				// means registered and bound, 2 means registered but not bound.
				if(msg.what == 1){
				   resultIt.putExtra("value", "1");  //注册成功并绑定
				}else if(msg.what == 2){
					resultIt.putExtra("value", "2");  //注册成功但绑定失败
				}
				// The code is read back from the field when the screen finishes, so the caller
				// receives the text shown at that moment.
				resultIt.putExtra("code", editTextCode.getText().toString().trim());
				setResult(msg.what,resultIt);
				finish();
				
			}
		};
	}

	private void init() {
		Button btnBack;
		//加载控件
		btnBack = (Button) findViewById(R.id.btn_back);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		editTextCode = (EditText) findViewById(R.id.editTextCode);  //账户代码
		editTextName = (EditText) findViewById(R.id.editTextName);  //账户名称
		editTextEmail = (EditText) findViewById(R.id.editTextEmail);  //电子邮箱
		editTextLoginPwd = (EditText) findViewById(R.id.editTextLoginPwd);  //登陆密码
		editTextLoginPwd1 = (EditText) findViewById(R.id.editTextLoginPwd1);  //确认登陆密码
		editTextPayPwd = (EditText) findViewById(R.id.editTextPayPwd);  //支付密码
		editTextPayPwd1 = (EditText) findViewById(R.id.editTextPayPwd1);  //确认支付密码
		buttonRegister = (Button) findViewById(R.id.buttonRegister);  //注册并绑定
		
		//监听事件
		btnBack.setOnClickListener(this);
		buttonRegister.setOnClickListener(this);
		
	}

	private void initData() {

	}

	@Override
	protected void onFeedback(Intent intent) {
		super.onFeedback(intent);
	}

	/**
	 * 监听
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finishWithAnim();
			break;
		case R.id.buttonRegister:
			registPayAccount();					
			break;

		}
	}
	
	/**
	 * 校验注册输入信息
	 */
	private void registPayAccount(){
		// All seven fields are trimmed, so leading or trailing spaces in a password are dropped
		// before the length checks and before sending.
		final String code = editTextCode.getText().toString().trim();
		final String name = editTextName.getText().toString().trim();
		final String email = editTextEmail.getText().toString().trim();
		final String lp = editTextLoginPwd.getText().toString().trim();
		final String lp1 = editTextLoginPwd1.getText().toString().trim();
		final String pp = editTextPayPwd.getText().toString().trim();
		final String pp1 = editTextPayPwd1.getText().toString().trim();
		
		//账户代码规则校验(字母、数字、下划线)
		String codeRegex = "[A-Za-z0-9_]+";
		Pattern codeP = Pattern.compile(codeRegex);
		Matcher m = codeP.matcher(code);
		
		// The code may hold only letters, digits and underscores: "user_01" passes and "user-01"
		// fails. The pattern needs at least one character, so empty text also fails here.
		if(!m.matches()){
			Toast.makeText(this, "请按提示填写账户代码（字母、数字、下划线）！", Toast.LENGTH_LONG).show();
		}else if(StringUtil.isEmpty(code)){
			Toast.makeText(this, "请填写账户代码！", Toast.LENGTH_LONG).show();
		}else
		if(StringUtil.isEmpty(name)){
			Toast.makeText(this, "请填写账户名称！", Toast.LENGTH_LONG).show();
		}else
		{
			//邮箱规则校验
			String emailRegex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
			Pattern emailP = Pattern.compile(emailRegex);
			Matcher m1 = emailP.matcher(email);
			
			if(!m1.matches()){
				Toast.makeText(this, "请填写正确格式的邮箱地址！", Toast.LENGTH_LONG).show();
			}else
			if(StringUtil.isEmpty(email)){
				Toast.makeText(this, "请填写电子邮件！", Toast.LENGTH_LONG).show();	
			}else
			{
				if(StringUtil.isEmpty(lp)){
					Toast.makeText(this, "请填写登陆密码！", Toast.LENGTH_LONG).show();
				}else
					if(lp.length() < 6){
						Toast.makeText(this, "登陆密码长度未够！", Toast.LENGTH_LONG).show();
					}else
						if(StringUtil.isEmpty(lp1)){
							Toast.makeText(this, "请填写确认登陆密码！", Toast.LENGTH_LONG).show();
						}else
							if(!lp.equals(lp1)){
								Toast.makeText(this, "登陆密码和确认登陆密码填写不一致！", Toast.LENGTH_LONG).show();
							}else
								if(StringUtil.isEmpty(pp)){
									Toast.makeText(this, "支付写登陆密码！", Toast.LENGTH_LONG).show();
								}else
									if(pp.length() < 6){
										Toast.makeText(this, "支付密码长度未够！", Toast.LENGTH_LONG).show();
									}else
										if(StringUtil.isEmpty(pp1)){
											Toast.makeText(this, "请填写确认支付密码！", Toast.LENGTH_LONG).show();
										}else
											if(!pp.equals(pp1)){
												Toast.makeText(this, "支付密码和确认支付密码填写不一致！", Toast.LENGTH_LONG).show();
											}else
											{
												//发送注册请求，并绑定账户
												waitingView.show();
								
												// Reached only when every check above has passed;
												// the final strings captured above are what
												// RegisterUser receives.
												new BizDataAsyncTask<String>(){

													@Override
													protected void onPreExecute() {
														super.onPreExecute();

													}
													
													@Override
													protected String doExecute() throws ZYException, BizFailure {
														String result = null;
														try {
															result = BillingBiz.RegisterUser(code, name, email, lp, pp);
														} catch (JSONException e) {
															// On JSONException the spinner is hidden through
															// View.post, which runs the hide on the UI thread,
															// and result stays null.
															waitingView.post(new Runnable() {
																@Override
																public void run() {
																	waitingView.hide();
																}
															});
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
														// Empty text and the literal "null" are treated as
														// failure, the same as a null result.
														if(result != null && !"".equals(result) && !"null".equals(result)){
															try {
																JSONObject tempJO = new JSONObject(result);
																if(tempJO.has("result")) {
																	// A true result posts message 1. False with errcode
																	// 1001 posts message 2, sending the user back to the
																	// binding screen; any other errcode goes to
																	// AppConfig.ErrorCode. A missing errcode or a
																	// missing result key shows the generic failure
																	// toast.
																	boolean tempRest = tempJO.getBoolean("result");
																	if(tempRest){
																		Toast.makeText(MyWalletRegistAct.this,  "注册成功并于该账号绑定成功。", Toast.LENGTH_LONG).show();										 
																		//注册成功
																		mHandler.sendEmptyMessage(1);
																	}else
																	{
																		if(tempJO.has("errcode")){
																			int tempEC = tempJO.getInt("errcode");
																			if(tempEC == 1001){
																				
																				Toast.makeText(MyWalletRegistAct.this,  "注册成功，绑定失败，自动跳转到绑定页面", Toast.LENGTH_SHORT).show();
																				//注册成功但绑定失败，跳转到原来绑定页面
																				mHandler.sendEmptyMessage(2);
																			}else {
																				AppConfig.ErrorCode.toastForError(MyWalletRegistAct.this, tempEC);
																			}
																		}else{
																			Toast.makeText(MyWalletRegistAct.this,  "注册失败。", Toast.LENGTH_LONG).show();										 																				
																		}
																	}		
																}else
																{
																	Toast.makeText(MyWalletRegistAct.this,  "注册失败。", Toast.LENGTH_LONG).show();										 																				
																}

															} catch (JSONException e) {
																// A malformed response is only logged and the
																// spinner hidden; no message is shown.
																waitingView.hide();
																e.printStackTrace();
															}
														}else
														{
															Toast.makeText(MyWalletRegistAct.this,  "注册失败。", Toast.LENGTH_LONG).show();										 															
														}
													}

													@Override
													protected void onExecuteFailure(BizFailure failure) {
														waitingView.hide();
														Toast.makeText(MyWalletRegistAct.this,  "注册失败。", Toast.LENGTH_LONG).show();											
													}
													
												}.execute();
								
												
											}
								
			}
		}			
	}
	
}
