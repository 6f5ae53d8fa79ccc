/*
 * Shows care records grouped by date in a pull-to-refresh expandable list and keeps the list in
 * step with broadcasts. The arguments supply the initial CareInitInfo and a type. init builds
 * groups from its dates and builds children by merging parent and teacher records, then expands
 * group 0. Pull-to-refresh and the delete broadcast refetch everything on a background task and
 * replace the adapter, while expanding an empty later group asks for that month's data. The
 * receiver lives between onActivityCreated and onDestroyView.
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

@SuppressLint({ "NewApi", "SimpleDateFormat" })
public class GrowUpAllFragment extends BaseTabFragment {
	// Data behind the current list. getGroupData and the type-0 branches of the record builders
	// read it, and a failed refresh sets it to null.
	private CareInitInfo careInfo;
	// Single-month data, read only by the type-1 branches of the record builders.
	private CareInitInfo careInfoUpdate;
	protected BroadcastReceiver receiver;
	private CareExpandableListView listView;
	private GrowUpCareAdapter mAdapter;
	private String type;
	private Bundle mBundle = null;

	public static GrowUpAllFragment create(Bundle savedInstanceState) {
		GrowUpAllFragment mGrowUpAllFragment = new GrowUpAllFragment();
		mGrowUpAllFragment.setArguments(savedInstanceState);
		return mGrowUpAllFragment;
	}

	/**
	 * 获取每个tab的主体内容视图
	 */
	@Override
	protected int getContentViewID() {
		return R.layout.growup_fragment_teacher_new;
	}

	/**
	 * 初始化fragment
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every registered action goes to onFeedback, which expects mAdapter to have been built by
		// init.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				GrowUpAllFragment.this.onFeedback(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("evmeza.action.sending.common.care");
		filter.addAction("evmeza.action.create.common.care.ok");
		filter.addAction("evmeza.action.create.common.care.ng");
		filter.addAction("evmeza.action.create.common.care.del");
		// The export flag exists from Android 13. Marking the receiver not exported limits it to
		// broadcasts from this app, such as the delete broadcast this fragment sends itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getAct().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getAct().registerReceiver(receiver, filter);
		}
		mBundle = getArguments();
		init(mBundle);
	}

	@Override
	public void onDestroyView() {
		// The null check and reset stop a second call from unregistering again, which would throw.
		if (receiver != null) {
			getAct().unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroyView();
	}

	private void init(Bundle savedInstanceState) {
		// The list is built only when both a parcelled careInfo and a non-empty type are present;
		// otherwise listView and mAdapter stay null.
		if (savedInstanceState != null) {
			careInfo = (CareInitInfo) (savedInstanceState
					.getParcelable("careInfo"));
			if (careInfo != null) {
				type = savedInstanceState.getString("type");
				if (type != null && !type.equals("")) {
					List<BaseModel> careDate = getGroupData();
					listView = (CareExpandableListView) findViewById(R.id.expandableListViewGrowUp);
					listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

						@Override
						public void onGroupCollapse(int groupPosition) {
							// Looks up the drawn group view by position and swaps its arrow icon
							// only when a view is found.
							if (mAdapter.getGroupsViewMap().size() != 0) {
								View v = (View) mAdapter.getGroupsViewMap().get(
										groupPosition);
								if (v != null) {
									((ImageView) v
											.findViewById(R.id.imageViewGroup))
											.setBackgroundResource(R.drawable.growup_coll);
								}
							}
						}
					});
					listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
						@Override
						public void onGroupExpand(int groupPosition) {
							if (mAdapter.getGroupsViewMap().size() != 0) {
								View v = (View) mAdapter.getGroupsViewMap().get(
										groupPosition);
								if (v != null) {
									((ImageView) v
											.findViewById(R.id.imageViewGroup))
											.setBackgroundResource(R.drawable.growup_expe);
								}
								int vCount = mAdapter
										.getChildrenCount(groupPosition);
								// Group 0 is already filled from the initial data, so only a later
								// group with no children triggers a month load. A group that
								// already has children is not reloaded when expanded again.
								if (groupPosition != 0 && vCount == 0) {
									loadDataByDate(groupPosition, mAdapter);
								}
							}
						}
					});
					listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
						@Override
						public void onRefresh(
								PullToRefreshBase<ExpandableListView> refreshView) {
							loadInitData();
						}
					});
					mAdapter = new GrowUpCareAdapter(careDate, getAllData(0),
							getActivity());
					mAdapter.setNotifyDataSetListener(notifyDataSetListener);
					listView.setAdapter(mAdapter);
					listView.expandGroup(0);
				}
			}
		}
	}

	/**
	 * 刷新最新数据
	 */
	private void loadInitData() {
		waitingView.show();
		new EasyLocalTask<Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// A fetch error is caught and leaves careInfo null, so onPostExecute only stops
				// the indicators and keeps the existing adapter.
				try {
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
					// A new adapter replaces the old one, so month data loaded on expand is
					// dropped and group 0 is expanded again.
					mAdapter = new GrowUpCareAdapter(careDate,
							getAllData(0), getActivity());
					mAdapter.setNotifyDataSetListener(notifyDataSetListener);
					listView.setAdapter(mAdapter);
					listView.expandGroup(0);
					listView.onRefreshComplete();
					waitingView.hide();
				}
			}
		}.execute();

	}

	private void loadDataByDate(int groupPosition, GrowUpCareAdapter adapter) {
		// The group timestamp is in seconds and is multiplied by 1000L to get milliseconds in long
		// arithmetic. Year and month are then formatted separately in the device time zone, with
		// MM giving two digits such as 03.
		long nCareDate = ((CareDate) adapter.getGroup(groupPosition))
				.getTimestamp() * 1000L;
		DateFormat df = new SimpleDateFormat("yyyy");
		String strYear = df.format(nCareDate);
		DateFormat df1 = new SimpleDateFormat("MM");
		String strMonth = df1.format(nCareDate);
		loadMonthData(strYear, strMonth, groupPosition);

	}

	private void loadMonthData(String strYear, String strMonth,
			final int groupPosition) {
		waitingView.show();
		new EasyLocalTask<Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					careInfoUpdate = null;
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (careInfoUpdate == null) {
					Toast.makeText(App.getAppContext(), "加载数据失败！",
							Toast.LENGTH_LONG).show();
					waitingView.hide();
				} else {
					// Only the first date run of the month's merged records is put into the
					// expanded group.
					List<List<BaseModel>> tempList = getAllData(1);
					if (tempList.size() != 0) {
						mAdapter.fillData(groupPosition, tempList.get(0));
						mAdapter.notifyDataSetChanged();
					}
					waitingView.hide();
				}
			}
		}.execute();
	}

	/**
	 * 获取年月日
	 */
	private List<BaseModel> getGroupData() {
		ArrayList<BaseModel> group = new ArrayList<BaseModel>();
		// Copies into a List<BaseModel> because the adapter takes group models in that type; this
		// throws if careInfo is null.
		List<CareDate> careDate = careInfo.getCareDates();
		for (int i = 0; i < careDate.size(); i++) {
			group.add(careDate.get(i));
		}
		return group;
	}

	/**
	 * 获取老师信息
	 */
	private ArrayList<List<BaseModel>> getTeacherData(int type) {
		// Splits records into runs of consecutive equal ctime values, so ctimes A, A, B give [[A,
		// A], [B]]. Equal ctimes that are not adjacent form separate runs. An empty input still
		// yields one empty run, so index 0 always exists.
		ArrayList<List<BaseModel>> list = new ArrayList<List<BaseModel>>();
		List<BaseModel> teacher = new ArrayList<BaseModel>();
		if (type == 1) {
			teacher = careInfoUpdate.getCareTeachers();
		} else {
			teacher = careInfo.getCareTeachers();
		}
		ArrayList<BaseModel> item = null;
		String strDate = "";
		for (int i = 0; i < teacher.size(); i++) {
			Care care = (Care) teacher.get(i);
			if (!strDate.equals(care.getCtime())) {
				if (item != null) {
					list.add(item);
				}
				item = new ArrayList<BaseModel>();
			}
			care.setGrowupType("teacher");
			strDate = care.getCtime();
			item.add(care);
		}
		if (item == null) {
			item = new ArrayList<BaseModel>();
		}
		list.add(item);
		return list;
	}

	/**
	 * 获取家长信息
	 */
	private ArrayList<List<BaseModel>> getParentsData(int type) {
		// Uses the same run grouping as getTeacherData, but tags records as parent entries.
		ArrayList<List<BaseModel>> list = new ArrayList<List<BaseModel>>();
		List<BaseModel> parents = new ArrayList<BaseModel>();
		if (type == 1) {
			parents = careInfoUpdate.getCareParents();
		} else {
			parents = careInfo.getCareParents();
		}
		ArrayList<BaseModel> item = null;
		String strDate = "";
		for (int i = 0; i < parents.size(); i++) {
			Care care = (Care) parents.get(i);
			if (!strDate.equals(care.getCtime())) {
				if (item != null) {
					list.add(item);
				}
				item = new ArrayList<BaseModel>();
			}
			care.setGrowupType("parent");
			strDate = care.getCtime();
			item.add(care);
		}
		if (item == null) {
			item = new ArrayList<BaseModel>();
		}
		list.add(item);
		return list;
	}

	/**
	 * 把家长和老师数据组合
	 */
	private ArrayList<List<BaseModel>> getAllData(int type) {
		// Pairs parent and teacher runs by index, and records inside a run by index. The teacher
		// side must have at least as many runs and records as the parent side, or get throws;
		// extra teacher entries are ignored. In each pair a record with isEmpty 1 is skipped, and
		// two real records go earlier timestamp first. For example, parent 200 and teacher 100
		// give teacher then parent; on a tie the parent comes first.
		ArrayList<List<BaseModel>> all = new ArrayList<List<BaseModel>>();
		List<List<BaseModel>> parents = getParentsData(type);
		List<List<BaseModel>> teachers = getTeacherData(type);
		for (int z = 0; z < parents.size(); z++) {
			List<BaseModel> tempP = parents.get(z);
			List<BaseModel> tempT = teachers.get(z);
			if (type == 1 && tempP == null) {
				continue;
			}
			List<BaseModel> tempSort = new ArrayList<BaseModel>();
			Care pCare;
			Care tCare;
			for (int y = 0; y < tempP.size(); y++) {
				pCare = (Care) tempP.get(y);
				tCare = (Care) tempT.get(y);
				if (pCare.getIsEmpty() == 1 && tCare.getIsEmpty() != 1) {
					tempSort.add(tCare);
				} else if (pCare.getIsEmpty() != 1 && tCare.getIsEmpty() == 1) {
					tempSort.add(pCare);
				} else if (pCare.getIsEmpty() != 1 && tCare.getIsEmpty() != 1) {
					if (pCare.getTimestamp() > tCare.getTimestamp()) {
						tempSort.add(tCare);
						tempSort.add(pCare);
					} else {
						tempSort.add(pCare);
						tempSort.add(tCare);
					}
				}
			}
			all.add(tempSort);
		}
		return all;
	}

	/**
	 * 自动刷新
	 */
	@Override
	public void autoRefresh() {
	}

	// All three single-record branches address group 0, child 0. The record inserted on sending is
	// therefore the one later replaced on success or removed on failure.
	@Override
	public void onFeedback(Intent intent) {
		String action = intent.getAction();
		// <========== 用户发布班级常规成长通知
		if (action.equals("evmeza.action.sending.common.care")) {
			CareInfo result = (CareInfo) intent.getParcelableExtra("model");
			Care care = result.getCare();
			care.setGrowupType("parent");
			care.setUsername("");
			mAdapter.fillOneData(0, care, 0);
			mAdapter.notifyDataSetChanged();
		} else if (action.equals("evmeza.action.create.common.care.ok")) {
			CareInfo result = (CareInfo) intent.getParcelableExtra("model");
			Care care = result.getCare();
			care.setGrowupType("parent");
			care.setUsername("");
			mAdapter.replaceOneData(0, care, 0);
			mAdapter.notifyDataSetChanged();
		} else if (action.equals("evmeza.action.create.common.care.ng")) {
			mAdapter.removeOneData(0, 0);
			mAdapter.notifyDataSetChanged();
		} else if (action.equals("evmeza.action.create.common.care.del")) {
			loadInitData();
		}
	}

	// The adapter calls this after a delete. It broadcasts the delete action instead of touching
	// the list, and this fragment's own receiver turns that into loadInitData.
	private GrowUpCareAdapter.NotifyDataSetListener notifyDataSetListener = new GrowUpCareAdapter.NotifyDataSetListener() {
		@Override
		public void notifyDataSet(int groupPosition, int childPosition) {
			Intent i = new Intent();
			i.setAction("evmeza.action.create.common.care.del");
			getAct().sendBroadcast(i);
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// The name given to onPageStart must match the onPageEnd call in onPause so the analytics
		// page view pairs up.
		MobclickAgent.onPageStart("cn.evmeza.ui.growup.GrowUpAllFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("cn.evmeza.ui.growup.GrowUpAllFragment");
	}
}
