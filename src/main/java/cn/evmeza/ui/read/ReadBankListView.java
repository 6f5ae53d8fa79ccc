/*
 * Paged list of reading records that also carries the reader's summary stats. A new refresh
 * fetches the first page and the summary through ReadBiz.getReadingBank. A footer load asks for
 * the next page using since_id, which onRefreshSucceed sets from the last item's finished time.
 * Summary numbers go to the Handler given in setmUpdateHandler. Pending ReadDynamic items from
 * setSendDynamicList are merged into the list after a refresh: at the top on success, or appended
 * on failure.
 */
package cn.evmeza.ui.read;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.api.biz.ReadBiz;
import cn.evmeza.model.ReadBank;
import cn.evmeza.model.ReadDynamic;
import cn.evmeza.model.ReadInfo;
import cn.evmeza.ui.listview.BaseListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ReadBankListView extends BaseListView {
	/**
	 * since_id and max_id hold finished times, not ids: those of the last and first item of the
	 * latest page.
	 */
	private int since_id;
	private int max_id;
	/**
	 * Result of the last new refresh; footer loads do not replace it.
	 */
	private ReadBank readBank;
	private Handler mUpdateHandler;
	private List<BaseModel> sendDynamicList; 
	public ReadBankListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		 this.setDivider(context.getResources().getDrawable(R.drawable.transparent_image));
		}

	@Override
	protected void onRefreshSucceed(List<BaseModel> baseModels, int operateType) {
		// The pending items are inserted only after super has handled the refresh result.
		super.onRefreshSucceed(baseModels, operateType);
		 // Dynamics that are still sending are put at the top after every successful refresh that
		 // returned data.
		 if(operateType==1&&baseModels!=null&&sendDynamicList!=null&&sendDynamicList.size()>0){
			 listData.addAll(0, sendDynamicList);
			 adapter.notifyDataSetChanged();
		 }
		 
		 // 1: refresh of the newest items, 3: loading more from the footer
		 if (operateType == 1) {
			   
              if (readBank != null) {
            	    // The Handler receives ranking, book count, word-count text and gold in one
            	    // Bundle. mUpdateHandler must therefore be set before a new refresh succeeds
            	    // with a ReadBank.
            	    Message msg = mUpdateHandler.obtainMessage();
    				Bundle bundle = new Bundle();
    				bundle.putInt("ReadRanking", readBank.getReadBanking());
    				bundle.putInt("ReadBookCount", readBank.getReadBooks());
    				bundle.putString("ReadTextCount", readBank.getShowWordCount());
    				bundle.putInt("ReadGold", readBank.getReadGold());
    				msg.setData(bundle);
    				mUpdateHandler.sendMessage(msg);
    				if (baseModels == null || baseModels.size() == 0) {
						Log.e("======= GROWUPLISTVIEW =======", "数据源出问题！！！");
					} else {
						// The casts assume every returned item is a ReadInfo. For example,
						// finished times 500, 400, 300 give max_id 500 and since_id 300, and the
						// next footer load passes 300 to getReadingBank.
						setMax_id(((ReadInfo) baseModels.get(0)).getFinished_time());
						setSince_id(((ReadInfo) baseModels.get(baseModels.size() - 1)).getFinished_time());
					}
				}
		  
		} else if (operateType == 3) {
			if (baseModels == null || baseModels.size() == 0) {
				Log.e("======= GROWUPLISTVIEW =======", "数据源出问题！！！");
			} else {
				// A footer load moves only since_id; max_id keeps the first item of the last new
				// refresh.
				setSince_id(((ReadInfo) baseModels.get(baseModels.size() - 1)).getFinished_time());
			}
		}
	
	}
	@SuppressLint("ShowToast")
	@Override
	protected List<BaseModel>doRefreshNew() throws BizFailure, ZYException {
		// max_id stays 0 until a new refresh succeeds with data, so rows shown before that point
		// are cleared.
		if(max_id==0&&listData.size()>0){
			// 这里在后台线程，列表到主线程去清空
			post(new Runnable() {
				@Override
				public void run() {
					listData.clear();
					adapter.notifyDataSetChanged();
				}
			});
		}
		List<BaseModel> dateList = new ArrayList<BaseModel>();
		try {
			// A new refresh passes 0 for both arguments, while a footer load passes since_id as
			// the second. A null result shows a toast and returns an empty list, and a
			// JSONException also leaves the list empty.
			readBank = ReadBiz.getReadingBank(0, 0);
			if (readBank != null) {
				dateList = readBank.getReadInfoList();
			}else{
				post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getContext(), "获取数据失败！", Toast.LENGTH_SHORT).show();
					}
				});
			}
			Log.e("readInfoList", "" + dateList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return dateList;

	}
	@Override
	protected List<BaseModel>	 doRefreshFooter() throws BizFailure, ZYException {
		int size = listData.size();
		List<BaseModel> list;
		// With no rows there is nothing to page from, so an empty list is returned without a
		// request.
		if (size > 0) {
			list = new ArrayList<BaseModel>();
			try {
				list = ReadBiz.getReadingBank(0, since_id).getReadInfoList();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			list = new ArrayList<BaseModel>();
		}
		return list;
	}
	@Override
	protected void onRefreshFailed(int operateType) {
		super.onRefreshFailed(operateType);
		// Every item of sendDynamicList is cast to ReadDynamic, so the list must hold only that
		// type.
		if(listData!=null&&sendDynamicList!=null&&sendDynamicList.size()>0){
			// Add the dynamics still being sent unless a placeholder for the same book is already listed
			for(int i=0;i<sendDynamicList.size();i++){
				boolean flag = false;
				for(int j=0;j<listData.size();j++){
					// Only placeholders (pending ReadDynamic rows, negative id) count as duplicates.
					if(listData.get(j) instanceof ReadDynamic && ((ReadDynamic) sendDynamicList.get(i)).getBookid() == ((ReadDynamic) listData
							.get(j)).getBookid() && ((ReadDynamic)listData.get(j)).getId() < 0) {
						flag=true;
						break;
					}
				}
				if(!flag){
					listData.add(sendDynamicList.get(i));
				}
			
			}
			 adapter.notifyDataSetChanged();
		 }
	}
	/**
	 * Cancels the base class refreshTask with interruption allowed; does nothing if no task
	 * exists.
	 */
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

	public Handler getmUpdateHandler() {
		return mUpdateHandler;
	}

	public void setmUpdateHandler(Handler mUpdateHandler) {
		this.mUpdateHandler = mUpdateHandler;
	}

	public List<BaseModel> getSendDynamicList() {
		return sendDynamicList;
	}

	public void setSendDynamicList(List<BaseModel> sendDynamicList) {
		this.sendDynamicList = sendDynamicList;
	}

}
