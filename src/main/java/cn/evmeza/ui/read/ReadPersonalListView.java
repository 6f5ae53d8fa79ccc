/*
 * Fetches the user's bookshelf pages from ReadBiz, parses them into BookInfo rows and tracks the
 * paging ids. A full refresh asks for the first page and records the first and last ids, and a
 * footer load asks for items after since_id. Parsing also posts the server's gold and read-book
 * totals to the Handler given through setmHandler, so that Handler must be set before any refresh.
 */
package cn.evmeza.ui.read;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.api.biz.ReadBiz;
import cn.evmeza.model.BookInfo;
import cn.evmeza.ui.listview.BaseListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadPersonalListView extends BaseListView{
	private int since_id;
	private int max_id;
	private WaitingView waitingView;
	private Handler mHandler;

	public ReadPersonalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDivider(context.getResources().getDrawable(R.drawable.transparent_image));

	}
	
	@Override
	protected void onRefreshSucceed(List<BaseModel> baseModels, int operateType) {
		super.onRefreshSucceed(baseModels, operateType);
		// For operateType 1 with ids [9,7,4], max_id becomes 9 and since_id becomes 4. A later
		// footer load of [3,1] moves since_id to 1. An empty or null result leaves both ids as
		// they were.
		if(baseModels!=null&&baseModels.size(    )!=0){
			// 1: refresh new, 3: load more at footer
			if(operateType==1){
				setMax_id(((BookInfo) baseModels.get(0)).getId());
				setSince_id(((BookInfo) baseModels.get(baseModels.size()-1)).getId());
			}else if(operateType==3){
				setSince_id(((BookInfo) baseModels.get(baseModels.size()-1)).getId());
			}
		}else{
			Log.e("======= GROWUPLISTVIEW =======", "数据源出问题！！！");
		}
 	}
	
	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
	 	String result = ReadBiz.getBookShelf(0, 0);
		return processData(result);
	}
	
	@Override
	protected void onRefreshFailed(int operateType) {
		super.onRefreshFailed(operateType);
 	}
	
	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		// With no rows loaded there is no page to continue, so an empty list is returned without a
		// server call.
		int size = listData.size();
		List<BaseModel> list ;
		if (size > 0) {
 			String result = ReadBiz.getBookShelf(0,since_id);
			list = processData(result);
		} else {
			list = new ArrayList<BaseModel>();
		}
		return list;
	}

	private List<BaseModel> processData(String result) throws ZYException {
  		List<BaseModel> readPersonal;
		try {
			readPersonal = new ArrayList<BaseModel>();
			// A blank body, or the literal text null, yields an empty list rather than a parse
			// error.
			if( !result.trim().equals("")&&!result.trim().equals("null")){
				 final JSONObject jo = new JSONObject(result);
				 // Both keys must be present; otherwise no rows are read and no totals are posted.
				 if (jo.has("data")&&jo.has("total")) {
					   JSONArray ja = new JSONArray(jo.get("data").toString());
					for (int i = 0; i < ja.length(); i++) {
						JSONObject tempJo = ja.getJSONObject(i);
						try {
							// A row that fails to convert is logged and skipped, so the rest of
							// the page still loads.
							readPersonal.add(new BookInfo(tempJo));
						} catch (JSONException e) {
							Log.e("======= ReadBiz =======", "转换数据出错！！！");
						}
	 				 }
					   JSONObject tempJo = new JSONObject(jo.get("total").toString());
					 	if(tempJo.has("gold_count")&&tempJo.has("readbooks")){
					 		// The totals travel through the Handler, so the counter update runs on
					 		// the Handler's thread rather than on the thread doing the parsing.
					 		Message msg = mHandler.obtainMessage();
							Bundle b = new Bundle();
					 		b.putInt("gold_count", tempJo.getInt("gold_count"));
					 		b.putInt("readbooks", tempJo.getInt("readbooks"));
					 		msg.setData(b);
					 		mHandler.sendMessage(msg);
					 	}
					 }
	  		}
		} catch (JSONException e) {
			// Any other JSON error, such as a malformed body or a "total" that is not an object,
			// surfaces as ZYException.
			throw new ZYException();
		}
		return readPersonal;
	}

	
	public void cancelRefreshTask(){
 		if(refreshTask!=null){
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

	public Handler getmHandler() {
		return mHandler;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

}
