/*
 * Lists habit dynamics inside a tab: the adapter starts empty, paging ids are reset to 0, and
 * autoRefresh asks the list for new items. While the view exists, a receiver registered on the
 * host activity for one action forwards broadcasts to onFeedback. onFeedback either swaps an
 * updated dynamic in place by id, or on send-ok and send-ng actions removes the pending read
 * dynamic and reloads. Page start and end are reported to MobclickAgent on resume and pause.
 */
package cn.evmeza.ui.goodhabit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.model.HabitDynamic;
import cn.evmeza.model.ReadDynamic;
import cn.evmeza.ui.fragment.BaseTabFragment;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class GoodHabitDynamicFragment extends BaseTabFragment implements
		View.OnClickListener {
	private GoodHabitDynamicListView listViewHabitDynamic; // 习惯动态Listview
	private GoodHabitDynamicAdapter habitDynamicAdapter; // 习惯动态Listview 的adapter
	protected BroadcastReceiver receiver;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onFeedback(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("evmeza.action.refresh.dynamic");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getAct().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getAct().registerReceiver(receiver, filter);
		}

		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		listViewHabitDynamic = (GoodHabitDynamicListView) findViewById(R.id.listViewHabitDynamic);
		habitDynamicAdapter = new GoodHabitDynamicAdapter(
				new ArrayList<BaseModel>(), this);
		listViewHabitDynamic.setSince_id(0);
		listViewHabitDynamic.setMax_id(0);
		listViewHabitDynamic.setWaitingView(waitingView);
		listViewHabitDynamic.setAdapter(habitDynamicAdapter);

	}

	@Override
	public void onDestroyView() {
		// The receiver is unregistered and nulled with the view, so the next onActivityCreated
		// registers a fresh one and a second call does not unregister twice.
		if (receiver != null) {
			getAct().unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void autoRefresh() {
		listViewHabitDynamic.refreshNew();
	}

	@Override
	protected int getContentViewID() {
		return R.layout.habit_dynamic_fragment;
	}

	@Override
	public void onFeedback(Intent intent) {

		super.onFeedback(intent);
		if (intent.getAction().equals(
				"evmeza.action.refresh.habit.dynamic")) {
			HabitDynamic tempHabitDynamic = (HabitDynamic) intent
					.getParcelableExtra("habitDynamic");
			List<BaseModel> tempRDList = listViewHabitDynamic.getListData();

			// Finds the first entry whose id equals the broadcast dynamic's id and replaces it at
			// the same index, keeping the list order; with id 42 at index 3, element 3 is
			// replaced. With no match the broadcast changes nothing.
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
				listViewHabitDynamic.setListData(tempRDList);
				habitDynamicAdapter.notifyDataSetChanged();
			}

		} else if (intent.getAction().equals(
				"evmeza.action.refresh.dynamic.sendok")
				|| intent.getAction().equals(
						"evmeza.action.refresh.dynamic.sendng")) {

			BaseModel tempReadDynamic = (BaseModel) intent
					.getParcelableExtra("readDynamic");

			// Any running refresh or load-more is stopped before the list is edited.
			if (listViewHabitDynamic.isRefreshOrLoading()) {
				listViewHabitDynamic.stopLoadMore();
				listViewHabitDynamic.stopRefresh();
			}

			List<BaseModel> tempRDList = listViewHabitDynamic.getListData();
			// First tries to remove an entry equal to the broadcast item. If none is found, and
			// the item's id is negative, the first entry with the same book id is removed instead.
			// Either way, refreshNew then reloads the list.
			if (!tempRDList.remove(tempReadDynamic)) {
				for (int i = 0; i < tempRDList.size(); i++) {
					if ((((ReadDynamic) tempReadDynamic).getBookid() == ((ReadDynamic) tempRDList
							.get(i)).getBookid())
							&& ((ReadDynamic) tempReadDynamic).getId() < 0) {
						tempRDList.remove(i);
						break;
					}

				}
				listViewHabitDynamic.setListData(tempRDList);
				habitDynamicAdapter.notifyDataSetChanged();

			}

			listViewHabitDynamic.refreshNew();

		}

	}

	@Override
	public void onResume() {
		super.onResume(); // 统计时长
		// Page start and end calls are paired in onResume and onPause so the time on this tab is
		// reported.
		MobclickAgent.onPageStart("cn.evmeza.ui.goodhabit.GoodHabitDynamicFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("cn.evmeza.ui.goodhabit.GoodHabitDynamicFragment");
	}

}
