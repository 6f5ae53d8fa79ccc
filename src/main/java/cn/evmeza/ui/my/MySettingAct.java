/*
 * Settings screen for the signed-in user: notice switches, password reset, version check, cache
 * clearing, about, and logout. onCreate starts a background fetch of the user's details and then
 * builds the views. Each switch starts from the session user or from AppLocalCache, and a toggle
 * sends the new value to the server. The new state is stored locally only when the server reports
 * success. Cache clearing and logout ask for confirmation first and run their storage work off the
 * UI thread, with waitingView shown meanwhile. Logout ends by stopping services, broadcasting,
 * opening LoginAct and exiting the app.
 */
package cn.evmeza.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.FileUtil;
import cn.allrun.android.view.SwitchButton;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.CareBiz;
import cn.evmeza.api.biz.UserBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.local.data.UserSqlHelper;
import cn.evmeza.local.data.WeiboActivitySqlHelper;
import cn.evmeza.local.data.WeiboHomeworkSqlHelper;
import cn.evmeza.local.data.WeiboInformationSqlHelper;
import cn.evmeza.local.data.WeiboNoticeSqlHelper;
import cn.evmeza.model.UmengEventKey;
import cn.evmeza.model.User;
import cn.evmeza.model.UserDetail;
import cn.evmeza.service.BackgroundJobService;
import cn.evmeza.service.IMService;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.LoginAct;
import cn.evmeza.ui.init.PasswordResetAct;
import cn.evmeza.util.ui.PromptOkCancel;

import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MySettingAct extends BaseReceiverAct implements View.OnClickListener {

	private WaitingView waitingView;

	private SwitchButton growUpDynamicNotice;

	private SwitchButton growUpNotice;

	private SwitchButton homeNotice;

	private SwitchButton showEduNotice;

	private LinearLayout rlGrowUp;

	private LinearLayout rlShowEdu;

	/**
	 * Non-null while a detail fetch is running; retrieveUserDetailById uses it to avoid starting a
	 * second one.
	 */
	private BizDataAsyncTask<UserDetail> task;

	/**
	 * Set from the session in init, and replaced by the fetched detail's user when that request
	 * finishes; used for the password-reset account.
	 */
	private User user;
	
	/**
	 * Each MODULE value selects which local flag changeNoticeState saves. Each TYPE value is the
	 * matching key in the server's on/off JSON that getNoticeState reads.
	 */
	private static String MODULE_HOME ="home";
	
	private static String MODULE_GROWUP ="growup";
	
	private static String MODULE_SHOWEDU ="showedu";
	
	private static String TYPE_SHOWEDU = "semessonoff";
	
	private static String TYPE_HOME ="hmessonoff";
	
	private static String TYPE_GROWUP = "gumessonoff";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_set);
		// The fetch is only started here and runs in the background, so init does not wait for it.
		retrieveUserDetailById();
		init();
	}

	private void init() {
		Button btnBack = (Button) findViewById(R.id.btn_back);
		LinearLayout btnLogout = (LinearLayout) findViewById(R.id.btn_logout);

		LinearLayout llVersionDetect = (LinearLayout) findViewById(R.id.ll_version_detect);
		LinearLayout llClearCache = (LinearLayout) findViewById(R.id.ll_clear_cache);
		LinearLayout llAbout = (LinearLayout) findViewById(R.id.ll_about_startcity);
		LinearLayout llSetPassword = (LinearLayout) findViewById(R.id.set_password_ll);

		user = App.getCurrentUser();
		growUpDynamicNotice  = (SwitchButton) findViewById(R.id.switch_growup_dynamic);
		// Only a value of 1 counts as on; any other value leaves the switch off.
		if(user.getGrowup_isonoff() == 1){
			growUpDynamicNotice.setChecked(true);
		}else{
			growUpDynamicNotice.setChecked(false);
		}
		// Listeners are attached after setChecked, so setting the starting state does not send a
		// request to the server.
		growUpDynamicNotice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setReadDynamicNoticeState(isChecked);
			}
		});
		growUpNotice = (SwitchButton) findViewById(R.id.switch_growup_notice);
		growUpNotice.setChecked(AppLocalCache.getGrowUpNoticeState());
		growUpNotice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				changeNoticeState(MODULE_GROWUP, TYPE_GROWUP, isChecked);
			}
		});
		rlGrowUp = (LinearLayout) findViewById(R.id.rl_growup);
		// The grow-up and show-edu rows are hidden unless the local cache says the user has that
		// module; their switches are still wired.
		if(AppLocalCache.ifHaveGrowUp()){
			rlGrowUp.setVisibility(View.VISIBLE);
		}else{
			rlGrowUp.setVisibility(View.GONE);
		}
		
		homeNotice = (SwitchButton) findViewById(R.id.switch_home_notice);
		homeNotice.setChecked(AppLocalCache.getHomeNoticeState());
		homeNotice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				changeNoticeState(MODULE_HOME, TYPE_HOME, isChecked);
			}
		});
		showEduNotice = (SwitchButton) findViewById(R.id.switch_showedu_notice);
		showEduNotice.setChecked(AppLocalCache.getShowEduNoticeState());
		showEduNotice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				changeNoticeState(MODULE_SHOWEDU, TYPE_SHOWEDU, isChecked);
			}
		});
		rlShowEdu = (LinearLayout) findViewById(R.id.rl_showedu);
		if(AppLocalCache.ifHaveShowEdu()){
			rlShowEdu.setVisibility(View.VISIBLE);
		}else{
			rlShowEdu.setVisibility(View.GONE);
		}
		
		waitingView = (WaitingView) findViewById(R.id.waiting_view);

		btnLogout.setOnClickListener(this);

		btnBack.setOnClickListener(this);
		llSetPassword.setOnClickListener(this);

		llVersionDetect.setOnClickListener(this);
		llClearCache.setOnClickListener(this);
		llAbout.setOnClickListener(this);

	}

	
	/**
	 * Switches the grow-up dynamic notice on or off on the server and stores
	 * the new state for the current user.
	 * 
	 * @param isChecked
	 */
	private void setReadDynamicNoticeState(final boolean isChecked) {
		// Any exception from the server call becomes false. False shows a toast. True writes the
		// new value into the session's user, which init reads, and persists it through UserSqlHelper.
		waitingView.show();
		new EasyLocalTask<Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean b;
				try {
					b = CareBiz.SetGrowUpOnOff(isChecked ? 1 : 0);
				} catch (Exception e) {
					e.printStackTrace();
					b = false;
				}
				return b;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				waitingView.hide();
				if (result != null && result == false) {
					Toast.makeText(MySettingAct.this, "设置失败！",
							Toast.LENGTH_SHORT).show();
				}
				if (result) {
					int tempCheck = isChecked ? 1 : 0;
					App.getCurrentUser().setGrowup_isonoff(tempCheck);
					UserSqlHelper uh = UserSqlHelper.getInstance(MySettingAct.this);
					uh.updateUserGrowup(App.getCurrentUser());

				}

			}
		}.execute();
	}

	@Override
	protected void onFeedback(Intent intent) {
		super.onFeedback(intent);
	}

	@Override
	public void onClick(View v) {
		// One handler serves every clickable row, because init registers this activity as the
		// listener for each of them.
		switch (v.getId()) {
		case R.id.btn_back: {
			finishWithAnim();
			break;
		}
		case R.id.set_password_ll: {
			MobclickAgent.onEvent(this, UmengEventKey.PASSWORD_RESET);
			// user is null only if the fetched detail carried no user; in that case the tap is
			// ignored.
			if(user != null){
				Intent intent = new Intent(MySettingAct.this,
						PasswordResetAct.class);
				intent.putExtra("account", user.getPhoneNumber());
				ActivityUtil.startActivity(this, intent);
			}
			break;
		}
		case R.id.ll_version_detect: {
			detectVersion();
			break;
		}
		case R.id.ll_clear_cache: {
			clearCache();
			break;
		}
		case R.id.ll_about_startcity: {
			showAbout();
			break;
		}
		case R.id.btn_logout: {
			logout();
			break;
		}
		}

	}

	/**
	 * Shows a toast and broadcasts the detect-version action; whatever receives that broadcast
	 * does the actual check.
	 */
	private void detectVersion() {
		App.Logger.t(this, R.string.detecting_new_version);
		sendBroadcast(new Intent("evmeza.action.detect.version"));
	}

	BizDataAsyncTask<Void> clearCacheTask;

	private void clearCache() {
		new PromptOkCancel(this) {
			@Override
			protected void onOk() {
				// Kept in a field so the task stays referenced while it runs. The success toast
				// appears only through onExecuteSucceeded, while the waiting view is hidden in
				// onPostExecute whatever the outcome.
				clearCacheTask = new BizDataAsyncTask<Void>() {

					@Override
					protected void onExecuteSucceeded(Void result) {
						App.Logger.t(MySettingAct.this, R.string.clear_cache_succeed);
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						waitingView.show();
					}

					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						waitingView.hide();
					}

					@Override
					protected Void doExecute() throws ZYException, BizFailure {
				        // Deletes the "evmeza" directory on external storage, if it
				        // exists, and then empties the four weibo tables. Runs off the UI thread.
				        File dir = new File(
				        		Environment.getExternalStorageDirectory(),
								"evmeza");
				        if (dir.exists()) {
				            FileUtil.deleteDir(dir, false);
				        }
				        WeiboHomeworkSqlHelper.getInstance(MySettingAct.this).clearWeibo();
				        WeiboInformationSqlHelper.getInstance(MySettingAct.this).clearWeibo();
				        WeiboNoticeSqlHelper.getInstance(MySettingAct.this).clearWeibo();
				        WeiboActivitySqlHelper.getInstance(MySettingAct.this).clearWeibo();
						return null;
					}
				};
				clearCacheTask.execute();
			}
		}.show(R.string.prompt, R.string.confirm_clear_cache);
	}

	private void showAbout() {
		ActivityUtil.startActivity(this, new Intent(this, AboutAct.class));
	}

	private void logout() {
		new PromptOkCancel(this) {

			@Override
			protected void onOk() {
				// Drafts are emptied before logging out so the next account does not see them.
				AppLocalCache.saveHomeWorkQuestionDraft("");
				AppLocalCache.saveHomeWorkAnswerDraft("");
				AppLocalCache.saveCareDraft("");
				doLogout();
			}
		}.show(R.string.logout, R.string.confirm_logout);
	}

	private void doLogout() {
		// The stored user is removed in the background. Services are stopped and the logout
		// broadcast is sent before LoginAct starts, and then this activity finishes and the app
		// exits.
		new EasyLocalTask<Void, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				waitingView.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				UserSqlHelper uh = UserSqlHelper.getInstance(MySettingAct.this);
				uh.clearUser();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				waitingView.hide();
				stopService(new Intent(MySettingAct.this, IMService.class));
				stopService(new Intent(MySettingAct.this,
						BackgroundJobService.class));

				sendBroadcast(new Intent("evmeza.action.logout"));
				ActivityUtil.startActivity(MySettingAct.this, new Intent(MySettingAct.this,
						LoginAct.class), false);
				finish();
				App.exit();
			}
		}.execute();
	}

	/**
	 * module and type are passed as a matching pair, for example MODULE_HOME with TYPE_HOME, and
	 * isChecked is sent as 1 or 0.
	 */
	private void changeNoticeState(final String module,final String type,final boolean isChecked) {
		waitingView.show();
		new BizDataAsyncTask<Boolean>() {

			@Override
			protected Boolean doExecute() throws ZYException,
					BizFailure {
				// Reaching onExecuteSucceeded means the server answered. A false answer shows a
				// toast and leaves the local cache unchanged, while a BizFailure only hides the
				// waiting view.
				return UserBiz.setMessOnOff(isChecked?1:0,module,type);
			}
			
			@Override
			protected void onExecuteSucceeded(Boolean result) {
				waitingView.hide();
				if(result){
					// Comparing with module picks the single cache key to update; a module that is
					// none of the three saves nothing.
					if(module.equals(MODULE_HOME))
						AppLocalCache.saveHomeNoticeState(isChecked);
					if(module.equals(MODULE_GROWUP))
						AppLocalCache.saveGrowUpNoticeState(isChecked);
					if(module.equals(MODULE_SHOWEDU))
						AppLocalCache.saveShowEduNoticeState(isChecked);
				}else{
					App.Logger.t(MySettingAct.this, "修改状态失败！");
				}
			}
			
			@Override
			protected void onExecuteFailure(BizFailure failure) {
				waitingView.hide();
			}
			
		}.execute();
	}
	
	private void getNoticeState() {
		waitingView.show();
		new BizDataAsyncTask<String>() {

			@Override
			protected String doExecute() throws ZYException,
					BizFailure {
				return UserBiz.getMessOnOff();
			}
			
			@Override
			protected void onExecuteSucceeded(String result) {
				waitingView.hide();
				// null, empty and the literal "null" all count as failure and show a toast.
				if(result!= null && !result.equals("") && !result.equals("null")){
					
				}else{
					App.Logger.t(MySettingAct.this, "获取提醒信息失败！");
					return;
				}
				
				try {
					JSONObject jsonObject = new JSONObject(result);
					// Each key is applied only if present; 1 means on and any other number means
					// off. Both the switch and the local cache are updated. A malformed string
					// stops at the JSON exception, so keys after the failing one are skipped.
					if(jsonObject.has(TYPE_GROWUP)){
						int tempCheck = jsonObject.getInt(TYPE_GROWUP);
						growUpNotice.setChecked(tempCheck == 1);
						AppLocalCache.saveGrowUpNoticeState(tempCheck == 1);
					}
					if(jsonObject.has(TYPE_HOME)){
						int tempCheck = jsonObject.getInt(TYPE_HOME);
						homeNotice.setChecked(tempCheck == 1);
						AppLocalCache.saveHomeNoticeState(tempCheck == 1);
					}
					if(jsonObject.has(TYPE_SHOWEDU)){
						int tempCheck = jsonObject.getInt(TYPE_SHOWEDU);
						showEduNotice.setChecked(tempCheck == 1);
						AppLocalCache.saveShowEduNoticeState(tempCheck == 1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			protected void onExecuteFailure(BizFailure failure) {
				waitingView.hide();
			}
			
		}.execute();
	}

	private void retrieveUserDetailById() {
		// Guard against overlapping requests; task goes back to null in onPostExecute, so a later
		// call can fetch again.
		if (task == null) {

			task = new BizDataAsyncTask<UserDetail>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected UserDetail doExecute() throws ZYException, BizFailure {
					UserDetail result = UserBiz.detail(App.getCurrentUser()
							.getId(), null);
					// Runs on the background thread and replaces user with the server's copy.
					user = result.getUser();
					return result;
				}

				@Override
				protected void onExecuteSucceeded(UserDetail result) {

				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					task = null;
				}
			};
			task.execute();
		}
	}
	
}
