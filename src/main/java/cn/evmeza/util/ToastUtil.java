/*
 * Shows a short toast for a string resource. It must be called on a thread with a Looper, normally
 * the main thread.
 */
package cn.evmeza.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 短时提示。
 */
public class ToastUtil {

	public static void showShortToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
