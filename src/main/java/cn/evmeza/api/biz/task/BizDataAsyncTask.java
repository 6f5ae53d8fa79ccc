/*
 * Base for background business calls: doExecute runs off the UI thread and its result or error is
 * parked in fields. onPostExecute then routes the outcome on the UI thread to onExecuteSucceeded
 * or to one of the error hooks. An optional WaitingView is shown in onPreExecute and hidden on
 * completion or cancellation. Subclasses override the hooks, whose defaults show toasts.
 */
package cn.evmeza.api.biz.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.NetWorkNotAvailableException;
import cn.allrun.exception.OperationTimeOutException;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.util.ToastUtil;

import com.google.gson.JsonSyntaxException;

public abstract class BizDataAsyncTask<Result> extends AsyncTask<Void, Void, Boolean> {
	
	private Result mResult;

	private ZYException mException;
	
	private BizFailure mFailure;
	
	private JsonSyntaxException jsonSyntaxException;
	
	private WaitingView mWaitingView;
	
	private boolean mRegistered = true;
	
	public BizDataAsyncTask() {
		
	}
	
	public BizDataAsyncTask(WaitingView waitingView) {
		this.mWaitingView = waitingView;
	}
	
	@Override
	protected final Boolean doInBackground(Void... params) {
		try{
			if (!mRegistered)
				throw new RuntimeException("you must register the task [" + this.getClass().getName() + "] into an activity");
			mResult = doExecute();
			return true;
		} catch (ZYException exception) {
			mException = exception;
			return false;
		} catch (BizFailure failure) {
			mFailure = failure;
			return false;
		} catch (JsonSyntaxException e) {
			jsonSyntaxException = e;
			return false;
		}
	}
	
	public void setRegistered(){
		this.mRegistered = true;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (mWaitingView != null)
			mWaitingView.hide();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mWaitingView != null)
			mWaitingView.show();	
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (mWaitingView != null)
			mWaitingView.hide();
		// A cancelled task gets no callback at all, though the waiting view is still hidden above.
		if (!isCancelled()){
			if (result) {
				onExecuteSucceeded(mResult);
			} else {
				// Only one of the three error fields can be set, because doInBackground returns at
				// the first catch. The network and timeout subclasses get their own hooks ahead of
				// the generic one.
				if (mException instanceof NetWorkNotAvailableException) {
					onNetworkNotAvailable();
				} else if (mException instanceof OperationTimeOutException) {
					onOperationTimeout();
				} else if (mException != null) {
					onExecuteException(mException);
				}
				if (jsonSyntaxException != null) {
					onJsonerror();
				}
				if (mFailure != null) {
					onExecuteFailure(mFailure);
				}
			}
		}
	}
	
	protected void onNetworkNotAvailable() {
		ToastUtil.showShortToast(App.getAppContext(), R.string.network_not_available);
	}
	
	protected void onExecuteException(ZYException exception) {
		ToastUtil.showShortToast(App.getAppContext(), R.string.opreation_failure);
	}

	protected void onExecuteFailure(BizFailure failure) {
		Toast.makeText(App.getAppContext(), failure.getMessage(), Toast.LENGTH_LONG).show();
		// When the failure message equals either the auth_expire or auth_failure string, a
		// token-exception broadcast goes out so listeners can react to lost authentication.
		if(mFailure.getMessage().equals(App.getAppContext().getString(R.string.auth_expire)) || mFailure.getMessage().equals(App.getAppContext().getString(R.string.auth_failure))) {
				Intent i= new Intent("evmeza.action.token.exception");
				App.getAppContext().sendBroadcast(i);
		}
	}
	
	protected void onOperationTimeout() {
		ToastUtil.showShortToast(App.getAppContext(), R.string.msg_operation_timeout);
	}
	
	protected void onJsonerror() {
		ToastUtil.showShortToast(App.getAppContext(), R.string.msg_jsonerror);
	}
	
	protected abstract Result doExecute() throws ZYException, BizFailure;
	
	protected abstract void onExecuteSucceeded(Result result);
}
