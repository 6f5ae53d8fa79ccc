/*
 * Helpers for push handling: checking whether another app's activity is in front, binding the push
 * client ID on a background task, building a combined message summary, and posting it as a
 * status-bar notification. Per-type counts and summary lines live in static fields, so one summary
 * text can cover every message since the last reset(). showNotification always posts under one
 * fixed ID, so each post replaces the previous one rather than stacking.
 */
package cn.evmeza.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.UserBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.ui.MainAct;

import java.util.List;

public class GexinPushReceiver extends BroadcastReceiver {

	/**
	 * Every showNotification call reuses this ID, so a new post replaces the earlier notification
	 * instead of adding another.
	 */
	public final static int CYSQ_NOTIFICATION_ID = 8798392;

	NotificationManager notificationManager;

	/**
	 * Set to false when a bind starts and to true only in the success callback, so it stays false
	 * while the request runs and after any failure.
	 */
	protected boolean bindSuccess;

	/**
	 * The counts and lines are static, so they carry over between receiver instances until reset()
	 * clears them.
	 */
	private static int plNum;
	private static int orgNum;
	private static int groupNum;

	private static String plContent;
	private static String orgContent;
	private static String groupContent;

	public GexinPushReceiver() {
		this.notificationManager = (NotificationManager) App.getAppContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Looks only at the most recent task and returns true when its top activity belongs to a
	 * different package; an empty task list gives false.
	 */
	public static boolean isApplicationBroughtToBackground(final Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

	}

	private void bindClientID(String clientId) {
		this.bindSuccess = false;
		new BizDataAsyncTask<Boolean>() {
			@Override
			protected Boolean doExecute() throws ZYException, BizFailure {
				UserBiz.bindClientForPush(clientId, 0);
				return true;
			}

			@Override
			protected void onExecuteSucceeded(Boolean bRet) {
				bindSuccess = true;
			}
		}.execute();
	}

	/**
	 * Types 1, 2 and 3 update the org, group and pl state. The first message of a type shows its
	 * own text plus ";", and later ones show a count with a localized suffix. Example after reset:
	 * type 1 "A" gives "A;". Then type 3 "B" gives "B;\r\nA;". Another type 1 turns the org line
	 * into "2" plus its suffix. Other type values change nothing and only rebuild the text.
	 */
	private String genNotificationContent(int pushMsgType, String content) {
		String ret = "";
		switch(pushMsgType) {
		case 1:
			if(orgNum == 0) {
				orgContent = content + ";";
				orgNum++;
			} else {
				orgNum++;
				orgContent = String.valueOf(orgNum) + App.getAppContext().getString(R.string.notification_info_org);
			}
			break;
		case 2:
			if(groupNum == 0) {
				groupContent = content + ";";
				groupNum++;
			} else {
				groupNum++;
				groupContent = String.valueOf(groupNum) + App.getAppContext().getString(R.string.notification_info_group);
			}
			break;
		case 3:
			if(plNum == 0) {
				plContent = content + ";";
				plNum++;
			} else {
				plNum++;
				plContent = String.valueOf(plNum) + App.getAppContext().getString(R.string.notification_info_plmsg);
			}
		}

		// Lines are joined in the fixed order pl, org, group, whatever order the messages arrived
		// in.
		if(plContent != null){
			ret += plContent;
		}
		if(orgContent != null){
			if(plContent != null){
				ret += "\r\n" + orgContent;
			} else {
				ret += orgContent;
			}
		}
		if(groupContent != null){
			// A separator goes in only when an earlier line exists, so the text never starts with
			// a line break.
			if(plContent == null && orgContent == null){
				ret += groupContent;
			} else {
				ret += "\r\n" + groupContent;
			}
		}
		return ret;
	}

	private void showNotification(String msg) {
		Notification notification = new Notification(R.drawable.notification_icon,
				App.getAppContext().getString(R.string.app_name), System.currentTimeMillis());

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.sound = Uri.parse("assets://notification_ring.mp3");
		CharSequence contentTitle = App.getAppContext().getString(R.string.app_name);

		Intent notificationIntent = new Intent(App.getAppContext(), MainAct.class);
		notificationIntent.putExtra("show_msg_fragment", true);

		// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new extras, so a
		// tap opens MainAct with show_msg_fragment set.
		PendingIntent contentItent = PendingIntent.getActivity(App.getAppContext(), 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(App.getAppContext(), contentTitle, msg, contentItent);

		notificationManager.notify(CYSQ_NOTIFICATION_ID, notification);
	}

	/**
	 * After this, the next message of each type again shows its own text rather than a count.
	 */
	public static void reset() {
		plNum = 0;
		orgNum = 0;
		groupNum = 0;

		plContent = null;
		orgContent = null;
		groupContent = null;
	}
}
