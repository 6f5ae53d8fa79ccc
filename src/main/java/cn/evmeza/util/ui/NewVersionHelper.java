/*
 * Shows a new-version prompt and calls onDownloadApk when the user chooses update. It takes no
 * Context: findHostActivity walks the enclosing-instance fields of the subclass. The subclass must
 * therefore be an inner or anonymous class nested, directly or through other inner classes, inside
 * an Activity. If no activity is found, or it is finishing, nothing is shown.
 */
package cn.evmeza.util.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.lang.reflect.Field;

import cn.evmeza.R;

/**
 * 提示有新版本，用户同意后调用 onDownloadApk()。
 * 构造时没有 Context：提示框显示在创建它的 Activity 上（子类是该 Activity 里的匿名类）。
 */
public abstract class NewVersionHelper {

	public NewVersionHelper() {
	}

	/**
	 * 用户点了“更新”
	 */
	protected abstract void onDownloadApk();

	public void promptNewVersion(String versionDescription) {
		Activity activity = findHostActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.update)
				.setMessage(versionDescription)
				.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onDownloadApk();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * 找到外部的 Activity 实例：沿匿名类持有的外部对象一层层往外找
	 */
	private Activity findHostActivity() {
		Object o = this;
		// Each step follows a field whose name starts with this$, Java's reference to an enclosing
		// instance. A static or top-level class has none, so the walk ends with null.
		while (o != null && !(o instanceof Activity)) {
			Object outer = null;
			for (Field f : o.getClass().getDeclaredFields()) {
				if (f.getName().startsWith("this$")) {
					try {
						f.setAccessible(true);
						outer = f.get(o);
					} catch (IllegalAccessException e) {
						// 读不到时当作没有外部对象
					}
				}
			}
			o = outer;
		}
		// Null when the chain ends before reaching an Activity.
		return (Activity) o;
	}
}
