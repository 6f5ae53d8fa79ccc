// Stand-in for the maker's behaviour-log SDK (com.allrun.behaviorlog): plain, records nothing remote.
package com.allrun.behaviorlog;

import android.util.Log;

/** 行为日志：只写本地 logcat，不向 RootUrl 发送 */
public class BehaviorLog {

	private static final String TAG = "BehaviorLog";

	public static android.content.Context Context;
	public static String RootUrl;

	/** 原 SDK 在此启动上报；这里不上报，无需启动 */
	public static void BeginLog() {
	}

	public static void Log(int userid, String username, String usertype, String sysname, String appver,
			int schoolid, int classid, String schoolname, String classname, String module, String remark) {
		Log.d(TAG, "user=" + userid + "(" + username + "," + usertype + ") school=" + schoolid + "(" + schoolname
				+ ") class=" + classid + "(" + classname + ") module=" + module + " app=" + appver + " sys="
				+ sysname + " remark=" + remark);
	}
}
