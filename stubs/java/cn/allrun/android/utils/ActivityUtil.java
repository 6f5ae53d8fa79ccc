// Stand-in for the maker's shared library (cn.allrun): written from this app's callers.
package cn.allrun.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 启动界面，默认带从右向左的切换动画。
 * 动画资源按名字（anim/right_to_left、anim/none）从应用资源里查，查不到就不加动画。
 */
public class ActivityUtil {

	public static void startActivity(Context context, Intent intent) {
		startActivity(context, intent, true);
	}

	public static void startActivity(Context context, Intent intent, boolean anim) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		if (anim && context instanceof Activity) {
			overrideTransition((Activity) context);
		}
	}

	public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
		startActivityForResult(activity, intent, requestCode, true);
	}

	public static void startActivityForResult(Activity activity, Intent intent, int requestCode, boolean anim) {
		activity.startActivityForResult(intent, requestCode);
		if (anim) {
			overrideTransition(activity);
		}
	}

	private static void overrideTransition(Activity activity) {
		String pkg = activity.getPackageName();
		int enter = activity.getResources().getIdentifier("right_to_left", "anim", pkg);
		int exit = activity.getResources().getIdentifier("none", "anim", pkg);
		if (enter != 0 && exit != 0) {
			activity.overridePendingTransition(enter, exit);
		}
	}
}
