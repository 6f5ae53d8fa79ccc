/*
 * Single app-wide coordinator for background jobs. It owns six lists (weibo, homework, care,
 * ShowEdu, personal letter and personal letter group), each served by its own BackgroundJobTask
 * thread that starts when the instance is built. The submit methods add a job under the owning
 * worker's monitor and notify it. The worker runs the job and reports back through one shared
 * Handler. That Handler's handleMessage routes each msg.what code to the matching method of the
 * single registered listener, on the handler's thread.
 */
package cn.evmeza.service.job;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import cn.allrun.model.BaseModel;
import cn.evmeza.ui.growup.CareBackgroundJob;
import cn.evmeza.ui.growup.CareBackgroundJobTask;
import cn.evmeza.ui.homework.HomeWorkBackgroundJob;
import cn.evmeza.ui.homework.HomeWorkBackgroundJobTask;
import cn.evmeza.ui.homework.ShowEduBackgroundJob;
import cn.evmeza.ui.homework.ShowEduBackgroundJobTask;

import java.util.ArrayList;

/**
 * 管理整个程序的后台异步任务处理，包括WeiboJob处理，etc
 */
@SuppressLint("HandlerLeak")
public class BackgroundJobTaskManager {
    /** 微博中间调度层数据成功处理的通知对象 */
    public static final int WHAT_WEIBO_JOB_OK = 1;
    /** 微博中间调度层数据非成功处理的通知对象 */
    public static final int WHAT_WEIBO_JOB_NG = 2;
    /** 微博中间调度层数据非成功处理的通知对象(异常) */
    public static final int WHAT_WEIBO_JOB_EXCEPTION = 3;

    /** 任务处理异常的通知对象 */
    public static final int WHAT_JOB_EXCEPTION = 6;

    /** 个人私信执行成功的的通知对象 */
    public static final int WHAT_PERSONAL_LETTER_JOB_OK = 4;
    /** 个人私信执行失败的的通知对象 */
    public static final int WHAT_PERSONAL_LETTER_JOB_NG = 5;
    /** 个人私信组执行成功的的通知对象 */
    public static final int WHAT_PERSONAL_LETTER_GROUP_JOB_OK = 6;
    /** 个人私信组执行失败的的通知对象 */
    public static final int WHAT_PERSONAL_LETTER_GROUP_JOB_NG = 7;

    /**作业传情中间调度层数据成功处理的通知对象 */
    public static final int WHAT_HOMEWORK_JOB_OK = 8;
    /**作业传情中间调度层数据非成功处理的通知对象 */
    public static final int WHAT_HOMEWORK_JOB_NG = 9;
    /**作业传情中间调度层数据非成功处理的通知对象(异常) */
    public static final int WHAT_HOMEWORK_JOB_EXCEPTION = 16;

    /**成长关怀中间调度层数据成功处理的通知对象 */
    public static final int WHAT_CARE_JOB_OK = 17;
    /**成长关怀中间调度层数据非成功处理的通知对象 */
    public static final int WHAT_CARE_JOB_NG = 18;
    /**成长关怀中间调度层数据非成功处理的通知对象(异常) */
    public static final int WHAT_CARE_JOB_EXCEPTION = 19;

    /** 校基互通请求成功 */
    public static final int WHAT_SHOWEDU_JOB_OK = 20;
    /** 校基互通请求失败 */
    public static final int WHAT_SHOWEDU_JOB_NG = 21;
    /** 校基互通请求异常 */
    public static final int WHAT_SHOWEDU_JOB_EXCEPTION = 22;


    /** Instance */
    public static BackgroundJobTaskManager instance;

    /** 用于接收处理完成后的显示数据消息 */
    private Handler handler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that creates it, so the first
        // getInstance call must come from a looper thread such as the main thread. msg.obj must be
        // the job type that matches msg.what, and codes with no case here do nothing.
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // The listener is called with no null check, so setBackgroundJobTaskListener has to
            // run before any job finishes.
            switch (msg.what) {
                case WHAT_WEIBO_JOB_OK:
                    listener.onWeiboJobOK((WeiboBackgroundJob<BaseModel>) msg.obj);
                    break;
                case WHAT_WEIBO_JOB_NG:
                    listener.onWeiboJobNG((WeiboBackgroundJob<BaseModel>) msg.obj);
                    break;
                case WHAT_PERSONAL_LETTER_JOB_OK:
                    listener.onPersonalLetterJobOK((PersonalLetterBackgroundJob<BaseModel>) msg.obj);
                    break;
                case WHAT_PERSONAL_LETTER_JOB_NG:
                    listener.onPersonalLetterJobNG((PersonalLetterBackgroundJob<BaseModel>) msg.obj);
                    break;
                case WHAT_PERSONAL_LETTER_GROUP_JOB_OK:
                    listener.onPersonalLetterGroupJobOK((PersonalLetterGroupBackgroundJob<BaseModel>) msg.obj);
                    break;
                case WHAT_PERSONAL_LETTER_GROUP_JOB_NG:
                    listener.onPersonalLetterGroupJobNG((PersonalLetterGroupBackgroundJob<BaseModel>) msg.obj);
                    break;
                case WHAT_HOMEWORK_JOB_OK:
                    listener.onHomeWorkJobOK((HomeWorkBackgroundJob<BaseModel>) msg.obj);
                    break;
                case WHAT_HOMEWORK_JOB_NG:
                    listener.onHomeWorkJobNG((HomeWorkBackgroundJob<BaseModel>) msg.obj);
                    break;
                case WHAT_CARE_JOB_OK:
                    listener.onCareJobOK((CareBackgroundJob<BaseModel>) msg.obj);
                    break;
                case WHAT_CARE_JOB_NG:
                    listener.onCareJobNG((CareBackgroundJob<BaseModel>) msg.obj);
                    break;
                case WHAT_SHOWEDU_JOB_OK:
                    listener.onShowEduJobOK((ShowEduBackgroundJob<BaseModel>) msg.obj);
                    break;
                case WHAT_SHOWEDU_JOB_NG:
                    listener.onShowEduJobNG((ShowEduBackgroundJob<BaseModel>) msg.obj);
                    break;
            }
        }
    };

    /**
     * Field initializers run in textual order before this body: the handler and weiboJobQueue
     * exist by the time weiboJobTask is built. The other workers are built here because all their
     * queues are ready by now. Building the instance therefore starts six threads.
     */
    private BackgroundJobTaskManager() {
        weiboJobTask.start();
        careJobTask = new CareBackgroundJobTask<BaseModel>(handler, careJobQueue);
        careJobTask.start();
        homeWorkJobTask = new HomeWorkBackgroundJobTask<BaseModel>(handler, homeWorkJobQueue);
        homeWorkJobTask.start();
        showEduJobTask = new ShowEduBackgroundJobTask<BaseModel>(handler, showEduJobQueue);
        showEduJobTask.start();
        plJobTask = new PersonalLetterBackgroundJobTask<BaseModel>(handler, personalLetterJobQueue);
        plJobTask.start();
        plGroupJobTask = new PersonalLetterGroupBackgroundJobTask<BaseModel>(handler, personalLetterGroupJobQueue);
        plGroupJobTask.start();
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances and start two sets of
     * worker threads.
     */
    public static synchronized BackgroundJobTaskManager getInstance() {
        if (null == instance) {
            instance = new BackgroundJobTaskManager();
        }
        return instance;
    }

    /** 中间调度任务处理类型监听事件接口 */
    public interface IBackgroundJobTaskListener {
        void onWeiboJobOK(WeiboBackgroundJob<BaseModel> weiboBackgroundJob);

        void onWeiboJobNG(WeiboBackgroundJob<BaseModel> job);

        void onHomeWorkJobNG(HomeWorkBackgroundJob<BaseModel> job);

        void onHomeWorkJobOK(HomeWorkBackgroundJob<BaseModel> job);

        void onCareJobNG(CareBackgroundJob<BaseModel> job);

        void onCareJobOK(CareBackgroundJob<BaseModel> job);

        void onPersonalLetterJobOK(PersonalLetterBackgroundJob<BaseModel> job);

        void onPersonalLetterJobNG(PersonalLetterBackgroundJob<BaseModel> job);

        void onPersonalLetterGroupJobOK(PersonalLetterGroupBackgroundJob<BaseModel> job);

        void onPersonalLetterGroupJobNG(PersonalLetterGroupBackgroundJob<BaseModel> job);

        void onShowEduJobOK(ShowEduBackgroundJob<BaseModel> job);

        void onShowEduJobNG(ShowEduBackgroundJob<BaseModel> job);
    }

    // 监听事件
    private IBackgroundJobTaskListener listener;

    // 保存微博任务的队列
    private ArrayList<BackgroundJob<BaseModel>> weiboJobQueue = new ArrayList<BackgroundJob<BaseModel>>();
    // 保存作业传情任务的队列
    private ArrayList<BackgroundJob<BaseModel>> homeWorkJobQueue = new ArrayList<BackgroundJob<BaseModel>>();
    // 成长关怀任务队列
    private ArrayList<BackgroundJob<BaseModel>> careJobQueue = new ArrayList<BackgroundJob<BaseModel>>();
    // 校基互通请求任务
    private ArrayList<BackgroundJob<BaseModel>> showEduJobQueue = new ArrayList<BackgroundJob<BaseModel>>();

    // 个人私信
    private ArrayList<BackgroundJob<BaseModel>> personalLetterJobQueue = new ArrayList<BackgroundJob<BaseModel>>();
    // 个人私信组
    private ArrayList<BackgroundJob<BaseModel>> personalLetterGroupJobQueue = new ArrayList<BackgroundJob<BaseModel>>();

    // 微博串行任务处理类
    private WeiboBackgroundJobTask<BaseModel> weiboJobTask = new WeiboBackgroundJobTask<BaseModel>(handler,
            weiboJobQueue);
    // 成长关怀任务处理
    private CareBackgroundJobTask<BaseModel> careJobTask;
    // 作业传情串行任务处理类
    private HomeWorkBackgroundJobTask<BaseModel> homeWorkJobTask;
    /** 校基互通任务处理线程 */
    private ShowEduBackgroundJobTask<BaseModel> showEduJobTask;

    // 个人私信
    private PersonalLetterBackgroundJobTask<BaseModel> plJobTask;
    // 个人私信组
    private PersonalLetterGroupBackgroundJobTask<BaseModel> plGroupJobTask;

    /**
     * Replaces any earlier listener; only the most recent one receives callbacks.
     */
    public void setBackgroundJobTaskListener(IBackgroundJobTaskListener listener) {
        this.listener = listener;
    }

    /**
     * The code locks the worker object because the worker waits on its own monitor and notify()
     * requires holding it. indexOf uses BackgroundJob.equals, so a job whose jobTimeMillis matches
     * one still queued or still running is dropped without notice. For example, two submits with
     * time 1000 queue only the first.
     */
    public void submitWeiboJob(WeiboBackgroundJob<BaseModel> job) {
        synchronized (weiboJobTask) {
            // 相同的JOB不能重复加入到任务队列中
            int index = weiboJobQueue.indexOf(job);
            if (index < 0) {
                weiboJobQueue.add(job);
                weiboJobTask.notify();
            }
        }
    }
    /**
     * Same locking and duplicate rule as submitWeiboJob, applied to the homework worker and its
     * list.
     */
    public void submitHomeWorkJob(HomeWorkBackgroundJob<BaseModel> job) {
        synchronized (homeWorkJobTask) {
            // 相同的JOB不能重复加入到任务队列中
            int index = homeWorkJobQueue.indexOf(job);
            if (index < 0) {
                homeWorkJobQueue.add(job);
                homeWorkJobTask.notify();
            }
        }
    }
    /**
     * Same locking and duplicate rule, applied to the personal letter worker.
     */
    public void submitPersonalLetterJob(PersonalLetterBackgroundJob<BaseModel> job) {
        synchronized (plJobTask) {
            int index = personalLetterJobQueue.indexOf(job);
            if (index < 0) {
                personalLetterJobQueue.add(job);
                plJobTask.notify();
            }
        }
    }

    /**
     * Adds without an indexOf check, so a job equal to one already queued is still added and run
     * again.
     */
    public void submitPersonalLetterGroupJob(PersonalLetterGroupBackgroundJob<BaseModel> job) {
        synchronized (plGroupJobTask) {
            personalLetterGroupJobQueue.add(job);
            plGroupJobTask.notify();
        }
    }
    /**
     * Same locking and duplicate rule, applied to the care worker.
     */
    public void submitCareJob(CareBackgroundJob<BaseModel> job) {
        synchronized (careJobTask) {
            int index = careJobQueue.indexOf(job);
            if (index < 0) {
                careJobQueue.add(job);
                careJobTask.notify();
            }
        }
    }

    /**
     * Same locking and duplicate rule, applied to the ShowEdu worker.
     */
    public void submitShowEduJob(ShowEduBackgroundJob<BaseModel> job)
    {
        synchronized (showEduJobTask) {
            int index = showEduJobQueue.indexOf(job);
            if (index < 0) {
                showEduJobQueue.add(job);
                showEduJobTask.notify();
            }
        }
    }
}
