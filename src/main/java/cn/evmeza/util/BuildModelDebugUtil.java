/*
 * Logs an error when building a model from a JSONObject fails, with a fixed tag, the target class
 * name and the throwable.
 */
package cn.evmeza.util;

import cn.evmeza.App;

import org.json.JSONObject;

/**
 * 将JSONObject的数据转换成model时，用于打印调试
 * 
 */

public class BuildModelDebugUtil {
	private static final String TAG = "Build model occur error";

	/**
	 * 构建Model的调试消息
	 * 
	 * @param targetClass
	 * @param jo
	 * @param throwable
	 * */
	public static void Debug(Class<?> targetClass, JSONObject jo,
			Throwable throwable) {
		App.Logger.e(TAG, targetClass.getName(),throwable);
	}
}
