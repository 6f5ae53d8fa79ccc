/*
 * Pages through the dynamic records of one GoodHabit: the current user's own records, or everyone
 * else's when a role is set. A fresh load fetches with a zero cursor. onRefreshSucceed then stores
 * the last item's id in since_id, and a footer load passes that id to fetch the next page. The
 * habit and role should be set before loading, since every fetch reads them.
 */
package cn.evmeza.ui.goodhabit;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.api.biz.GoodHabitBiz;
import cn.evmeza.model.GoodHabit;
import cn.evmeza.model.HabitDynamic;
import cn.evmeza.ui.listview.BaseListView;

import java.util.ArrayList;
import java.util.List;

public class HabitRecordListView extends BaseListView {
	private int since_id;
	private int max_id;
	private GoodHabit goodHabit;
	private WaitingView waitingView;
	private String role;

	public HabitRecordListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDivider(context.getResources().getDrawable(R.drawable.transparent_image));
	}

	@Override
	protected void onRefreshSucceed(List<BaseModel> baseModels, int operateType) {
		super.onRefreshSucceed(baseModels, operateType);
		// An empty or null result only logs a message and leaves the cursors unchanged.
		if (baseModels == null || baseModels.size() == 0) {
			Log.e("======= HABITLISTVIWE =======", "数据源出问题！！！");
		} else {
			if (operateType == 1) {
				// After a fresh load, max_id takes the first record's insist-days value and
				// since_id takes the last record's id. A footer load (type 3) only advances
				// since_id; for example, records with ids 40, 35, 31 set since_id to 31.
				setMax_id(((HabitDynamic) baseModels.get(0)).getInsistDays());
				setSince_id(((HabitDynamic) baseModels
						.get(baseModels.size() - 1)).getId());
			} else if (operateType == 3) {
				setSince_id(((HabitDynamic) baseModels
						.get(baseModels.size() - 1)).getId());
			}
		}
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		// Without a habit this returns an empty list and makes no call.
		if (goodHabit == null) {
			return new ArrayList<BaseModel>();
		} else {
			// A null or empty role selects the user's own records; any other value selects the
			// records without the user.
			if (role == null || role.equals("")) {
				return GoodHabitBiz.getMyHabitDynamic(goodHabit
						.getId(), 0, 0);
			}

			return GoodHabitBiz.getHabitDynamicWithoutMe(
					goodHabit.getId(), 0, 0);
			
		}
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		int size = listData.size();
		// With no rows there is no cursor, so the footer returns an empty list. Otherwise
		// goodHabit must be non-null here, because it is read without a check.
		if (size > 0) {
			if (role == null || role.equals("")) {
				return GoodHabitBiz.getMyHabitDynamic(
						goodHabit.getId(), 0, since_id);
			}
			return GoodHabitBiz.getHabitDynamicWithoutMe(
					goodHabit.getId(), 0, since_id);
		} else {
			return new ArrayList<BaseModel>();
		}
	}

	public void cancelRefreshTask() {
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}
	}

	public int getSince_id() {
		return since_id;
	}

	public void setSince_id(int since_id) {
		this.since_id = since_id;
	}

	public int getMax_id() {
		return max_id;
	}

	public void setMax_id(int max_id) {
		this.max_id = max_id;
	}

	public WaitingView getWaitingView() {
		return waitingView;
	}

	public void setWaitingView(WaitingView waitingView) {
		this.waitingView = waitingView;
	}

	public GoodHabit getGoodHabit() {
		return goodHabit;
	}

	public void setGoodHabit(GoodHabit goodHabit) {
		this.goodHabit = goodHabit;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

}
