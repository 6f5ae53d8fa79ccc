/*
 * Shows the user's reading ranking, book count, word count and gold above a list, and leaves
 * loading to a ReadBankListView that reports those figures back through a Handler.
 * onActivityCreated builds the views, then the handler, then the adapter, because initData hands
 * the handler and adapter to the list view. Broadcasts arriving through onFeedback either restart
 * the list from scratch or drop a pending dynamic entry before refreshing. A list of dynamics to
 * send can be set before the views exist; it is kept in a field and passed on once they do.
 */
package cn.evmeza.ui.read;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.model.ReadDynamic;
import cn.evmeza.model.ReadInfo;
import cn.evmeza.ui.fragment.BaseTabFragment;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ReadBankTab extends BaseTabFragment implements View.OnClickListener{

	// 读书排行(名字)
	private TextView textViewReadRanking;
	// 读书总册数
	private TextView textViewReadBookCount;
	// 读书总字数
	private TextView textViewReadTextCount;
	// 读书金币数
	private TextView textViewReadGold;
	private ReadBankListView listViewReadBank;

	private List<BaseModel> readBankList;
	/**
	 * May be set from outside either before or after the views are created; see
	 * setSendDynamicList.
	 */
	private List<BaseModel> sendDynamicList;
	private ReadBankAdapter readBankAdapter;
	private Handler mUpadateUiHandler;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initWidget();
		initHandler();
		initData();
	}

	private void initWidget() {
		textViewReadRanking = (TextView) findViewById(R.id.textViewReadRanking);
		textViewReadBookCount = (TextView) findViewById(R.id.textViewReadBookCount);
		textViewReadTextCount = (TextView) findViewById(R.id.textViewReadTextCount);
		textViewReadGold = (TextView) findViewById(R.id.textViewReadGold);
		listViewReadBank = (ReadBankListView) findViewById(R.id.listViewReadBank);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		mUpadateUiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Bundle.getInt yields 0 for a missing key and getString yields null, so an
				// incomplete message shows zeros and an empty word count.
				Bundle bundle = msg.getData();
				int readRanking = bundle.getInt("ReadRanking");
				int bookCount = bundle.getInt("ReadBookCount");
				String textCount = bundle.getString("ReadTextCount");
				int readGold = bundle.getInt("ReadGold");

				textViewReadRanking.setText(String.valueOf(readRanking));
				textViewReadBookCount.setText(String.valueOf(bookCount));
				textViewReadTextCount.setText(textCount);
				textViewReadGold.setText(String.valueOf(readGold));
			}
		};
	}

	private void initData() {
		listViewReadBank.setmUpdateHandler(mUpadateUiHandler);
		// Both paging ids start at zero; onFeedback resets them to zero again before a full
		// reload.
		listViewReadBank.setSince_id(0);
		listViewReadBank.setMax_id(0);
		readBankList = new ArrayList<BaseModel>();
		readBankAdapter = new ReadBankAdapter(readBankList, getAct());
		readBankAdapter.setWaitingView(waitingView);
		// 视图建好之前交来的待发列表
		listViewReadBank.setSendDynamicList(sendDynamicList);
		listViewReadBank.setAdapter(readBankAdapter);
	}

	@Override
	public void onClick(View v) {
		listViewReadBank.refreshNew();
	}

	@Override
	public void autoRefresh() {
		listViewReadBank.refreshNew();
	}
	@Override
	protected int getContentViewID() {
		return R.layout.read_bank_fragment;
	}
	
	@Override
	public void onFeedback(Intent intent) {
		super.onFeedback(intent);
		// ReadBookDetailAct sends this action after a book is added to the shelf, so paging is
		// reset and the list reloaded.
		if(intent.getAction().equals("evmeza.action.refresh.booklist")){
			listViewReadBank.setSince_id(0);
			listViewReadBank.setMax_id(0);
			listViewReadBank.refreshNew();
		}else if(intent.getAction().equals("evmeza.action.refresh.dynamic.sendok")||intent.getAction().equals("evmeza.action.refresh.dynamic.sendng")){
			BaseModel tempReadDynamic = (BaseModel) intent.getParcelableExtra("readDynamic");
			
			// Any refresh or load-more still running is stopped before the list is edited.
			if(listViewReadBank.isRefreshOrLoading()){
				listViewReadBank.stopLoadMore();
				listViewReadBank.stopRefresh();
			}
			
			List<BaseModel> tempRDList = listViewReadBank.getListData();
			// Removal by equality is tried first. If no element matches, the first ReadDynamic or
			// ReadInfo with the same book id is removed instead, but only when the sent dynamic's
			// id is negative. The edited list is then pushed back and the adapter notified.
			if(!tempRDList.remove(tempReadDynamic)){
				for(int i=0;i<tempRDList.size();i++){
					if(tempRDList.get(i) instanceof ReadDynamic){
						if(((ReadDynamic)tempReadDynamic).getBookid()==((ReadDynamic)tempRDList.get(i)).getBookid()&&((ReadDynamic)tempReadDynamic).getId()<0){
							tempRDList.remove(i);
							break;
						}
					}else if(tempRDList.get(i) instanceof ReadInfo){
						if(((ReadDynamic)tempReadDynamic).getBookid()==((ReadInfo)tempRDList.get(i)).getBookId()&&((ReadDynamic)tempReadDynamic).getId()<0){
							tempRDList.remove(i);
							break;
						}
					}
				}
				listViewReadBank.setListData(tempRDList);
				readBankAdapter.notifyDataSetChanged();
			}
			// A reload follows in either case, whether or not anything was removed.
			listViewReadBank.refreshNew();
		}
	}

	public List<BaseModel> getSendDynamicList() {
		return sendDynamicList;
	}

	public void setSendDynamicList(List<BaseModel> sendDynamicList) {
		this.sendDynamicList = sendDynamicList;
		// Before initData runs, the list view or adapter is still null, so the list is only stored
		// here and initData passes it on later.
		if (listViewReadBank != null && readBankAdapter != null) {
			listViewReadBank.setSendDynamicList(this.sendDynamicList);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("cn.evmeza.ui.read.bankTab");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("cn.evmeza.ui.read.bankTab");
	}
}
