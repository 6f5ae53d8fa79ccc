/*
 * Shows a pull-to-refresh list of growth records for one student and month. doRefreshNew and
 * doRefreshFooter fetch a page through CareBiz, using the year, month and student fields as they
 * stand at that moment. onRefreshSucceed then takes the last non-null group from getTeacherData
 * and records paging cursors from the Care ids at its ends. A refresh (operate type 1) sets both
 * max_id and since_id, while a load-more (type 3) only moves since_id, which the next footer fetch
 * sends.
 */
package cn.evmeza.ui.growup;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.api.biz.CareBiz;
import cn.evmeza.model.Care;
import cn.evmeza.model.CareInitInfo;

import java.util.List;

import org.json.JSONException;

/**
 * 成长记录ListView
 */
public class GrowUpListView extends GrowUpBaseListView {
	private WaitingView waitingView;
	private String strYear;
	private String strMonth;
	private int studentId;
	/**
	 * Cursor for the next page: the id of the last Care in the most recent group, passed as the
	 * final argument of the footer fetch.
	 */
	private int since_id;
	/**
	 * Id of the first Care in the group seen after the last full refresh.
	 */
	private int max_id;

	public GrowUpListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setDivider(
				context.getResources().getDrawable(R.drawable.transparent_image));
	}

	@Override
	protected void onRefreshSucceed(List<BaseModel> resultData, int operateType, CareInitInfo careInfo) {
		super.onRefreshSucceed(resultData, operateType, careInfo);
		List<List<BaseModel>> tempCares = null;
		// careInfo only serves as a success flag here; the rows themselves are read from
		// getTeacherData.
		if (careInfo != null) {
			List<List<BaseModel>> teacherData = getTeacherData();
			tempCares = teacherData;
		} else {
			Log.e("======= GROWUPLISTVIEW =======", "数据源出问题！！！");
			return;
		}
		List<BaseModel> tempT = null;
		// Keeps the last non-null group, so with groups [A, null, B] the cursors come from B.
		for (int i = 0; i < tempCares.size(); i++) {
			List<BaseModel> tempData = tempCares.get(i);
			if (tempData != null) {
				tempT = tempData;
			}
		}
		switch (operateType) {
		case 1:
			// 刷新
			if (tempT.size() != 0) {
				// For a group with ids [30, 25, 12], max_id becomes 30 and since_id becomes 12.
				setMax_id(((Care) tempT.get(0)).getCareId());
				setSince_id(((Care) tempT.get(tempT.size() - 1)).getCareId());
			}
			this.stopRefresh();
			break;
		case 3:
			// 翻页
			if (tempT.size() != 0) {
				setSince_id(((Care) tempT.get(tempT.size() - 1)).getCareId());
			}
			this.stopLoadMore();
			break;
		}
	}

	@Override
	protected CareInitInfo doRefreshNew() throws BizFailure, ZYException {
		CareInitInfo careInfoList;
		try {
			// Passing 0 for both ids asks for the first page, and a JSON parse failure becomes a
			// null result.
			careInfoList = CareBiz.getCareInfoList(strYear, strMonth, studentId, 0, 0);
		} catch (JSONException e) {
			e.printStackTrace();
			careInfoList = null;
		}
		return careInfoList;
	}

	@Override
	protected CareInitInfo doRefreshFooter() throws BizFailure, ZYException {
		CareInitInfo careInfoList;
		try {
			// since_id carries on from where the previous page ended, e.g. 12 after the example
			// above.
			careInfoList = CareBiz.getCareInfoList(strYear, strMonth, studentId, 0, since_id);
		} catch (JSONException e) {
			e.printStackTrace();
			careInfoList = null;
		}
		return careInfoList;
	}

	/**
	 * 取消刷新任务。
	 */
	public void cancelRefreshTask() {
		// refreshTask comes from the base class, and cancel(true) allows a running fetch to be
		// interrupted.
		if (refreshTask != null)
			refreshTask.cancel(true);
	}

	public String getStrYear() {
		return strYear;
	}

	public void setStrYear(String strYear) {
		this.strYear = strYear;
	}

	public String getStrMonth() {
		return strMonth;
	}

	public void setStrMonth(String strMonth) {
		this.strMonth = strMonth;
	}

	public int getStudentId() {
		return studentId;
	}

	public void setStudentId(int studentId) {
		this.studentId = studentId;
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
