/*
 * Ties an AsyncTask to a ProgressDialog that opens in onPreExecute and is dismissed in
 * onPostExecute. When the user cancels the dialog, the task is cancelled, mTaskCancelled is set
 * and the onTaskCancelled hook runs.
 */
package cn.evmeza.api.biz.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

public abstract class ProgressTask<Params, Progress, Result> extends AsyncTask<Params, Integer, Result> {

	protected ProgressDialog progressDialog;
	
	protected int progressTitle;
	
	protected String progressMessage;
	
	protected Context context;
	
	protected boolean mTaskCancelled = false;

	public ProgressTask(Context context, int progressStyle,
			String progressMessage, int progressTitle) {
		this.context = context;
		this.progressMessage = progressMessage;
		this.progressTitle = progressTitle;
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(progressStyle);
		progressDialog.setMessage(progressMessage);
		// Zero or negative means no title resource.
		if(progressTitle > 0) {
			progressDialog.setTitle(progressTitle);
		}
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// cancel(true) may interrupt the running background thread. The flag then lets
				// subclasses tell a user cancel apart in their own post-execution logic.
				ProgressTask.this.cancel(true);
				mTaskCancelled = true;
				onTaskCancelled();
			}
		});
	}
	
	public ProgressTask(Context context, int progressStyle, int progressMessage, int progressTitle) {
		// The message resource is resolved to a string here, so the context must be valid at
		// construction.
		this(context, progressStyle, context.getString(progressMessage), progressTitle);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.show();
	}
	
	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		// Checked because the dialog may already be gone after a user cancel.
		if(progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if(mTaskCancelled) {
			;
		}
	}
	
	protected void onTaskCancelled() {
		
	}
	
}
