/*
 * Shows the wallet balance for the account code passed in the "accId" extra and links to its
 * detail, recharge and unbind actions. The balance comes from BillingBiz.GetBalance on a
 * BizDataAsyncTask, and is shown only when the JSON reply has errcode 0 and a sparefee field.
 * Returning from recharge reloads the balance. Unbinding needs the user's confirmation, then calls
 * BillingBiz.UnBindPayAccount. On success it clears the cached user's account code, closes this
 * screen and opens MyWalletBindAct.
 */
package cn.evmeza.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.BillingBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.User;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.util.ui.PromptOkCancel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 钱包
 */
public class MyWalletAct extends BaseReceiverAct implements View.OnClickListener {

	/**
	 * Written only from a successful balance reply; otherwise it keeps whatever text the layout
	 * gives it.
	 */
	private TextView tv_balance;
	private TextView tv_code;
	private WaitingView waitingView;
	/**
	 * Set only from the "accId" extra, so it stays null when the extra is absent; that null is
	 * forwarded as-is to the detail, recharge and bind screens.
	 */
	private String accountCode;//账户代码
	
	private LinearLayout wallet_detial_ll;
	private Button tv_recharge;
	
	private Button buttonUnBind;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_wallet);
		
		// Must run before the extra is read, because tv_code is only assigned inside init.
		init();
		
		//获取传递的账户代码信息
		if(getIntent()!=null&&getIntent().hasExtra("accId")){
			
			accountCode = getIntent().getStringExtra("accId");
			tv_code.setText("账户代码   "+accountCode);//accid;	
		}
		
		// Runs after accountCode is assigned so that doExecute sees the code.
		initData();
	}

	private void init() {
		Button btnBack = (Button) findViewById(R.id.btn_back);
		tv_balance = (TextView) findViewById(R.id.tv_balance);
		tv_code = (TextView) findViewById(R.id.tv_code);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		wallet_detial_ll = (LinearLayout) findViewById(R.id.wallet_detial_ll);
		tv_recharge = (Button) findViewById(R.id.tv_recharge);
		buttonUnBind = (Button) findViewById(R.id.buttonUnBind);
		
		btnBack.setOnClickListener(this);
		wallet_detial_ll.setOnClickListener(this);
		tv_recharge.setOnClickListener(this);	
		buttonUnBind.setOnClickListener(this);
	}
	
	private void initData() {

		// Every outcome path below hides the waiting view again.
		waitingView.show();
		new BizDataAsyncTask<String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doExecute() throws ZYException, BizFailure {
				String s=null;
				try {
					// An empty code, a null code or the literal text "null" skips the request, so
					// s stays null and onExecuteSucceeded shows the failure toast.
					if (accountCode!=null&&!"".equals(accountCode)&&!"null".equals(accountCode)) {
						s = BillingBiz.GetBalance(accountCode);
					}	
				} catch (JSONException e) {
					// The hide is posted through the view rather than called directly, so it runs
					// on the view's thread; s stays null and is still returned.
					waitingView.post(new Runnable() {
						@Override
						public void run() {
							waitingView.hide();
						}
					});
					e.printStackTrace();
				}
				return s;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
			}

			@Override
			protected void onExecuteSucceeded(String result) {
				waitingView.hide();
				if (result != null) {
					try {
						// For a reply {"errcode":0,"sparefee":"12.50"} the balance shows "12.50";
						// a nonzero errcode, a missing key or unparsable text leaves the balance
						// unchanged and shows no message.
						JSONObject tempJO=new JSONObject(result);
						if (tempJO.has("errcode")) {
							int tempS = tempJO.getInt("errcode");
							if (tempS==0) {
								if (tempJO.has("sparefee")) {
									tv_balance.setText(tempJO.getString("sparefee"));
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Reached when no request was made or the request hit a JSONException in
					// doExecute.
					Toast.makeText(MyWalletAct.this, "获取用户余额信息失败，请退出当前页面重新进入。", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				waitingView.hide();
				Toast.makeText(MyWalletAct.this, "获取用户余额信息失败，请退出当前页面重新进入。", Toast.LENGTH_LONG).show();
			}
		}.execute();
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
		//明细
		case R.id.wallet_detial_ll:
			Intent gotoDetail=new Intent(MyWalletAct.this, MyWalletDetailAct.class);
			// The same account code goes to the detail screen so that it lists this account's
			// records.
			gotoDetail.putExtra("accId",accountCode);//accid
			ActivityUtil.startActivity(MyWalletAct.this, gotoDetail);
			break;
		//充值
		case R.id.tv_recharge:
			Intent gotoRecharge=new Intent(MyWalletAct.this, MyWalletRechargeAct.class);
			gotoRecharge.putExtra("accId",accountCode);//accid
			// Request code 107 tells onActivityResult to reload the balance when the recharge
			// screen returns.
			ActivityUtil.startActivityForResult(MyWalletAct.this, gotoRecharge, 107);
			break;
		case R.id.buttonUnBind:
			
			// Unbinding starts only when the user presses OK in the confirmation prompt.
			new PromptOkCancel(MyWalletAct.this) {
				
				@Override
				protected void onOk() {

					doUnBind();
				}
			}.show(R.string.prompt, R.string.confirm_un_bind);			
		break;
		default:
			break;
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The balance reloads for request 107 whatever the result, and also for result code 108
		// from any request; when both match, initData runs twice.
		if (requestCode==107) {
			initData();
		}
		if (resultCode==108) {
			initData();
		}
	}

	private void doUnBind(){
		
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
					// The call takes no account argument; a JSONException leaves tempB null, which
					// ends in the failure toast.
					tempB = BillingBiz.UnBindPayAccount();
					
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

						Toast.makeText(MyWalletAct.this, "解除绑定成功。",Toast.LENGTH_LONG).show();

						buttonUnBind.setVisibility(View.GONE);
						
						//更新用户
						User user = App.getCurrentUser();
						// Without a current user the screen stays open with only the button
						// hidden.
						if (user!=null) {
							
							// The empty code is set before the reload and the cache update, so the
							// cached copy no longer carries the unbound account.
							user.setAccountcode("");
							
		                    // The reload uses the default org id of the session's current user,
		                    // not of the App user object.
		                    user.loadData(getAppSession().getCurrentUser().getDefaultOrgId());
			                getAppSession().updateCacheUser(user); 
			                
			                // This screen is finished before the bind screen starts, so going back
			                // from binding does not return to this wallet view.
			                MyWalletAct.this.finish();
			                
			                Intent gotoBind = new Intent(MyWalletAct.this,MyWalletBindAct.class);
			                gotoBind.putExtra("accId",accountCode);//accid
							ActivityUtil.startActivity(MyWalletAct.this, gotoBind);
						}
					} else {

						Toast.makeText(MyWalletAct.this, "解除绑定失败。",Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(MyWalletAct.this, "解除绑定失败。",Toast.LENGTH_LONG).show();
				}
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {

				waitingView.hide();
				Toast.makeText(MyWalletAct.this, "解除绑定失败。",Toast.LENGTH_LONG).show();
			}
		}.execute();
	}

}
