/*
 * Shows the homework feed for the user's current default organization and lets the user switch
 * organization from a popup under the header. The cached feed is read from the local database on a
 * background task, and HomeWorkListView fetches fresh pages from the server. A broadcast receiver,
 * registered in onActivityCreated and unregistered in onDestroy, sends each intent to onFeedback.
 * onFeedback inserts, replaces or removes feed items, recounts unread homework, or reloads after
 * another screen changes the class. Choosing a different organization updates the session and
 * local caches, refreshes the list and contacts, and broadcasts the change to other screens.
 */
package cn.evmeza.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.DensityUtil;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.OrganizationBiz;
import cn.evmeza.api.biz.WeiboBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.local.data.ContactSqlHelper;
import cn.evmeza.local.data.WeiboHomeworkSqlHelper;
import cn.evmeza.model.BaseMessage;
import cn.evmeza.model.OrgStructNode;
import cn.evmeza.model.Organization;
import cn.evmeza.model.UmengEventKey;
import cn.evmeza.model.Weibo;
import cn.evmeza.poll.MessageCountPollThread;
import cn.evmeza.ui.fragment.BaseTabFragment;
import cn.evmeza.ui.init.CreateOrgAct;
import cn.evmeza.ui.init.JoinOrgAct;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 作业界面
 *
 */
public class HomeWorkFragment extends BaseTabFragment implements OnClickListener {

  /**
   * Extra key under which the current user is passed to JoinOrgAct and CreateOrgAct.
   */
  public static String KEY_CURRENT_USER = "key_current_user";
  private HomeWorkListView lvHome;
  private BroadcastReceiver receiver;
  private TextView tvHeaderCenter;
  /**
   * Backing list for the feed adapter; loadWeiboCache replaces this reference, and the broadcast
   * handlers change it in place.
   */
  private List<BaseModel> weiboList;

  /**
   * Last value computed by showMsgCount: the unread homework count for curOrgId, or 0 when no
   * matching message exists.
   */
  private int homeWorkCount;

  /**
   * Filled from the current user when the popup opens, and refilled in place by updateOrgsSliently
   * once the server answers.
   */
  private List<Organization> orgList;
  /**
   * Organization whose homework count showMsgCount reports; set in init, on popup selection and on
   * a class-change broadcast.
   */
  private int curOrgId;

  /**
   * Half the screen height plus 100dp, in pixels; read once when the class loads, so later changes
   * to App.screenHeight are not seen.
   */
  private static final int windowMaxHeight = App.screenHeight / 2
          + DensityUtil.dip2px(App.getAppContext(), 100);

  //data adapter
  private HomeHomeworkAdapter adapter;
  /**
   * Last contacts fetch started by retrieveFollowedUsers; it is assigned and executed there and
   * read nowhere else.
   */
  private BizDataAsyncTask<List<OrgStructNode>> updateContactsTask;


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // init runs before the receiver is registered, so the views and adapter exist before any
    // broadcast reaches onFeedback.
    init();

    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        onFeedback(intent);
      }
    };
    IntentFilter filter = new IntentFilter();
    filter.addAction("evmeza.action.sending.common.weibo");
    filter.addAction("evmeza.action.create.common.weibo.ok");
    filter.addAction("evmeza.action.create.common.weibo.ng");
    filter.addAction("evmeza.action.updated.one.weibo");

    filter.addAction("evmeza.action.new.message.count.changed");
    filter.addAction("evmeza.action.change.class.org");
    // From API 33 the receiver is registered as not exported, so only broadcasts from this app
    // reach it; older releases use the two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      mainAct.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      mainAct.registerReceiver(receiver, filter);
    }

    // Shows the cached feed right away, without waiting for a server refresh.
    loadWeiboCache();
  }

  /**
   * Sets the header to the default organization's short name and takes curOrgId from it; the
   * adapter starts on an empty list until loadWeiboCache finishes.
   */
  private void init() {
    weiboList = new ArrayList<>();

    tvHeaderCenter = (TextView) findViewById(R.id.tv_header_center);
    Organization org = App.getCurrentUser().getDefaultOrganization();
    tvHeaderCenter.setText(org.getShortName());
    curOrgId = org.getId();

    lvHome = (HomeWorkListView) findViewById(R.id.lv_home);
    adapter = new HomeHomeworkAdapter(weiboList, this);
    lvHome.setAdapter(adapter);

    tvHeaderCenter.setOnClickListener(this);
    findViewById(R.id.btn_create).setOnClickListener(this);

  }

  /**
   * Reads the cached homework list off the main thread, with the waiting view shown until it
   * finishes.
   */
  private void loadWeiboCache() {
    waitingView.show();
    new EasyLocalTask<Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        weiboList = WeiboHomeworkSqlHelper.getInstance(mainAct).getWeiBoList();
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        waitingView.hide();
        // A fresh adapter is built because weiboList now points to a different list object than
        // the one the earlier adapter was given.
        adapter = new HomeHomeworkAdapter(weiboList, HomeWorkFragment.this);
        lvHome.setAdapter(adapter);
      }
    }.execute();

  }

  @Override
  public void autoRefresh() {
    // Delegates to the list view, whose doRefreshNew fetches the first page from the server.
    lvHome.refreshNew();
  }

  public void setCateId()
  {
    // Saves category id 3, the value every feed handler in onFeedback checks before it touches the
    // list.
    AppLocalCache.saveCurrentCategoryId(3);
  }

  @Override
  protected int getContentViewID() {
    return R.layout.tab_homework_fragment;
  }


  /**
   * Dispatches on the intent action. The four weibo actions only change the list while the saved
   * category id is 3. Matching in indexOf and remove depends on Weibo equality, so an "ok", "ng"
   * or "updated" intent affects only an entry that compares equal to its model.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void onFeedback(Intent intent) {
    super.onFeedback(intent);

    if (intent.getAction().equals("evmeza.action.new.message.count.changed")) {
      // Without the "newMessageList" extra the intent is ignored and the previous count stays.
      if (intent.hasExtra("newMessageList")) {
        List<BaseMessage> message = intent.getParcelableArrayListExtra("newMessageList");
        showMsgCount(message);
      }
    } else if (intent.getAction().equals("evmeza.action.sending.common.weibo")) {
      if (AppLocalCache.getCurrentCategoryId() == 3) {
        Weibo result = intent.getParcelableExtra("model");
        // A post being sent goes to the top of the list, and the list scrolls to it so the user
        // sees it.
        weiboList.add(0, result);

        adapter.notifyDataSetChanged();
        lvHome.setSelection(0);
      }
    } else if (intent.getAction().equals("evmeza.action.create.common.weibo.ok")) {
      if (AppLocalCache.getCurrentCategoryId() == 3) {
        Weibo result = intent.getParcelableExtra("model");
        // The confirmed post replaces the entry added while sending; if that entry is no longer
        // there, nothing is added.
        int index = weiboList.indexOf(result);
        if (index >= 0) {
          weiboList.set(index, result);
        }

        adapter.notifyDataSetChanged();
      }
    } else if (intent.getAction().equals("evmeza.action.create.common.weibo.ng")) {
      if (AppLocalCache.getCurrentCategoryId() == 3) {
        Weibo result = intent.getParcelableExtra("model");
        weiboList.remove(result);
        adapter.notifyDataSetChanged();
      }
    } else if (intent.getAction().equals("evmeza.action.updated.one.weibo")) {
      if (AppLocalCache.getCurrentCategoryId() == 3) {
        Weibo updatedWeibo = intent.getParcelableExtra("model");
        // A post flagged as deleted is removed; otherwise it replaces its equal entry, and nothing
        // is added when there is none.
        if (updatedWeibo.isDel()) {
          weiboList.remove(updatedWeibo);

          adapter.notifyDataSetChanged();
        } else {
          int index = weiboList.indexOf(updatedWeibo);
          if (index != -1) {
            weiboList.set(index, updatedWeibo);
          }
          adapter.notifyDataSetChanged();
        }
      }
    } else if (intent.getAction().equals("evmeza.action.change.class.org") && intent.hasExtra("isClassFragment")) {
      curOrgId = App.getCurrentUser().getDefaultOrgId();
      tvHeaderCenter.setText(App.getCurrentUser().getDefaultOrganization().getShortName());
      loadWeiboCache();
    }

  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {

      case R.id.tv_header_center:
        // Any pending list refresh is cancelled before the organization popup opens.
        lvHome.cancelRefreshTask();
        getOrgList();
        break;
      case R.id.btn_create:
        ActivityUtil.startActivity(mainAct, new Intent(mainAct, CreateWeiboAct.class));
        break;

      default:
        break;
    }
  }

  /**
   * Opens the popup with the organizations already cached, then refreshes that list in the
   * background; the open popup keeps its own copy.
   */
  private void getOrgList() {
    showOrgListWindow(tvHeaderCenter);
    updateOrgsSliently();
  }

  /**
   * Builds and shows the organization popup anchored to the header view, after logging an
   * analytics event.
   */
  private void showOrgListWindow(View view) {
    MobclickAgent.onEvent(mainAct, UmengEventKey.SELECTC);
    orgList = App.getCurrentUser().getOrganizations();
    final PopupWindow popupOrgsWindow = new PopupWindow(mainAct);
    LinearLayout windowView = (LinearLayout) View.inflate(mainAct, R.layout.org_list_window,
            null);

    ListView lvOrgList = (ListView) windowView
            .findViewById(R.id.lv_org_list);
    // The adapter gets a copy, so a background refill of orgList does not change the rows of an
    // open popup.
    final List<Organization> orgs = new ArrayList<Organization>();
    orgs.addAll(orgList);
    lvOrgList.setAdapter(new OrgListAdapter(orgs));

    Button btnJoinOrg = (Button) windowView.findViewById(R.id.btn_apply_join_org);
    // Both buttons dismiss the popup before starting their screen and pass the current user under
    // KEY_CURRENT_USER.
    btnJoinOrg.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        popupOrgsWindow.dismiss();
        Intent intent = new Intent(mainAct, JoinOrgAct.class);
        intent.putExtra(KEY_CURRENT_USER, getAppSession().getCurrentUser());
        ActivityUtil.startActivity(mainAct, intent);
      }
    });

    Button btnCreateOrg = (Button) windowView.findViewById(R.id.btn_apply_create_org);
    btnCreateOrg.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        popupOrgsWindow.dismiss();
        Intent intent = new Intent(mainAct, CreateOrgAct.class);
        intent.putExtra(KEY_CURRENT_USER, getAppSession().getCurrentUser());
        ActivityUtil.startActivity(mainAct, intent);

      }
    });

    popupOrgsWindow.setContentView(windowView);
    lvOrgList.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
                              long id) {
        popupOrgsWindow.dismiss();
        Organization selectedOrg = (Organization) orgs.get(position);
        // Picking the organization that is already the default only closes the popup.
        if (App.getCurrentUser().getDefaultOrgId() != selectedOrg.getId()) {
          // The session and local caches are updated only when orgList is not empty; the refresh
          // below runs either way.
          if (orgList.size() != 0) {
            int selectedOrgId = selectedOrg.getId();
            curOrgId = selectedOrgId;
            getAppSession().updateCacheUser(orgList, selectedOrgId);
            AppLocalCache.saveCurrentOrgId(selectedOrgId);
            AppLocalCache.saveServerOrgIdModified(false);
          }

          lvHome.refreshNew();
          tvHeaderCenter.setText(selectedOrg.getShortName());

          //home work count
          MessageCountPollThread poll = MessageCountPollThread.getInstance(mainAct,
                  30000);
          // Recounts homework for the new curOrgId from the poll thread's latest message list.
          showMsgCount(poll.getNewMessageList());

          loadWeiboCache();

          // Fetches the contacts of the new organization into the local contact cache.
          retrieveFollowedUsers(selectedOrg.getId());

          // Tells other screens that the class changed; the "isHomeWorkFragment" extra lets this
          // fragment's own handler skip it.
          Intent intent = new Intent("evmeza.action.change.class.org");
          intent.putExtra("isHomeWorkFragment", "isHomeWorkFragment");
          mainAct.sendBroadcast(intent);
        }
      }
    });

    // Popup width is 9/16 of the screen width, for example 1080 px gives 9720 / 16 = 607 px after
    // integer division.
    int windowWidth = App.screenWidth * 9 / 16;
    //每个item占28dp，再加固定的额外高度
    int windwoHeight = DensityUtil.dip2px(mainAct,
            (orgList.size() - 2) * 28 + 45 + 22 + 56);
    App.Logger.e("window", "height=" + windwoHeight + " maxHeight=" + windowMaxHeight);
    // A height within windowMaxHeight becomes -2 (ViewGroup.LayoutParams.WRAP_CONTENT) so the
    // content sizes the window; a larger one is capped at windowMaxHeight.
    windwoHeight = (windwoHeight <= windowMaxHeight) ? -2 : windowMaxHeight;
    popupOrgsWindow.setHeight(windwoHeight);
    popupOrgsWindow.setWidth(windowWidth);
    popupOrgsWindow.setBackgroundDrawable(mainAct.getResources().getDrawable(
            R.drawable.transparent_image));
    // Focusable, so the popup takes input focus while it is shown.
    popupOrgsWindow.setFocusable(true);

    //悬浮窗口偏移量-即小箭头的高度
    int arrowHeight = DensityUtil.dip2px(mainAct, 10);

    int[] location = new int[2];
    view.getLocationOnScreen(location);

    //悬浮窗口的位置
    int xPos = App.screenWidth / 2 - windowWidth / 2;
    // The popup is centred horizontally and placed 44dp below the header's top edge, pulled up by
    // the arrow height so the arrow overlaps the header.
    int yPos = location[1] + DensityUtil.dip2px(mainAct, 44) - arrowHeight;

    popupOrgsWindow.showAtLocation(view, Gravity.NO_GRAVITY, xPos, yPos);

  }

  /**
   * Finds the HOMEWORK message for curOrgId and broadcasts its unread count. The loop assigns
   * rather than sums, so the last match wins, and the count is 0 when none matches. A null list
   * sends nothing.
   */
  private void showMsgCount(List<BaseMessage> message) {
    if (message != null) {
      // home work count
      homeWorkCount = 0;
      for (BaseMessage bm : message) {
        if (bm.getDataType() == BaseMessage.DataType.HOMEWORK && bm.getOrgId() == curOrgId) {
          homeWorkCount = bm.getUnreadCount();
        }
      }
      Intent intent = new Intent("evmeza.action.message.count.changed");
      intent.putExtra("homeWorkCount", homeWorkCount);
      mainAct.sendBroadcast(intent);
    }
  }


  /**
   * Fetches the organization list from the server. On success it refills orgList in place (or
   * assigns it when null) and pushes it into the session cache. Every failure callback is empty,
   * so errors are silent.
   */
  private void updateOrgsSliently() {
    new BizDataAsyncTask<Object>() {

      @Override
      protected Object doExecute() throws ZYException, BizFailure {
        return OrganizationBiz.retrieveOrganizations();
      }

      @SuppressWarnings("unchecked")
      @Override
      protected void onExecuteSucceeded(Object result) {
        if (orgList == null) {
          orgList = (List<Organization>) result;
        } else {
          orgList.clear();
          orgList.addAll((List<Organization>) result);
        }

        // 更新session缓存
        getAppSession().updateCacheUser(orgList);
      }

      @Override
      protected void onNetworkNotAvailable() {
      }

      @Override
      protected void onOperationTimeout() {
      }

      @Override
      protected void onExecuteException(ZYException exception) {
      }

      @Override
      protected void onExecuteFailure(BizFailure failure) {
      }
    }.execute();
  }

  /**
   * One row per organization in the popup; the item id is simply the position.
   */
  private class OrgListAdapter extends BaseAdapter {

    private List<Organization> mOrgs;

    public OrgListAdapter(List<Organization> orgs) {
      mOrgs = orgs;
    }

    @Override
    public int getCount() {
      return mOrgs.size();
    }

    @Override
    public Object getItem(int position) {
      return mOrgs.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Reuses row views through the holder kept in the view tag. Each row shows the organization
     * name and a badge with its unread ACTIVITY plus NOTICE messages. The row of the current
     * default organization is shown selected and never shows a badge.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      OrgViewHolder holder;
      if (convertView == null) {
        holder = new OrgViewHolder();
        convertView = View.inflate(mainAct, R.layout.org_item_in_window, null);
        holder.tvOrgName = (TextView) convertView.findViewById(R.id.tv_org_name);
        holder.tvMsgCount = (TextView) convertView.findViewById(R.id.tv_msg_count);
        convertView.setTag(holder);
      } else {
        holder = (OrgViewHolder) convertView.getTag();
      }
      Organization org = mOrgs.get(position);
      holder.tvOrgName.setText(org.getShortName());


      //---------显示个班级的消息数-----------

      MessageCountPollThread poll = MessageCountPollThread.getInstance(mainAct,
              30000);

      List<BaseMessage> message = poll.getNewMessageList();

      int msgCount;
      if (message.size() > 0) {
        msgCount = 0;
        // The badge sums unread counts across messages, for example an ACTIVITY with 2 and a
        // NOTICE with 3 for this organization give 5.
        for (BaseMessage bm : message) {
          if (bm.getOrgId() == org.getId() && (bm.getDataType() == BaseMessage.DataType.ACTIVITY || bm
                  .getDataType() == BaseMessage.DataType.NOTICE)) {
            msgCount += bm.getUnreadCount();
          }
        }

        // A zero sum hides the badge, so a recycled row does not keep an earlier organization's
        // number.
        if (msgCount > 0) {
          holder.tvMsgCount.setText(StringUtil.genNewMsgCountString(msgCount));
          holder.tvMsgCount.setVisibility(View.VISIBLE);
        } else {
          holder.tvMsgCount.setVisibility(View.GONE);
        }
      }
      //---------------------------------------

      if (org.getId() == App.getCurrentUser().getDefaultOrgId()) {
        holder.tvOrgName.setSelected(true);
        //当前班级的消息数不显示
        holder.tvMsgCount.setVisibility(View.GONE);
      } else {
        holder.tvOrgName.setSelected(false);
      }

      return convertView;
    }

    //内部类--window弹窗的itemview
    private class OrgViewHolder {

      private TextView tvOrgName;
      private TextView tvMsgCount;

    }

  }

  /**
   * Downloads the contacts of orgId in the background and writes them to the local contact cache
   * for the current user; the result callbacks do nothing more.
   */
  private void retrieveFollowedUsers(final int orgId) {

    updateContactsTask = new BizDataAsyncTask<List<OrgStructNode>>() {

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
      }

      @Override
      protected List<OrgStructNode> doExecute() throws ZYException, BizFailure {
        int userId = App.getCurrentUser().getId();

        ContactSqlHelper helper = ContactSqlHelper.getInstance(App.getAppContext());
        List<OrgStructNode> result = WeiboBiz.retrieveContacts(orgId);

        //update cache
        helper.updateContactsCache(result, userId, orgId);
        return result;
      }

      @Override
      protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

      }

      @Override
      protected void onExecuteSucceeded(List<OrgStructNode> result) {

      }
    };

    updateContactsTask.execute();
  }

  /**
   * Unregisters the receiver registered in onActivityCreated; the null check covers the case where
   * registration never ran.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (receiver != null) {
      mainAct.unregisterReceiver(receiver);
    }
  }

}
