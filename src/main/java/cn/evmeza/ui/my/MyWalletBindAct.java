/*
 * Binds a payment account, either from an account and password typed by the user or from the
 * result of a registration screen. Both success paths store accountCode and send a message to
 * mHandler. The handler then does one of two things. If the screen was opened with isPayUtil true,
 * it returns result 1001 with "mPayAccount" to the caller. Otherwise it closes and opens
 * MyWalletAct with the code as "accId".
 */
package cn.evmeza.ui.my;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.evmeza.R;
import cn.evmeza.api.biz.BillingBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.ui.BaseReceiverAct;

import org.json.JSONException;

/**
 * 钱包绑定
 */
public class MyWalletBindAct extends BaseReceiverAct implements View.OnClickListener {

	private WaitingView waitingView;
	private TextView textViewRegist;
	private EditText editTextCode;
	private EditText editTextPassword;
	private Button buttonBind;
	private String accountCode;//账户代码
	
	/**
	 * False unless the starting intent carries the "isPayUtil" boolean extra.
	 */
	private Boolean isPayUtil=false;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_wallet_bind);
		
		Intent dataIntent =getIntent();
		if (dataIntent!=null) {
			
			if (dataIntent.hasExtra("isPayUtil")) {
				
				isPayUtil=dataIntent.getBooleanExtra("isPayUtil", false);
			}
		}
		
		init();
		initData();
		
		// Created at the end of onCreate. It is used only from later callbacks, so it is assigned
		// by the time a message is sent. The message's what value is ignored.
		mHandler=new Handler(){

			@Override
			public void handleMessage(Message msg) {
				
				// If isPayUtil is true, the account code is handed back with setResult(1001, …)
				// and the screen finishes. If it is false, the screen finishes and the wallet
				// screen opens with "accId" set to the same code.
				if(isPayUtil){
					
					Intent payUtilParams=new Intent();
					payUtilParams.putExtra("mPayAccount", accountCode);
					setResult(1001, payUtilParams);
					
					MyWalletBindAct.this.finish();
				}else{
					MyWalletBindAct.this.finish();
					Intent gotoMyWallet=new Intent(MyWalletBindAct.this, MyWalletAct.class);
					gotoMyWallet.putExtra("accId",accountCode);
					ActivityUtil.startActivity(MyWalletBindAct.this, gotoMyWallet);
				}
			}
			
		};
	}
	
	/**
	 * Declared after onCreate but assigned inside it.
	 */
	private Handler mHandler; 

	private void init() {
		Button btnBack = (Button) findViewById(R.id.btn_back);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		editTextCode = (EditText) findViewById(R.id.editTextCode);
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		buttonBind = (Button) findViewById(R.id.buttonBind);
		textViewRegist = (TextView) findViewById(R.id.textViewRegist);
		btnBack.setOnClickListener(this);
		
		buttonBind.setOnClickListener(this);
		textViewRegist.setOnClickListener(this);
	}
	
	private void initData() {}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result code 1 with a non-null "code" extra counts as a bound account and goes straight
		// to the handler, skipping the password form.
		if (resultCode==1) {
			
			if (data!=null&&data.hasExtra("code")&&data.getStringExtra("code")!=null) {
				
				accountCode=data.getStringExtra("code");
				
				mHandler.sendEmptyMessage(1);
			}else {
				Log.e("账号页面！！！！","传递值出错！！！！！");
			}
		}else if (resultCode==2) {
			
			Log.e("账号页面！！！！","账号绑定失败，注册成功！！！！");
			
			if (data!=null&&data.hasExtra("code")&&data.getStringExtra("code")!=null) {
				
				editTextCode.setText(data.getStringExtra("code"));
			}else {
				Log.e("账号页面！！！！","传递值出错！！！！！");
			}
		}
	}

	@Override
	protected void onFeedback(Intent intent) {
		super.onFeedback(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			break;
		case R.id.buttonBind:
			bindAccount();
			break;
		case R.id.textViewRegist:
			
			Intent gotoRegistry=new Intent(MyWalletBindAct.this, MyWalletRegistAct.class);
			// Request code 102 is not checked in onActivityResult, which branches on resultCode
			// alone.
			ActivityUtil.startActivityForResult(MyWalletBindAct.this, gotoRegistry, 102);
			
			break;
		default:
			break;
		}
	}
	
	private void bindAccount() {

		// Both inputs are trimmed. The account is checked first, so when both are blank only the
		// account prompt appears.
		final String account = editTextCode.getText().toString().trim();
		final String pwd = editTextPassword.getText().toString().trim();

		if (StringUtil.isEmpty(account)) {
			Toast.makeText(MyWalletBindAct.this, "请填写人人通支付账号！", Toast.LENGTH_LONG).show();
		} else if (StringUtil.isEmpty(pwd)) {
			Toast.makeText(MyWalletBindAct.this, "请填写登陆密码！", Toast.LENGTH_LONG).show();
		}else {
			
			waitingView.show();
			
			new BizDataAsyncTask<Boolean>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected Boolean doExecute() throws ZYException, BizFailure {
					
					Boolean tempB=null;
					try {
						// A JSONException leaves tempB null, which leads to the failure toast.
						tempB = BillingBiz.BindPayAccount(account, pwd);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					return tempB;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
				}

				@Override
				protected void onExecuteSucceeded(Boolean result) {
					
					waitingView.hide();
					
					if (result != null) {

						if (result) {

							Toast.makeText(MyWalletBindAct.this, "绑定成功！",Toast.LENGTH_LONG).show();
							
							// The typed account is stored as the bound code before the handler
							// runs, since the handler reads accountCode.
							accountCode=account;
							
							mHandler.sendEmptyMessage(1);
						} else {

							Toast.makeText(MyWalletBindAct.this, "绑定失败。",Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(MyWalletBindAct.this, "绑定失败。",Toast.LENGTH_LONG).show();
					}

				}

				@Override
				protected void onExecuteFailure(BizFailure failure) {

					waitingView.hide();
					Toast.makeText(MyWalletBindAct.this, "绑定失败。",Toast.LENGTH_LONG).show();

				}
			}.execute();
		}
	}
	
	
}
