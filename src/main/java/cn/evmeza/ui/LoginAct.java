package cn.evmeza.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.Oauth2Biz;
import cn.evmeza.api.biz.UserBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.model.Token;
import cn.evmeza.model.User;
import cn.evmeza.service.IMService;
import cn.evmeza.ui.init.InputCodeAct;

/**
 * 登录：手机号 + 密码取得令牌，再取用户信息，保存后进入主界面
 */
public class LoginAct extends BaseReceiverAct implements OnClickListener {

	private EditText edtAccount;
	private EditText edtPassword;
	private EditText edtArea;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		edtAccount = (EditText) findViewById(R.id.edt_account);
		edtPassword = (EditText) findViewById(R.id.edt_password);
		edtArea = (EditText) findViewById(R.id.edt_area);
		edtArea.setText(AppConfig.getAreaName());
		edtArea.setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.tv_register).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			login();
			break;
		case R.id.edt_area:
			ActivityUtil.startActivity(this, new Intent(this, SelectProvinceAct.class));
			break;
		case R.id.tv_register:
			ActivityUtil.startActivity(this, new Intent(this, InputCodeAct.class));
			break;
		}
	}

	private void login() {
		final String account = edtAccount.getText().toString().trim();
		final String password = edtPassword.getText().toString().trim();
		if (StringUtil.isEmpty(account)) {
			App.Logger.t(this, R.string.msg_account_empty);
			return;
		}
		if (!StringUtil.verifyPhoneNumber(account)) {
			App.Logger.t(this, R.string.msg_account_invalid);
			return;
		}
		if (StringUtil.isEmpty(password)) {
			App.Logger.t(this, R.string.msg_password_empty);
			return;
		}
		new BizDataAsyncTask<User>(waitingView) {
			private String token;

			@Override
			protected User doExecute() throws ZYException, BizFailure {
				User u = new User();
				u.setPhoneNumber(account);
				u.setPassword(password);
				Token t = Oauth2Biz.accessToken(u);
				token = t.getAccess_token();
				User user = UserBiz.getUserInfo(token);
				user.setPassword(password);
				return user;
			}

			@Override
			protected void onExecuteSucceeded(User user) {
				getAppSession().login(user, token);
				AppConfig.setPassword(password);
				AppConfig.setMqtt(AppConfig.MQTT_SERVER);
				IMService.setBROKER_URL(AppConfig.MQTT_SERVER);
				// 第一次使用先看引导图片
				ActivityUtil.startActivity(LoginAct.this, new Intent(LoginAct.this,
						AppLocalCache.isGuideReaded() ? MainAct.class : GuideAct.class));
				finish();
			}
		}.execute();
	}

	@Override
	protected void onFeedback(Intent intent) {
		// 退出登录、令牌失效时本界面不关闭
		String action = intent.getAction();
		if (action.equals("evmeza.action.select.area.ok")) {
			String areaName = intent.getStringExtra("areaName");
			AppConfig.setAreaName(areaName);
			edtArea.setText(areaName);
		} else if (action.equals("evmeza.action.register.ok.set.phonenumber")) {
			edtAccount.setText(intent.getStringExtra("phoneNumber"));
			edtPassword.setText("");
		}
	}
}
