/*
 * Shows the sign-in screen for one habit passed in through the "goodHabit" extra, with that
 * habit's dynamics loaded by HabitRecordListView. Tapping the sign-in image opens CreateWeiboAct
 * for a result, and the "my record" entry logs a behavior event and opens MyHabitRecordActivity.
 * onFeedback replaces an edited dynamic in the list in place, and on the "sendok" action marks the
 * habit as signed in and sets signInCode to 103. That code is handed back with setResult when the
 * screen is left by the back button or the system back key.
 */
package cn.evmeza.ui.goodhabit;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.BehaviorLogBiz;
import cn.evmeza.model.BehaviorLogKey;
import cn.evmeza.model.GoodHabit;
import cn.evmeza.model.HabitDynamic;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.home.CreateWeiboAct;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 习惯签到Activity
 */
public class HabitSignInActivity extends BaseReceiverAct implements
		View.OnClickListener {

	/**
	 * Registered in onCreate and unregistered in onDestroy; it only forwards each broadcast to
	 * onFeedback.
	 */
	private BroadcastReceiver receiver;

	private Button btnBack;
	private ImageView ivSignIn;
	private TextView tvTime;
	private LinearLayout tvMyRecord;
	private TextView tvHabitName;
	private GoodHabitDynamicAdapter adapter;
	private HabitRecordListView recordListView;
	private GoodHabit goodHabit;

	/**
	 * Passed to the list view before the adapter is set, so loading uses it; this screen always
	 * uses "others".
	 */
	private String role = "others";
	
	/**
	 * Result code for the caller: it stays 0 until a "sendok" action arrives, then becomes 103.
	 */
	private int signInCode;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.habit_signin_act);

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onFeedback(intent);
				// 将receiver接收到的广播交给onFeedback()处理
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("evmeza.action.refresh.habit.dynamic");

		// From Android 13 (TIRAMISU) a receiver registered at runtime must state whether it is
		// exported; RECEIVER_NOT_EXPORTED keeps the refresh broadcast inside this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		// 注册刷新动态的广播（习惯动态详情关闭时发出）

		Intent intent = getIntent();
		// init reads the habit name and sign-in flag from goodHabit, so callers must supply this
		// extra.
		if (intent.hasExtra("goodHabit")) {
			goodHabit = intent.getParcelableExtra("goodHabit");

		}
		init();
	}

	@SuppressLint("SimpleDateFormat")
	private void init() {
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		ivSignIn = (ImageView) findViewById(R.id.iv_signin);
		ivSignIn.setOnClickListener(this);

		tvTime = (TextView) findViewById(R.id.tv_date);
		// Month is unpadded, day is padded to two digits, and the text ends with a space.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月dd日 ");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		tvTime.setText(sdf.format(curDate));

		tvMyRecord = (LinearLayout) findViewById(R.id.tv_my_record);
		tvMyRecord.setOnClickListener(this);

		tvHabitName = (TextView) findViewById(R.id.tv_habit_name);
		tvHabitName.setText(goodHabit.getHabitName());

		recordListView = (HabitRecordListView) findViewById(R.id.listViewHabitRecord);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		recordListView.setWaitingView(waitingView);
		adapter = new GoodHabitDynamicAdapter(new ArrayList<BaseModel>(), this);
		// 设适配器即开始加载，习惯和角色要先设好
		recordListView.setGoodHabit(goodHabit);
		recordListView.setRole(role);
		recordListView.setAdapter(adapter);

		// A value of 1 means the habit is already signed in: show the done image and block another
		// tap.
		if (goodHabit.getIsSignin() == 1) {
			ivSignIn.setBackgroundResource(R.drawable.habit_signin_ok);
			ivSignIn.setClickable(false);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			setResult(signInCode);
			finish();
			break;
		case R.id.iv_signin:
			Intent signin = new Intent(this, CreateWeiboAct.class);
			// The same value 104 is sent as the action key and used as the request code.
			signin.putExtra(AppConfig.ActionCode.ACTION_KEY, 104);
			signin.putExtra("goodHabit", goodHabit);
			startActivityForResult(signin, 104);
			break;
		case R.id.tv_my_record:
			BehaviorLogBiz behaviorLogBiz = new BehaviorLogBiz();
			// The event key joins the GOODHABIT key, the habit name and GOODHABIT_MY_BUTTON with
			// dashes, and is logged under the current user's default org.
			behaviorLogBiz.behavi(
					this,
					App.getCurrentUser().getDefaultOrgId(),
					BehaviorLogKey.GOODHABIT + "-" + goodHabit.getHabitName()
							+ "-" + BehaviorLogKey.GOODHABIT_MY_BUTTON);
			Intent myRecord = new Intent(this, MyHabitRecordActivity.class);
			myRecord.putExtra("goodHabit", goodHabit);
			startActivity(myRecord);
			break;
		default:
			break;
		}
	}

	@Override
	public void onFeedback(Intent intent) {
		super.onFeedback(intent);

		String action = intent.getAction();
		if (action.equals("evmeza.action.refresh.habit.dynamic")) {
			HabitDynamic tempHabitDynamic = intent
					.getParcelableExtra("habitDynamic");

			// Each element is cast to HabitDynamic below, so the list must hold only that type.
			List<BaseModel> tempRDList = recordListView.getListData();

			// Index of the dynamic with the same id. For example, ids [5, 7, 9] and incoming id 7
			// give 1, so the entry at index 1 is swapped for the new object and the order is kept.
			// No match leaves the list untouched.
			int remeber_position = -1;
			for (int i = 0; i < tempRDList.size(); i++) {
				if (tempHabitDynamic.getId() == ((HabitDynamic) tempRDList
						.get(i)).getId()) {
					remeber_position = i;
					break;
				}
			}

			if (remeber_position >= 0) {
				tempRDList.remove(remeber_position);
				tempRDList.add(remeber_position, tempHabitDynamic);
				// Writes the list back and refreshes the adapter so the changed row redraws.
				recordListView.setListData(tempRDList);
				adapter.notifyDataSetChanged();
			}
		} else if (action
				.equals("evmeza.action.refresh.habitsignin.sending")) {

		} else if (action
				.equals("evmeza.action.refresh.habitsignin.sendok")) {
			// Sign-in posted: lock the image in its done state and keep 103 for setResult.
			ivSignIn.setClickable(false);
			ivSignIn.setBackgroundResource(R.drawable.habit_signin_ok);
			signInCode = 103;

		} else if (action
				.equals("evmeza.action.refresh.habitsignin.sendng")) {

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null)
			unregisterReceiver(receiver);
		// 注销广播接收器
	}
	
	@Override
	public void onBackPressed() {
		// Same result as the back button, so the caller learns of a sign-in whichever way the user
		// leaves.
		setResult(signInCode);
		super.onBackPressed();
	}
}
