/*
 * Care-dynamic feed list that pages data from CareBiz.GetCareInfoDynamic. A new refresh always
 * requests (0, 0). A footer refresh requests the entries after since_id. onRefreshSucceed updates
 * the cursors from each returned page after the base class has handled it. The view also holds a
 * WaitingView for its owner and offers helpers to scroll the header away and cancel a pending
 * refresh.
 */
package cn.evmeza.ui.growup;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import cn.allrun.android.utils.DensityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.api.biz.CareBiz;
import cn.evmeza.model.CareDynamicInfo;
import cn.evmeza.ui.listview.BaseListView;

import java.util.ArrayList;
import java.util.List;

public class GrowUpDynamicListView extends BaseListView {

	private int since_id;
	private int max_id;

	private WaitingView waitingView;

	public GrowUpDynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Dividers use a transparent drawable.
		this.setDivider(context.getResources().getDrawable(R.drawable.transparent_image));
	}

	@Override
	protected void onRefreshSucceed(List<BaseModel> baseModels, int actionType) {
		super.onRefreshSucceed(baseModels, actionType);
		// An empty or null result only logs, so both cursors keep their previous values.
		if(baseModels == null || baseModels.size() == 0) {
			Log.e("======= GROWUPLISTVIEW =======", "数据源出问题！！！");
		} else {
			// For action type 1, a page with ids 50 down to 41 sets max_id 50 and since_id 41. For
			// action type 3, only since_id moves, to the page's last id.
			if(actionType == 1) {
				this.setMax_id(((CareDynamicInfo)baseModels.get(0)).getId());
				this.setSince_id(((CareDynamicInfo)baseModels.get(baseModels.size() - 1)).getId());
			} else if(actionType == 3) {
				this.setSince_id(((CareDynamicInfo)baseModels.get(baseModels.size() - 1)).getId());
			}
		}
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		// max_id is still 0 until a type-1 load succeeds, so any rows already shown are cleared
		// first.
		if(max_id == 0 && listData.size() > 0) {
			listData.clear();
			adapter.notifyDataSetChanged();
		}
		// Both arguments are 0, so this always fetches from the start, whatever the cursors hold.
		return CareBiz.GetCareInfoDynamic(0, 0);
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure,
			ZYException {
		// With no rows loaded there is no since_id to page from, so an empty list is returned
		// without a request.
		int countNum = listData.size();
		return countNum > 0 ? CareBiz.GetCareInfoDynamic(0, since_id) : new ArrayList<BaseModel>();
	}

	// 隐藏
	public void resetThisHeader(boolean isSucceed) {
		// Scrolls vertically from the px2dip value of 52 back to 0 over 400 ms.
		mScrollBack = 0;
		mScroller.startScroll(0, DensityUtil.px2dip(activity, 52f), 0, 0
				- DensityUtil.px2dip(activity, 52f), 400);
	}

	public void cancelRefreshTask() {
		// Does nothing if no refresh task has been created yet.
		if(refreshTask != null) {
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
}
