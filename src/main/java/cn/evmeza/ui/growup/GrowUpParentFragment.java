/*
 * Shows a parent's growth records in an expandable list, with one group per CareDate. The children
 * of each group are built by getParentsData from the Care entries in the careInfo bundle argument.
 * onActivityCreated registers a receiver for four care broadcast actions and then reads the
 * arguments, and onDestroyView unregisters that receiver. onFeedback inserts, replaces or removes
 * the top record of group 0, or reloads everything on the delete action. Pull-to-refresh and the
 * delete action both rebuild the adapter from CareBiz.getInitCareInfoList, while expanding an
 * empty later group calls loadMonthData for that group's month, so careInfo is shared by all these
 * paths and replaced whole on each reload.
 */
package cn.evmeza.ui.growup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.CareBiz;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.model.Care;
import cn.evmeza.model.CareDate;
import cn.evmeza.model.CareInfo;
import cn.evmeza.model.CareInitInfo;
import cn.evmeza.ui.fragment.BaseTabFragment;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 成长记录家长端
 */
@SuppressLint({ "NewApi", "SimpleDateFormat" })
public class GrowUpParentFragment extends BaseTabFragment {

	private CareInitInfo careInfo;
	private CareInitInfo careInfoUpdate;
	private CareExpandableListView listView;
	private GrowUpCareAdapter mAdapter;
	private String type;
	protected BroadcastReceiver receiver;

	// The adapter's delete callback is turned into the same delete broadcast this fragment listens
	// for, so a deletion ends in loadInitData through onFeedback.
	private GrowUpCareAdapter.NotifyDataSetListener notifyDataSetListener = new GrowUpCareAdapter.NotifyDataSetListener() {

		@Override
		public void notifyDataSet(int groupPosition, int childPosition) {
			Intent i = new Intent();
			i.setAction("evmeza.action.create.common.care.del");
			getAct().sendBroadcast(i);

		}
	};


	public static GrowUpParentFragment create(Bundle args) {
		GrowUpParentFragment mGrowUpParentFragment = new GrowUpParentFragment();
		// The bundle is kept as this instance's arguments, so onActivityCreated reads the bundle
		// passed to the create call that made this fragment.
		mGrowUpParentFragment.setArguments(args);
		return mGrowUpParentFragment;
	}

	@Override
	protected int getContentViewID() {
		return R.layout.growup_fragment_teacher_new;
	}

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
		filter.addAction("evmeza.action.sending.common.care");
		filter.addAction("evmeza.action.create.common.care.ok");
		filter.addAction("evmeza.action.create.common.care.ng");
		filter.addAction("evmeza.action.create.common.care.del");
		// From API 33, registerReceiver takes an export flag, and RECEIVER_NOT_EXPORTED keeps
		// broadcasts from other apps from reaching onFeedback.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getAct().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getAct().registerReceiver(receiver, filter);
		}

		Bundle bundle = getArguments();
		init(bundle);
	}

	@Override
	public void onDestroyView() {
		// receiver is set to null after unregistering, so a second call here skips the unregister.
		if (receiver != null) {
			getAct().unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroyView();
	}

	private void init(Bundle args) {
		if (args != null) {
			careInfo = args.getParcelable("careInfo");
			// With no bundle, no careInfo parcel or an empty type, the list and adapter are not
			// set up.
			if (careInfo == null)
				return;
			type = args.getString("type");
			if (type != null && !type.equals("")) {
				List<BaseModel> careDate = getGroupData();
				listView = (CareExpandableListView) findViewById(R.id.expandableListViewGrowUp);
				listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

					@Override
					public void onGroupCollapse(int groupPosition) {
						// Group views are looked up by group position; an empty map means no group
						// row has been drawn yet, so there is no arrow image to switch.
						if (mAdapter.getGroupsViewMap().size() != 0) {
							View v = (View) mAdapter.getGroupsViewMap().get(groupPosition);
							if (v != null) {
								ImageView imageViewGroup = (ImageView) v.findViewById(R.id.imageViewGroup);
								imageViewGroup.setBackgroundResource(R.drawable.growup_coll);
							}
						}
					}
				});

				listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

					@Override
					public void onGroupExpand(int groupPosition) {
						if (mAdapter.getGroupsViewMap().size() != 0) {
							View v = (View) mAdapter.getGroupsViewMap().get(groupPosition);
							if (v != null) {
								ImageView imageViewGroup = (ImageView) v.findViewById(R.id.imageViewGroup);
								imageViewGroup.setBackgroundResource(R.drawable.growup_expe);
							}
							int vCount = mAdapter.getChildrenCount(groupPosition);
							// Group 0 is filled from the initial data, so only a later group with
							// no children triggers a month fetch; e.g. expanding group 2 with 0
							// children loads group 2's month.
							if (groupPosition != 0 && vCount == 0) {
								loadDataByDate(groupPosition, mAdapter);
							}
						}
					}
				});

				// Type 0 builds the children from the initial careInfo rather than from
				// careInfoUpdate.
				List<List<BaseModel>> familyCare = getParentsData(0);
				listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
						loadInitData();
					}
				});

				mAdapter = new GrowUpCareAdapter(careDate, familyCare, getActivity());
				mAdapter.setNotifyDataSetListener(notifyDataSetListener);
				listView.setAdapter(mAdapter);
				// Group 0 is opened only when the bundle carried parent records.
				if (careInfo.getCareParents() != null) {
					listView.expandGroup(0);
				}
			}
		}
	}

	private void loadInitData() {
		// waitingView is shown before the background fetch and hidden on both result branches in
		// onPostExecute.
		waitingView.show();
		new EasyLocalTask<Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Any exception becomes a null careInfo, which onPostExecute treats as failure
					// and only ends the refresh animation.
					careInfo = CareBiz.getInitCareInfoList();
				} catch (Exception e) {
					careInfo = null;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (careInfo == null) {
					listView.onRefreshComplete();
					waitingView.hide();
				} else {
					List<BaseModel> careDate = getGroupData();
					// A new adapter replaces the old one, and group 0 is then expanded whether or
					// not parent records exist, unlike in init.
					mAdapter = new GrowUpCareAdapter(careDate, getParentsData(0), getActivity());
					mAdapter.setNotifyDataSetListener(notifyDataSetListener);
					listView.setAdapter(mAdapter);
					listView.expandGroup(0);
					listView.onRefreshComplete();
					waitingView.hide();
				}
			}

		}.execute();
	}

	private void loadDataByDate(final int groupPosition, GrowUpCareAdapter mAdapter2) {
		CareDate lastOne = (CareDate) mAdapter2.getGroup(groupPosition);
		// Timestamps are in seconds and SimpleDateFormat expects milliseconds, hence the factor of
		// 1000, with the long literal keeping the product in long arithmetic. For example,
		// 1,700,000,000 seconds becomes 1,700,000,000,000 ms. The formats use the device's default
		// time zone, so the year and month are local.
		long nCareDate = lastOne.getTimestamp() * 1000L;
		DateFormat df = new SimpleDateFormat("yyyy");
		String strYear = df.format(nCareDate);
		DateFormat df1 = new SimpleDateFormat("MM");
		String strMonth = df1.format(nCareDate);
		loadMonthData(strYear, strMonth, groupPosition);
	}

	private void loadMonthData(String strYear, String strMonth, final int groupPosition) {
		waitingView.show();
		new EasyLocalTask<Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					careInfoUpdate = null;
				} catch (Exception e) {
					careInfoUpdate = null;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// With an update, each non-null child list from getParentsData(1) is merged into
				// the expanded group; otherwise a failure toast is shown.
				if (careInfoUpdate != null) {
					List<List<BaseModel>> familyCare = getParentsData(1);
					for (int i = 0; i < familyCare.size(); i++) {
						List<BaseModel> tempData = familyCare.get(i);
						if (tempData != null) {
							mAdapter.fillData(groupPosition, tempData);
						}
					}
					mAdapter.notifyDataSetChanged();
					waitingView.hide();
				} else {
					Toast.makeText(App.getAppContext(), "加载数据失败！", Toast.LENGTH_LONG).show();
					waitingView.hide();
				}
			}

		}.execute();
	}

	// 获取分组（日期）数据
	private List<BaseModel> getGroupData() {
		// Copies the CareDates into a BaseModel list so the adapter can take them as groups, which
		// requires careInfo to be non-null.
		ArrayList<BaseModel> group = new ArrayList<BaseModel>();
		List<CareDate> careDate = careInfo.getCareDates();
		for (int i = 0; i < careDate.size(); i++) {
			CareDate model = careDate.get(i);
			group.add(model);
		}
		return group;
	}

	// 按日期分组家长记录{1：更新数据，其他：初始数据}
	private ArrayList<List<BaseModel>> getParentsData(int type) {
		List<BaseModel> parents = null;
		careInfo.getCareParents();
		if (type == 1) {
			parents = careInfoUpdate.getCareParents();
		} else {
			parents = careInfo.getCareParents();
		}
		ArrayList<List<BaseModel>> list = new ArrayList<List<BaseModel>>();
		ArrayList<BaseModel> item = null;
		String strDate = "";
		for (int i = 0; i < parents.size(); i++) {
			Care models = (Care) parents.get(i);
			// 家长
			if (models.getIsEmpty() != 1) {
				if (!strDate.equals(models.getCtime())) {
					if (item != null) {
						list.add(item);
					}
					item = new ArrayList<BaseModel>();
				}
				models.setGrowupType("parent");
				strDate = models.getCtime();
				item.add(models);
			}
		}
		// The last run is only added here; if every entry was skipped, an empty list is added
		// instead, so the result always holds at least one list.
		if (item == null) {
			item = new ArrayList<BaseModel>();
		}
		list.add(item);
		return list;
	}

	@Override
	public void autoRefresh() {

	}

	@Override
	public void onFeedback(Intent intent) {
		String action = intent.getAction();
		// Each action works on group 0, child 0: sending inserts the record at the top, ok
		// replaces that top record, ng removes it, and del reloads the whole list.
		if (action.equals("evmeza.action.sending.common.care")) {
			CareInfo result = intent.getParcelableExtra("model");
			Care newData = result.getCare();
			newData.setGrowupType("parent");
			newData.setUsername("");
			mAdapter.fillOneData(0, newData, 0);
			mAdapter.notifyDataSetChanged();
		} else if (action.equals("evmeza.action.create.common.care.ok")) {
			CareInfo result = intent.getParcelableExtra("model");
			Care newData = result.getCare();
			newData.setGrowupType("parent");
			newData.setUsername("");
			mAdapter.replaceOneData(0, newData, 0);
			mAdapter.notifyDataSetChanged();
		} else if (action.equals("evmeza.action.create.common.care.ng")) {
			mAdapter.removeOneData(0, 0);
			mAdapter.notifyDataSetChanged();
		} else if (action.equals("evmeza.action.create.common.care.del")) {
			loadInitData();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start is reported in onResume and page end in onPause, so the analytics time covers
		// only the span when the page is visible.
		MobclickAgent.onPageStart("cn.evmeza.ui.growup.GrowUpParentFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("cn.evmeza.ui.growup.GrowUpParentFragment");
	}

}
