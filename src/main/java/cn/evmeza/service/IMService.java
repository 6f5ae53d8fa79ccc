/*
 * Runs a background Android service that holds one MQTT connection, subscribes to a per-user
 * topic, a per-school topic and two shared topics, and turns each pushed JSON message into
 * status-bar notifications, count-changed broadcasts or personal-letter group jobs. The Paho
 * callback thread only forwards arrivals to the main-thread handler, which dispatches on the
 * payload's "type" field. Personal letters are checked against an in-memory list of group entries
 * and handed to a bound BackgroundJobService; the job listener then chooses between a
 * notification, a ring or a vibration, using screen and chat-screen state taken from broadcasts.
 * Reconnection is driven by network, screen and chat-screen broadcasts, by connection loss and by
 * two delayed handlers, all gated by the isConnecting and isWaitingProxyAvailable flags. Static
 * counters shared across instances build the summary notification text until one of the reset
 * methods clears them.
 */
package cn.evmeza.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;

import cn.allrun.android.utils.Installation;
import cn.allrun.android.utils.NetworkDetector;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.local.data.PLMsgGroupSqlHelper;
import cn.evmeza.local.data.PLMsgSqlHelper;
import cn.evmeza.model.PLMessage;
import cn.evmeza.model.PersonalLetter;
import cn.evmeza.poll.MessageCountPollThread;
import cn.evmeza.service.job.PersonalLetterGroupBackgroundJob;
import cn.evmeza.service.job.PersonalLetterGroupJobParam;
import cn.evmeza.ui.MainAct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 即时通讯服务(基于MQTT实现)<br>
 * <p/>
 * 目前包含3部分主要功能<br>
 * 1、各处弹出通知(班级活动/申请消息/家园联系)
 * 2、后台耗时操作执行，主要是为了推送消息显示在消息页面更及时和实时进行
 * 3、后台保持MQTT的连接策略
 */
public class IMService extends Service {
    private static final String TAG = "IMService";
    /**
     * Each notification category has its own id, so notify replaces only the earlier notification
     * of that category. The id is also the PendingIntent request code in showNotification, which
     * keeps each category's extras apart. Notices, activities and homework share
     * HOME_NOTIFICATION_ID, and microshow posts, likes and comments share SHOWEDU_NOTIFICATION_ID.
     */
    public static final int APPLY_NOTIFICATION_ID = 8798393;
    public static final int MSG_NOTIFICATION_ID = 8798392;
    public static final int HOME_NOTIFICATION_ID = 8798394;
    public static final int SCHOOL_NEWS_NOTIFICATION_ID = 8798395;
    public static final int GROWUP_NOTIFICATION_ID = 8798396;//成长档案
    public static final int SHOWEDU_NOTIFICATION_ID = 8798397;//微展播

    /**
     * These strings are used as boolean extra keys on the MainAct intent: showNotification puts
     * the chosen key with the value true. Like and comment keys arrive with ";postId" appended,
     * and the message key arrives with ",groupId" appended; the suffix is split off before the key
     * is used.
     */
    public static final String SHOW_ACTIVITY = "show_activity";
    public static final String SHOW_NOTICE = "show_notice";
    public static final String SHOW_HOMEWORK_FRAGMENT = "show_homework_fragment";
    public static final String SHOW_SCHOOL_NEWS_FRAGMENT = "show_school_news_fragment";
    public static final String SHOW_GROWUP_FRAGMENT = "show_growup_fragment";
    public static final String SHOW_SHOWEDU_FRAGMENT = "show_showedu_fragment";
    public static final String SHOW_LIKE_PAGE = "show_like_page";
    public static final String SHOW_COMMENT_PAGE = "show_comment_page";

    public static final String SHOW_MSG_FRAGMENT = "show_msg_fragment";
    public static final String SHOW_CATEGORY = "category";

    /**
     * Holds one entry per personal-letter group the service knows about. onCreate loads it from
     * the database. It grows when a letter from an unknown group arrives or on
     * ACTION_ADD_ONE_PLMEM_TO_CACHE, and it shrinks when a group job fails or on
     * ACTION_REMOVE_ONE_PLMEM_FROM_CACHE. Lookups pass freshly built entries to List.indexOf and
     * remove, so they match through PlMsgMemCache's equals.
     */
    private List<PlMsgMemCache> plMsgCache = new ArrayList<PlMsgMemCache>();

    /**
     * Broadcast actions handled by MyReceiver. OPEN and BACK_TO read an int "list_id" extra, while
     * ADD_ONE and REMOVE_ONE read an int "id" extra. In each case the value defaults to -1 when
     * the extra is absent.
     */
    public static final String ACTION_ON_OPEN_PL_ACT = "action.on.open.pl.act";
    public static final String ACTION_ON_CLOSE_PL_ACT = "action.on.close.pl.act";
    public static final String ACTION_ON_LEAVE_PL_ACT = "action.on.leave.pl.act";
    public static final String ACTION_ON_BACK_TO_PL_ACT = "action.on.back.to.pl.act";
    public static final String ACTION_ADD_ONE_PLMEM_TO_CACHE = "action.add.one.plmem.to.chche";
    public static final String ACTION_REMOVE_ONE_PLMEM_FROM_CACHE = "action.remove.one.plmem.from.chche";
    // 连接失败超过3次后定时重新连接的间隔(毫秒)
    private static final int TIMED_CONNECT_TIME = 1000 * 60 * 30;
    /**
     * Passed to setConnectionTimeout, which Paho measures in seconds, so one attempt blocks the
     * connect thread for at most 10 s before failing.
     */
    private static final int TIME_OUT = 10;// 超时时间，单位：秒
    // MQTT长链接保持时间
    private static final int KEEP_ALIVE_INTERVAL_TIME = 30;

    /* MQTT 链接地址broker地址 */
    public static String BROKER_URL = null;
    /**
     * These are the what codes of the two retry handlers. onDestroy removes pending messages by
     * these codes. The handlers themselves ignore the what value.
     */
    private static final int WHAT_TIMEING_CONNECT = 16;// what连接服务器
    private static final int WHAT_WAIT_PROXY_AVAILABLE = 21;// 等待服务器可用

    // 订阅主题
    public static final String TOPIC1 = "startcity.android";

    // 订阅用户接收教育通知用的主题
    public static final String TOPIC_ALL_PARENT = "topic_all_parent";

    // 表示跟该用户所在学校的相关的主题名称的PREFIX 校级的教育通知主题
    public static final String TOPIC_SCHOOL_PARENT = "topic_school_parent";

    // 推送消息的类型
    private static final String TYPE_ACTIVITY = "activity";
    /**
     * Values of the "type" field in a pushed payload. The main handler compares against them in
     * turn, and a type matching none of them is dropped without a log line.
     */
    private static final String TYPE_COMMENT = "comment";
    private static final String TYPE_GROUP = "group";
    private static final String TYPE_GROWUP = "growup";
    private static final String TYPE_HOMEWORK = "homework";
    private static final String TYPE_LIKE = "like";
    private static final String TYPE_MSG = "message";
    private static final String TYPE_NOTICE = "notice";
    private static final String TYPE_ORG = "org";
    private static final String TYPE_SCHOOL_NEWS = "schoolnews";
    private static final String TYPE_SHOWEDU = "showedu";

    // 客户端ID
    public String clientId = "";

    // 处理消息的what区分
    private static final int WHAT_MESSAGE_ARRIVED = 124;
    private static final int WHAT_CONNECT_ERROR = 123;
    // 服务器失去连接
    private static final int WHAT_CONNECT_LOST = 125;

    /**
     * connect builds a new client on every attempt, and isConnected on the current client decides
     * whether a new attempt is needed at all.
     */
    private MqttClient mqttClient;
    /**
     * Created on the first attempt and then reused by every later client.
     */
    private MemoryPersistence mMemoryPersistence;
    /**
     * When true, connectionLost stops asking for a reconnect.
     */
    private boolean iWantStopService;// 如果真的想把服务停掉，设为true
    /**
     * Set by the connect thread when it starts and cleared in its finally block. While it is true,
     * connect and timmingConnectHandler do not start another attempt.
     */
    private boolean isConnecting;// true:处于正在连接
    /**
     * Set from the SCREEN_OFF and SCREEN_ON broadcasts. For letters in the open conversation, it
     * selects a ring (screen off) or a vibration (screen on).
     */
    private boolean isScreenOff;
    /**
     * openedPlAct, curPlmgListId and leavedPlAct together describe the chat screen. The job
     * listener uses them to tell whether a letter belongs to the conversation currently in front
     * of the user.
     */
    private boolean openedPlAct;//已经打开了消息聊天界面
    private int curPlmgListId;///当前正在操作的消息组ID

    private boolean leavedPlAct;//已经回到主页

    /**
     * Counts consecutive failed attempts and is reset to 0 on success. The first three failures
     * retry at once; later ones wait TIMED_CONNECT_TIME. For example, the fourth failure schedules
     * the next attempt 1000*60*30 = 1,800,000 ms, or 30 minutes, later.
     */
    private int connectFailedTime;// 连接失败的次数
    /**
     * True from a reason-code-3 failure until waitProxyAvailableHandler fires 45 s later. connect
     * returns early while it is set.
     */
    private boolean isWaitingProxyAvailable;// 是否正在等待服务器可用

    // 避免重复连接操作二新起线程
    private Thread connectThread;

    /* 声音通知 及 振动 时间限定 */
    private long lastShowSoundNotificationTime;
    /**
     * Throttle timestamps: showNotification adds sound at most once per 5 s, and vibrate buzzes at
     * most once per 3 s.
     */
    private long lastVibrateTime;

    // 接收网络状态变化的广播
    private MyReceiver receiver = new MyReceiver();

    /**
     * This handler is bound to the looper of the thread that constructs the service. Every push is
     * processed here after messageArrived posts it from the Paho thread, so cache changes and
     * notifications never run on the network thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only WHAT_MESSAGE_ARRIVED has work to do. The WHAT_CONNECT_LOST message posted by
            // connectionLost falls through to default.
            switch (msg.what) {
                case WHAT_MESSAGE_ARRIVED:
                    //通知显示内容
                    MqttMessage message = (MqttMessage) msg.obj;
                    try {
                        // The payload must be a JSON object with a string "type". A missing key or
                        // malformed text throws JSONException, which is only logged below, so the
                        // push is dropped.
                        JSONObject jo = new JSONObject(message.toString());
                        String type = jo.getString("type");
                        if (type.equals(TYPE_MSG)) {
                            //私信通知(区分需不需要更新后台)
                            PersonalLetter pl = new PersonalLetter(jo.getJSONObject("data"), true);
                            // Builds a lookup entry for the letter's group, with true as the
                            // second argument. If the group is not yet known, this same object is
                            // stored, so later letters for the group find it while its fetch is
                            // pending.
                            PlMsgMemCache cache = new PlMsgMemCache(pl.getListId(), true);
                            int index = plMsgCache.indexOf(cache);
                            // For an unknown group, the entry is remembered and a job is submitted
                            // with fetch=true and update=false; the listener later broadcasts the
                            // fetched group.
                            if (index == -1) {
                                plMsgCache.add(cache);
                                processPushedPlMsg(pl, true, false);
                                printLog("私信组不存在_开始获取私信组 list_id=" + pl.getListId());
                            } else {
                                // Type 2 letters ask the job to update the stored group, and type
                                // 3 letters go through like plain ones. In the listener, only type
                                // 1 ever produces a status-bar notification.
                                if (pl.getType() == 2) {
                                    processPushedPlMsg(pl, false, true);
                                    printLog("收到了通知类的私信_需要重后台更新私信组 content=" + pl.getContent());
                                } else if (pl.getType() == 3) {
                                    processPushedPlMsg(pl, false, false);
                                    printLog("收到了通知类的私信中的踢人类私信 content=" + pl.getContent());
                                } else {
                                    PlMsgMemCache plCache = plMsgCache.get(index);
                                    // While this group's first fetch is still pending, the letter
                                    // is only written to the database. onPersonalLetterGroupJobOK
                                    // clears the flag on the entry when the fetch succeeds.
                                    if (plCache.isFetching()) {
                                        printLog("正在获取私信组 list_id=" + pl.getListId() + " 先将私信存储到本地");
                                        //存储私信并在获取返回时进行通知
                                        PLMsgSqlHelper.getInstance(IMService.this)
                                                .insertOrUpdatePersonlLetter(pl);
                                    } else {
                                        processPushedPlMsg(pl, false, false);
                                    }
                                }
                            }
                        } else if (type.equals(TYPE_GROUP) || type.equals(TYPE_ORG)) {
                            //申请认证或者申请加入班级
                            JSONObject data = jo.getJSONObject("data");
                            // data.message becomes the text of the first apply notification of its
                            // kind. Later ones of the same kind are summarised by count in
                            // genApplyNotificationContent.
                            String pushContent = data.getString("message");
                            if (type.equals(TYPE_ORG)) {
                                // The shared counters are raised before the broadcast, so
                                // receivers of the count-changed action already see the new
                                // values.
                                MessageCountPollThread.getInstance().getNewMessageCount().increaseFreshmanCount();
                            }
                            if (type.equals(TYPE_GROUP)) {
                                MessageCountPollThread.getInstance().getNewMessageCount().increaseGroupApplyMsgCount();
                            }
                            Intent i = new Intent("evmeza.action.new.message.count.changed");
                            sendBroadcast(i);

                            showNotification(APPLY_NOTIFICATION_ID, genApplyNotificationContent(type, pushContent), SHOW_MSG_FRAGMENT);
                        } else if (type.equals(TYPE_NOTICE)) {
                            // Notices and activities notify only when the home notice setting is
                            // on. Homework and school news below are not gated by any setting.
                            if (AppLocalCache.getHomeNoticeState()) {
                                //通知
                                Intent i = new Intent("evmeza.action.new.message.count.changed");
                                sendBroadcast(i);
                                showNotification(HOME_NOTIFICATION_ID, getResources().getString(R.string.notice_have_new), SHOW_NOTICE);
                            }
                        } else if (type.equals(TYPE_ACTIVITY)) {
                            //活动
                            if (AppLocalCache.getHomeNoticeState()) {
                                Intent i = new Intent("evmeza.action.new.message.count.changed");
                                sendBroadcast(i);
                                showNotification(HOME_NOTIFICATION_ID, getResources().getString(R.string.activity_have_new), SHOW_ACTIVITY);
                            }
                        } else if (type.equals(TYPE_HOMEWORK)) {
                            //作业
                            Intent i = new Intent("evmeza.action.new.message.count.changed");
                            sendBroadcast(i);
                            showNotification(HOME_NOTIFICATION_ID, getResources().getString(R.string.homework_have_new), SHOW_HOMEWORK_FRAGMENT);
                        } else if (type.equals(TYPE_SCHOOL_NEWS)) {
                            //校园新闻
                            Intent i = new Intent("evmeza.action.new.message.count.changed");
                            sendBroadcast(i);
                            showNotification(SCHOOL_NEWS_NOTIFICATION_ID, getResources().getString(R.string.school_news_have_new), SHOW_SCHOOL_NEWS_FRAGMENT);
                        } else if (type.equals(TYPE_GROWUP)) {   //成长档案有没有开放
                            //宝贝成长(推送到了 有没有开放成长档案的 禁用和开启交给通知来管理)
                            if (AppLocalCache.ifHaveGrowUp() && AppLocalCache.getGrowUpNoticeState()) {
                                Intent i = new Intent("evmeza.action.new.message.count.changed");
                                sendBroadcast(i);
                                showNotification(GROWUP_NOTIFICATION_ID, getResources().getString(R.string.growup_have_new), SHOW_GROWUP_FRAGMENT);
                            }
                        } else if (type.equals(TYPE_SHOWEDU)) {
                            //微展播
                            if (AppLocalCache.ifHaveShowEdu() && AppLocalCache.getShowEduNoticeState()) {
                                // Here "data" is an int user id, and a post by the current user
                                // produces nothing. For example, data 42 with current user id 42
                                // is skipped.
                                int uid = jo.getInt("data");
                                int currUid = App.getCurrentUser().getId();
                                if (uid != currUid) {
                                    Intent i = new Intent("evmeza.action.new.message.count.changed");
                                    sendBroadcast(i);
                                    showNotification(SHOWEDU_NOTIFICATION_ID, getResources().getString(R.string.showedu_have_new), SHOW_SHOWEDU_FRAGMENT);
                                }
                            }
                        } else if (type.equals(TYPE_LIKE) || type.equals(TYPE_COMMENT)) {
                            // isNull is true for both a missing key and a JSON null, so such
                            // pushes are skipped. Otherwise data is a post id appended after ';'.
                            // For example, "show_like_page;77" reaches MainAct as
                            // show_like_page=true with weibo_id "77".
                            if (!jo.isNull("data")) {
                                String weibo_id = jo.getString("data");
                                String notifyMsg = "";
                                String showPage = "";
                                if (type.equals(TYPE_LIKE)) {
                                    //微展播点赞
                                    notifyMsg = getResources().getString(R.string.home_have_new_like);
                                    showPage = SHOW_LIKE_PAGE;
                                } else if (type.equals(TYPE_COMMENT)) {
                                    //微展播评论
                                    notifyMsg = getResources().getString(R.string.home_have_new_comment);
                                    showPage = SHOW_COMMENT_PAGE;
                                }
                                if (!notifyMsg.equals("") && !showPage.equals("")) {
                                    showPage += ";" + weibo_id;
                                    showNotification(SHOWEDU_NOTIFICATION_ID, notifyMsg, showPage);
                                } else {
                                    printLog("msg is wrong !!! the notifyMsg is ‘’ or showPage is ‘’ ");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Any key or type mismatch in the payload lands here. The push is logged
                        // and discarded, and nothing is retried.
                        printLog("构造推送消息返回值时发生异常!! " + "MESSAGE:" + message.toString());
                    }
                    break;
                default:
                    break;
            }
        }

        ;
    };

    /**
     * Stays null until onServiceConnected runs. Until then, processPushedPlMsg queues jobs in
     * pendingPlGroupJobs.
     */
    private BackgroundJobService bgJobService;

    /**
     * 私信组后台获取成功，通知消息页面刷新页面
     */
    private void notifyPushedOnePl(PersonalLetter pl, PLMessage plGroup) {
        // Both extras go through Intent.putExtra, so PersonalLetter and PLMessage must be types
        // putExtra accepts. The message page reads them to insert or refresh the group row.
        Intent i = new Intent("evmeza.action.pushed.one.personal.letter");
        i.putExtra("personal_letter", pl);
        i.putExtra("pl_group", plGroup);
        sendBroadcast(i);
    }


    /**
     * Connects to BackgroundJobService, which onCreate binds with BIND_AUTO_CREATE. Disconnection
     * is not handled, so bgJobService keeps its last value.
     */
    ServiceConnection bgJobServiceConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only works when the binder is a BackgroundJobBinder, which means a local
            // binding.
            BackgroundJobService.BackgroundJobBinder binder = (BackgroundJobService.BackgroundJobBinder) service;
            bgJobService = binder.getBackgroundJobService();
            // The listener is set before the queue is drained, so results of the queued jobs reach
            // jobListener.
            bgJobService
                    .setOnPersonalLetterGroupJobListener(jobListener);
            // 绑定前到达的私信现在提交
            for (PersonalLetterGroupBackgroundJob<BaseModel> job : pendingPlGroupJobs) {
                bgJobService.submitPersonalLetterGroupJob(job);
            }
            // Queued jobs are submitted in arrival order and then dropped from the queue, so none
            // is submitted twice.
            pendingPlGroupJobs.clear();
        }
    };

    /**
     * 提交个人信息组操作任务
     *
     * @param pl
     */
    private void processPushedPlMsg(PersonalLetter pl,
                                    boolean isNeedFetchPlMsgGroup, boolean isNeedUpdatePlMsgGroup) {
        // Builds a job carrying the letter and two flags. fetch asks for the group to be fetched
        // as new; update asks for the stored group to be refreshed. When both are false, the job
        // only resolves the group for alerting.
        PersonalLetterGroupBackgroundJob<BaseModel> plGroupBgJob =
                new PersonalLetterGroupBackgroundJob<BaseModel>();
        PersonalLetterGroupJobParam param =
                new PersonalLetterGroupJobParam();
        param.setPl(pl);
        param.setNeedFetchPlMsgGroup(isNeedFetchPlMsgGroup);
        param.setNeedUpdatePlMsgGroup(isNeedUpdatePlMsgGroup);
        plGroupBgJob.setParam(param);
        // The job is stamped with its creation time, not its submit time, so queued jobs keep the
        // time the push arrived.
        plGroupBgJob.setJobTimeMillis(System.currentTimeMillis());
        if (bgJobService != null) {
            bgJobService.submitPersonalLetterGroupJob(plGroupBgJob);
        } else {
            pendingPlGroupJobs.add(plGroupBgJob);
        }
    }

    /**
     * Holds jobs created before the bind completes. onServiceConnected empties it once; after
     * that, jobs are submitted directly.
     */
    private List<PersonalLetterGroupBackgroundJob<BaseModel>> pendingPlGroupJobs =
            new ArrayList<PersonalLetterGroupBackgroundJob<BaseModel>>();

    /**
     * Receives job results; these methods are where plMsgCache flags are cleared or entries
     * dropped.
     */
    private BackgroundJobService.OnPersonalLetterGroupJobListener jobListener =
            new BackgroundJobService.OnPersonalLetterGroupJobListener() {
                @Override
                public void onPersonalLetterGroupJobOK(PersonalLetterGroupBackgroundJob<BaseModel> job) {
                    // The result is cast to PLMessage, so the job must return the group as its
                    // result.
                    PLMessage plMsgGroup = (PLMessage) job.getResult();
                    printLog("获取私信组成功" + plMsgGroup.getMemberIds());
                    PersonalLetterGroupJobParam param = (PersonalLetterGroupJobParam) job.getParam();
                    PersonalLetter pl = param.getPl();
                    if (param.isNeedFetchPlMsgGroup()) {
                        // The lookup key comes from the fetched group's id, while the entry was
                        // stored under the letter's list id. The fetching flag is cleared only
                        // when the two ids are equal.
                        PlMsgMemCache cache = new PlMsgMemCache(plMsgGroup.getGroupId());
                        int cacheIndex = plMsgCache.indexOf(cache);
                        if (cacheIndex != -1) {
                            PlMsgMemCache cacheRef = plMsgCache.get(cacheIndex);
                            cacheRef.setFetching(false);
                        }
                        // For a new group, the broadcast comes first, then a notification for type
                        // 1 letters. The chat-screen state is not consulted in this branch.
                        notifyPushedOnePl(pl, plMsgGroup);
                        if (pl.getType() == 1) {
                            showNotification(MSG_NOTIFICATION_ID, pl);
                        }
                    } else {
                        if (openedPlAct) {
                            if (pl.getListId() == curPlmgListId) {
                                // The letter belongs to the open conversation, so the unread count
                                // is set to zero both on the group that is broadcast and in the
                                // database.
                                plMsgGroup.setUnreadCount(0);
                                PLMsgGroupSqlHelper.getInstance(IMService.this).resetUnreadCount(curPlmgListId);
                                // With the chat screen in front, no status-bar notification is
                                // shown: the phone rings if the screen is off and vibrates if it
                                // is on. Once the user has left the screen, type 1 letters notify
                                // again.
                                if (!leavedPlAct) {
                                    if (isScreenOff) {
                                        printLog("不弹出通知,只是声音提示");
                                        playNotificationRing();
                                    } else {
                                        printLog("不弹出通知,只是震动");
                                        vibrate();
                                    }
                                } else {
                                    if (pl.getType() == 1) {
                                        showNotification(MSG_NOTIFICATION_ID, pl);
                                    }
                                }
                            } else {
                                //消息不来自当前打开的会话
                                if (pl.getType() == 1) {
                                    showNotification(MSG_NOTIFICATION_ID, pl);
                                }
                            }
                        } else {
                            if (pl.getType() == 1) {
                                showNotification(MSG_NOTIFICATION_ID, pl);
                            }
                        }
                        // Broadcast in every update-branch case, after the alert, so the message
                        // page always refreshes.
                        notifyPushedOnePl(pl, plMsgGroup);
                    }
                }

                @Override
                public void onPersonalLetterGroupJobNG(PersonalLetterGroupBackgroundJob<BaseModel> job) {
                    // Removing the entry makes the next letter for this group look unknown, which
                    // starts a fresh fetch.
                    printLog("获取私信组失败");
                    PersonalLetterGroupJobParam param = (PersonalLetterGroupJobParam) job.getParam();
                    PersonalLetter pl = param.getPl();
                    PlMsgMemCache cache = new PlMsgMemCache(pl.getListId());
                    plMsgCache.remove(cache);
                }
            };

    /**
     * Posted by failed attempts, either immediately or after TIMED_CONNECT_TIME. It retries only
     * when a network is up and no attempt is running; otherwise the retry is dropped.
     */
    @SuppressLint("HandlerLeak")
    private Handler timmingConnectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isConnecting && NetworkDetector.isNetworkAvailable(IMService.this)) {
                connect("由于建立连接失败，定时建立连接的HANDLER请求再次建立连接，当前连接失败次数" + connectFailedTime);
            }
        }
    };
    /**
     * Clears the wait flag before calling connect. Otherwise connect would return at its
     * isWaitingProxyAvailable check and never retry.
     */
    @SuppressLint("HandlerLeak")
    private Handler waitProxyAvailableHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            isWaitingProxyAvailable = false;
            connect("等待服务器可用时间已到，请求重新连接");
        }
    };

    /**
     * A single player shared by every playNotificationRing call. It is reset before each use.
     */
    private MediaPlayer mp = new MediaPlayer();
    /**
     * Taken from the application context, because this initializer runs during construction,
     * before the service's own base context is attached.
     */
    NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Logs the screen state, whether the chat screen is open, and whether listID matches the open
     * conversation. These are the inputs the job listener uses to choose its alert.
     */
    protected void debugCondition(int listID) {
        if (isScreenOff) {
            printLog("屏幕待机");
        } else {
            printLog("屏幕唤醒");
        }
        if (openedPlAct) {
            printLog("私信会话界面是打开的");
        } else {
            printLog("私信会话界面是关闭的");
        }
        if (curPlmgListId == listID) {
            printLog("listID相同");
        } else {
            printLog("listID不同" + " cur=" + curPlmgListId + " listID" + listID);
        }

    }


    @Override
    public void onCreate() {
        // No connection is opened here. The first connect comes from the receiver, for example on
        // a connectivity or screen-on broadcast.
        printLog("onCreate");
        // The client id joins the user's phone number and the installation id, so it stays the
        // same per user and device. With cleanSession false, the broker keeps the subscriptions
        // and queued QoS 2 messages under this id across reconnects.
        clientId = App.getCurrentUser().getPhoneNumber() + Installation.id(App.getAppContext());

        // The filter mixes system actions (connectivity, screen) with this app's chat-screen and
        // cache actions, so a single receiver tracks all of this service's state.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // 监听用户开屏和屏幕关闭的BROADCAST
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(ACTION_ON_OPEN_PL_ACT);
        filter.addAction(ACTION_ON_CLOSE_PL_ACT);
        filter.addAction(ACTION_ON_BACK_TO_PL_ACT);
        filter.addAction(ACTION_ON_LEAVE_PL_ACT);
        filter.addAction(ACTION_ADD_ONE_PLMEM_TO_CACHE);
        filter.addAction(ACTION_REMOVE_ONE_PLMEM_FROM_CACHE);
        // From API 33, a receiver registered at runtime must say whether it is exported.
        // NOT_EXPORTED limits the app actions to senders in this app, while protected system
        // broadcasts are still delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        //获取当前所有PlMsgMemCache列表
        new EasyLocalTask<Void, Void>() {
            // Replaces the list contents with the entries stored in the database, on a background
            // thread.
            protected Void doInBackground(Void... params) {
                plMsgCache.clear();
                List<PlMsgMemCache> list = PLMsgGroupSqlHelper.getInstance(IMService.this).getAllPlMsgMemCache();
                plMsgCache.addAll(list);
                return null;
            }

            ;

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }

            ;
        }.execute();

        // BIND_AUTO_CREATE starts BackgroundJobService if it is not running. Letters that arrive
        // before onServiceConnected wait in pendingPlGroupJobs.
        bindService(new Intent(this, BackgroundJobService.class),
                bgJobServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns the default start mode; starting the service does not by itself open a
        // connection.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to this service; it is used only as a started
        // service.
        return null;
    }

    @Override
    public void onDestroy() {
        printLog("onDestroy");
        // Disconnects on a background thread. The quiesce timeout of 0 tells Paho not to wait for
        // in-flight work.
        if (mqttClient != null) {
            new EasyLocalTask<Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        mqttClient.disconnect(0);
                    } catch (MqttException e) {
                        printLog("Something went wrong on disconnect()! REASON_\tCODE: "
                                + e.getReasonCode() + " MESSAGE "
                                + e.getMessage());
                    }
                    return null;
                }
            }.execute();

        }
        // Pending retries are dropped, so no handler calls connect after the service is destroyed.
        if (timmingConnectHandler != null) {
            timmingConnectHandler.removeMessages(WHAT_TIMEING_CONNECT);
        }
        if (waitProxyAvailableHandler != null) {
            waitProxyAvailableHandler.removeMessages(WHAT_WAIT_PROXY_AVAILABLE);
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // Unbinds only once onServiceConnected has set bgJobService, the point at which the
        // connection is known to exist.
        if (bgJobServiceConn != null && bgJobService != null) {
            unbindService(bgJobServiceConn);
        }
    }

    private String genTopic() {
        // The per-user topic; for example, user id 15 gives "uid_15".
        return ("uid_" + App.getCurrentUser().getId());
    }

    private String genTopicSchoolParent() {
        // The school topic, built from the default organization. For example, school id 3 gives
        // "topic_school_parent_3".
        return (TOPIC_SCHOOL_PARENT + "_" + App.getCurrentUser().getDefaultOrganization().getSchoolId());
    }

    /**
     * 建立连接，并订阅用户、学校及全体家长的主题
     */
    private void connect(final String operator) {
        // operator is only a log line naming what asked for the connection. Every guard below
        // simply returns, so a skipped call leaves recovery to the next broadcast, callback or
        // handler message.
        printLog(operator);
        // 当前无网络
        if (!NetworkDetector.isNetworkAvailable(this)) {
            printLog("当前网络不可用,不能建立连接");
            return;
        }
        // At most one attempt runs at a time. The guards are checked in order: network available,
        // attempt in progress, proxy wait, already connected.
        if (isConnecting) {
            printLog("正在建立连接 ，不可再次执行连接操作！");
            return;
        }
        if (isWaitingProxyAvailable) {
            printLog("正在等待服务器可用,不可执行连接操作");
            return;
        }
        if (mqttClient != null && mqttClient.isConnected()) {
            printLog("连接状态良好，无需重新连接");
            return;
        }
        // 正式连接
        connectThread = new Thread() {
            @Override
            public void run() {
                try {
                    // The flag is set inside the new thread and cleared in finally, even when the
                    // attempt fails or returns early.
                    isConnecting = true;
                    if (BROKER_URL == null || BROKER_URL.equals("") || !BROKER_URL.startsWith("tcp://")) {
                        BROKER_URL = "tcp://" + AppConfig.getMqtt();
                    }
                    if (mMemoryPersistence == null) {
                        mMemoryPersistence = new MemoryPersistence();
                    }
                    // A new client per attempt means the callback and subscriptions below always
                    // belong to the client that just connected.
                    mqttClient = new MqttClient(BROKER_URL, clientId, mMemoryPersistence);
                    mqttClient.setCallback(new PushCallback(IMService.this));
                    // 获取MQTT连接选项
                    MqttConnectOptions mco = new MqttConnectOptions();
                    // 不清除session
                    mco.setCleanSession(false);
                    // Keep-alive is in seconds: when the link is idle the client pings, so a dead
                    // link surfaces through connectionLost.
                    mco.setKeepAliveInterval(KEEP_ALIVE_INTERVAL_TIME);
                    mco.setConnectionTimeout(TIME_OUT);
                    printLog("连接中...");
                    // Blocks this thread for up to TIME_OUT seconds.
                    mqttClient.connect(mco);
                    //订阅通知主题
                    mqttClient.subscribe(genTopic(), 2);
                    // All four subscriptions use QoS 2, so each push is delivered exactly once
                    // while the session persists.
                    mqttClient.subscribe(TOPIC1, 2);
                    //订阅以校为单位的教育通知消息的主题
                    mqttClient.subscribe(genTopicSchoolParent(), 2);
                    mqttClient.subscribe(TOPIC_ALL_PARENT, 2);
                    // On success, any delayed retry is cancelled and the failure count starts
                    // again from zero.
                    timmingConnectHandler.removeMessages(WHAT_TIMEING_CONNECT);
                    connectFailedTime = 0;
                    printLog("连接成功");
                } catch (MqttException e) {
                    // Reason code 3 does not count as a failure: it starts a 45 s wait through
                    // waitProxyAvailableHandler. The return still runs the finally block, which
                    // clears isConnecting.
                    if (e.getReasonCode() == 3) {
                        // 当前服务器不可重新连接 请45秒后请求连接
                        printLog("连接失败_当前服务器不可以重新连接,请等待45.0秒" + " CODE:" + e.getReasonCode());
                        isWaitingProxyAvailable = true;
                        waitProxyAvailableHandler
                                .sendEmptyMessageDelayed(WHAT_WAIT_PROXY_AVAILABLE, 45000);
                        return;
                    }
                    if (e.getCause() != null) {
                        printLog("连接失败 CODE:" + e.getReasonCode() + "REASON:" + e.getCause().toString());
                    } else {
                        printLog("连接失败 CODE:" + e.getReasonCode());
                    }
                    // For example, failures 1 to 3 post an immediate retry, while failure 4 and
                    // later wait 30 minutes. The count resets only on a successful connect.
                    connectFailedTime++;
                    if (connectFailedTime <= 3) {
                        timmingConnectHandler.sendEmptyMessage(WHAT_TIMEING_CONNECT);
                    } else {
                        timmingConnectHandler.sendEmptyMessageDelayed(WHAT_TIMEING_CONNECT, TIMED_CONNECT_TIME);
                    }
                } finally {
                    // Clearing the flag in finally keeps a thrown exception from leaving connect
                    // blocked forever.
                    isConnecting = false;
                }
            }
        };
        connectThread.start();
    }

    private void vibrate() {
        //间隔超过3秒才震动
        if (System.currentTimeMillis() - lastVibrateTime > 3 * 1000) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200);
            // The timestamp is taken after vibrating. For example, letters 1 s apart give a single
            // 200 ms vibration.
            lastVibrateTime = System.currentTimeMillis();
        }
    }

    private void playNotificationRing() {
        // Plays the default notification sound once. Every failure is swallowed, so a missing or
        // unreadable sound just leaves the phone silent.
        try {
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // 复用同一个MediaPlayer，先回到初始状态才能重新设置数据源
            mp.reset();
            mp.setDataSource(this, alert);
            mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            // prepare is synchronous, which suits a local ringtone uri.
            mp.prepare();
            mp.start();
        } catch (IllegalArgumentException e) {
        } catch (SecurityException e) {
        } catch (IllegalStateException e) {
        } catch (IOException e) {
        }
    }

    /**
     * 在状态栏显示通知
     */
    private void showNotification(int notificationId, String message, String strShowWitchFragment) {
        // Sound is added at most once per 5 s across all categories. For example, with pushes 2 s
        // apart both notifications are posted, but only the first plays a sound.
        long when = System.currentTimeMillis();
        boolean playSound = false;
        if (when - lastShowSoundNotificationTime > 5 * 1000) {
            playSound = true;
        }
        // 创建一个Notification
        Notification notification = new Notification(R.drawable.ic_launcher, getString(R.string.app_name), when);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;// 自动消失
        if (playSound) {
            notification.defaults |= Notification.DEFAULT_SOUND;
            lastShowSoundNotificationTime = when;
        }
        // 设置通知显示的参数
        CharSequence contentTitle = getString(R.string.app_name);// 通知栏标题

        // 点击跳转的intent
        Intent notificationIntent = new Intent(this, MainAct.class);
        // Suffixes are split off in order, ";" and then ",". For example, "show_msg_fragment,12"
        // becomes extra id "12" plus show_msg_fragment=true.
        if (strShowWitchFragment.indexOf(";") > -1) {
            String showPage = strShowWitchFragment.split(";")[0];
            String weibo_id = strShowWitchFragment.split(";")[1];
            notificationIntent.putExtra("weibo_id", weibo_id);
            strShowWitchFragment = showPage;
        }
        if (strShowWitchFragment.indexOf(",") > -1) {
            //第一个参数代表要显示的页面，第二个参数是私信组ID
            String showPage = strShowWitchFragment.split(",")[0];
            String plGroupId = strShowWitchFragment.split(",")[1];
            notificationIntent.putExtra("id", plGroupId);
            strShowWitchFragment = showPage;
        }
        // The remaining page key is set to true, and MainAct reads it to pick the page to open.
        notificationIntent.putExtra(strShowWitchFragment, true);
        // 设置PendingIntent（每种通知各用一个，否则后来的通知会换掉先前通知的 extra）
        PendingIntent contentItent = PendingIntent.getActivity(this, notificationId,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(this, contentTitle, message, contentItent);
        // Reusing the id replaces the earlier notification of the same category, which is why the
        // text is a running summary.
        notificationManager.notify(notificationId, notification);

    }

    /**
     * Posts a letter notification only if the group's notify setting is on. The group id goes
     * after a comma; for example, group 12 gives "show_msg_fragment,12", so MainAct receives id
     * "12" as a string.
     */
    private void showNotification(int notificationId, PersonalLetter pl) {
        int plGroupId = pl.getListId();
        if (AppLocalCache.getPlMessageIfNotify(plGroupId)) {       //是否通知 标识为
            showNotification(notificationId, genMsgNotificationContent(pl),
                    SHOW_MSG_FRAGMENT + "," + plGroupId);
        }
    }

    /**
     * Builds the apply summary from the static counters. The first org push shows its text plus
     * ";" (for example "A;"), and the second shows "2" followed by a resource string. Org and
     * group parts are joined by "\r\n", with org first.
     */
    private String genApplyNotificationContent(String type, String pushContent) {
        String content = "";
        if (type.equals(TYPE_ORG)) {
            if (orgNum == 0) {
                orgContent = pushContent + ";";
                orgNum++;
            } else {
                orgNum++;
                orgContent = orgNum
                        + App.getAppContext().getString(R.string.notification_info_org);
            }
        } else if (type.equals(TYPE_GROUP)) {
            if (groupNum == 0) {
                groupContent = pushContent + ";";
                groupNum++;
            } else {
                groupNum++;
                groupContent = groupNum
                        + App.getAppContext().getString(R.string.notification_info_group);
            }

        }
        if (orgContent != null) {
            content += orgContent;
        }
        if (groupContent != null) {
            if (orgContent == null) {
                content += groupContent;
            } else {
                content += "\r\n" + groupContent;
            }
        }
        return content;
    }

    /**
     * These counters are static, so they outlive a service instance and grow until reset,
     * resetApplyNotification or resetPlMsgNotification clears them.
     */
    private static int orgNum = 0;
    private static int groupNum = 0;
    private static String orgContent;
    private static String groupContent;


    private static String plContent;
    private static int plNum = 0;

    /**
     * The first letter names its sender, and later ones show a count. For example, the third
     * letter gives "3" followed by the plmsg resource string. Only reset or resetPlMsgNotification
     * starts the naming again.
     */
    private String genMsgNotificationContent(PersonalLetter pl) {
        if (plNum == 0) {
            plContent = pl.getFromUname()
                    + getString(R.string.notification_info_someone_send_one_msg);
            plNum++;
        } else {
            plNum++;
            plContent = plNum + getString(R.string.notification_info_plmsg);
        }
        return plContent;
    }

    /**
     * Writes to standard output with a fixed prefix; android.util.Log is not used.
     */
    private void printLog(String message) {
        System.out.println("IMService : " + message);
    }

    /**
     * Tracks network, screen and chat-screen state and asks for reconnects. onReceive runs on the
     * main thread.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 网络状态改变的广播
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager
                        .getActiveNetworkInfo();
                // Reconnects only when some network is active. Losing the network is left to
                // connect's availability check and to the client's own loss detection.
                if (activeNetInfo != null) {
                    // 断线后的重新连接操作
                    connect("监听到网络状态变化，重新建立连接");
                }
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // 关屏的BROADCAST
                isScreenOff = true;
                printLog("屏幕进入待机");
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // 开屏的BROADCAST
                isScreenOff = false;
                // Waking the screen is treated as a chance to restore a link that may have dropped
                // while the screen was off.
                connect("屏幕唤醒_重新建立连接");
            } else if (action.equals(ACTION_ON_OPEN_PL_ACT)) {
                openedPlAct = true;
                // Set to -1 when the sender gives no list_id, and no real group is expected to
                // match -1.
                curPlmgListId = intent.getIntExtra("list_id", -1);
                printLog("curPlmgListId=" + curPlmgListId);
                //打开了消息界面
                connect("打开了私信会话界面_重新建立连接");
            } else if (action.equals(ACTION_ON_BACK_TO_PL_ACT)) {
                // connect is called before list_id is read again, so the log line above still
                // shows the previous id.
                leavedPlAct = false;
                printLog("curPlmgListId=" + curPlmgListId);
                connect("回到了了私信会话界面_onResume");
                //防止在onResume中curPlmgListId没有被赋值
                curPlmgListId = intent.getIntExtra("list_id", -1);
            } else if (action.equals(ACTION_ON_LEAVE_PL_ACT)) {
                printLog("离开了私信会话界面");
                // Leaving the chat screen keeps openedPlAct set, so letters for that group still
                // reset the unread count but now raise a notification.
                leavedPlAct = true;
            } else if (action.equals(ACTION_ON_CLOSE_PL_ACT)) {
                openedPlAct = false;
            } else if (action.equals(ACTION_ADD_ONE_PLMEM_TO_CACHE)) {
                // The ids default to -1 when the extra is missing. remove deletes only the first
                // entry that is equal.
                plMsgCache.add(new PlMsgMemCache(intent.getIntExtra("id", -1)));
            } else if (action.equals(ACTION_REMOVE_ONE_PLMEM_FROM_CACHE)) {
                plMsgCache.remove(new PlMsgMemCache(intent.getIntExtra("id", -1)));
            }
        }

    }

    /**
     * Receives Paho callbacks on the client's thread. The constructor argument is not stored.
     */
    public class PushCallback implements MqttCallback {

        public PushCallback(ContextWrapper context) {
        }

        /**
         * Posts WHAT_CONNECT_LOST to handler, which ignores it. Unless iWantStopService is set, it
         * then reconnects; connect starts its own thread, so this callback does not block.
         */
        public void connectionLost(Throwable cause) {
            // 不知道是由于什么原因导致的服务器失去了连接。（可以订阅MqttCallback接口的connectionlost函数，那里设置了出现断线的是后，如何重新建立连接的问题）
            printLog("XXX connectionLost");
            Message msg = Message.obtain();
            msg.what = WHAT_CONNECT_LOST;
            handler.sendMessage(msg);
            // 如果真的想把服务停掉,那就失去连接就失去了服务
            if (!iWantStopService) {
                connect("收到connectionLost的回调后，调用重新连接");
            }
        }

        /**
         * 收到推送消息时调用此方法
         */
        public void messageArrived(String topic, MqttMessage message)
                throws Exception {
            printLog("XXX messageArrived: TOPIC " + topic + " MESSAGE " + message.toString());
            Message msg = Message.obtain();
            msg.what = WHAT_MESSAGE_ARRIVED;
            msg.obj = message;
            // Posting to handler keeps JSON parsing, cache updates and notifications on the main
            // thread. Returning normally lets Paho acknowledge the QoS 2 message.
            handler.sendMessage(msg);
        }

        /**
         * Nothing is published, so delivery callbacks need no handling.
         */
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }


    /**
     * Clears both summaries, so the next push of each kind shows its own text again instead of a
     * count.
     */
    public static void reset() {
        plNum = 0;
        orgNum = 0;
        groupNum = 0;
        plContent = null;
        orgContent = null;
        groupContent = null;
    }

    /**
     * Restarts only the apply summary. For example, after this call the next org push shows its
     * own text again.
     */
    public static void resetApplyNotification() {
        orgNum = 0;
        groupNum = 0;
        orgContent = null;
        groupContent = null;
    }

    /**
     * Restarts only the letter summary, so the next letter names its sender again.
     */
    public static void resetPlMsgNotification() {
        plNum = 0;
        plContent = null;
    }


    /**
     * @return the bROKER_URL
     */
    public static String getBROKER_URL() {
        return BROKER_URL;
    }


    /**
     * @param bROKER_URL the bROKER_URL to set
     */
    public static void setBROKER_URL(String bROKER_URL) {
        if (bROKER_URL != null && !bROKER_URL.trim().equals("")) {
            BROKER_URL = "tcp://" + bROKER_URL;
        } else {
            BROKER_URL = "tcp://" + AppConfig.getMqtt();
        }
    }

}
