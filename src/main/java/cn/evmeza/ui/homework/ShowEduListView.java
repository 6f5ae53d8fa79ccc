/*
 * Shows one category's normal posts and fills itself through BaseListView's refresh hooks:
 * doRefreshNew reloads the first page, doRefreshFooter fetches the page after the last shown post,
 * and onRefreshSucceed merges the result into listData. The category must be set through
 * setShowEduCategory before a refresh runs.
 */
package cn.evmeza.ui.homework;

import android.content.Context;
import android.util.AttributeSet;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.api.biz.ShowEduBiz;
import cn.evmeza.model.ShowEdu;
import cn.evmeza.model.ShowEduInfo;
import cn.evmeza.poll.MessageCountPollThread;
import cn.evmeza.ui.listview.BaseListView;

import java.util.ArrayList;
import java.util.List;

public class ShowEduListView extends BaseListView {
	private String showEduCategory;

	public ShowEduListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDivider(context.getResources().getDrawable(
				R.drawable.transparent_image));
	}

	@Override
	protected void onRefreshSucceed(List<BaseModel> models, int operateType) {
		// Type 1 replaces the data and starts a message-count poll at once, with a 30 000 ms
		// interval; type 3 appends. Any other type changes no data but still notifies the adapter.
		switch (operateType) {
		case 1: // refresh from header
			MessageCountPollThread poll = MessageCountPollThread.getInstance(
					activity, 30 * 1000);
			poll.executeImmediately();
			listData.clear();
			listData.addAll(models);
			promptNoData();
			break;
		case 3: // load more from footer
			listData.addAll(models);
			break;
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		List<BaseModel> list = new ArrayList<BaseModel>();
		ShowEduInfo showEduInfo;
		try {
			// Errors are printed and rethrown so the base class sees the refresh as failed.
			showEduInfo = ShowEduBiz.retrieveShowEdus(showEduCategory);
			 list = showEduInfo.getListNormalTopic();
		} catch (BizFailure e) {
			e.printStackTrace();
			throw e;
		} catch (ZYException e) {
			e.printStackTrace();
			throw e;
		}
		return list;
	}

	@Override
	protected List<BaseModel> doRefreshFooter() {
		List<BaseModel> list;
		// The last shown post's id is the paging cursor: if it is 120, the next page is asked for
		// relative to 120. An empty list sends no request.
		int size = listData.size();
		if (size > 0) {
			int maxId = ((ShowEdu) listData.get(size - 1)).getShowEduId();
			list = new ArrayList<BaseModel>();
			ShowEduInfo showEduInfo;
			try {
				showEduInfo = ShowEduBiz.retrieveShowEdus(showEduCategory, maxId);
				list = showEduInfo.getListNormalTopic();
			} catch (BizFailure e) {
				// Footer errors are swallowed, so the list is returned without the new page.
				e.printStackTrace();
			} catch (ZYException e) {
				e.printStackTrace();
			}
		} else {
			list = new ArrayList<BaseModel>();
		}
		return list;
	}

	public void cancelRefreshTask() {
		if (refreshTask != null) {
			// cancel(true) may interrupt the task's thread if it is running.
			refreshTask.cancel(true);
		}
	}

	public String getShowEduCategory() {
		return showEduCategory;
	}

	public void setShowEduCategory(String showEduCategory) {
		this.showEduCategory = showEduCategory;
	}
}
