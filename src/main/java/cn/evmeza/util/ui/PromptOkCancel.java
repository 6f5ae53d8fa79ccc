/*
 * Shows a confirm/cancel dialog and routes the choice to onOk or onCancel, which subclasses
 * override. The overloads resolve string resources through the stored context. All of them end in
 * the four-argument show, and the two-string version supplies the app's ok and cancel labels.
 * Closing with the back key also calls onCancel.
 */
package cn.evmeza.util.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.evmeza.R;

/**
 * 确定/取消提示框，子类覆盖 onOk()、onCancel()
 */
public class PromptOkCancel {

	protected Context context;

	public PromptOkCancel(Context context) {
		this.context = context;
	}

	protected void onOk() {
	}

	protected void onCancel() {
	}

	public void show(int titleRes, int messageRes) {
		show(context.getString(titleRes), context.getString(messageRes));
	}

	public void show(int titleRes, String message) {
		show(context.getString(titleRes), message);
	}

	public void show(String title, int messageRes) {
		show(title, context.getString(messageRes));
	}

	public void show(String title, String message) {
		// The default labels come from the app's own resources.
		show(title, message, R.string.ok, R.string.cancel);
	}

	public void show(String title, String message, int okTextRes, int cancelTextRes) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(okTextRes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onOk();
					}
				})
				.setNegativeButton(cancelTextRes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The cancel button calls dismiss, not cancel, so the cancel listener
						// below does not fire and onCancel runs once.
						onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The call is qualified because this anonymous class has its own onCancel
						// method.
						PromptOkCancel.this.onCancel();
					}
				}).show();
	}
}
