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
	 * 找到外部的 Activity 实例（匿名子类持有的外部对象）
	 */
	private Activity findHostActivity() {
		for (Class<?> c = getClass(); c != null && c != NewVersionHelper.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Activity.class.isAssignableFrom(f.getType())) {
					try {
						f.setAccessible(true);
						Object o = f.get(this);
						if (o != null) {
							return (Activity) o;
						}
					} catch (Exception e) {
						// 读不到时继续找
					}
				}
			}
		}
		return null;
	}
}
