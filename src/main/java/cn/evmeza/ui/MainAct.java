/*
 * Hosts the app's main screen: a bottom tab bar whose fragments are created once, cached by tab
 * name ID and swapped with hide and show, with count badges on some tabs fed by broadcasts and by
 * a background poll thread. onCreate starts the poll thread, builds the tabs through init, loads a
 * config value, checks for a new version, starts the background and IM services and fetches a
 * once-a-day server prompt. Incoming intents either open detail activities or choose which tab to
 * show, and onFeedback reacts to count, version-check and token broadcasts. A version check can
 * lead to an APK download whose progress appears as a notification, and onDestroy shuts down the
 * poller, tasks, services and database.
 */
package cn.evmeza.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.DeviceUtil;
import cn.allrun.android.utils.HttpUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.BadgeUtil;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.BehaviorLogBiz;
import cn.evmeza.api.biz.SquareBiz;
import cn.evmeza.api.biz.UserBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.local.data.PLMsgGroupSqlHelper;
import cn.evmeza.local.data.SqlHelper;
import cn.evmeza.model.BehaviorLogKey;
import cn.evmeza.model.Charge;
import cn.evmeza.model.NewMessageCount;
import cn.evmeza.model.PLMessage;
import cn.evmeza.model.UmengEventKey;
import cn.evmeza.model.VersionDescription;
import cn.evmeza.poll.MessageCountPollThread;
import cn.evmeza.service.BackgroundJobService;
import cn.evmeza.service.IMService;
import cn.evmeza.ui.care.RenderFactory;
import cn.evmeza.ui.fragment.BaseFragment;
import cn.evmeza.ui.fragment.BaseTabFragment;
import cn.evmeza.ui.growup.GrowUpFragmentAct;
import cn.evmeza.ui.home.ClassActivity;
import cn.evmeza.ui.home.HomeWorkFragment;
import cn.evmeza.ui.home.WeiboDetailAct;
import cn.evmeza.ui.homework.ShowEduAct;
import cn.evmeza.ui.my.AboutAct;
import cn.evmeza.ui.privateletter.PersonalLetterListAct;
import cn.evmeza.ui.schoolnews.SchoolNewsFragmentAct;
import cn.evmeza.util.NetworkFileUtil;
import cn.evmeza.util.ui.NewVersionHelper;
import cn.evmeza.util.ui.PromptOk;

import com.allrun.behaviorlog.BehaviorLog;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NewApi is suppressed for the whole class; initScreenSize only calls Display.getSize behind an
 * SDK check and falls back to the older getters below API 13.
 */
@SuppressLint("NewApi")
public class MainAct extends BaseReceiverFragmentAct {

    /**
     * tab页Fragment的容器
     */
    private final static int TAB_FRAGMENT_CONTAINER_ID = R.id.ll_tab_fragment_container;

    /**
     * 用来存在fragment缓存, R.string.xx_tab ---> fragment
     */
    private Map<Integer, BaseFragment> tabFragmentCache = new LinkedHashMap<Integer, BaseFragment>();
    /**
     * 主界面几个tab的图标布局
     */
    private List<TabItem> tabItemList;

    /**
     * Only setTabViewToSelectedStatus changes this; the click handler compares against it to
     * choose between switching and refreshing, so it must be non-null once init has run.
     */
    private TabItem curTabItem; // 存放当前tab按钮信息

    /**
     * The fragment shown in the container; switchTab hides it before showing the next, and
     * onBackPressed and onActivityResult call it directly, so they assume init has already
     * selected a tab.
     */
    private BaseFragment curFragment; // 当前显示的Fragment

    /**
     * Time in milliseconds of the back press that armed the exit; a second press within 2000 ms of
     * it finishes the activity.
     */
    long lastBackKeyDownTime = 0l; /* 记录back键上次按下的时间 */

    /**
     * These views are the small count badges inside the tab buttons; initTabView binds them by
     * matching each tab's name resource ID.
     */
    private TextView tvNewMessageCount; // 信息 - 当前选中项的最新信息条数
    private TextView tvNewHomeWorkCount; // 作业 - 当前选中项的最新信息条数
    private TextView tvNewFindCount; // 新消息 - 当前选中项的最新信息条数

    /**
     * Last known counts. updateUI(Intent) keeps the old value for any extra a broadcast leaves
     * out, so the launcher badge sum stays complete.
     */
    private int messageCount; // 信息 - 最新信息
    private int homeWorkCount; // 作业 - 最新信息
    private int findCount; // 新消息 - 最新信息
    /**
     * Added into the launcher badge sum in updateUI(Intent) together with the three tab counts.
     */
    private int classCount;

    /**
     * Kept as fields so onDestroy can cancel whichever version check or download is still running.
     */
    private BizDataAsyncTask<VersionDescription> versionDetectTask;
    private BizDataAsyncTask<File> apkDownloadTask;

    /**
     * switchTab stores the homework tab fragment here when it creates it. receiveNewIntent uses it
     * to refresh, and switchTab calls setCateId on it when that tab is shown again.
     */
    private HomeWorkFragment homeWorkFragment;

    public WaitingView waitingView;

    public DrawerLayout drawerLayout;

    public FrameLayout rightDrawer;
    /**
     * Static flag, set true in onResume and false in onDestroy, not in onPause, so it tells
     * whether this activity instance exists rather than whether it is in front.
     */
    public static boolean isAlive=false;//主页面是否存在


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /** 启动消息轮询线程 **/
        initPollThread();
        // initPollThread runs before super.onCreate, so polling starts before the layout exists.
        // It only starts the shared thread if that thread is not already alive.
        super.onCreate(savedInstanceState);
		App.Logger.e("MainAct_CREATED","MainAct_CREATED");
        setContentView(R.layout.main);

        // 获取屏幕宽和高
        DisplayMetrics metric = new DisplayMetrics();
        // Width from the default display's metrics is cached in AppLocalCache; initScreenSize
        // later stores width and height again in App's static fields.
        MainAct.this.getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        // 保存屏幕宽度
        AppLocalCache.savewidth(width);

        //开行为日志
        BehaviorLog.BeginLog();

        // init must follow setContentView, because it looks up the tab views and the fragment
        // container in the inflated main layout.
        init();

        // 获取消息体剪切图片的倍数
        new BizDataAsyncTask<String>() {
            @Override
            protected String doExecute() throws ZYException, BizFailure {
                return UserBiz.getInitConfig();

            }

            protected void onExecuteSucceeded(String result) {
                // The config string is parsed with Integer.valueOf, so a non-numeric result throws
                // NumberFormatException in this callback and nothing is stored.
                AppLocalCache.saveimagesize(Integer.valueOf(result));
            }

        }.execute();

        // 检测新版本
        detectVersion(true);

        // 启动家长端后台服务
        startService(new Intent(this, BackgroundJobService.class));

        // 启动推送服务
        startService(new Intent(this, IMService.class));

        //检测提示窗
        checkPrompt();
    }

    /**
     * 创建右上角选项菜单
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Returning true makes the inflated menu show.
        return true;
    }

    /**
     * 选择右上角选项菜单执行的Activity
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Item IDs not listed fall through and still return true, which marks the selection as
        // handled.
        switch (item.getItemId()) {
            // Index 3 of the list from TabItem.genTabItems is the tab this item selects.
            case R.id.action_my:
                // 我的
                switchTab(tabItemList.get(3));
                break;
            // The check works by broadcasting the same action that onFeedback answers with
            // detectVersion(false). A manual check therefore shows a toast even when no update
            // exists.
            case R.id.action_checkupdate:
                // 检查更新
                sendBroadcast(new Intent("evmeza.action.detect.version"));
                break;
            case R.id.action_about:
                // 关于
                ActivityUtil.startActivity(MainAct.this, new Intent(MainAct.this, AboutAct.class));
                break;
            // Exit just finishes this activity; onDestroy then stops the poll thread, both
            // services and the database.
            case R.id.action_exit:
                finish();
                break;
        }

        return true;
    }


    /**
     * onNewIntent -> receiveNewIntent
     *
     * @param intent 外部intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        App.Logger.e("MainAct", "onNewIntent");
        // The intent is handled before super.onNewIntent. Only the passed intent is read;
        // getIntent is not updated here.
        receiveNewIntent(intent);
        super.onNewIntent(intent);
    }

    private int switchFragment;

    /**
     * 接受外部Intent，选择显示bottom-nav哪个fragment，默认为第一个
     *
     * @param intent 外部Intent
     */
    private void receiveNewIntent(Intent intent) {
        if (intent != null) {
            // Reset on every intent so a homework choice from an earlier intent cannot carry over;
            // 0 is the first tab.
            switchFragment = 0;//默认第一个
            // Each extra is tested on its own, so one intent with several flags can start several
            // activities in a row.
            if (intent.hasExtra("show_school_news_fragment")) {
                Intent toShowEdu = new Intent(this,
                        SchoolNewsFragmentAct.class);
                startActivity(toShowEdu);
            }
            if (intent.hasExtra("show_growup_fragment")) {
                Intent toGrowUp = new Intent(this,
                        GrowUpFragmentAct.class);
                toGrowUp.putExtra("newGrowUp", "newGrowUp");// 用来判断是否直接进入模块
                startActivity(toGrowUp);
            }
            if (intent.hasExtra("show_showedu_fragment")) {
                Intent toShowEdu = new Intent(this,
                        ShowEduAct.class);
                toShowEdu.putExtra("newShowEdu", "newShowEdu");// 用来判断是否直接进入模块
                startActivity(toShowEdu);
            }
            // 班级通知
            if (intent.hasExtra("show_notice")) {
                // The notice branch and the activity branch both open ClassActivity. They differ
                // only in the category ID saved in AppLocalCache first: 2 here, 4 below.
                AppLocalCache.saveCurrentCategoryId(2);
                Intent intentClass = new Intent(this, ClassActivity.class);
                startActivity(intentClass);
            }

            // 班级动态（班级活动）
            if (intent.hasExtra("show_activity")) {
                AppLocalCache.saveCurrentCategoryId(4);
                Intent intentClass = new Intent(this, ClassActivity.class);
                startActivity(intentClass);
            }


            // 更新作业Fragment
            if (intent.hasExtra("show_homework_fragment")) {
                // The refresh runs only if the homework fragment already exists. Index 1 then
                // becomes the tab shown at the end, unless a like or comment page takes its place.
                if (homeWorkFragment != null) homeWorkFragment.autoRefresh();
                switchFragment = 1;
            }

            // 更新消息Fragment
            if (null != intent && intent.hasExtra("show_msg_fragment")) {
                String plGroupId = intent.getStringExtra("id");
                    if (plGroupId != null && !plGroupId.equals("")) {
                        // The id extra must be a decimal string or Integer.valueOf throws
                        // NumberFormatException. An empty or missing id skips opening the letter
                        // list.
                        PLMessage plMessage = PLMsgGroupSqlHelper.getInstance(this).getPlMsgByGroupId(Integer.valueOf(plGroupId));
                        // The unread count is zeroed on the object that is passed to
                        // PersonalLetterListAct.
                        plMessage.setUnreadCount(0);

                        Intent personalLetterIntent = new Intent(this,
                                PersonalLetterListAct.class);
                        personalLetterIntent.putExtra("pl_group", plMessage);

                        startActivity(personalLetterIntent);
                    }
            }

            Intent showIntent = null;
            //点赞评论
            if (null != intent&&(intent.hasExtra("show_like_page")||intent.hasExtra("show_comment_page"))){
                    showIntent = new Intent(this, WeiboDetailAct.class);
                    showIntent.putExtra("weibo_id", intent.getStringExtra("weibo_id"));
                    String type="";
                    if(intent.hasExtra("show_like_page")){
                        type="like";
                    }else if(intent.hasExtra("show_comment_page")){
                        type="comment";
                    }
                    showIntent.putExtra("type", type);

            }

            // Opening a detail page replaces the tab switch. Otherwise the tab at switchFragment
            // is selected: 1 after a homework notification, 0 for anything else.
            if (showIntent!=null){
                startActivity(showIntent);
            }else{
                switchTab(tabItemList.get(switchFragment));
            }
            //重置计数器
            IMService.reset();
        }

    }

    @Override
    protected void onResume() {
        // Set before super.onResume, so the flag is already true while the base class resumes.
        isAlive = true;
        super.onResume();
    }

    /**
     * 显示最新的消息条数
     */
    @Override
    protected void onFeedback(Intent intent) {
        super.onFeedback(intent);

        // Actions are compared with equals called on the intent's action, so every delivered
        // intent must carry an action.
        String action = intent.getAction();

        // 更新推送消息条数
        if (action.equals("evmeza.action.message.count.changed")) {
            // Count broadcasts carry any subset of msgCount, homeWorkCount and findCount; updateUI
            // applies each one that is present.
            updateUI(intent);
        }
        // 检测新版本
        else if (action.equals("evmeza.action.detect.version")) {
            detectVersion(false);
        }
        // Token异常，返回到登录页面重新登录
        else if (action.equals("evmeza.action.token.exception")) {
            // Sends the user to LoginAct and finishes, which runs onDestroy's shutdown of the
            // poller and services.
            startActivity(new Intent(this, LoginAct.class));
            finish();
        }
        // 更新作业条数
        else if (action.equals("evmeza.action.new.message.count.changed") && intent.hasExtra("homeWorkCount")) {
            // Uses the same display rule as updateUI(Intent), but this branch does not recompute
            // the launcher badge.
            homeWorkCount = intent.getIntExtra("homeWorkCount", 0);
            if (homeWorkCount != 0) {
                tvNewHomeWorkCount.setVisibility(View.VISIBLE);
                // Counts of 100 or more are shown as 99+, e.g. 120 gives 99+ and 42 gives 42; zero
                // hides the badge.
                tvNewHomeWorkCount.setText(homeWorkCount >= 100 ? "99+" : String.valueOf(homeWorkCount));
            }
            else {
                tvNewHomeWorkCount.setVisibility(View.GONE);
            }
        }

    }

    /**
     * 不恢复之前保存的状态
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * 不保存当前状态
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * 初始化
     */
    @SuppressLint("Recycle")
    private void init() {
        // Extended app data is loaded from the local cache before any tab fragment is created.
        AppLocalCache.loadAppExtend();
        initScreenSize();
        initTabView();
        // 初始化首页
        switchTab(tabItemList.get(1));
        switchTab(tabItemList.get(2));
        switchTab(tabItemList.get(3));
        switchTab(tabItemList.get(0));
    }

    /**
     * 初始化屏幕大小，宽/高
     */
    private void initScreenSize() {
        WindowManager wm = this.getWindow().getWindowManager();
        Display display = wm.getDefaultDisplay();

        // Display.getSize exists from API 13; older releases use the deprecated getWidth and
        // getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point point = new Point();
            display.getSize(point);
            App.screenWidth = point.x;
            App.screenHeight = point.y;
        }
        else {
            App.screenWidth = display.getWidth();
            App.screenHeight = display.getHeight();
        }
    }

    /**
     * 更新UI
     *
     * @param intent 传进来的intent
     */
    private void updateUI(Intent intent) {
        // Each count is updated only if its extra is present. For example, a broadcast with just
        // msgCount leaves the homework and find values as they were.
        if (intent.hasExtra("msgCount")) {
            messageCount = intent.getIntExtra("msgCount", 0);
            if (messageCount != 0) {
                tvNewMessageCount.setVisibility(View.VISIBLE);
                tvNewMessageCount.setText(messageCount >= 100 ? "99+" : String.valueOf(messageCount));
            }
            else {
                tvNewMessageCount.setVisibility(View.GONE);
            }
        }
        if (intent.hasExtra("homeWorkCount")) {
            homeWorkCount = intent.getIntExtra("homeWorkCount", 0);
            if (homeWorkCount != 0) {
                tvNewHomeWorkCount.setVisibility(View.VISIBLE);
                tvNewHomeWorkCount.setText(homeWorkCount >= 100 ? "99+" : String.valueOf(homeWorkCount));
            } else {
                tvNewHomeWorkCount.setVisibility(View.GONE);
            }
        }
        if (intent.hasExtra("findCount")) {
            findCount = intent.getIntExtra("findCount", 0);
            if (findCount != 0) {
                tvNewFindCount.setVisibility(View.VISIBLE);
                tvNewFindCount.setText(findCount >= 100 ? "99+" : String.valueOf(findCount));
            }
            else {
                tvNewFindCount.setVisibility(View.GONE);
            }
        }
        // The launcher badge uses the cached totals. For example, msgCount 3, homeWorkCount 120,
        // findCount 0 and classCount 0 give 123, while the homework tab itself shows 99+.
        BadgeUtil.setBadgeCount(this, homeWorkCount + classCount + messageCount + findCount);
    }

    private void initTabView() {
        // The list order fixes indices used elsewhere: 0 is the default tab, 1 is chosen for
        // homework notifications and 3 is opened from the My menu item.
        tabItemList = TabItem.genTabItems();

        for (TabItem tabItem : tabItemList) {
            // Each tab's FrameLayout must contain iv_tab_icon, tv_tab_name and tv_tab_new_count
            // children, or the lookups below return null.
            FrameLayout flTab = (FrameLayout) this.findViewById(tabItem.getTabViewID());

            ImageView ivTabIcon = (ImageView) flTab.findViewById(R.id.iv_tab_icon);
            TextView tvTabName = (TextView) flTab.findViewById(R.id.tv_tab_name);
            TextView tvTabNewCount = (TextView) flTab.findViewById(R.id.tv_tab_new_count);


            ivTabIcon.setImageResource(tabItem.getTabIconID());

            tvTabName.setText(tabItem.getTabNameID());
            //设置默认tab的字体颜色
            if (tabItem.getTabNameID() == R.string.tab_message) {
                // At start only the message tab label gets the selected colour; later clicks
                // recolour all tabs through switchTabcolor.
                tvTabName.setTextColor(getResources().getColor(R.color.main_text_color_select));
            }
            else {
                tvTabName.setTextColor(getResources().getColor(R.color.main_text_color_notselect));

            }
            // The TabItem is stored as the view's tag so the shared click listener can recover
            // which tab was tapped.
            flTab.setTag(tabItem); // 为视图的tag赋值为TabItem

            flTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabItem tabItem = (TabItem) v.getTag();
                    // A new BehaviorLogBiz is made on every click. Each known tab logs one
                    // analytics event and one behaviour record under the current user's default
                    // org ID.
                    BehaviorLogBiz behaviorLogBiz = new BehaviorLogBiz();
                    if (tabItem.getTabNameID() == R.string.tab_message) {
                        MobclickAgent.onEvent(MainAct.this, UmengEventKey.MESSAGE_TAB);
                        behaviorLogBiz.behavi(MainAct.this, App.getCurrentUser().getDefaultOrgId(), BehaviorLogKey.MESSAGE);

                    }
                    if (tabItem.getTabNameID() == R.string.tab_homework) {
                        MobclickAgent.onEvent(MainAct.this, UmengEventKey.HOMEWORK_TAB);
                        behaviorLogBiz.behavi(MainAct.this, App.getCurrentUser().getDefaultOrgId(), BehaviorLogKey.HOMEWORK);

                    }
                    if (tabItem.getTabNameID() == R.string.tab_find) {
                        MobclickAgent.onEvent(MainAct.this, UmengEventKey.FIND_TAB);
                        behaviorLogBiz.behavi(MainAct.this, App.getCurrentUser().getDefaultOrgId(), BehaviorLogKey.FIND);

                    }
                    if (tabItem.getTabNameID() == R.string.tab_my) {
                        MobclickAgent.onEvent(MainAct.this, UmengEventKey.MY_TAB);
                        behaviorLogBiz.behavi(MainAct.this, App.getCurrentUser().getDefaultOrgId(), BehaviorLogKey.MY);

                    }

                    int nTabNameID = tabItem.getTabNameID();

                    // Tapping a different tab switches and recolours. Tapping the tab already
                    // shown asks its fragment to autoRefresh, which requires every tab fragment to
                    // extend BaseTabFragment.
                    if (curTabItem.getTabNameID() != nTabNameID) {
                        switchTab(tabItem);
                        //转换TAB颜色
                        switchTabcolor(tabItem);

                    } else {
                        ((BaseTabFragment) curFragment).autoRefresh();
                    }

                }
            });

            // 点击tab栏显示的TextView对象
            if (tabItem.getTabNameID() == R.string.tab_message) {
                // Count views are matched by name ID, so only the message, homework and find tabs
                // get a count view reference.
                tvNewMessageCount = tvTabNewCount;
            }

            if (tabItem.getTabNameID() == R.string.tab_homework) {
                tvNewHomeWorkCount = tvTabNewCount;
            }
            // 点击tab栏显示的TextView对象
            if (tabItem.getTabNameID() == R.string.tab_find) {
                tvNewFindCount = tvTabNewCount;
            }
        }
    }

    /**
     * 将原先选中的视图调为正常状态
     */
    private void setCurTabViewToNormalStatus() {
        // Null on the very first switchTab call, when no tab has been selected yet.
        if (curTabItem != null) {
            View tabView = this.findViewById(curTabItem.getTabViewID());

            ImageView ivTabIcon = (ImageView) tabView.findViewById(R.id.iv_tab_icon);
            TextView tvTabName = (TextView) tabView.findViewById(R.id.tv_tab_name);

            ivTabIcon.setSelected(false);
            tvTabName.setSelected(false);
            tabView.setSelected(false);
        }
    }

    /**
     * 转换TAB颜色
     *
     * @param tabItem
     */
    private void switchTabcolor(TabItem tabItem) {

        // Tabs are compared by view ID, so exactly the tapped tab's label gets the selected colour
        // and all others the unselected one.
        for (TabItem tabItem1 : tabItemList) {
            FrameLayout flTab = (FrameLayout) this.findViewById(tabItem1.getTabViewID());
            TextView tvTabName = (TextView) flTab.findViewById(R.id.tv_tab_name);

            if (tabItem.getTabViewID() == tabItem1.getTabViewID()) {
                tvTabName.setTextColor(getResources().getColor(R.color.main_text_color_select));

            } else {
                tvTabName.setTextColor(getResources().getColor(R.color.main_text_color_notselect));

            }
        }

    }

    /**
     * 转换成当前选中的TAB状态
     *
     * @param tabItem
     */
    private void setTabViewToSelectedStatus(TabItem tabItem) {
        View tabView = this.findViewById(tabItem.getTabViewID());

        ImageView ivTabIcon = (ImageView) tabView.findViewById(R.id.iv_tab_icon);
        TextView tvTabName = (TextView) tabView.findViewById(R.id.tv_tab_name);

        ivTabIcon.setSelected(true);
        tvTabName.setSelected(true);
        tabView.setSelected(true);

        // curTabItem changes only here, which is why switchTab must clear the old tab before
        // calling this.
        curTabItem = tabItem;
    }

    /**
     * 切换到对应的Tab页
     */
    @SuppressWarnings("static-access")
    private void switchTab(TabItem tabItem) {
        // Order matters. The old tab is cleared while curTabItem still points to it; then the new
        // one is marked and recorded.
        this.setCurTabViewToNormalStatus();
        this.setTabViewToSelectedStatus(tabItem);

        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        try {
            // The first call creates and adds a fragment without hiding anything, and records it
            // as homeWorkFragment.
            if (curFragment == null) {
                // newInstance needs a public no-argument constructor in the fragment class. If it
                // throws, the empty catch blocks below skip the commit.
                curFragment = (BaseFragment) tabItem.getTabFragmentClass().newInstance();
                homeWorkFragment = (HomeWorkFragment) curFragment;
                transaction.add(TAB_FRAGMENT_CONTAINER_ID, curFragment);
                tabFragmentCache.put(tabItem.getTabNameID(), curFragment);
            } else {
                transaction.hide(curFragment);

                // Fragments are cached by tab name ID, so returning to a tab shows the same
                // instance with its state instead of building a new one.
                if (tabFragmentCache.containsKey(tabItem.getTabNameID())) {
                    curFragment = tabFragmentCache.get(tabItem.getTabNameID());
                    switch (tabItem.getTabNameID()) {
                        case R.string.tab_homework:
                            // When the cached homework tab is shown again, setCateId is called on
                            // it before the show is committed.
                            homeWorkFragment.setCateId();
                            break;
                    }

                    transaction.show(curFragment);
                }
                else {
                    curFragment = (BaseFragment) tabItem.getTabFragmentClass().newInstance();
                    tabFragmentCache.put(tabItem.getTabNameID(), curFragment);
                    transaction.add(TAB_FRAGMENT_CONTAINER_ID, curFragment);

                    switch (tabItem.getTabNameID()) {
                        case R.string.tab_homework:
                            homeWorkFragment = (HomeWorkFragment) curFragment;
                            break;
                    }
                }
            }

            // commitAllowingStateLoss lets the switch run even after the activity's state has been
            // saved, e.g. when an intent arrives while the activity is stopped.
            transaction.commitAllowingStateLoss();
        } catch (IllegalAccessException e) {
        } catch (InstantiationException e) {
        }
    }

    /**
     * 主界面按两次返回退出
     */
    @Override
    public void onBackPressed() {
        // Only a tab fragment arms the double-press exit. Otherwise the press does nothing,
        // because super is not called.
        if (curFragment.isTabFragment()) {
            long currentTime = System.currentTimeMillis();

            // E.g. with the last press at 10000 ms, a press at 13000 ms (gap 3000) shows the hint
            // and re-arms. A press at 14500 ms (gap 1500) then releases the OpenGL render and
            // finishes.
            if (currentTime - lastBackKeyDownTime > 2000) {
                App.Logger.t(this, R.string.click_again_to_exit);
                lastBackKeyDownTime = currentTime;
            }
            else {
                // 释放OpenGL渲染资源
                RenderFactory.DestoryOpenglesRender();

                // 退出程序
                MainAct.this.finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to whichever tab fragment is current.
        curFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 初始化消息轮询线程
     */
    private void initPollThread() {
        // Poll interval in milliseconds, i.e. 30 seconds.
        int interval = 30000;
        MessageCountPollThread tempThread = MessageCountPollThread.getInstance(this , interval);
        // The shared instance may already be running from an earlier MainAct. Starting a live
        // Thread again throws IllegalThreadStateException, hence the isAlive check.
        if (tempThread != null && !tempThread.isAlive()) {
            tempThread.start();
        }
    }

    /**
     * 更新UI
     */
    public void updateUI() {
        MessageCountPollThread messagePollThread = MessageCountPollThread.getInstance();
        // Reads the totals the poll thread last fetched. The launcher badge becomes weibo plus edu
        // count, replacing whatever updateUI(Intent) set.
        NewMessageCount newMessageCount = messagePollThread.getNewMessageCount();

        int weiboCount = newMessageCount.getWeiboCount();
        int eduCount = newMessageCount.getAllBaskEduCount();

        if (eduCount != 0) {
            // A nonzero edu count is broadcast so listeners can update their item size.
            sendBroadcast(new Intent("evmeza.action.updateItemSize.one.baskedu"));
        }
        BadgeUtil.setBadgeCount(this, (weiboCount + eduCount));
    }


    /**
     * 检测新版本
     * @param silent 静默检测，如果是静默检测，没有新版本不弹出确认框提示
     */
    private void detectVersion(final boolean silent) {
        // silent is true for the automatic check in onCreate and false for the menu-triggered one.
        versionDetectTask = new BizDataAsyncTask<VersionDescription>() {
            @Override
            protected VersionDescription doExecute() throws ZYException, BizFailure {
                return SquareBiz.detectNewVersion();
            }

            @Override
            protected void onExecuteSucceeded(VersionDescription result) {
                // Version names are compared as strings for inequality, so any difference from the
                // installed name opens the update prompt.
                if (!DeviceUtil.getVesionName(MainAct.this).equals(result.getVersionName())) {
                    new NewVersionHelper() {
                        @Override
                        protected void onDownloadApk() {
                            downloadApk();
                        }
                    }.promptNewVersion(result.getVersionDescription());
                } else if (!silent) {
                    // Only a manual check reports that the app is already up to date.
                    App.Logger.t(MainAct.this, R.string.already_new_version);
                }
            }

            @Override
            protected void onExecuteFailure(BizFailure failure) {
                if (!silent) {
                    // Failures and exceptions both show the no_new_version message, and only for
                    // manual checks.
                    App.Logger.t(MainAct.this, R.string.no_new_version);
                }
            }

            @Override
            protected void onExecuteException(ZYException exception) {
                if (!silent) {
                    App.Logger.t(MainAct.this, R.string.no_new_version);
                }
            }
        };

        versionDetectTask.execute();
    }

    /**
     * 下载apk
     */
    private void downloadApk() {
        apkDownloadTask = new BizDataAsyncTask<File>() {
            @Override
            protected void onExecuteSucceeded(File result) {
                NetworkFileUtil.installApk(MainAct.this, result);
            }

            @Override
            protected void onExecuteException(ZYException exception) {
                App.Logger.t(MainAct.this, R.string.msg_new_version_detect_exception);
            }

            @Override
            protected void onExecuteFailure(BizFailure failure) {
                App.Logger.t(MainAct.this, R.string.msg_new_version_detect_exception);
            }

            @Override
            protected File doExecute() throws ZYException, BizFailure {
                // The APK is saved as EvmeZa.apk in an evmeza folder under
                // AppConfig.EXT_STORAGE_ROOT.
                File file = new File(AppConfig.EXT_STORAGE_ROOT + File.separator + "evmeza",
                        "EvmeZa.apk");

                try {
                    // Progress goes to ApkDownloadCallback. An IOException is rethrown as
                    // ZYException, so onExecuteException shows the failure toast.
                    HttpUtil.downloadFile(AppConfig.NEW_VERSION_APK_URL, file, new ApkDownloadCallback());
                } catch (IOException e) {
                    throw new ZYException("download apk failure");
                }

                // On success the file goes to onExecuteSucceeded, which starts the install.
                return file;
            }
        };

        apkDownloadTask.execute();
    }

    /**
     * APK下载进度回调
     */
    private class ApkDownloadCallback implements HttpUtil.IDownloadCallback {
        private NotificationManager updateNotificationManager = null;
        private Notification updateNotification = null;
        private Intent updateIntent = null;
        private PendingIntent updatePendingIntent = null;


        @Override
        public void onProgress(long currentSize, long totalSize) {
            // A new Notification is built on every progress call. Posting it under the fixed ID 0
            // replaces the previous one instead of stacking.
            updateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            updateNotification = new Notification();

            updateIntent = new Intent("android.intent.action.VIEW");
            updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            updateIntent.setType("application/vnd.android.package-archive");
            updatePendingIntent = PendingIntent.getActivity(MainAct.this, 0, updateIntent, 0);
            // During the download the content intent is attached only on API 11 and below; the
            // finished notification always gets it.
            if(Build.VERSION.SDK_INT<=11){
                updateNotification.contentIntent = updatePendingIntent;
            }
            updateNotification.icon = R.drawable.about_icon;
            updateNotification.tickerText = "开始下载";

            // E.g. 512 of 2048 bytes gives 512*100/2048 = 25, shown as 25%; the product is
            // computed as a long before the int cast. When currentSize equals totalSize, including
            // 0 of 0, the finished branch runs and no division happens.
            if (currentSize != totalSize) {
                updateNotification.setLatestEventInfo(MainAct.this, "正在下载",(int) (currentSize * 100 / totalSize) +"%" , null);
            }

            else {
                // Auto-cancel removes the finished notification when it is tapped.
                updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
                updateNotification.setLatestEventInfo(MainAct.this, "下载完成","100%", updatePendingIntent);
            }
            updateNotificationManager.notify(0, updateNotification);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.Logger.e("MainAct","MainAct onDestroy");
        // APP关闭后，关闭轮询线程
        MessageCountPollThread pollThread = MessageCountPollThread.getInstance();
        // The poll thread is a shared instance, so it is flagged cancelled and destroyed here; the
        // next onCreate goes through initPollThread again.
        pollThread.setCancelled(true);
        pollThread.destroy();
        isAlive = false;
        // Either task may still be running, so both are cancelled with mayInterruptIfRunning set
        // to true.
        if (versionDetectTask != null) {
            versionDetectTask.cancel(true);
        }
        if (apkDownloadTask != null) {
            apkDownloadTask.cancel(true);
        }
        stopService(new Intent(this, BackgroundJobService.class));
        stopService(new Intent(this, IMService.class));
        // APP关闭后，关闭SqlHelper数据库连接
        SqlHelper.closeDb();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 验证是否开通
     */
    private boolean VerifyIsCharge(int nTabNameID) {
        // Starts as true, so a tab ID the switch does not cover counts as open. A missing Charge
        // record makes every tab closed.
        boolean isCharged = true;
        Charge charge = App.AppExtend().getCharge();

        if (charge == null) {
            isCharged = false;
        }
        else {
            switch (nTabNameID) {
                case R.string.tab_home:
                    // A flag value of 0 means not open; any other value counts as open.
                    if (charge.getWeibo() == 0) {
                        isCharged = false;
                    }
                    break;
                case R.string.care:
                    if (charge.getCare() == 0) {
                        isCharged = false;
                    }
                    break;
                case R.string.tab_show_edu:
                    if (charge.getShowEdu() == 0) {
                        isCharged = false;
                    }
                    break;
                case R.string.tab_growup:
                    if (charge.getGrowUp() == 0) {
                        isCharged = false;
                    }
                    break;
                case R.string.tab_schoolnews:
                    if (charge.getSchoolNews() == 0) {
                        isCharged = false;
                    }
                    break;
            }
        }

        return isCharged;
    }

    /**
     * 显示 - 没有开通
     *
     * @param nTabNameID
     */
    private void AlertHasNotPay(final int nTabNameID) {
        // The message joins the tab's name with the has_not_pay text.
        new AlertDialog.Builder(this)
                .setTitle(R.string.prompt)
                .setMessage(getString(nTabNameID) + getString(R.string.has_not_pay))
                .setNegativeButton(R.string.close, null)
                .setPositiveButton(R.string.pay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The pay button only sets the matching flag to 1 on the in-memory Charge
                        // object and shows a toast.
                        switch (nTabNameID) {
                            case R.string.tab_home:
                                App.AppExtend().getCharge().setWeibo(1);
                                break;
                            case R.string.care:
                                App.AppExtend().getCharge().setCare(1);
                                break;
                            case R.string.tab_show_edu:
                                App.AppExtend().getCharge().setShowEdu(1);
                                break;
                            case R.string.tab_growup:
                                App.AppExtend().getCharge().setGrowUp(1);
                                break;
                            case R.string.tab_schoolnews:
                                App.AppExtend().getCharge().setSchoolNews(1);
                                break;
                        }
                        Toast.makeText(MainAct.this, "缴费成功", Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    private String promptDate;
    @SuppressLint("SimpleDateFormat")
    private void checkPrompt(){
        Calendar calendar = Calendar.getInstance();
        Date date=new Date();
        date = calendar.getTime();
        // The day key has the form yyyyMMdd in the device's local time zone, so once a prompt is
        // shown it is not fetched again that calendar day.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
        String strDate = sdf.format(date);
        promptDate = AppConfig.getPromptDate();
        // If the key equals the saved date, the prompt was already shown today and no request is
        // made.
        if(!strDate.equals(promptDate)){
            // promptDate is only held in memory here. onPostExecute saves it after a message is
            // actually shown, so a day without one is retried on the next launch.
            promptDate = strDate;
            new EasyLocalTask<Void, String>(){
                @Override
                protected String doInBackground(Void... params) {
                    // Starts empty, so any failure or non-200 status returns an empty string,
                    // which onPostExecute ignores.
                    String tempResult = "";
                    // 第一步：创建HttpGet对象
                    HttpGet httpGet = new HttpGet(AppConfig.PROMPT_TEXT_URL);
                    // 第二步：使用execute方法发送HTTP GET请求，并返回HttpResponse对象
                    HttpResponse httpResponses = null;
                    try {
                        httpResponses = new DefaultHttpClient().execute(httpGet);
                        if (httpResponses.getStatusLine().getStatusCode() == 200) {
                            // 第三步：使用getEntity方法活得返回结果
                            InputStream is = httpResponses.getEntity().getContent();
                            BufferedReader buReader = new BufferedReader(new InputStreamReader(
                                    is));
                            // Lines are joined without separators; the body is parsed as a single
                            // JSON object.
                            String s = buReader.readLine();
                            while (s != null) {
                                tempResult += s;
                                s = buReader.readLine();
                            }
                            is.close();
                            return tempResult;
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    return tempResult;
                }
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    if(result!=null){
                        try {
                            // Empty or whitespace-only bodies are skipped. Malformed JSON is
                            // caught and only its stack trace is printed.
                            if(!result.trim().equals("")){
                                JSONObject tempJSO = new JSONObject(result.toString());
                                if(tempJSO.has("show")){
                                    // The dialog appears only when show is 1 and msg is present.
                                    // For example, a body with show 1 and a msg text pops up that
                                    // text with an OK button.
                                    if(tempJSO.getInt("show")==1&&tempJSO.has("msg")){
                                        String msg = tempJSO.getString("msg");
                                        new PromptOk(MainAct.this) {
                                        }.show("提示",msg,"确定");
                                        // The date is saved after the dialog is shown, so the same
                                        // day is not prompted twice.
                                        AppConfig.savePromptDate(promptDate);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.execute();
        }
    }
}
