/*
 * Hosts the personal bookshelf tab: a list of the user's books plus counters for books read and
 * gold. onActivityCreated builds the Handler first, and then initWidget wires up the list view,
 * the adapter and the waiting view. It hands the Handler both to the list view, which posts server
 * totals, and to the adapter subclass, which posts adjusted totals after a delete. The gold_count
 * and readbooks fields are the tab's running totals, and only that Handler writes them. onFeedback
 * reacts to action intents by editing rows in place or by reloading the list.
 */
package cn.evmeza.ui.read;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.model.BookInfo;
import cn.evmeza.model.ReadDynamic;
import cn.evmeza.model.ReadInfo;
import cn.evmeza.ui.fragment.BaseTabFragment;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class ReadPersonalTab extends BaseTabFragment implements View.OnClickListener{

	private Button btn_create;
	private ReadPersonalListView listViewReadPersonal;
	private TextView textViewBookCount;
	private TextView textViewReadIntegral;
	private ReadPersonalAdapter_150416 readPersonalAdapter;
	private Handler mHandler;
 	int gold_count;
	int readbooks;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Each message carries both totals; the Handler stores them as the new running totals and
		// shows them. It is created before initWidget because the list view and the adapter both
		// need it.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle b = msg.getData();
 				gold_count =  b.getInt("gold_count");
 				readbooks = b.getInt("readbooks");
 				textViewBookCount.setText(String.valueOf(readbooks));
				textViewReadIntegral.setText(String.valueOf(gold_count));
			}
		};
		initWidget();
 
	}
	private void initWidget() {
 		listViewReadPersonal = (ReadPersonalListView) findViewById(R.id.listViewReadPersonal);
		btn_create = (Button) findViewById(R.id.btn_create);
		textViewBookCount = (TextView) findViewById(R.id.textViewBookCount);
		textViewReadIntegral = (TextView) findViewById(R.id.textViewReadIntegral);
		btn_create.setOnClickListener(this);
 
 		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		
 		readPersonalAdapter = new ReadPersonalAdapter_150416(new ArrayList<BaseModel>(),this){

			@Override
			public void onUpdateUI(int gold_count) {
				 Message msg = mHandler.obtainMessage();
				 Bundle b = new Bundle();
				 // After a delete the new totals are derived from the current ones. With 120 gold
				 // and 5 books, deleting a 20-gold book posts 100 and 4.
				 b.putInt("gold_count", ReadPersonalTab.this.gold_count-gold_count);
				 b.putInt("readbooks", readbooks-1);
	 			 msg.setData(b);
				mHandler.sendMessage(msg);
			
			}
		};
		readPersonalAdapter.setWaitingView(waitingView);
		// Both paging ids start at 0, so the first loads ask from the beginning of the shelf.
		listViewReadPersonal.setSince_id(0);
		listViewReadPersonal.setMax_id(0);
 		listViewReadPersonal.setmHandler(mHandler);
		listViewReadPersonal.setWaitingView(waitingView);
		listViewReadPersonal.setAdapter(readPersonalAdapter);
	}

	@Override
	public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_create:
				// Opens the add-book screen with no bookInfo extra, unlike the adapter's edit
				// action.
				Intent gotoPersonalBook = new Intent(getAct(),ReadAddBookAct.class);
				ActivityUtil.startActivity(getAct(), gotoPersonalBook);
				break;

			default:
				break;
			}
	}
 
	@Override
	public void autoRefresh() {
	}

	@Override
	protected int getContentViewID() {
		return  R.layout.read_personal_fragment_150416;
	}
 
	@Override
	public void onFeedback(Intent intent) {
		super.onFeedback(intent);
   		// When a bookInfo extra is present, the matching row's name and word count are first
   		// patched by id so the row looks current at once. With or without the extra, the paging
   		// ids are reset and the list reloads from the start.
   		if(intent.getAction().equals("evmeza.action.refresh.booklist")){
 			if(intent.getParcelableExtra("bookInfo")!=null){
 				BookInfo tempBI = intent.getParcelableExtra("bookInfo");
 				
 				List<BaseModel> tempList = readPersonalAdapter.getBaseModelList();
 				
 				for (int i = 0; i < tempList.size(); i++) {
 					
 					BookInfo  bookInfoItem = (BookInfo) tempList.get(i);
 					
 					if(bookInfoItem.getId()==tempBI.getId()){
 						bookInfoItem.setBookname(tempBI.getBookname());
 						bookInfoItem.setShowWordCount(tempBI.getShowWordCount());
 						break;
 					}
 				}
 				readPersonalAdapter.setBaseModelList(tempList);
 				readPersonalAdapter.notifyDataSetChanged();
 				listViewReadPersonal.setSince_id(0);
 				listViewReadPersonal.setMax_id(0);
 				listViewReadPersonal.refreshNew();
   			}else{
   				listViewReadPersonal.setSince_id(0);
 				listViewReadPersonal.setMax_id(0);
 				listViewReadPersonal.refreshNew();
 			}

  		}else if(intent.getAction().equals("evmeza.action.refresh.dynamic.sendng")){
   			ReadDynamic tempReadDynamic = intent.getParcelableExtra("readDynamic");
  			
 			List<BaseModel> tempUpdateData = listViewReadPersonal.getListData();
			
 			for(int i = 0;i<tempUpdateData.size();i++){
				// Only the first row whose id matches the dynamic's book id is marked unread
				// (read_finish 0).
				if(tempReadDynamic.getBookid() == ((BookInfo)tempUpdateData.get(i)).getId()){
	 				((BookInfo)tempUpdateData.get(i)).setRead_finish(0);
 					break;
				}
			}
 			listViewReadPersonal.setListData(tempUpdateData);
   			readPersonalAdapter.notifyDataSetChanged();
			
   			
  		}else if(intent.getAction().equals("evmeza.action.refresh.dynamic.sending")){
			ReadDynamic tempReadDynamic = intent.getParcelableExtra("readDynamic");
			 
			List<BaseModel> tempUpdateData = listViewReadPersonal.getListData();
			
			for(int i = 0;i<tempUpdateData.size();i++){
				// This action marks the first matching row as read (1) and skips rows that are
				// already at 1.
				if(tempReadDynamic.getBookid() == ((BookInfo)tempUpdateData.get(i)).getId()&&((BookInfo)tempUpdateData.get(i)).getRead_finish()!=1){
					((BookInfo)tempUpdateData.get(i)).setRead_finish(1);
 					break;
				}
			}
			listViewReadPersonal.setListData(tempUpdateData);
  			readPersonalAdapter.notifyDataSetChanged();
			
  		}else if(intent.getAction().equals("evmeza.action.refresh.personal")){
  			ReadInfo tempReadDynamic = intent.getParcelableExtra("readInfo");
  			
 			List<BaseModel> tempUpdateData = listViewReadPersonal.getListData();
			
 			for(int i = 0;i<tempUpdateData.size();i++){
				// Here the match compares getBookId on both sides instead of the row id, and the
				// matched row is set back to 0.
				if(tempReadDynamic.getBookId() == ((BookInfo)tempUpdateData.get(i)).getBookId()){
	 				((BookInfo)tempUpdateData.get(i)).setRead_finish(0);
 					break;
				}
			}
 			listViewReadPersonal.setListData(tempUpdateData);
   			readPersonalAdapter.notifyDataSetChanged();
			
   			
  		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
		// Page start and page end are paired across onResume and onPause, so the analytics library
		// times how long the tab is visible.
		MobclickAgent.onPageStart("cn.evmeza.ui.read.personalTab");
	}
	@Override
	public void onPause() {
	    super.onPause();
		MobclickAgent.onPageEnd("cn.evmeza.ui.read.personalTab");
	}
	 
}
