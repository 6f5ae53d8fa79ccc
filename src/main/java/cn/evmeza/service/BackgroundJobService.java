/*
 * Bound Android service that takes background posting jobs from clients and reports their outcome
 * as status-bar notifications and broadcasts limited to this app's package. Weibo, homework, care,
 * show-edu and personal-letter jobs go to the shared BackgroundJobTaskManager singleton, which
 * calls back into the inner BackgroundJobTaskCallback. Each callback picks a branch from the job's
 * target code, tags the result or a blank model with the job's cache id, notifies and broadcasts.
 * Book reviews and habit sign-ins skip the manager: they run in an EasyLocalTask whose background
 * step calls a biz method and whose post-execute step notifies and broadcasts. onCreate must run
 * before any submit or notify call, because it sets both managers.
 */
package cn.evmeza.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cn.allrun.model.AddedAttachment;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.GoodHabitBiz;
import cn.evmeza.api.biz.ReadBiz;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.model.Answer;
import cn.evmeza.model.CTResult;
import cn.evmeza.model.CareInfo;
import cn.evmeza.model.Comment;
import cn.evmeza.model.HomeWork;
import cn.evmeza.model.PLMessage;
import cn.evmeza.model.PersonalLetter;
import cn.evmeza.model.PersonalLetterStruct;
import cn.evmeza.model.ReadDynamic;
import cn.evmeza.model.ShowEdu;
import cn.evmeza.model.ShowEduReply;
import cn.evmeza.model.User;
import cn.evmeza.model.Weibo;
import cn.evmeza.service.job.BackgroundJobTaskManager;
import cn.evmeza.service.job.PersonalLetterBackgroundJob;
import cn.evmeza.service.job.PersonalLetterGroupBackgroundJob;
import cn.evmeza.service.job.PersonalLetterJobParam;
import cn.evmeza.service.job.WeiboBackgroundJob;
import cn.evmeza.service.job.WeiboJobParam;
import cn.evmeza.ui.growup.CareBackgroundJob;
import cn.evmeza.ui.homework.HomeWorkBackgroundJob;
import cn.evmeza.ui.homework.ShowEduBackgroundJob;
import cn.evmeza.ui.homework.ShowEduJobParam;

import java.util.List;

public class BackgroundJobService extends Service {
	// 微博
	public static final int NOTIFICATION_WEIBO_PUBLISH_OK = R.string.notification_weibo_send_ok;
	/**
	 * These constants are string resource ids that also serve as notification ids, so a later
	 * status with the same id replaces the one on screen. The publish OK and NG ids are reused by
	 * the homework, care and show-edu callbacks.
	 */
	public static final int NOTIFICATION_WEIBO_PUBLISH_NG = R.string.notification_weibo_send_ng;
	public static final int NOTIFICATION_WEIBO_COMMENTING = R.string.notification_weibo_commenting;
	public static final int NOTIFICATION_WEIBO_COMMENT_OK = R.string.notification_weibo_comment_ok;
	public static final int NOTIFICATION_WEIBO_COMMENT_NG = R.string.notification_weibo_comment_ng;
	public static final int NOTIFICATION_WEIBO_TRANSPONDING = R.string.notification_weibo_transponding;
	public static final int NOTIFICATION_WEIBO_TRANSPOND_OK = R.string.notification_weibo_transpond_ok;
	public static final int NOTIFICATION_WEIBO_TRANSPOND_NG = R.string.notification_weibo_transpond_ng;

	
	// 签到
	public static final int NOTIFICATION_HABITSIGNIN_SEND_OK = R.string.notification_habitsignin_send_ok;
	/**
	 * Like the weibo constants, each value is both the notification id and the resource id of its
	 * ticker text.
	 */
	public static final int NOTIFICATION_HABITSIGNIN_SEND_NG = R.string.notification_habitsignin_send_ng;

	/**
	 * Assigned in onCreate. Used by notifyBgJobStatus and by the canceller handler.
	 */
	private NotificationManager notificationManager;
	private BackgroundJobBinder binder = new BackgroundJobBinder();
	private static final String TAG = "-------------BackgroundJobService------------";
	/**
	 * The manager is a shared singleton. It is fetched and given this service's callback in
	 * onCreate.
	 */
	private BackgroundJobTaskManager backgroundJobTaskManager;
	/**
	 * Holds only one listener at a time and is null until a client sets it. While it is null,
	 * group-job results are dropped.
	 */
	private OnPersonalLetterGroupJobListener onPersonalLetterGroupJobListener;
	/**
	 * Set by clients. In onPersonalLetterJobOK target 1 it decides whether the extra open-list
	 * broadcast is sent.
	 */
	private boolean isPersonalLetterListActAlive;
	
	/**
	 * Returned from onBind so that a bound client can reach this service instance and call its
	 * submit and notify methods directly.
	 */
	public class BackgroundJobBinder extends Binder {
		public BackgroundJobService getBackgroundJobService() {
			return BackgroundJobService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		App.Logger.e(TAG, "onBind");
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		App.Logger.e(TAG, "onCreate");

		// init the job manager and the notification manager
		backgroundJobTaskManager = BackgroundJobTaskManager.getInstance();
		// Registers this service's callback, so the manager's results come back to the handlers in
		// BackgroundJobTaskCallback.
		backgroundJobTaskManager
				.setBackgroundJobTaskListener(new BackgroundJobTaskCallback());
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		App.Logger.e(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		App.Logger.e(TAG, "onRebind");
		super.onRebind(intent);
	}

	@Override
	public void onDestroy() {
		App.Logger.e(TAG, "onDestroy");
		super.onDestroy();
	}

	/**
	 * Throws on a null job; otherwise the job is queued in the manager and its outcome arrives in
	 * onWeiboJobOK or onWeiboJobNG.
	 */
	public void submitWeiboJob(WeiboBackgroundJob<BaseModel> job) {
		if (job == null) {
			throw new RuntimeException(
					"You have to specify a real backgound job");
		}
		backgroundJobTaskManager.submitWeiboJob(job);
	}

	public void submitHomeWorkJob(HomeWorkBackgroundJob<BaseModel> job) {
		if (job == null) {
			throw new RuntimeException(
					"You have to specify a real backgound job");
		}
		backgroundJobTaskManager.submitHomeWorkJob(job);
	}

	/**
	 * 书评发表
	 * 
	 * @param bookid
	 * @param reviews
	 * @param phoneJson
	 * @param fileJson
	 * @param readDynamic
	 */
	public void submitReadReview(final int bookid, final String reviews,
			final String phoneJson, final String fileJson,
			final ReadDynamic readDynamic) {
		// doInBackground returns null when the biz call throws. onPostExecute treats both null and
		// false as failure and true as success.
		new EasyLocalTask<Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// 新增书评
				Boolean phoneFlag = false, fileFlag = false;
				Boolean addBookCallBack = null;
				try {
					// The review is posted under the current user's default organisation id.
					User user = App.getCurrentUser();
					addBookCallBack = ReadBiz.AddBookReviews(
							user.getDefaultOrgId(), bookid, reviews, phoneJson,
							fileJson);
				} catch (Exception e) {
					e.printStackTrace();
					if (!phoneFlag) {
						Log.e("======= phoneFlage =======", "上传图片失败 phone 书评图片！！！！！");
					}
					if (!fileFlag) {
						Log.e("======= fileFlage =======", "上传图片失败 file 思维导图图片！！！！！");
					}
					if (phoneFlag && fileFlag) {
						Log.e("======= upload success =======", "上传图片成功！！！！！");
					}
				}
				return addBookCallBack;
			};

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result == null) {
					Log.e("ReadBookReviewAct.this", "书评添加失败!");
					// Both outcomes use notification id 1521, so whichever is shown last replaces
					// the earlier one. Each is cancelled 3500 ms later.
					notifyBgJobStatus(1521, "书评添加失败",
							true);
					sendBro(false, readDynamic);
				} else {
					if (result) {
						Log.e("ReadBookReviewAct.this", "书评添加成功!");
						notifyBgJobStatus(1521,
								"书评添加成功", true);
						sendBro(true, readDynamic);
					} else {
						Log.e("ReadBookReviewAct.this", "书评添加失败!");
						notifyBgJobStatus(1521,
								"书评添加失败", true);
						sendBro(false, readDynamic);
					}
				}
			}
		}.execute();
	}

	/**
	 * 习惯签到
	 * 
	 * @param insistId
	 * @param content
	 * @param picJson
	 */
	public void submitHabitSignIn(final int insistId, final String content,
			final String picJson) {
		// Same pattern as the review task: null from an exception, or false, leads to the NG
		// notification and the sendng broadcast.
		new EasyLocalTask<Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean addSignInCallBack = null;
				try {
					addSignInCallBack = GoodHabitBiz.habitSignIn(insistId,
							content, picJson);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return addSignInCallBack;
			};

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result == null) {
					Log.e("ReadBookReviewAct.this", "签到失败!");
					notifyBgJobStatus(NOTIFICATION_HABITSIGNIN_SEND_NG,
							getString(NOTIFICATION_HABITSIGNIN_SEND_NG), true);
					sendHabitSignin(false);
				} else {
					if (result) {
						Log.e("ReadBookReviewAct.this", "签到成功!");
						notifyBgJobStatus(NOTIFICATION_HABITSIGNIN_SEND_OK,
								getString(NOTIFICATION_HABITSIGNIN_SEND_OK),
								true);
						sendHabitSignin(true);
					} else {
						Log.e("ReadBookReviewAct.this", "签到失败!");
						notifyBgJobStatus(NOTIFICATION_HABITSIGNIN_SEND_NG,
								getString(NOTIFICATION_HABITSIGNIN_SEND_NG),
								true);
						sendHabitSignin(false);
					}
				}
			}
		}.execute();
	}

	/**
	 * 书评发送状态广播
	 * 
	 * @param flag
	 * @param tempRD
	 */
	private void sendBro(boolean flag, ReadDynamic tempRD) {
		// Receivers get the ReadDynamic under the "readDynamic" extra. The action, sendok or
		// sendng, tells them the outcome.
		Intent readDynamicSendState = new Intent();
		readDynamicSendState.putExtra("readDynamic", tempRD);
		if (flag) {
			readDynamicSendState
					.setAction("evmeza.action.refresh.dynamic.sendok");
		} else {
			readDynamicSendState
					.setAction("evmeza.action.refresh.dynamic.sendng");
		}
		sendAppBroadcast(readDynamicSendState);
	}

	/**
	 * 习惯签到发送广播
	 * 
	 * @param flag
	 */
	private void sendHabitSignin(boolean flag) {
		Intent habitSigninSendState = new Intent();
		if (flag) {
			habitSigninSendState
					.setAction("evmeza.action.refresh.habitsignin.sendok");
		} else {
			habitSigninSendState
					.setAction("evmeza.action.refresh.habitsignin.sendng");
		}
		sendAppBroadcast(habitSigninSendState);
	}

	/**
	 * 发送仅限本应用接收的广播
	 * 
	 * @param intent
	 */
	private void sendAppBroadcast(Intent intent) {
		// Setting the package limits delivery to receivers inside this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * 生成图片的jsonString
	 * 
	 * @param addedAttachments
	 * @throws Exception
	 */
	private String genPicJosnStr(List<AddedAttachment> addedAttachments)
			throws Exception {
		// A null or empty list gives "[]". Otherwise each item's JSON is appended with a trailing
		// comma, and the last comma is then replaced by "]". For two items {a} and {b}, the loop
		// builds "[{a},{b}," and the cut gives "[{a},{b}]".
		if (addedAttachments == null || addedAttachments.size() == 0) {
			return "[]";
		}
		String picStr = "[";
		for (AddedAttachment item : addedAttachments) {
			picStr += item.getJsonString() + ",";
		}
		picStr = picStr.subSequence(0, picStr.length() - 1) + "]";
		return picStr;
	}

	/**
	 * 成长记录作业
	 * 
	 * @param job
	 */
	public void submitCareJob(CareBackgroundJob<BaseModel> job) {
		if (job == null) {
			throw new RuntimeException(
					"You have to specify a real backgound job");
		}
		backgroundJobTaskManager.submitCareJob(job);
	}

	public void submitShowEduJob(ShowEduBackgroundJob<BaseModel> job) {
		if (job == null) {
			throw new RuntimeException(
					"You have to specify a real backgound job");
		}
		backgroundJobTaskManager.submitShowEduJob(job);
	}

	public void submitPersonalLetterJob(PersonalLetterBackgroundJob<BaseModel> job) {
		if (job == null) {
			throw new RuntimeException(
					"You have to specify a real backgound job");
		}
		backgroundJobTaskManager.submitPersonalLetterJob(job);
	}
	
	public void submitPersonalLetterGroupJob(PersonalLetterGroupBackgroundJob<BaseModel> job) {
		if (job == null) {
			throw new RuntimeException(
					"You have to specify a real backgound job");
		}
		backgroundJobTaskManager.submitPersonalLetterGroupJob(job);
	}
	
	public boolean isPersonalLetterListActAlive() {
		return isPersonalLetterListActAlive;
	}

	public void setPersonalLetterListActAlive(boolean isPersonalLetterListActAlive) {
		this.isPersonalLetterListActAlive = isPersonalLetterListActAlive;
	}

	@SuppressLint("HandlerLeak")
	private Handler bgJobNotificationCanceller = new Handler() {
		public void handleMessage(Message msg) {
			int notificationId = msg.what;
			notificationManager.cancel(notificationId);
		}
	};

	/**
	 * Builds a notification with the app icon, the app name as title and tickerText as both ticker
	 * and body. Its content intent is a bare ACTION_VIEW activity intent. With cancelDelayed, a
	 * cancel for the same id is queued for 3500 ms later.
	 */
	public void notifyBgJobStatus(int notificationId, String tickerText,
			boolean cancelDelayed) {
		Notification notification = new Notification(R.drawable.ic_launcher,
				tickerText, System.currentTimeMillis());
		notification.setLatestEventInfo(this, getString(R.string.app_name),
				tickerText, null);
		// The cancel is queued before notify runs, but the 3.5 s delay means it takes effect after
		// the notification is shown.
		if (cancelDelayed) {
			bgJobNotificationCanceller.sendEmptyMessageDelayed(notificationId,
					3500);
		}
		notification.contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(Intent.ACTION_VIEW), 0);
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Without cancelDelayed the notification stays until clearBgJobStatusNotification is called.
	 */
	public void notifyBgJobStatus(int notificationId, String tickerText) {
		notifyBgJobStatus(notificationId, tickerText, false);
	}

	/**
	 * Resolves the ticker text from a string resource and then delegates to the String overload.
	 */
	public void notifyBgJobStatus(int notificationId, int tickerTextResId,
			boolean cancelDelayed) {
		notifyBgJobStatus(notificationId, getString(tickerTextResId),
				cancelDelayed);
	}

	public void notifyBgJobStatus(int notificationId, int tickerTextResId) {
		notifyBgJobStatus(notificationId, getString(tickerTextResId), false);
	}

	/**
	 * The cancel goes through the handler, so it runs on the handler's looper thread rather than
	 * on the caller's thread.
	 */
	public void clearBgJobStatusNotification(int notificationId) {
		bgJobNotificationCanceller.sendEmptyMessage(notificationId);
	}

	/**
	 * Queues a cancel for notificationId after delayMillis.
	 */
	public void clearBgJobStatusNotification(int notificationId, long delayMillis) {
		bgJobNotificationCanceller.sendEmptyMessageDelayed(notificationId, delayMillis);
	}

	public void setOnPersonalLetterGroupJobListener(
			OnPersonalLetterGroupJobListener onPersonalLetterGroupJobListener) {
		this.onPersonalLetterGroupJobListener = onPersonalLetterGroupJobListener;
	}

	/**
	 * Each handler chooses its branch from job.getJobTarget(). A target code without a matching
	 * case produces no notification and no broadcast.
	 */
	public class BackgroundJobTaskCallback implements
			BackgroundJobTaskManager.IBackgroundJobTaskListener {
		@Override
		public void onWeiboJobOK(WeiboBackgroundJob<BaseModel> job) {
			// The param is cast for every target, but its cacheId is used only in target 3. The
			// other branches take the cache id from the job itself.
			WeiboJobParam param = (WeiboJobParam) job.getParam();
			int cacheId = param.getCacheId();
			// Targets 1, 2, 5 and 6 share the common-weibo broadcast, 7 and 8 use the group-weibo
			// broadcast, and 3 and 4 send the update.ctresult action.
			switch (job.getJobTarget()) {
			case 1:
			case 2:
			case 5:
			case 6: {
				notifyBgJobStatus(NOTIFICATION_WEIBO_PUBLISH_OK,
						getString(NOTIFICATION_WEIBO_PUBLISH_OK), true);
				// The server result is stamped with the job's cache id so that receivers can match
				// it to the locally cached entry.
				Weibo weibo = (Weibo) job.getResult();
				weibo.setCacheId(job.getCacheId());

				Intent intent = new Intent(
						"evmeza.action.create.common.weibo.ok");
				intent.putExtra("model", weibo);
				sendAppBroadcast(intent);
				break;
			}

			case 3: { // 转发微博
				CTResult ctresult = (CTResult) job.getResult();
				Comment comment = ctresult.getComment();
				Weibo transWeibo = ctresult.getWeibo();
				Weibo operatedWeibo = param.getOperatedWeibo();

				Intent i = new Intent("evmeza.action.update.ctresult");
				i.putExtra("operated_weibo_id",
						operatedWeibo.getWeiboId());
				// The returned comment or forwarded weibo is attached only if the param held a
				// cached copy of that item. When attached, it takes the param's cache id.
				if (param.getCacheComment() != null) {
					comment.setCacheId(cacheId);
					i.putExtra("comment", comment);
				}
				if (param.getCacheTransWeibo() != null) {
					transWeibo.setCacheId(cacheId);
					i.putExtra("weibo", transWeibo);
				}
				sendAppBroadcast(i);

				notifyBgJobStatus(NOTIFICATION_WEIBO_TRANSPOND_OK,
						getString(NOTIFICATION_WEIBO_TRANSPOND_OK), true);
				break;
			}

			case 4: { // 评论微博
				// The comment-success broadcast carries no extras. Only the comment-OK
				// notification tells what happened.
				Intent i = new Intent("evmeza.action.update.ctresult");
				sendAppBroadcast(i);

				notifyBgJobStatus(NOTIFICATION_WEIBO_COMMENT_OK,
						getString(NOTIFICATION_WEIBO_COMMENT_OK), true);
				break;
			}
			case 7:
			case 8: {
				notifyBgJobStatus(NOTIFICATION_WEIBO_PUBLISH_OK,
						getString(NOTIFICATION_WEIBO_PUBLISH_OK), true);
				Weibo w = (Weibo) job.getResult();
				w.setCacheId(job.getCacheId());

				Intent i = new Intent("evmeza.action.create.group.weibo.ok");
				i.putExtra("model", w);
				sendAppBroadcast(i);
				break;
			}
			default:
				break;
			}
		}

		@Override
		public void onWeiboJobNG(WeiboBackgroundJob<BaseModel> job) {
			Intent intent;
			switch (job.getJobTarget()) {
			case 1:
			case 2:
			case 5:
			case 6: {
				notifyBgJobStatus(NOTIFICATION_WEIBO_PUBLISH_NG,
						getString(NOTIFICATION_WEIBO_PUBLISH_NG), true);
				// On failure there is no server result, so a blank Weibo carrying only the cache
				// id tells receivers which cached entry failed.
				Weibo weibo = new Weibo();
				weibo.setCacheId(job.getCacheId());

				Intent intent1 = new Intent("evmeza.action.create.common.weibo.ng");
				intent1.putExtra("model", weibo);
				sendAppBroadcast(intent1);
				break;
			}

			case 3: { // 转发微博
				// Two broadcasts go out: one re-sends the operated weibo under the model extra,
				// the other lists the cached comment and forwarded weibo to remove.
				Intent i = new Intent("evmeza.action.updated.one.weibo");
				Intent i2 = new Intent("evmeza.action.remove.ctresult");
				WeiboJobParam param = (WeiboJobParam) job.getParam();
				Comment comment = param.getCacheComment();
				Weibo transWeibo = param.getCacheTransWeibo();
				Weibo operatedWeibo = param.getOperatedWeibo();

				i2.putExtra("operated_weibo_id",
						operatedWeibo.getWeiboId());
				i2.putExtra("weibo", transWeibo);
				if (comment != null) {
					i2.putExtra("comment", comment);
				}
				if (transWeibo != null) {
					i2.putExtra("weibo", transWeibo);
				}

				i.putExtra("model", operatedWeibo);
				sendAppBroadcast(i);
				sendAppBroadcast(i2);

				notifyBgJobStatus(NOTIFICATION_WEIBO_TRANSPOND_NG,
						getString(NOTIFICATION_WEIBO_TRANSPOND_NG), true);
				break;
			}

			case 4: { // 评论微博
				Intent i = new Intent("evmeza.action.updated.one.weibo");
				Intent i2 = new Intent("evmeza.action.remove.ctresult");
				WeiboJobParam param = (WeiboJobParam) job.getParam();
				Comment comment = param.getCacheComment();
				Weibo transWeibo = param.getCacheTransWeibo();
				Weibo operatedWeibo = param.getOperatedWeibo();

				i2.putExtra("operated_weibo_id",
						operatedWeibo.getWeiboId());
				if (comment != null) {
					i2.putExtra("comment", comment);
					// Each cached item being removed lowers the matching count on the operated
					// weibo by one, for example a comment count of 5 becomes 4. The adjusted weibo
					// is then sent under the model extra.
					operatedWeibo.setComment(operatedWeibo.getComment() - 1); // 评论数自减1
				}

				if (transWeibo != null) {
					i2.putExtra("weibo", transWeibo);
					operatedWeibo
							.setTranspondCount(operatedWeibo.getTranspondCount() - 1);
				}
				i.putExtra("model", operatedWeibo);
				sendAppBroadcast(i);
				sendAppBroadcast(i2);

				notifyBgJobStatus(NOTIFICATION_WEIBO_COMMENT_NG,
						getString(NOTIFICATION_WEIBO_COMMENT_NG), true);
				break;
			}
			case 7:
			case 8: {
				notifyBgJobStatus(NOTIFICATION_WEIBO_PUBLISH_NG,
						getString(NOTIFICATION_WEIBO_PUBLISH_NG), true);
				Weibo w = new Weibo();
				w.setCacheId(job.getCacheId());

				intent = new Intent("evmeza.action.create.group.weibo.ng");
				intent.putExtra("model", w);
				sendAppBroadcast(intent);
				break;
			}
			default:
				break;
			}
		}

		@Override
		public void onPersonalLetterJobOK(
				PersonalLetterBackgroundJob<BaseModel> job) {
			PersonalLetterJobParam param = (PersonalLetterJobParam) job
					.getParam();
			PersonalLetter pl = null;
			PLMessage plGroup = null;
			// Target 1's result is a struct: the group id is broadcast to the cache action, and
			// the open action is also sent while the list activity is flagged alive. Target 2's
			// result is the letter, with the group taken from the param. For any other target both
			// stay null and the send_ok broadcast carries nulls.
			switch (job.getJobTarget()) {
			case 1:
				PersonalLetterStruct pls = (PersonalLetterStruct) job.getResult();
				pl = pls.getPersonalLetter();
				plGroup = pls.getPLMessage();
				Intent intent11 = new Intent("action.add.one.plmem.to.chche");
				intent11.putExtra("id", plGroup.getGroupId());
				sendAppBroadcast(intent11);
				if (isPersonalLetterListActAlive) {
					Intent i = new Intent("action.on.open.pl.act");
					i.putExtra("list_id", plGroup.getGroupId());
					sendAppBroadcast(i);
				}
				
				break;
			case 2:
				pl = (PersonalLetter) job.getResult();
				plGroup = param.getPlGroup();
				break;
			}
			Intent intent = new Intent(
					"evmeza.action.personal_letter_send_ok");
			intent.putExtra("personal_letter", pl);
			intent.putExtra("pl_group", plGroup);
			sendAppBroadcast(intent);
		}

		@Override
		public void onPersonalLetterJobNG(
				PersonalLetterBackgroundJob<BaseModel> job) {
			PersonalLetterJobParam param = (PersonalLetterJobParam) job
					.getParam();
			// On failure the letter and group stored in the param are broadcast back so receivers
			// can identify the message that was not sent.
			PersonalLetter pl = param.getPl();
			PLMessage plGroup = param.getPlGroup();
			Intent intent = new Intent(
					"evmeza.action.personal_letter_send_ng");
			intent.putExtra("personal_letter", pl);
			intent.putExtra("pl_group", plGroup);
			sendAppBroadcast(intent);
		}
		
		@Override
		public void onPersonalLetterGroupJobOK(
				PersonalLetterGroupBackgroundJob<BaseModel> job) {
			// Group-job results are only forwarded to the single registered listener; nothing else
			// is notified.
			if (onPersonalLetterGroupJobListener != null) {
				onPersonalLetterGroupJobListener.onPersonalLetterGroupJobOK(job);
			}
		}
		
		@Override
		public void onPersonalLetterGroupJobNG(
				PersonalLetterGroupBackgroundJob<BaseModel> job) {
			if (onPersonalLetterGroupJobListener != null) {
				onPersonalLetterGroupJobListener.onPersonalLetterGroupJobNG(job);
			}
		}

		@Override
		public void onHomeWorkJobOK(HomeWorkBackgroundJob<BaseModel> job) {
			// Only targets 1 (homework) and 2 (answer) are handled. Both reuse the weibo publish
			// notification id and text.
			switch (job.getJobTarget()) {
			case 1: {
				notifyBgJobStatus(NOTIFICATION_WEIBO_PUBLISH_OK,
						getString(NOTIFICATION_WEIBO_PUBLISH_OK), true);
				HomeWork homeWork = (HomeWork) job.getResult();
				homeWork.setCacheId(job.getCacheId());

				Intent intent = new Intent("evmeza.action.create.common.homework.ok");
				intent.putExtra("model", homeWork);
				sendAppBroadcast(intent);
				break;
			}
			case 2: { // 作业回答
				notifyBgJobStatus(NOTIFICATION_WEIBO_PUBLISH_OK,
						getString(NOTIFICATION_WEIBO_PUBLISH_OK), true);
				Answer answer = (Answer) job.getResult();
				answer.setCacheId(job.getCacheId());
				Intent i = new Intent("evmeza.action.create.common.answer.ok");
				i.putExtra("model", answer);
				sendAppBroadcast(i);
				break;
			}
			}
		}

		@Override
		public void onHomeWorkJobNG(HomeWorkBackgroundJob<BaseModel> job) {
			switch (job.getJobTarget()) {
			case 1: {
				notifyBgJobStatus(NOTIFICATION_WEIBO_PUBLISH_NG,
						getString(NOTIFICATION_WEIBO_PUBLISH_NG), true);
				// A blank HomeWork carrying only the cache id is enough for receivers to find the
				// failed entry.
				HomeWork homeWork = new HomeWork();
				homeWork.setCacheId(job.getCacheId());
				Intent intent = new Intent("evmeza.action.create.common.homework.ng");
				intent.putExtra("model", homeWork);
				sendAppBroadcast(intent);
				break;
			}
			case 2: { // 作业回答
				notifyBgJobStatus(NOTIFICATION_WEIBO_PUBLISH_NG,
						getString(NOTIFICATION_WEIBO_PUBLISH_NG), true);
				Answer h = new Answer();
				h.setCacheId(job.getCacheId());
				Intent i = new Intent("evmeza.action.create.common.answer.ng");
				i.putExtra("model", h);
				sendAppBroadcast(i);
				break;
			}
			}
		}

		@Override
		public void onCareJobOK(CareBackgroundJob<BaseModel> job) {
			// Only target 1 is handled. The result is tagged with the job's cache id before
			// broadcasting.
			switch (job.getJobTarget()) {
			case 1:
				notifyBgJobStatus(NOTIFICATION_WEIBO_PUBLISH_OK,
						getString(NOTIFICATION_WEIBO_PUBLISH_OK), true);
				CareInfo careInfo = (CareInfo) job.getResult();
				careInfo.setCacheId(job.getCacheId());
				Intent intent = new Intent(
						"evmeza.action.create.common.care.ok");
				intent.putExtra("model", careInfo);
				sendAppBroadcast(intent);
				break;
			}
		}

		@Override
		public void onCareJobNG(CareBackgroundJob<BaseModel> job) {
			switch (job.getJobTarget()) {
			case 1:
				notifyBgJobStatus(NOTIFICATION_WEIBO_PUBLISH_NG,
						getString(NOTIFICATION_WEIBO_PUBLISH_NG), true);
				// On failure a blank CareInfo with the job's cache id stands for the entry that
				// was not saved.
				CareInfo careInfo = new CareInfo();
				careInfo.setCacheId(job.getCacheId());
				Intent intent = new Intent("evmeza.action.create.common.care.ng");
				intent.putExtra("model", careInfo);
				sendAppBroadcast(intent);
				break;
			}
		}

		@Override
		public void onShowEduJobOK(ShowEduBackgroundJob<BaseModel> job) {
			switch (job.getJobTarget()) {
			case 1:
				notifyBgJobStatus(NOTIFICATION_WEIBO_PUBLISH_OK,
						getString(NOTIFICATION_WEIBO_PUBLISH_OK), true);
				ShowEdu showEdu = (ShowEdu) job.getResult();
				showEdu.setCacheId(job.getCacheId());
				Intent intent = new Intent(
						"evmeza.action.create.common.showedu.ok");
				intent.putExtra("model", showEdu);
				sendAppBroadcast(intent);
				break;

			case 2:
				notifyBgJobStatus(NOTIFICATION_WEIBO_PUBLISH_OK,
						getString(NOTIFICATION_WEIBO_PUBLISH_OK), true);
				ShowEduReply showEduReply = (ShowEduReply) job.getResult();
				showEduReply.setCacheId(job.getCacheId());
				
				ShowEduJobParam param = (ShowEduJobParam) job.getParam();
				// The reply is given the operated ShowEdu from the param before broadcasting, so
				// receivers get both the reply and the item it belongs to.
				showEduReply.setShowEdu(param.getOperatedShowEdu());
				
				Intent i = new Intent(
						"evmeza.action.create.common.showedureply.ok");
				i.putExtra("model", showEduReply);
				sendAppBroadcast(i);
				break;
			}
		}

		@Override
		public void onShowEduJobNG(ShowEduBackgroundJob<BaseModel> job) {
			switch (job.getJobTarget()) {
			case 1:
				notifyBgJobStatus(NOTIFICATION_WEIBO_PUBLISH_NG,
						getString(NOTIFICATION_WEIBO_PUBLISH_NG), true);
				ShowEdu showEdu = new ShowEdu();
				showEdu.setCacheId(job.getCacheId());
				Intent intent = new Intent(
						"evmeza.action.create.common.showedu.ng");
				intent.putExtra("model", showEdu);
				sendAppBroadcast(intent);
				break;

			case 2:
				notifyBgJobStatus(NOTIFICATION_WEIBO_PUBLISH_NG,
						getString(NOTIFICATION_WEIBO_PUBLISH_NG), true);
				// On failure, for both targets, a blank model with the job's cache id is broadcast
				// under the matching ng action.
				ShowEduReply h = new ShowEduReply();
				h.setCacheId(job.getCacheId());
				Intent i = new Intent(
						"evmeza.action.create.common.showedureply.ng");
				i.putExtra("model", h);
				sendAppBroadcast(i);
				break;
			}
		}

	}
	
	/**
	 * Implemented by a client and registered through setOnPersonalLetterGroupJobListener. Its
	 * methods receive the finished group job unchanged.
	 */
	public interface OnPersonalLetterGroupJobListener {
		void onPersonalLetterGroupJobOK(
				PersonalLetterGroupBackgroundJob<BaseModel> job);

		void onPersonalLetterGroupJobNG(
				PersonalLetterGroupBackgroundJob<BaseModel> job);
	}

}
