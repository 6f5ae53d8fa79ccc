/*
 * Tab fragment that shows the reading-activity feed in a ReadDynamicListView and reacts to
 * broadcasts the hosting activity passes in. A broadcast for one edited item swaps that row in
 * place. A broadcast for a send that succeeded or failed stops any running load, drops the pending
 * row and starts a new refresh. The pending-send list can arrive before the view exists; it is
 * stored first and handed to the list view once the view is built.
 */
package cn.evmeza.ui.read;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.model.ReadDynamic;
import cn.evmeza.ui.fragment.BaseTabFragment;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读-动态
 * 
 */
public class ReadDynamicTab extends BaseTabFragment implements View.OnClickListener {

	private ReadDynamicAdapter readDynamicAdapter;
	private ReadDynamicListView listViewReadDynamic;
	private List<BaseModel> sendDynamicList;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		listViewReadDynamic = (ReadDynamicListView) findViewById(R.id.listViewReadDynamic);
		readDynamicAdapter = new ReadDynamicAdapter(new ArrayList<BaseModel>(), this);

		// Zero bounds make the first doRefreshNew clear old rows and the first footer load page
		// from the top.
		listViewReadDynamic.setSince_id(0);
		listViewReadDynamic.setMax_id(0);
		listViewReadDynamic.setWaitingView(waitingView);
		// 视图建好之前交来的待发列表
		listViewReadDynamic.setSendDynamicList(sendDynamicList);
		listViewReadDynamic.setAdapter(readDynamicAdapter);
	}

	@Override
	public void onClick(View v) {
		
	}
	

	@Override
	public void autoRefresh() {
		// Called by the hosting activity each time this tab is shown again.
		listViewReadDynamic.refreshNew();
	}

	@Override
	protected int getContentViewID() {
		return R.layout.read_dynamic_fragment;
	}

	@Override
	public void onFeedback(Intent intent) {
		super.onFeedback(intent);
		// Replaces the row whose id matches the incoming item at the same index, keeping scroll
		// position; if no id matches, the list is left as it is.
		if (intent.getAction().equals("evmeza.action.refresh.dynamic")) {
			ReadDynamic tempReadDynamic = (ReadDynamic) intent.getParcelableExtra("readDynamic");
			List<BaseModel> tempRDList = listViewReadDynamic.getListData();
			int remeber_position = -1;
			for (int i=0; i < tempRDList.size(); i++) {
				if (tempReadDynamic.getId() == ((ReadDynamic)tempRDList.get(i)).getId()) {
					remeber_position = i;
					break;
				}
			}
			if (remeber_position >= 0) {
				tempRDList.remove(remeber_position);
				tempRDList.add(remeber_position, tempReadDynamic);
				listViewReadDynamic.setListData(tempRDList);
				readDynamicAdapter.notifyDataSetChanged();
			}
		} else if (intent.getAction().equals("evmeza.action.refresh.dynamic.sendok") || 
			intent.getAction().equals("evmeza.action.refresh.dynamic.sendng")) {
			BaseModel tempReadDynamic = (BaseModel) intent.getParcelableExtra("readDynamic");
			// A running load would otherwise finish after refreshNew below and overwrite its
			// result.
			if (listViewReadDynamic.isRefreshOrLoading()) {
				listViewReadDynamic.stopLoadMore();
				listViewReadDynamic.stopRefresh();
			}
			List<BaseModel> tempRDList = listViewReadDynamic.getListData();
			// remove relies on equals. If that finds nothing, the first row with the same bookid
			// is dropped, but only when the incoming item has a negative id.
			if (!tempRDList.remove(tempReadDynamic)) {
				for (int i=0; i < tempRDList.size(); i++) {
					if (((ReadDynamic)tempReadDynamic).getBookid() == ((ReadDynamic)tempRDList.get(i)).getBookid() && 
						((ReadDynamic)tempReadDynamic).getId() < 0) {
						tempRDList.remove(i);
						break;
					}
				}
				listViewReadDynamic.setListData(tempRDList);
				readDynamicAdapter.notifyDataSetChanged();
			}
			listViewReadDynamic.refreshNew();
		}
	}

	public List<BaseModel> getSendDynamicList() {
		return sendDynamicList;
	}

	public void setSendDynamicList(List<BaseModel> sendDynamicList) {
		this.sendDynamicList = sendDynamicList;
		// Before onActivityCreated the view is null, so the list is only stored here and passed on
		// in onActivityCreated.
		if (listViewReadDynamic != null && readDynamicAdapter != null) {
			listViewReadDynamic.setSendDynamicList(this.sendDynamicList);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page start and end calls are paired across onResume and onPause under the same
		// page name.
		MobclickAgent.onPageStart("cn.evmeza.ui.read.dynamicTab");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("cn.evmeza.ui.read.dynamicTab");
	}
	
}
