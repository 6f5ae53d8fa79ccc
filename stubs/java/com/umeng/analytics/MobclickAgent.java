// Stand-in for the Umeng analytics SDK (com.umeng.analytics): plain no-op, sends nothing.
package com.umeng.analytics;

import android.content.Context;

/** 统计 SDK 替身：所有调用都不做任何事 */
public class MobclickAgent {

	public static void onEvent(Context context, String eventId) {
	}

	public static void onPageStart(String pageName) {
	}

	public static void onPageEnd(String pageName) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
