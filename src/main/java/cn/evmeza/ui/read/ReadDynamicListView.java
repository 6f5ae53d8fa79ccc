/*
 * Shows the reading-activity feed and keeps it paged by finish time: after a refresh, max_id and
 * since_id take the finished times of the first and last rows, and each footer load asks ReadBiz
 * for rows from since_id. The base list calls doRefreshNew or doRefreshFooter to fetch rows, then
 * onRefreshSucceed or onRefreshFailed to apply them. sendDynamicList holds items still being sent;
 * it is put back at the top after a refresh and after a failure, so they stay visible while the
 * server lacks them.
 */
package cn.evmeza.ui.read;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.api.biz.ReadBiz;
import cn.evmeza.model.ReadDynamic;
import cn.evmeza.ui.listview.BaseListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读动态ListView
 * 
 */
public class ReadDynamicListView extends BaseListView {
	
	private int since_id;
	private int max_id;
	private WaitingView waitingView;
	/**
	 * Held by reference, so additions and removals made by the owner of the list show up on the
	 * next refresh.
	 */
	private List<BaseModel> sendDynamicList;
	
	public ReadDynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// A transparent drawable as divider, so rows sit together with no visible line.
		this.setDivider(context.getResources().getDrawable(R.drawable.transparent_image));
	}

	@Override
	protected void onRefreshSucceed(List<BaseModel> data, int operateType) {
		super.onRefreshSucceed(data, operateType);
		// Server rows go in first, then the pending sent items are put back on top. This happens
		// only when a refresh (not a load-more) returned a list, even an empty one.
		if (operateType == 1 && data != null && sendDynamicList != null && sendDynamicList.size() > 0) {
			listData.addAll(0, sendDynamicList);
			adapter.notifyDataSetChanged();
		}
		// Example: refresh rows with finished times 500, 400, 300 give max_id 500 and since_id
		// 300; the next footer load calls getReadDynamic(0, 300). For type 3 only since_id moves,
		// so max_id keeps the newest refresh value.
		if (data != null && data.size() != 0) {
			if (operateType == 1) {
				ReadDynamic firstReadDynamic = (ReadDynamic) data.get(0);
				this.setMax_id(firstReadDynamic.getFinished_time());
				
				ReadDynamic lastReadDynamic = (ReadDynamic) data.get(data.size() - 1);
				this.setSince_id(lastReadDynamic.getFinished_time());
				
			} else if (operateType == 3) {
				ReadDynamic lastReadDynamic = (ReadDynamic) data.get(data.size() - 1);
				this.setSince_id(lastReadDynamic.getFinished_time());
			}
		} else {
			Log.e("======= GROWUPLISTVIEW =======", "数据源出问题！！！");
		}
	}

	// 刷新最新
	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		// max_id is 0 until a refresh has returned rows, and the tab sets it to 0 at start, so any
		// rows shown at that point are cleared before fresh ones arrive. The request always uses
		// 0, 0.
		if (max_id == 0 && listData.size() > 0) {
			// 这里在后台线程，列表到主线程去清空
			post(new Runnable() {
				@Override
				public void run() {
					listData.clear();
					adapter.notifyDataSetChanged();
				}
			});
		}
		return ReadBiz.getReadDynamic(0, 0);
	}

	// 刷新失败或超时
	@Override
	protected void onRefreshFailed(int operateType) {
		super.onRefreshFailed(operateType);
		if (listData == null) {
			return;
		} else if (sendDynamicList != null && sendDynamicList.size() > 0) {
			// Each pending item goes back to index 0 unless a row with the same bookid and a
			// negative id is already shown. Pending [A, B] end up as B, A at the top.
			for (int i=0; i < sendDynamicList.size(); i++) {
				boolean flag = false;
				for (int j=0; j < listData.size(); j++) {
					if (((ReadDynamic)sendDynamicList.get(i)).getBookid() == ((ReadDynamic)listData.get(j)).getBookid() && ((ReadDynamic)listData.get(j)).getId() < 0) {
						flag = true;
						break;
					}
				}
				if (!flag) {
					listData.add(0, sendDynamicList.get(i));
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	// 加载更多
	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		int length = listData.size();
		// With no rows shown there is nothing to page from, so an empty list is returned and
		// ReadBiz is not called.
		if (length > 0) {
			return ReadBiz.getReadDynamic(0, since_id);
		} else {
			return new ArrayList<BaseModel>();
		}
	}

	/**
	 * 取消刷新Task
	 */
	public void cancelRefreshTask() {
		if (refreshTask != null) {
			// Passing true allows a running worker thread to be interrupted.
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

	public List<BaseModel> getSendDynamicList() {
		return sendDynamicList;
	}

	public void setSendDynamicList(List<BaseModel> sendDynamicList) {
		this.sendDynamicList = sendDynamicList;
	}
	
}
