/*
 * Splash screen that waits 1500 ms and then opens the login screen, the main screen or the guide.
 * needLogin is evaluated once in onCreate, before the delay. The delayed runnable picks its target
 * from that result and from AppLocalCache.isGuideReaded. The finished flag, set by onBackPressed,
 * stops the runnable from launching anything after the user backs out.
 */
package cn.evmeza.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;

import cn.allrun.android.utils.ActivityUtil;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.local.data.UserSqlHelper;
import cn.evmeza.model.User;
import cn.evmeza.service.IMService;

public class WelcomeAct extends BaseAct {
	boolean finished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		RelativeLayout rl_welcom = (RelativeLayout) findViewById(R.id.rl_welcome);
		rl_welcom.setBackgroundResource(R.drawable.welcome_new);

		final boolean needLogin = needLogin();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!finished) {
					if (needLogin) {
						ActivityUtil.startActivity(WelcomeAct.this,
								new Intent(WelcomeAct.this, LoginAct.class));
					} else if (AppLocalCache.isGuideReaded()) {
						ActivityUtil.startActivity(WelcomeAct.this,new Intent(WelcomeAct.this, MainAct.class));//不需要重新登陆，有用户和MQTT信息
					} else {
						ActivityUtil.startActivity(WelcomeAct.this,new Intent(WelcomeAct.this, GuideAct.class));//显示引导图片
					}
					finish();
				}
			}
		}, 1500);

	}

	/**
	 * Returns true when AppConfig has no MQTT address, or when there is no logged-in user with a
	 * non-empty usercode. Whenever an MQTT address exists, it is first passed to IMService as the
	 * broker URL, even if login is then required.
	 */
	private boolean needLogin() {
		UserSqlHelper uh = UserSqlHelper.getInstance(this);
		User user = uh.getLoginedUser();
		String url = "http://load.school-portal.example";
		if (url == null || url.trim().equals("") || !url.startsWith("http")
				|| url.equals("error")) {
			return true;
		}
		String mqtt = AppConfig.getMqtt();
		if (mqtt == null || "".equals(mqtt.trim())) {
			return true;
		}
		IMService.setBROKER_URL(mqtt);
		return user == null || user.getUsercode() == null
				|| "".equals(user.getUsercode());
	}
	@Override
	public void onBackPressed() {
		finished  =true;
		finish();
	}
}
