/*
 * Pages through the users who keep one habit by calling GoodHabitBiz.getHabitInfo with habit_id
 * and a page number. doRefreshNew always fetches page 1 and leaves page at 1. Each footer load
 * first advances page, and an empty result or a failed load steps it back, so the same page is
 * requested next time.
 */
package cn.evmeza.ui.goodhabit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.api.biz.GoodHabitBiz;
import cn.evmeza.ui.listview.BaseListView;

import java.util.ArrayList;
import java.util.List;

public class GoodHabitFindDetailListView extends BaseListView {

	public GoodHabitFindDetailListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setDivider(context.getResources().getDrawable(R.drawable.transparent_image));
	}

	private int habit_id;
	private int page;

	@Override
	protected void onRefreshSucceed(List<BaseModel> baseModels, int operateType) {
		super.onRefreshSucceed(baseModels, operateType);
		if (null == baseModels || 0 == baseModels.size()) {
			// For example, with page at 2 a footer load moves it to 3. If page 3 comes back empty,
			// page returns to 2.
			page -= 1;
			Log.e("======= GROWUPLISTVIEW =======", "数据源出问题！！！");
			return;
		}
	}

	@Override
	@SuppressLint("ShowToast")
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {

		// 第一页
		this.page++;
		List<BaseModel> list = new ArrayList<BaseModel>();
		list = GoodHabitBiz.getHabitInfo(getHabit_id(), 1);
		this.page = 1;
		return list;
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		this.page++;
		int l = this.listData.size();
		List<BaseModel> list;
		// With no rows loaded there is nothing to follow, so no request is made and an empty list
		// is returned. The empty result then steps page back in onRefreshSucceed.
		if (l > 0) {
			list = new ArrayList<BaseModel>();
			list = GoodHabitBiz.getHabitInfo(getHabit_id(), page);
		} else {
			list = new ArrayList<BaseModel>();
		}
		return list;

	}

	@Override
	protected void onRefreshFailed(int operateType) {
		super.onRefreshFailed(operateType);
		// A failed load undoes the increment made in doRefreshFooter, so a retry asks for the same
		// page.
		page -= 1;

	}

	public void cancelRefreshTask() {
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}
	}

	public int getHabit_id() {
		return habit_id;
	}

	public void setHabit_id(int habit_id) {
		this.habit_id = habit_id;
	}
}
