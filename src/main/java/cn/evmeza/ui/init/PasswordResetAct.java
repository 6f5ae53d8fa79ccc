/*
 * Screen for resetting a password by SMS code. fetchVerifyCode checks the phone number, disables
 * its button and requests a code. On success, a 120-second countdown keeps the button disabled and
 * shows the seconds left; on failure, the button is enabled again. resetPassword checks the fields
 * locally, then verifies the code and sends the hashed new password in one background task, so a
 * rejected code stops before the update. Success refreshes the stored password for the signed-in
 * user and broadcasts the phone number.
 */
package cn.evmeza.ui.init;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.web.TrustAppWeb;
import cn.evmeza.model.User;
import cn.evmeza.ui.BaseReceiverAct;

/**
 * 修改密码：向手机号发送验证码，校验验证码后设置新密码（TrustApp/sendVerifyForPwd、checkVerifyForPwd、updatePassword）。
 * 成功后广播 reset.password.ok（extra phoneNumber）。
 */
public class PasswordResetAct extends BaseReceiverAct implements View.OnClickListener {

	private EditText edtAccount;
	private EditText edtVerifyCode;
	private EditText edtPassword;
	private EditText edtPasswordRepeat;
	private Button btnFetchVerifyCode;
	private CountDownTimer countDownTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_reset);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		edtAccount = (EditText) findViewById(R.id.edt_account);
		edtVerifyCode = (EditText) findViewById(R.id.edt_verify_code);
		edtPassword = (EditText) findViewById(R.id.edt_password);
		edtPasswordRepeat = (EditText) findViewById(R.id.edt_password_repeat);
		btnFetchVerifyCode = (Button) findViewById(R.id.btn_fecth_verify_code);
		btnFetchVerifyCode.setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);

		// An optional account extra prefills the phone field. If it is empty, the field is left
		// blank.
		String account = getIntent().getStringExtra("account");
		if (!StringUtil.isEmpty(account)) {
			edtAccount.setText(account);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			break;
		case R.id.btn_fecth_verify_code:
			fetchVerifyCode();
			break;
		case R.id.btn_ok:
			resetPassword();
			break;
		default:
			break;
		}
	}

	private void fetchVerifyCode() {
		final String account = edtAccount.getText().toString().trim();
		if (StringUtil.isEmpty(account)) {
			App.Logger.t(this, R.string.msg_account_empty);
			return;
		}
		if (!StringUtil.verifyPhoneNumber(account)) {
			App.Logger.t(this, R.string.please_input_valid_mobile);
			return;
		}
		// Disabled before the request, so repeated taps cannot send several codes while it runs.
		btnFetchVerifyCode.setEnabled(false);
		new BizDataAsyncTask<Void>(waitingView) {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				TrustAppWeb.sendVerifyForPwd(account);
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				App.Logger.t(PasswordResetAct.this, R.string.verification_code_requesting);
				startCountDown();
			}

			// A false result re-enables the button right away. On success the button stays
			// disabled until the countdown's onFinish.
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (!result) {
					btnFetchVerifyCode.setEnabled(true);
				}
			}
		}.execute();
	}

	/** 120 秒后才能重新获取验证码 */
	private void startCountDown() {
		final String text = getString(R.string.fetch_verify_code);
		// Ticks every 1000 ms over 120000 ms, and the label shows whole seconds by integer
		// division. For example, 119500 ms remaining displays as (119).
		countDownTimer = new CountDownTimer(120 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				btnFetchVerifyCode.setText(text + "(" + millisUntilFinished / 1000 + ")");
			}

			@Override
			public void onFinish() {
				btnFetchVerifyCode.setText(text);
				btnFetchVerifyCode.setEnabled(true);
			}
		};
		countDownTimer.start();
	}

	private void resetPassword() {
		final String account = edtAccount.getText().toString().trim();
		final String verifyCode = edtVerifyCode.getText().toString().trim();
		// Unlike the account and code, the passwords are not trimmed. Leading or trailing spaces
		// therefore count and must match in both fields.
		final String password = edtPassword.getText().toString();
		String passwordRepeat = edtPasswordRepeat.getText().toString();
		if (StringUtil.isEmpty(account)) {
			App.Logger.t(this, R.string.msg_account_empty);
			return;
		}
		if (StringUtil.isEmpty(verifyCode)) {
			App.Logger.t(this, R.string.msg_verification_code_empty);
			return;
		}
		if (StringUtil.isEmpty(password)) {
			App.Logger.t(this, R.string.msg_password_empty);
			return;
		}
		if (!password.equals(passwordRepeat)) {
			App.Logger.t(this, R.string.msg_password_not_same);
			return;
		}
		new BizDataAsyncTask<Void>(waitingView) {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				// If this call throws, updatePassword is never reached and the task's failure
				// handling runs instead.
				TrustAppWeb.checkVerifyForPwd(account, verifyCode);
				// 与登录一致，发送 MD5 后的密码
				TrustAppWeb.updatePassword(account, StringUtil.toMD5String(password));
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				User user = App.getCurrentUser();
				// The saved password is replaced only when the reset account is the signed-in
				// user's phone number. Resetting any other account leaves the stored value alone.
				if (null != user && account.equals(user.getPhoneNumber())) {
					AppConfig.setPassword(password);
				}
				App.Logger.t(PasswordResetAct.this, R.string.reset_password_success);
				Intent intent = new Intent("evmeza.action.reset.password.ok");
				intent.putExtra("phoneNumber", account);
				sendBroadcast(intent);
				finishWithAnim();
			}
		}.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a running countdown so its callbacks no longer touch the views of a destroyed
		// screen.
		if (null != countDownTimer) {
			countDownTimer.cancel();
		}
	}
}
