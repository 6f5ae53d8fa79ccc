/*
 * Holds process-wide state: the Application instance captured in attachBaseContext, a session
 * restored in onCreate before any screen, a module category id, an AppExtend holder, and toast and
 * log helpers. Static getters such as getCurrentUser reach the session through the stored
 * instance, so they only work after onCreate has run. exit clears the in-memory session and
 * replaces the extension holder but keeps the process alive.
 */
package cn.evmeza;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import cn.evmeza.model.Charge;
import cn.evmeza.model.User;

public class App extends Application {

	private static App instance;

	public static int screenWidth;
	public static int screenHeight;

	/** 图书分类，key 从 1 开始 */
	public static Map<Integer, String> bookCa = new HashMap<Integer, String>();

	private static String moduleCategoryId;

	private static AppExtend appExtend = new AppExtend();

	private AppSession appSession;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Assigned at the earliest point the Application has a base context, so getAppContext
		// returns non-null from here on.
		instance = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 第一个界面之前恢复登录用户和token
		appSession = new AppSession(this);
		// Runs synchronously in onCreate; until it finishes, or when no logged-in user is stored,
		// getCurrentUser returns null.
		appSession.restore();
	}

	public static Context getAppContext() {
		return instance;
	}

	public AppSession getAppSession() {
		return appSession;
	}

	public static User getCurrentUser() {
		// Reads the session through instance, so it needs onCreate to have run first; a null
		// result means no user is logged in.
		return instance.appSession.getCurrentUser();
	}

	public static String getModuleCategoryId() {
		return moduleCategoryId;
	}

	public static void setModuleCategoryId(String categoryId) {
		moduleCategoryId = categoryId;
	}

	public static AppExtend AppExtend() {
		return appExtend;
	}

	/** 退出登录后调用：只清内存中的状态，不结束进程和登录界面 */
	public static void exit() {
		instance.appSession.logout();
		moduleCategoryId = null;
		// A new AppExtend resets charge and careCompareValue to their defaults (careCompareValue
		// 0); references obtained earlier still point at the old holder.
		appExtend = new AppExtend();
	}

	/** 全局扩展信息：收费状态、关爱对比值 */
	public static class AppExtend {
		private Charge charge = new Charge();
		private int careCompareValue;

		public Charge getCharge() {
			return charge;
		}

		public int getCareCompareValue() {
			return careCompareValue;
		}

		public void setCareCompareValue(int careCompareValue) {
			this.careCompareValue = careCompareValue;
		}
	}

	public static class Logger {
		private static final String TAG = "evmeza";

		public static void t(Context context, int resId) {
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
		}

		public static void t(Context context, String msg) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}

		public static void d(String tag, String msg) {
			// All output goes under one fixed tag with the caller's tag folded into the message,
			// e.g. d("Main", "ok") logs "Main: ok" under evmeza.
			Log.d(TAG, tag + ": " + msg);
		}

		public static void e(String tag, String msg) {
			Log.e(TAG, tag + ": " + msg);
		}

		public static void e(String tag, String msg, Throwable t) {
			Log.e(TAG, tag + ": " + msg, t);
		}
	}
}
