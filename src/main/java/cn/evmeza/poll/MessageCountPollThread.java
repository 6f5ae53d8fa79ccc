package cn.evmeza.poll;

import android.content.Context;
import android.content.Intent;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.api.biz.UserBiz;
import cn.evmeza.local.data.WeiboActivitySqlHelper;
import cn.evmeza.local.data.WeiboHomeworkSqlHelper;
import cn.evmeza.local.data.WeiboInformationSqlHelper;
import cn.evmeza.local.data.WeiboNoticeSqlHelper;
import cn.evmeza.model.BaseMessage;
import cn.evmeza.model.NewMessageCount;
import cn.evmeza.model.Organization;
import cn.evmeza.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 新消息轮询线程（单例）。每隔 interval 毫秒向服务器取一次：
 * UserApi/countRoll：各机构各类新消息的未读数（newMessageList）；
 * UserApi/countNew：当前机构首页四类比本地最新一条新的条数（NewMessageCount）和 book_show。
 * 取到后发广播 evmeza.action.new.message.count.changed（newMessageList、homeWorkCount、book_show）
 * 和 evmeza.action.message.count.changed（msgCount：消息页的学校新闻、通知、活动未读数）。
 */
public class MessageCountPollThread extends Thread {

	public static final String ACTION_NEW_MESSAGE_COUNT_CHANGED = "evmeza.action.new.message.count.changed";
	public static final String ACTION_MESSAGE_COUNT_CHANGED = "evmeza.action.message.count.changed";
	public static final int DEFAULT_INTERVAL = 30 * 1000;

	// 首页四个分类的 cate_id
	private static final int CATE_INFORMATION = 1;
	private static final int CATE_NOTICE = 2;
	private static final int CATE_HOMEWORK = 3;
	private static final int CATE_ACTIVITY = 4;

	private static MessageCountPollThread instance;

	private final Context context;
	private final int interval;
	private final Object lock = new Object();
	private volatile boolean cancelled = false;
	private boolean immediately = false;

	private final NewMessageCount newMessageCount = new NewMessageCount();
	private volatile List<BaseMessage> newMessageList = new ArrayList<BaseMessage>();
	private volatile int bookShow = 0;

	private MessageCountPollThread(Context context, int interval) {
		super("MessageCountPollThread");
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.interval = interval > 0 ? interval : DEFAULT_INTERVAL;
		setDaemon(true);
	}

	/**
	 * 取得轮询线程，没有（或上一个已结束）时新建一个，由调用方 start()
	 */
	public static synchronized MessageCountPollThread getInstance(Context context, int interval) {
		if (instance == null || instance.cancelled || instance.getState() == State.TERMINATED) {
			instance = new MessageCountPollThread(context, interval);
		}
		return instance;
	}

	/**
	 * 取得轮询线程；还没有时以应用 Context 和默认间隔新建（不启动）
	 */
	public static synchronized MessageCountPollThread getInstance() {
		if (instance == null) {
			instance = new MessageCountPollThread(App.getAppContext(), DEFAULT_INTERVAL);
		}
		return instance;
	}

	@Override
	public void run() {
		while (!cancelled) {
			try {
				poll();
			} catch (RuntimeException e) {
				// 一次轮询出错不结束线程
				App.Logger.e("MessageCountPollThread", "poll exception", e);
			}
			synchronized (lock) {
				if (cancelled) {
					break;
				}
				if (!immediately) {
					try {
						lock.wait(interval);
					} catch (InterruptedException e) {
						// 被 destroy 唤醒时由循环条件退出
					}
				}
				immediately = false;
			}
		}
	}

	/**
	 * 不等间隔，马上再取一次
	 */
	public void executeImmediately() {
		synchronized (lock) {
			immediately = true;
			lock.notifyAll();
		}
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
		if (cancelled) {
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}

	/**
	 * 结束轮询并放弃单例（Android 的 Thread.destroy 会抛异常，这里覆盖它；
	 * 新的 JDK 没有该方法，所以不加 @Override）
	 */
	public void destroy() {
		setCancelled(true);
		interrupt();
		synchronized (MessageCountPollThread.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	public NewMessageCount getNewMessageCount() {
		return newMessageCount;
	}

	public List<BaseMessage> getNewMessageList() {
		return newMessageList;
	}

	/**
	 * 取一次计数并广播。未登录时不取；请求失败只记日志，下次再取。
	 */
	private void poll() {
		User user = App.getCurrentUser();
		if (user == null) {
			return;
		}
		int uid = user.getId();
		int orgId = user.getDefaultOrgId();
		Organization org = user.getDefaultOrganization();
		int schoolId = org == null ? 0 : org.getSchoolId();

		try {
			newMessageList = UserBiz.countRoll(uid, schoolId);
		} catch (BizFailure e) {
			App.Logger.e("MessageCountPollThread", "countRoll failure: " + e.getMessage());
		} catch (ZYException e) {
			App.Logger.e("MessageCountPollThread", "countRoll exception", e);
		} catch (RuntimeException e) {
			App.Logger.e("MessageCountPollThread", "countRoll exception", e);
		}

		if (cancelled) {
			return;
		}

		try {
			int sinceInformation = WeiboInformationSqlHelper.getInstance(context).getMaxWeiboID(CATE_INFORMATION);
			int sinceNotice = WeiboNoticeSqlHelper.getInstance(context).getMaxWeiboID(CATE_NOTICE);
			int sinceHomework = WeiboHomeworkSqlHelper.getInstance(context).getMaxWeiboID(CATE_HOMEWORK);
			int sinceActivity = WeiboActivitySqlHelper.getInstance(context).getMaxWeiboID(CATE_ACTIVITY);
			Map<String, Integer> counts = UserBiz.countNew(orgId, sinceInformation, sinceNotice, sinceHomework,
					sinceActivity, schoolId);
			if (counts.containsKey("information")) {
				newMessageCount.setInformation(counts.get("information"));
			}
			if (counts.containsKey("notice")) {
				newMessageCount.setNotice(counts.get("notice"));
			}
			if (counts.containsKey("homework")) {
				newMessageCount.setHomework(counts.get("homework"));
			}
			if (counts.containsKey("activity")) {
				newMessageCount.setActivity(counts.get("activity"));
			}
			if (counts.containsKey("book_show")) {
				bookShow = counts.get("book_show");
			}
		} catch (BizFailure e) {
			App.Logger.e("MessageCountPollThread", "countNew failure: " + e.getMessage());
		} catch (ZYException e) {
			App.Logger.e("MessageCountPollThread", "countNew exception", e);
		} catch (RuntimeException e) {
			App.Logger.e("MessageCountPollThread", "countNew exception", e);
		}

		if (cancelled) {
			return;
		}
		sendBroadcasts(orgId);
	}

	private void sendBroadcasts(int orgId) {
		List<BaseMessage> messages = newMessageList;
		int homeWorkCount = 0;
		int msgCount = 0;
		int baskEduCount = 0;
		for (BaseMessage bm : messages) {
			int dataType = bm.getDataType();
			if (dataType == BaseMessage.DataType.HOMEWORK && bm.getOrgId() == orgId) {
				homeWorkCount += bm.getUnreadCount();
			} else if (dataType == BaseMessage.Type.SCHOOLMSG || dataType == BaseMessage.DataType.NOTICE
					|| dataType == BaseMessage.DataType.ACTIVITY) {
				msgCount += bm.getUnreadCount();
			} else if (dataType == BaseMessage.DataType.SHOWEDU_BEHAVIOUR_HABIT
					|| dataType == BaseMessage.DataType.SHOWEDU_CHARACTER_SHAPING
					|| dataType == BaseMessage.DataType.SHOWEDU_LEARNING_METHOD
					|| dataType == BaseMessage.DataType.SHOWEDU_MENTAL_HEALTH) {
				baskEduCount += bm.getUnreadCount();
			}
		}
		newMessageCount.setAllBaskEduCount(baskEduCount);
		newMessageCount.calculateWeiboCount();

		Intent newMsgIntent = new Intent(ACTION_NEW_MESSAGE_COUNT_CHANGED);
		newMsgIntent.putParcelableArrayListExtra("newMessageList", new ArrayList<BaseMessage>(messages));
		newMsgIntent.putExtra("homeWorkCount", homeWorkCount);
		newMsgIntent.putExtra("book_show", bookShow);
		context.sendBroadcast(newMsgIntent);

		Intent msgIntent = new Intent(ACTION_MESSAGE_COUNT_CHANGED);
		msgIntent.putExtra("msgCount", msgCount);
		context.sendBroadcast(msgIntent);
	}
}
