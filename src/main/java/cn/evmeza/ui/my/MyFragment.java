/*
 * A tab fragment that shows the current user's name and avatar and their default student's name
 * and avatar, and opens the detail, photo, wallet, QR code, invitation, help and settings screens
 * on tap. It loads the user detail in the background whenever the activity is created, the tab is
 * turned or auto-refreshed, or one of five local broadcasts arrives. Each of those triggers goes
 * through retrieveUserDetailById. That method refreshes the shared user field, syncs three notice
 * switches into AppLocalCache and then redraws the header. The receiver registered on mainAct in
 * onActivityCreated is unregistered from the same activity in onDestroy.
 */
package cn.evmeza.ui.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.android.widget.scrollview.DampScrollView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.BehaviorLogBiz;
import cn.evmeza.api.biz.BillingBiz;
import cn.evmeza.api.biz.UserBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.BehaviorLogKey;
import cn.evmeza.model.MessOnOff;
import cn.evmeza.model.UmengEventKey;
import cn.evmeza.model.User;
import cn.evmeza.model.UserDetail;
import cn.evmeza.ui.fragment.BaseTabFragment;
import cn.evmeza.ui.init.PasswordResetAct;
import cn.evmeza.util.ui.ImageAct;
import cn.evmeza.util.ui.WebActivity;
import cn.evmeza.util.ui.image.ImageHolder;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;

public class MyFragment extends BaseTabFragment implements View.OnClickListener,
		DampScrollView.OnTurnListener {
	
	private ImageView ivAvatar,ivStudentAvatar;// 头像
	private LinearLayout llSet;// 系统设置
	private TextView tvName,tvStudentName;// 姓名
	public static final int RESULT_OK = -1;
	/**
	 * Stays null until the first detail load finishes, so the click handlers that read it check
	 * for null first.
	 */
	private User user;
	/**
	 * Holds the in-flight detail load, or null when none is running; this is what keeps loads from
	 * overlapping.
	 */
	private BizDataAsyncTask<UserDetail> task;
	private BroadcastReceiver receiver;
	private WaitingView waitingView;
	private LinearLayout llcommonMargin, wallet_ll;
	private LinearLayout linearLayoutInvitationRegister;
	private LinearLayout llTwoDimensionCode;
	/**
	 * The three server notice switches last read by the detail load; each one is copied into
	 * AppLocalCache as a boolean.
	 */
	private MessOnOff messOnOff;
	
	@Override
	protected int getContentViewID() {
		return R.layout.my_fragment;
	}
	
	@Override
	public void onFeedback(Intent intent) {
		// All five subscribed actions lead to the same reload; they are kept as separate branches
		// so that a different action can be given its own handling.
		String action = intent.getAction();
		if (action.equals("evmeza.action.subscribe.one.serving")
				|| action.equals("evmeza.action.unsubscribe.one.serving") ) {
			retrieveUserDetailById();
		} else if (action.equals("evmeza.action.exit.group")) {
			retrieveUserDetailById();
		} else if (action.equals("evmeza.action.update_current_user") || action.equals("evmeza.action.exit.some.org")) {
			retrieveUserDetailById();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onFeedback(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("evmeza.action.subscribe.one.serving");
		filter.addAction("evmeza.action.unsubscribe.one.serving");
		filter.addAction("evmeza.action.exit.group");
		filter.addAction("evmeza.action.update_current_user");
		filter.addAction("evmeza.action.exit.some.org");
		// From Android 13 (TIRAMISU) an export flag can be passed; RECEIVER_NOT_EXPORTED restricts
		// delivery to broadcasts sent from inside this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mainAct.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mainAct.registerReceiver(receiver, filter);
		}
		// Views are bound before the first load starts, so the load's success callback has tvName
		// and the avatar views to write into.
		initView();
	    retrieveUserDetailById();

	}

	private void initView() {
		this.waitingView = (WaitingView) findViewById(R.id.waiting_view);
		this.ivAvatar = (ImageView) findViewById(R.id.iv_my_photo);
		this.ivStudentAvatar = (ImageView) findViewById(R.id.iv_student_photo);
		this.llSet = (LinearLayout) findViewById(R.id.set_ll);
		this.tvName = (TextView) findViewById(R.id.tv_name);
		this.tvStudentName = (TextView) findViewById(R.id.tv_student_name);
		this.llcommonMargin = (LinearLayout) findViewById(R.id.set_commonMargin_ll);
		this.llTwoDimensionCode = (LinearLayout) findViewById(R.id.two_dimension_code_ll);
		View tvNameLine = (View)findViewById(R.id.tv_name_line);
		View tvStudentNameLine = (View)findViewById(R.id.tv_student_name_line);
		this.linearLayoutInvitationRegister = (LinearLayout) findViewById(R.id.linearLayoutInvitationRegister);
		this.wallet_ll = (LinearLayout) findViewById(R.id.wallet_ll);
		this.llSet.setOnClickListener(this);
		this.llTwoDimensionCode.setOnClickListener(this);
		this.tvName.setOnClickListener(this);
		this.llcommonMargin.setOnClickListener(this);
		this.tvStudentName.setOnClickListener(this);
		tvNameLine.setOnClickListener(this);
		tvStudentNameLine.setOnClickListener(this);
		this.ivAvatar.setOnClickListener(this);
		this.ivStudentAvatar.setOnClickListener(this);
		this.linearLayoutInvitationRegister.setOnClickListener(this);
		this.wallet_ll.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.tv_name:
		case R.id.tv_name_line:// 我的详细资料
			MobclickAgent.onEvent(mainAct, UmengEventKey.USER_INFO);
		    // A tap before the first load completes does nothing, because there is no user to pass
		    // along yet.
		    if(null != user){
		    	intent = new Intent(mainAct, MyDetailInfoAct.class);
				intent.putExtra("key_user_instance", user);
				ActivityUtil.startActivity(mainAct, intent);
			}	
			break;
		case R.id.iv_my_photo:// 头像
			if (null != user) {
				intent = new Intent(mainAct, ImageAct.class);
				ArrayList<AttachPic> picList = new ArrayList<AttachPic>();
				// The photo viewer takes a list, so the single avatar URL is wrapped in a one-item
				// list under "pics".
				picList.add(new AttachPic(null, null, user.getFace()));
				intent.putParcelableArrayListExtra("pics", picList);
				ActivityUtil.startActivity(mainAct, intent);
			}
			break;
		case R.id.iv_student_photo:// 头像
			if (null != user && null != user.getDefaultStudent()) {
				intent = new Intent(mainAct, ImageAct.class);
				ArrayList<AttachPic> picList = new ArrayList<AttachPic>();
				picList.add(new AttachPic(null, null, user.getDefaultStudent().getFace()));
				intent.putParcelableArrayListExtra("pics", picList);
				ActivityUtil.startActivity(mainAct, intent);
			}
			break;
		case R.id.wallet_ll:// 我的钱包
			MobclickAgent.onEvent(mainAct, UmengEventKey.WALLET);
			getAccountCode();
			break;
		case R.id.two_dimension_code_ll:// 二维码
			MobclickAgent.onEvent(mainAct, UmengEventKey.TWO_CODE);
			intent = new Intent(mainAct, TwoDimensionCodeAct.class);
			ActivityUtil.startActivity(mainAct, intent);
			break;
		case R.id.linearLayoutInvitationRegister://邀请注册
			intent = new Intent(mainAct, InvitationRegisterAct.class);
			ActivityUtil.startActivity(mainAct, intent);
			break;
		case R.id.set_commonMargin_ll:// 常用小妙招
			intent = new Intent(mainAct, WebActivity.class);
			BehaviorLogBiz behaviorLogBiz = new BehaviorLogBiz();
			// App.getCurrentUser() is read directly here rather than the user field, so this entry
			// works before the detail load has finished.
			behaviorLogBiz.behavi(mainAct,App.getCurrentUser().getDefaultOrgId(), BehaviorLogKey.MY_HELP);
			// Example: user id 7 and default org 3 give LOAD_URL +
			// "/mobile/index.php?s=/Idea/index/uid/7/company_id/3".
			intent.putExtra("url",
					AppConfig.LOAD_URL + "/mobile/index.php?s=/Idea/index/uid/"
							+ App.getCurrentUser().getId() + "/" + "company_id"
							+ "/" + App.getCurrentUser().getDefaultOrgId());
			ActivityUtil.startActivity(mainAct, intent);
			break;
		case R.id.set_ll:// 系统设置
			MobclickAgent.onEvent(mainAct, UmengEventKey.SETTING);
			intent = new Intent(mainAct, MySettingAct.class);
			ActivityUtil.startActivity(mainAct, intent);
			break;
		case R.id.set_password_ll://密码修改
			MobclickAgent.onEvent(mainAct, UmengEventKey.PASSWORD_RESET);
			if(null != user){
				intent = new Intent(mainAct,PasswordResetAct.class);
				intent.putExtra("account", user.getPhoneNumber());
				ActivityUtil.startActivity(mainAct, intent);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * The name is always refreshed. The avatar is replaced only for a non-empty face URL;
	 * otherwise the view keeps the image it already shows. The same goes for the default student.
	 */
	private void updateUserView() {
		String userName = user.getUserName();
		String userFace = user.getFace();
		this.tvName.setText(userName);
		if (!StringUtil.isEmpty(userFace)) {
			ImageHolder.setAvatar(ivAvatar, userFace,
					R.drawable.default_avatar);
		} 
		// 默认孩子的姓名和头像
		if (null != user.getDefaultStudent()) {
			tvStudentName.setText(user.getDefaultStudent().getStudentName());
			if (!StringUtil.isEmpty(user.getDefaultStudent().getFace())) {
				ImageHolder.setAvatar(ivStudentAvatar, user.getDefaultStudent().getFace(), R.drawable.default_avatar);
			}
		}
	}

	/**
	 * A call made while a load is running is dropped instead of queued; onPostExecute clears task
	 * so the next trigger can start a fresh load.
	 */
	private void retrieveUserDetailById() {
		if (task == null) {
			task = new BizDataAsyncTask<UserDetail>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected UserDetail doExecute() throws ZYException,
						BizFailure {
					UserDetail result = UserBiz.detail_new(App.getCurrentUser().getId(), null);
					// The user and messOnOff fields are assigned inside doExecute, so the click
					// handlers start seeing the new user as soon as this line runs.
					user = result.getUser();
					messOnOff = result.getmMessOnOff();
					boolean isMgumessonoff;
					// Only the value 1 means on and anything else means off. AppLocalCache is
					// written only when the value differs, so a server 0 against a cached true
					// saves false, while two equal values cause no write.
					if (messOnOff.getMgumessonoff() == 1) {
						isMgumessonoff = true;
					} else {
						isMgumessonoff = false;
					}
					boolean localGrowUpNoticeState = AppLocalCache
							.getGrowUpNoticeState();
					if (isMgumessonoff != localGrowUpNoticeState)
						AppLocalCache.saveGrowUpNoticeState(isMgumessonoff);
					
					boolean isMhmessonoff;
					if (messOnOff.getMhmessonoff() == 1) {
						isMhmessonoff = true;
					} else {
						isMhmessonoff = false;
					}
					boolean localHomeNoticeState = AppLocalCache
							.getHomeNoticeState();
					if (isMhmessonoff != localHomeNoticeState)
						AppLocalCache.saveHomeNoticeState(isMhmessonoff);
					
					boolean isMsemessonoff;
					if (messOnOff.getMsemessonoff() == 1) {
						isMsemessonoff = true;
					} else {
						isMsemessonoff = false;
					}
					boolean localShowEduNoticeState = AppLocalCache
							.getShowEduNoticeState();
					if (isMsemessonoff != localShowEduNoticeState)
						AppLocalCache.saveShowEduNoticeState(isMsemessonoff);
					
					// The refreshed user is given the session user's default org id and written
					// back into the session cache before the result is returned.
					if (result != null && user != null) {
						user.loadData(getAppSession().getCurrentUser()
								.getDefaultOrgId());
						getAppSession().updateCacheUser(user);
					}
					return result;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					task = null;
				}

				@Override
				protected void onExecuteSucceeded(UserDetail result) {
					// updateUserView dereferences user without a null check, so the redraw is
					// skipped when the detail carried no user.
					if (user != null)
						updateUserView();
				}
			};
			task.execute();
		}
	}

	@Override
	public void onTurn() {
		retrieveUserDetailById();
	}

	/**
	 * Asks the server for the user's pay account while the waiting view covers the screen, then
	 * opens the wallet if an account exists or the bind screen if not.
	 */
	private void getAccountCode() {
		this.waitingView.show();
		new BizDataAsyncTask<String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doExecute() throws ZYException, BizFailure {
				String s = null;
				try {
					// On a JSONException, s stays null and the waiting view is hidden through
					// post() so that the hide runs on the view's UI thread.
					s = BillingBiz.GetPayAccount();
				} catch (JSONException e) {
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
				// Quotes are stripped first, so a raw reply of "\"null\"" becomes "null" and is
				// treated like an absent account; "\"8812\"" becomes 8812 and is passed as accId.
				if (result != null)
					result = result.replace("\"", "");
				if ((result == null) || ("".equals(result))
						|| ("null".equals(result))) {
					Intent intent = new Intent(mainAct, MyWalletBindAct.class);
					ActivityUtil.startActivity(mainAct, intent);
				} else {
					Intent intent = new Intent(mainAct, MyWalletAct.class);
					intent.putExtra("accId", result);
					ActivityUtil.startActivity(mainAct, intent);
				}
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				waitingView.hide();
				Toast.makeText(mainAct, "网络不给力，获取用户账户信息失败。", Toast.LENGTH_LONG)
						.show();
			}
		}.execute();
	}

	/**
	 * Pairs with the registration in onActivityCreated.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null)
			mainAct.unregisterReceiver(receiver);
	}

	@Override
	public void autoRefresh() {
		retrieveUserDetailById();
	}
}
