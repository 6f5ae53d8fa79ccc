/*
 * Spinner-dialog task for file transfers that stores doExecute's outcome and routes it in
 * onPostExecute, much like the business task base. Cancellation is tracked through ProgressTask's
 * dialog flag. After the dialog is shown, its message text is restyled by reflection. Error hooks
 * show transfer-specific toasts and can be overridden.
 */
package cn.evmeza.api.biz.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.NetWorkNotAvailableException;
import cn.allrun.exception.OperationTimeOutException;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.ReflectUtil;
import cn.evmeza.App;
import cn.evmeza.R;

public abstract class  FileTransferProgressTask<Result> extends ProgressTask<Void, Void, Boolean> {
	
	private Result mResult;

	private ZYException mException;
	
	private BizFailure mFailure;
	
	public FileTransferProgressTask(Context context, String message, int title) {
		super(context, ProgressDialog.STYLE_SPINNER, message, title);
	}
	
	public FileTransferProgressTask(Context context, int message, int title) {
		super(context, ProgressDialog.STYLE_SPINNER, message, title);
	}
	
	public FileTransferProgressTask(Context context, String message) {
		// A title of 0 leaves the dialog without a title, since ProgressTask sets one only when it
		// is positive.
		this(context, message, 0);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Restyling must come after super.onPreExecute(), because the dialog's views exist only
		// once it has been shown.
		setProgressStyle();
	}
	
	/**
	 * Looks up the internal id field "message" by reflection, finds that view in the dialog's
	 * decor view and makes its text grey at size 20. Any failure, such as a missing class or a
	 * null view, is silently ignored and the default style stays.
	 */
	protected void setProgressStyle(){
		try {
			Class<?> androidInternalRIdClass = ReflectUtil.getInnerClass(Class.forName("com.android.internal.R"), "id");
			if (androidInternalRIdClass != null) {
				Window window = progressDialog.getWindow();
				View view = window.getDecorView();
				Integer messageId = (Integer) ReflectUtil.getFieldValue(androidInternalRIdClass, "message");
				TextView progressNumber = (TextView)view.findViewById(messageId);
				progressNumber.setTextColor(Color.GRAY);
				progressNumber.setTextSize(20);
			}
		} catch (Exception e) { }
	}
	
	/**
	 * Only ZYException and BizFailure are captured; JSON syntax errors are not handled here.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		try{
			mResult = doExecute();
			return true;
		} catch (ZYException exception) {
			mException = exception;
			return false;
		} catch (BizFailure failure) {
			mFailure = failure;
			return false;
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Uses the flag set by the dialog's cancel listener, not isCancelled(), to skip every
		// callback.
		if (!mTaskCancelled){
			if (result) {
				onExecuteSucceeded(mResult);
			} else {
				if (mException instanceof NetWorkNotAvailableException) {
					onNetworkNotAvailable();
				} else if (mException instanceof OperationTimeOutException) {
					onOperationTimeout();
				} else if (mException != null) {
					onExecuteException(mException);
				}
				if (mFailure != null)
					onExecuteFailure(mFailure);
			}
		}
	}
	
	protected void onNetworkNotAvailable() {
		Toast.makeText(App.getAppContext(),R.string.network_not_available ,Toast.LENGTH_SHORT).show();
	}
	
	protected void onExecuteException(ZYException exception) {
		Toast.makeText(App.getAppContext(), R.string.msg_file_transfer_exception, Toast.LENGTH_SHORT).show();
	}
	
	protected void onOperationTimeout() {
		Toast.makeText(App.getAppContext(), R.string.msg_operation_timeout, Toast.LENGTH_SHORT).show();
	}

	protected void onExecuteFailure(BizFailure failure) {
		Toast.makeText(App.getAppContext(), R.string.msg_file_may_be_deleted, Toast.LENGTH_SHORT).show();
	}
	
	protected abstract Result doExecute() throws ZYException, BizFailure;
	
	protected abstract void onExecuteSucceeded(Result result);
}
