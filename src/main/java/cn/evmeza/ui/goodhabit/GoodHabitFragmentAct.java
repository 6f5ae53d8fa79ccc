/*
 * Hosts three tabs (habit, dynamic, find) that share one container. switchTab creates each tab's
 * fragment once, caches it by the tapped label's view id, and after that only hides and shows it.
 * A revisited tab gets autoRefresh. onClick keeps exactly one label selected before switching.
 * Activity results and the dynamic-refresh broadcast are forwarded to the matching fragment, if it
 * has been created.
 */
package cn.evmeza.ui.goodhabit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.evmeza.R;
import cn.evmeza.ui.BaseReceiverFragmentAct;
import cn.evmeza.ui.fragment.BaseFragment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 习惯养成入口Activity
 */
public class GoodHabitFragmentAct extends BaseReceiverFragmentAct implements View.OnClickListener {

	private static final int CONTAINER_ID = R.id.habitLinearLayoutContainer;

	private Button btnBack;

	// 3个选项卡
	private TextView textViewHabit;
	private TextView textViewDynamic;
	private TextView textViewFind;
	private HabitFragment habitFragment;
	private GoodHabitFindFragment findFragment;
	private GoodHabitDynamicFragment dynamicFragment;

	private BaseFragment curFragment;

	/**
	 * Keyed by the id of the tab label that opened the fragment.
	 */
	private Map<Integer, BaseFragment> tabFragmentCache = new LinkedHashMap<Integer, BaseFragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goodhabit_fragment);
		init();
	}

	/**
	 * 初始化界面
	 */
	private void init() {
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		textViewDynamic = (TextView) findViewById(R.id.textViewDynamic);
		textViewFind = (TextView) findViewById(R.id.textViewFind);
		textViewHabit = (TextView) findViewById(R.id.textViewHabit);

		// The habit label starts selected to match the HabitFragment that the first switchTab call
		// shows.
		textViewHabit.setSelected(true);

		textViewFind.setOnClickListener(this);
		textViewDynamic.setOnClickListener(this);
		textViewHabit.setOnClickListener(this);
		switchTab(textViewHabit);
	}

	private void switchTab(View v) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		try {
			// curFragment is null only on the first call, which always creates the habit fragment
			// whatever v is.
			if (curFragment == null) {
				// 首次进入时总是创建习惯选项卡
				try {
					curFragment = HabitFragment.class.newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
				}
				habitFragment = (HabitFragment) curFragment;
				transaction.add(CONTAINER_ID, curFragment);
				tabFragmentCache.put(v.getId(), curFragment);
			} else {
				// Hides the visible fragment first, so only one tab is shown after the commit.
				transaction.hide(curFragment);
				if (tabFragmentCache.containsKey(v.getId())) {
					curFragment = tabFragmentCache.get(v.getId());
					transaction.show(curFragment);

					// Uses the typed fields set when each fragment was created; a cached entry
					// implies its field is set.
					switch (v.getId()) {
					case R.id.textViewHabit:
						habitFragment.autoRefresh();
						break;
					case R.id.textViewDynamic:
						dynamicFragment.autoRefresh();
						break;
					case R.id.textViewFind:
						findFragment.autoRefresh();
						break;
					default:
						break;
					}
				} else {
					try {
						switch (v.getId()) {
						case R.id.textViewHabit:
							curFragment = HabitFragment.class.newInstance();
							habitFragment = (HabitFragment) curFragment;
							break;
						case R.id.textViewDynamic:
							curFragment = GoodHabitDynamicFragment.class.newInstance();
							dynamicFragment = (GoodHabitDynamicFragment)curFragment;
							break;
						case R.id.textViewFind:
							curFragment = GoodHabitFindFragment.class.newInstance();
							findFragment = (GoodHabitFindFragment)curFragment;
							break;
						default:
							break;
						}
					} catch (InstantiationException e) {
						e.printStackTrace();
					}
					// The new fragment is cached, so later visits take the show-and-refresh path.
					tabFragmentCache.put(v.getId(), curFragment);
					transaction.add(CONTAINER_ID, curFragment);
				}
			}

			// Commits even after the activity's state has been saved, instead of throwing
			// IllegalStateException.
			transaction.commitAllowingStateLoss();
		} catch (IllegalAccessException e) {
		}
	}

	@Override
	public void onFeedback(Intent intent) {
		// 退出登录时关闭
		super.onFeedback(intent);
		// Only the dynamic-refresh action is forwarded, and only if the dynamic tab has been
		// opened.
		if (intent.getAction().equals("evmeza.action.refresh.habit.dynamic")) {
			if(dynamicFragment != null){
				dynamicFragment.onFeedback(intent);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each tab case sets the selected state of all three labels before switching, so exactly
		// one label shows as selected.
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			break;
		case R.id.textViewHabit:
			textViewHabit.setSelected(true);
			textViewDynamic.setSelected(false);
			textViewFind.setSelected(false);

			switchTab(textViewHabit);
			break;
		case R.id.textViewDynamic:
			textViewDynamic.setSelected(true);
			textViewFind.setSelected(false);
			textViewHabit.setSelected(false);

			switchTab(textViewDynamic);
			break;
		case R.id.textViewFind:
			textViewFind.setSelected(true);
			textViewDynamic.setSelected(false);
			textViewHabit.setSelected(false);

			switchTab(textViewFind);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A "join" extra of "1" goes to the find tab, which reloads its current page; any other
		// result goes to the habit tab.
		if (data != null && data.getStringExtra("join") != null
				&& data.getStringExtra("join").equals("1")) {
			if(findFragment != null){
				findFragment.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			if(habitFragment != null){
				habitFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
