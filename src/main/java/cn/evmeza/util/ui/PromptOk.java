/*
 * Shows a dialog with a single confirm button and calls onOk after closing it; subclasses override
 * onOk.
 */
package cn.evmeza.util.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 只有一个确定按钮的提示框，子类覆盖 onOk() 处理点击
 */
public class PromptOk {

	protected Context context;

	public PromptOk(Context context) {
		this.context = context;
	}

	/**
	 * 点确定（或返回键关闭）后调用
	 */
	protected void onOk() {
	}

	public void show(String title, String message, String okText) {
		// The dialog is not cancelable, so back or outside taps do not close it; the button is the
		// only way the user dismisses it.
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(okText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onOk();
					}
				}).show();
	}
}
