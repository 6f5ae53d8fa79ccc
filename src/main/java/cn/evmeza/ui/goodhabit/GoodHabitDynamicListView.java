/*
 * Lists habit dynamics from GoodHabitBiz.getHabitDynamic, with refresh and footer paging driven by
 * BaseListView. Paging state lives in since_id and max_id: onRefreshSucceed records them from each
 * non-empty result, and doRefreshFooter sends since_id back as the cursor for the next page. The
 * waiting view is only stored here for callers to read.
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
import cn.evmeza.model.HabitDynamic;
import cn.evmeza.ui.listview.BaseListView;

import java.util.ArrayList;
import java.util.List;

public class GoodHabitDynamicListView extends BaseListView {

	private int since_id;
	private int max_id;
	private WaitingView waitingView;

	public GoodHabitDynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setDivider(context.getResources().getDrawable(R.drawable.transparent_image));
	}

	@Override
	protected void onRefreshSucceed(List<BaseModel> baseModels, int operateType) {
		// Empty results return before super runs, so the list and both cursors keep their previous
		// values.
		if (null == baseModels || 0 == baseModels.size()) {
			Log.e("======= HABITLISTVIEW =======", "数据源出问题！！！");
			return;
		}
		super.onRefreshSucceed(baseModels, operateType);
		// For operateType 1, max_id takes the first item's id and since_id takes the last. For 3,
		// only since_id moves on to the last item of the new page.
		if (operateType == 1) {
			setMax_id(((HabitDynamic) baseModels.get(0)).getId());
			setSince_id(((HabitDynamic) baseModels.get(baseModels.size() - 1)).getId());
		} else if (operateType == 3) {
			setSince_id(((HabitDynamic) baseModels.get(baseModels.size() - 1)).getId());
		}

	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {

		// While max_id is still 0, leftover rows are cleared before the first page is requested.
		if (0 == max_id && listData.size() > 0) {
			listData.clear();
			adapter.notifyDataSetChanged();
		}
		
		return GoodHabitBiz.getHabitDynamic(0, 0);
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		int l = this.listData.size();
		// With nothing loaded there is no cursor yet, so an empty list is returned without a
		// request.
		return l > 0 ? GoodHabitBiz.getHabitDynamic(0, since_id) : new ArrayList<BaseModel>();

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
}
