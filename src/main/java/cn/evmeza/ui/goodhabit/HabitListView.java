/*
 * Shows the user's habits. It fetches a UserHabit from GoodHabitBiz, shows its habit list and,
 * after a fresh load, passes the avatar, name and counts to the Handler given through
 * setmUpdateHandler. The last fetched UserHabit is kept in a field so onRefreshSucceed can read it
 * after doRefreshNew returns.
 */
package cn.evmeza.ui.goodhabit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Toast;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.api.biz.GoodHabitBiz;
import cn.evmeza.model.UserHabit;
import cn.evmeza.ui.listview.BaseListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class HabitListView extends BaseListView {
	private Handler mUpdateHandler;
	private int since_id;
	private int max_id;
	private UserHabit userHabit;

	public HabitListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDivider(context.getResources().getDrawable(
				R.drawable.transparent_image));
	}

	@Override
	protected void onRefreshSucceed(List<BaseModel> baseModels, int operateType) {
		// A null list skips the parent's handling entirely, so the rows stay as they were.
		if (baseModels != null) {
			super.onRefreshSucceed(baseModels, operateType);
			// Only operate type 1 updates the header, and mUpdateHandler must be set before then
			// because it is used without a check.
			if (operateType == 1
					&& userHabit != null) {
				Message msg = mUpdateHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("userface", userHabit.getFace());
				bundle.putInt("signinCount", userHabit.getSignInCount());
				bundle.putInt("totalCount", userHabit.getHabitCount());
				bundle.putString("username", userHabit.getUname());
				msg.setData(bundle);
				mUpdateHandler.sendMessage(msg);
			}
		}
	}

	@SuppressLint("ShowToast")
	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		List<BaseModel> dateList = new ArrayList<BaseModel>();
		try {
			userHabit = GoodHabitBiz.getHabitByUser();
			if (userHabit != null) {
				dateList = userHabit.getHabit();
			} else {
				// post runs the toast on the view's UI thread, so it works even when this method
				// is called from a worker thread.
				post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getContext(), "获取数据失败！", Toast.LENGTH_SHORT).show();
					}
				});
			}
		} catch (JSONException e) {
			// A JSON error is caught here and the empty list is returned, the same as when no data
			// arrives.
			e.printStackTrace();
		}
		return dateList;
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

	public Handler getmUpdateHandler() {
		return mUpdateHandler;
	}

	public void setmUpdateHandler(Handler mUpdateHandler) {
		this.mUpdateHandler = mUpdateHandler;
	}

}
