/*
 * Logs a user in by phone number and password. login checks the fields, then a background task
 * gets a token and the user info, saves the session and starts either the guide or the main
 * screen. retrieveUnreadPLGroups runs as a separate task after login that writes unread letter
 * groups and their letters to the local tables. It broadcasts when it is done. onFeedback fills
 * the area and account fields from broadcasts sent by the area and registration screens.
 */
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
import cn.evmeza.api.web.PersonalLetterWeb;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.local.data.PLMsgGroupSqlHelper;
import cn.evmeza.local.data.PLMsgSqlHelper;
import cn.evmeza.model.PLMessage;
import cn.evmeza.model.PersonalLetter;
import cn.evmeza.model.Token;
import cn.evmeza.model.User;
import cn.evmeza.service.IMService;
import cn.evmeza.ui.init.InputCodeAct;

import com.google.gson.JsonElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
		// The password is trimmed like the account, so leading or trailing spaces are never sent.
		final String password = edtPassword.getText().toString().trim();
		// The checks run in order: empty account, then phone format, then empty password. Only the
		// first failure is shown.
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
			// Set on the background thread in doExecute and read in onExecuteSucceeded, which is
			// how the token gets from one step to the next.
			private String token;

			@Override
			protected User doExecute() throws ZYException, BizFailure {
				User u = new User();
				u.setPhoneNumber(account);
				u.setPassword(password);
				// Two network calls in sequence. If either throws, doExecute stops before a user
				// is returned.
				Token t = Oauth2Biz.accessToken(u);
				token = t.getAccess_token();
				User user = UserBiz.getUserInfo(token);
				// The password is put back on the returned user so the session keeps the value the
				// user typed.
				user.setPassword(password);
				return user;
			}

			@Override
			protected void onExecuteSucceeded(User user) {
				getAppSession().login(user, token);
				AppConfig.setPassword(password);
				AppConfig.setMqtt(AppConfig.MQTT_SERVER);
				IMService.setBROKER_URL(AppConfig.MQTT_SERVER);
				// Started without waiting, and the activity finishes right after. The unread
				// letters arrive in the background and are signalled by broadcast.
				retrieveUnreadPLGroups();
				// 第一次使用先看引导图片
				ActivityUtil.startActivity(LoginAct.this, new Intent(LoginAct.this,
						AppLocalCache.isGuideReaded() ? MainAct.class : GuideAct.class));
				finish();
			}
		}.execute();
	}

	/**
	 * 登录后取服务器上有未读私信的组及其私信，存到本地（消息页据此列出），然后发出 unread.plgroups.retrieved
	 */
	private void retrieveUnreadPLGroups() {
		// No waiting view is passed, so this task runs without a progress display.
		new BizDataAsyncTask<Void>() {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				JsonElement groups = PersonalLetterWeb.unreadPLGroupsForLocal();
				try {
					for (JsonElement e : groups.getAsJsonArray()) {
						JSONObject jo = new JSONObject(e.toString());
						// Each group row is written before its messages. A group without a
						// "messages" array is stored with no letters.
						PLMsgGroupSqlHelper.getInstance(App.getAppContext()).insertOrUpdatePlMsgGroup(new PLMessage(jo));
						JSONArray pls = jo.optJSONArray("messages");
						for (int i = 0; pls != null && i < pls.length(); i++) {
							PLMsgSqlHelper.getInstance(App.getAppContext())
									.insertOrUpdatePersonlLetter(new PersonalLetter(pls.getJSONObject(i), false));
						}
					}
				} catch (JSONException e) {
					// Rows written before a bad entry stay in the local tables. Only the broadcast
					// is skipped.
					throw new BizFailure("unread pl groups cannot be read: " + groups);
				}
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				sendBroadcast(new Intent(ExtraConfig.BaseReceiverAction.ACTION_UNREAD_PLGROUPS_RETRIEVED));
			}
		}.execute();
	}

	@Override
	protected void onFeedback(Intent intent) {
		// 退出登录、令牌失效时本界面不关闭
		String action = intent.getAction();
		// Only area selection and registration results are handled. Other broadcasts are ignored
		// here.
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
