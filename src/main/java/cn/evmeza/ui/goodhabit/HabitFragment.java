/*
 * Shows the user's habit list under a header of avatar, name, today's date and a count of habits
 * done versus left. HabitListView loads the data and, after a fresh load, sends the header values
 * to this fragment's Handler, which updates the views. A broadcast receiver and onActivityResult
 * both reload the list after a sign-in or give-up elsewhere. The receiver is unregistered in
 * onDestroy.
 */
package cn.evmeza.ui.goodhabit;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.ui.fragment.BaseTabFragment;
import cn.evmeza.util.ui.image.ImageHolder;

import com.umeng.analytics.MobclickAgent;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 好习惯界面
 * 
 */
public class HabitFragment extends BaseTabFragment implements View.OnClickListener {

	private ImageView ivface;
	private TextView tvTime, tvhabitInfo, uname;
	private HabitListView listView;
	private HabitAdapter adapter;
	private BroadcastReceiver receiver;
	private Handler myHandler;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The handler must exist before init, because init hands it to the list view.
		initHandler();
		init();
	}

	private void init() {
		ivface = (ImageView) findViewById(R.id.userface);
		tvTime = (TextView) findViewById(R.id.tvTime);
		tvhabitInfo = (TextView) findViewById(R.id.tvHabitInfo);
		uname = (TextView) findViewById(R.id.tvStudentName);

		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		listView = (HabitListView) findViewById(R.id.listViewHabit);
		listView.setmUpdateHandler(myHandler);
		adapter = new HabitAdapter(new ArrayList<BaseModel>(), this);
		listView.setAdapter(adapter);
		// The adapter needs the waiting view for its give-up flow.
		adapter.setWaitingView(waitingView);

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onFeedback(intent);
			}
		};
		// Besides the sign-in actions, the filter includes the give-up action that HabitAdapter
		// broadcasts after a successful give-up.
		IntentFilter filter = new IntentFilter();
		filter.addAction("evmeza.action.refresh.habitsignin.sending");
		filter.addAction("evmeza.action.refresh.habitsignin.sendok");
		filter.addAction("evmeza.action.refresh.habitsignin.sendng");
		filter.addAction("evmeza.action.give.up.habit");
		// From API 33 a dynamically registered receiver must declare whether it is exported.
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getAct().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getAct().registerReceiver(receiver, filter);
		}
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		myHandler = new Handler() {
			@SuppressLint("SimpleDateFormat") @Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// 接受消息,并更新界面
				Bundle bundle = msg.getData();
				// These keys match the ones HabitListView puts in the bundle; a missing int key
				// reads as 0.
				String userface = bundle.getString("userface");
				String username = bundle.getString("username");
				int signincount = bundle.getInt("signinCount");
				int totalcount = bundle.getInt("totalCount");
				// An empty avatar URL leaves the image unchanged.
				if (!StringUtil.isEmpty(userface))
					ImageHolder.setAvatar(ivface, userface, R.drawable.default_avatar);
				uname.setText(username);
				String text1 = "<font color='red'><b>" + signincount
						+ "</b></font>";
				// The remaining count is total minus signed-in; for example, 5 habits with 3
				// signed in shows 3 done and 2 to go.
				String text2 = "<font color='red'><b>"
						+ (totalcount - signincount) + "</b></font>";
				tvhabitInfo.setText(Html.fromHtml("完成" + text1
						+ "个好习惯，还有" + text2 + "个需要努力！"));
				// The date label shows the time the message arrives, not the time of the data.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月dd日 ");
				Date curDate = new Date(System.currentTimeMillis());
				tvTime.setText(sdf.format(curDate));
			}
		};
	}

	@Override
	public void onFeedback(Intent intent) {
		super.onFeedback(intent);
		// The sending action is received but changes nothing; a successful send or a give-up
		// reloads the list.
		if (intent.getAction().equals(
				"evmeza.action.refresh.habitsignin.sending")) {

		} else if (intent.getAction().equals(
				"evmeza.action.refresh.habitsignin.sendok")) {
			listView.refreshNew();
		} else if (intent.getAction().equals(
				"evmeza.action.give.up.habit")) {
			listView.refreshNew();
		}
	}

	@Override
	public void autoRefresh() {
		listView.refreshNew();
	}

	@Override
	protected int getContentViewID() {
		return R.layout.habit_fragment;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 103 from a started activity reloads the list; any other code leaves it
		// unchanged.
		if (resultCode == 103) {
			listView.refreshNew();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page start here and the page end in onPause are paired, so analytics can record the
		// time spent on this tab.
		MobclickAgent.onPageStart("cn.evmeza.ui.goodhabit.habitTab");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("cn.evmeza.ui.goodhabit.habitTab");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check covers a destroy that happens before init ran.
		if (receiver != null)
			getAct().unregisterReceiver(receiver);
	}

}
