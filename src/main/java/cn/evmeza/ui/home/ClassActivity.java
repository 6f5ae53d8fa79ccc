/*
 * Shows the cached notices or activities of the user's default organization, picking the kind from
 * the current category id in AppLocalCache (2 for notices, 4 for activities). onCreate builds the
 * views, then loadWeiboCache reads the matching SQLite helper in a background task and attaches a
 * fresh adapter to the list. Results from child screens, and intents handled in onFeedback, edit
 * the shared weiboList in place and then notify the adapter for the active category. Tapping the
 * header opens a popup of the user's organizations; picking a different one saves it as current,
 * reloads the cache, refreshes contacts and broadcasts the change.
 */
package cn.evmeza.ui.home;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.DensityUtil;
import cn.allrun.android.widget.WaitingView;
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
import cn.evmeza.local.data.WeiboActivitySqlHelper;
import cn.evmeza.local.data.WeiboInformationSqlHelper;
import cn.evmeza.local.data.WeiboNoticeSqlHelper;
import cn.evmeza.model.BaseMessage;
import cn.evmeza.model.OrgStructNode;
import cn.evmeza.model.Organization;
import cn.evmeza.model.UmengEventKey;
import cn.evmeza.model.Weibo;
import cn.evmeza.poll.MessageCountPollThread;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.init.CreateOrgAct;
import cn.evmeza.ui.init.JoinOrgAct;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ClassActivity extends BaseReceiverAct implements View.OnClickListener {

	/**
	 * Intent extra key under which the current user is passed to JoinOrgAct and CreateOrgAct.
	 */
	public static String KEY_CURRENT_USER = "key_current_user";
	/**
	 * Height cap for the organization popup: half the screen height plus 100dp in pixels. Being
	 * static, it is computed once, from App.screenHeight as it is when the class is first loaded.
	 */
	private static final int windowMaxHeight = App.screenHeight / 2 + DensityUtil.dip2px(App.getAppContext(), 100);
	private BroadcastReceiver receiver;
	/**
	 * Organizations shown by the popup, read from the current user when it opens and refilled by
	 * updateOrgsSliently; the popup's adapter works on its own copy, so a refill does not change
	 * rows already on screen.
	 */
	private List<Organization> orgList;
	private TextView tvHeaderCenter;

	
	private HomeListView lvHome;
	private HomeActivityAdapter activityAdapter;
	private HomeNoticeAdapter noticeAdapter;
	/**
	 * Backing list of the active adapter. Later edits change this list in place and then call
	 * notifyDataSetChanged, which only reaches the screen while the adapter on lvHome wraps this
	 * same list object.
	 */
	private List<BaseModel> weiboList;
	
	
	/**
	 * Background task that downloads and caches the contacts of a newly selected organization.
	 */
	private BizDataAsyncTask<List<OrgStructNode>> updateContactsTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_activity);
		// init must run first because loadWeiboCache uses waitingView and lvHome, which init looks
		// up.
		init();
		loadWeiboCache();
	}
	
	private void init(){
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		weiboList = new ArrayList<BaseModel>();
    	// The default organization's short name becomes the header title.
    	Organization organization = App.getCurrentUser().getDefaultOrganization();
    	Button btnBack;
    	btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		tvHeaderCenter = (TextView) findViewById(R.id.tv_header_center);
		tvHeaderCenter.setText(organization.getShortName());
		
		lvHome = (HomeListView) findViewById(R.id.lv_home);
		// Both adapters start on the empty list so the notify calls in onFeedback and
		// onActivityResult have an adapter to reach before the cache load finishes; loadWeiboCache
		// replaces the one that is attached.
		noticeAdapter = new HomeNoticeAdapter(weiboList, ClassActivity.this);
		activityAdapter = new HomeActivityAdapter(weiboList, ClassActivity.this);
		tvHeaderCenter.setOnClickListener(this);
		lvHome.refreshNew();
		
	}
	

	/**
	 * Loads the cached weibo list for the current category (2: notices, 4: activities).
	 */
    private void loadWeiboCache(){
    	waitingView.show();
        // Reads on a background thread from the store matching the category; for any category
        // other than 2 or 4, weiboList keeps its previous contents.
        new EasyLocalTask<Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if(AppLocalCache.getCurrentCategoryId() == 2){
                    weiboList = WeiboNoticeSqlHelper.getInstance(ClassActivity.this).getWeiBoList();
                }
                if(AppLocalCache.getCurrentCategoryId() == 4){
                    weiboList = WeiboActivitySqlHelper.getInstance(ClassActivity.this).getWeiBoList();
                }
                return null;
            }
            // A new adapter is built here because doInBackground replaced the weiboList reference,
            // so the old adapter would still point at the previous list.
            protected void onPostExecute(Void result) {
            	waitingView.hide();
                if(AppLocalCache.getCurrentCategoryId() == 2){
                    noticeAdapter = new HomeNoticeAdapter(weiboList, ClassActivity.this);
                    lvHome.setAdapter(noticeAdapter);
                }
                if(AppLocalCache.getCurrentCategoryId() == 4){
                    activityAdapter = new HomeActivityAdapter(weiboList, ClassActivity.this);
                    lvHome.setAdapter(activityAdapter);
                }
            }
        }.execute();
    }
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes 11 and 30 come from child screens started elsewhere; any other code is
		// ignored.
		switch (requestCode) {
		case 11:
			// Only result code 31 is handled. Entries are matched with indexOf, which uses Weibo
			// equality; if no entry matches, the list is left alone but the weibo is still written
			// to the local store.
			if (resultCode == 31) {
				Weibo changedWeibo = data.getParcelableExtra("weibo");
				int changedIndex = weiboList.indexOf(changedWeibo);
				if (changedIndex != -1)
					weiboList.set(changedIndex, changedWeibo);
				if(AppLocalCache.getCurrentCategoryId() == 2){
                    noticeAdapter.notifyDataSetChanged();
                    WeiboNoticeSqlHelper.getInstance(ClassActivity.this).updateOneWeibo(changedWeibo);
                }
                if(AppLocalCache.getCurrentCategoryId() == 4){
                    activityAdapter.notifyDataSetChanged();
                    WeiboActivitySqlHelper.getInstance(ClassActivity.this).updateOneWeibo(changedWeibo);
                }
			}
			break;
		case 30:
			// Ignored when there is no result intent or the list is empty. A weibo flagged as
			// deleted is removed from the list and from the store by its id; otherwise it replaces
			// the equal entry and is written back.
			if (data != null && weiboList != null && weiboList.size() != 0) {
				Weibo weibo = data.getParcelableExtra("weibo");
				if(AppLocalCache.getCurrentCategoryId() == 2){
					if (weibo.isDel()) {
						weiboList.remove(weibo);
						WeiboNoticeSqlHelper.getInstance(this).deleteOneWeibo(weibo.getWeiboId());
					} else {
						int index = weiboList.indexOf(weibo);
						if (index != -1)
							weiboList.set(index, weibo);
						WeiboNoticeSqlHelper.getInstance(this).updateOneWeibo(weibo);
					}
					if (noticeAdapter == null) {
						noticeAdapter = new HomeNoticeAdapter(weiboList, this);
					}
					noticeAdapter.notifyDataSetChanged();
				}
				if(AppLocalCache.getCurrentCategoryId() == 4){
					if (weibo.isDel()) {
						weiboList.remove(weibo);
						WeiboActivitySqlHelper.getInstance(this).deleteOneWeibo(weibo.getWeiboId());
					} else {
						int index = weiboList.indexOf(weibo);
						if (index != -1)
							weiboList.set(index, weibo);
						WeiboActivitySqlHelper.getInstance(this).updateOneWeibo(weibo);
					}
					if (activityAdapter == null) {
						activityAdapter = new HomeActivityAdapter(weiboList, this);
					}
					activityAdapter.notifyDataSetChanged();
				}
			}
			break;
		default:
			break;
		}
	}
	@Override
	protected void onFeedback(Intent intent) {
		super.onFeedback(intent);
		String action = intent.getAction();
		// A weibo being sent is put at the top of the list, and the list scrolls to it.
		if(action.equals("evmeza.action.sending.common.weibo")){
            if(AppLocalCache.getCurrentCategoryId() != 3){
                Weibo result = intent.getParcelableExtra("model");
                weiboList.add(0, result);
                if(AppLocalCache.getCurrentCategoryId() == 2){
                    noticeAdapter.notifyDataSetChanged();
                }
                if(AppLocalCache.getCurrentCategoryId() == 4){
                    activityAdapter.notifyDataSetChanged();
                }
                lvHome.setSelection(0);
            }

		}
		else if(action.equals("evmeza.action.create.common.weibo.ok")){
		    if(AppLocalCache.getCurrentCategoryId() != 3){
                Weibo result = intent.getParcelableExtra("model");
                int index = weiboList.indexOf(result);
                if(index != -1)
                    weiboList.set(index, result);

                if(AppLocalCache.getCurrentCategoryId() == 2){
                    noticeAdapter.notifyDataSetChanged();
                }
                if(AppLocalCache.getCurrentCategoryId() == 4){
                    activityAdapter.notifyDataSetChanged();
                }
		    }
        }
		else if(action.equals("evmeza.action.create.common.weibo.ng")){
		    if(AppLocalCache.getCurrentCategoryId() != 3){
                Weibo result = intent.getParcelableExtra("model");
                weiboList.remove(result);
                if(AppLocalCache.getCurrentCategoryId() == 2){
                    noticeAdapter.notifyDataSetChanged();
                }
                if(AppLocalCache.getCurrentCategoryId() == 4){
                    activityAdapter.notifyDataSetChanged();
                }
		    }
		}else if(action.equals("evmeza.action.updated.one.weibo")){
            if(AppLocalCache.getCurrentCategoryId() != 3){
                Weibo updatedWeibo = intent.getParcelableExtra("model");
                if(updatedWeibo.isDel()){
                    weiboList.remove(updatedWeibo);
                    if(AppLocalCache.getCurrentCategoryId() == 2){
                        noticeAdapter.notifyDataSetChanged();
                    }
                    if(AppLocalCache.getCurrentCategoryId() == 4){
                        activityAdapter.notifyDataSetChanged();
                    }
                }else{
                    int index = weiboList.indexOf(updatedWeibo);
                    if(index != -1)
                        weiboList.set(index, updatedWeibo);
                    if(AppLocalCache.getCurrentCategoryId() == 2){
                        noticeAdapter.notifyDataSetChanged();
                    }
                    if(AppLocalCache.getCurrentCategoryId() == 4){
                        activityAdapter.notifyDataSetChanged();
                    }
                }

            }
        }
        else if (action.equals("evmeza.action.new.message.count.changed")) {
            intent.hasExtra("newMessageList");
		}
        else if (action.equals("evmeza.action.change.class.org")) {
            // Reacts only when the extra isHomeWorkFragment is present; the broadcast this screen
            // sends carries isClassFragment instead, so its own broadcast does not make it reload
            // a second time.
            if (intent.hasExtra("isHomeWorkFragment")) {
                tvHeaderCenter.setText(App.getCurrentUser().getDefaultOrganization().getShortName());
                loadWeiboCache();
            }
        }
        else if(action.equals("evmeza.action.refresh.classlist")){
            // The waiting view stays up from the refresh broadcast until the success broadcast
            // arrives.
            waitingView.show();
        }else if(action.equals("evmeza.action.refresh.classlist.success")){
            waitingView.hide();
        }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			break;
			
		case R.id.tv_header_center:
			// Stops any pending list refresh before the organization popup opens.
			lvHome.cancelRefreshTask();
			getOrgList();
			break;
        case R.id.btn_create:
        	ActivityUtil.startActivity(this, new Intent(this, CreateWeiboAct.class));
            break;
		default:
			break;
		}
	}
	
    /**
     * The popup opens at once with the organizations cached on the user; the server refresh runs
     * afterwards, so its result reaches the session cache and a later opening, not this popup.
     */
    private void getOrgList(){
        showOrgListWindow(tvHeaderCenter);
		updateOrgsSliently();
	}
    
	
	/**
	 * Shows the organization list popup below the header.
	 * 
	 * @param view
	 */
	private void showOrgListWindow(View view) {
		MobclickAgent.onEvent(this, UmengEventKey.SELECTC);
        orgList = App.getCurrentUser().getOrganizations();
        final PopupWindow popupOrgsWindow = new PopupWindow(this);
        LinearLayout windowView = (LinearLayout) View.inflate(this, R.layout.org_list_window, null);
        ListView lvOrgList = (ListView) windowView.findViewById(R.id.lv_org_list);
        final List<Organization> orgs = new ArrayList<Organization>();
        // Copying keeps the adapter's rows, and the positions used in onItemClick, steady while
        // updateOrgsSliently refills orgList.
        orgs.addAll(orgList);
        lvOrgList.setAdapter(new OrgListAdapter(orgs));
        
        Button btnJoinOrg = (Button)windowView.findViewById(R.id.btn_apply_join_org);
        btnJoinOrg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupOrgsWindow.dismiss();
				Intent intent = new Intent(ClassActivity.this, JoinOrgAct.class);
				intent.putExtra(ClassActivity.KEY_CURRENT_USER, getAppSession().getCurrentUser());
				ActivityUtil.startActivity(ClassActivity.this, intent);
			}
		});
        
        Button btnCreateOrg = (Button)windowView.findViewById(R.id.btn_apply_create_org);
        btnCreateOrg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupOrgsWindow.dismiss();
				Intent intent = new Intent(ClassActivity.this, CreateOrgAct.class);
				intent.putExtra(ClassActivity.KEY_CURRENT_USER, getAppSession().getCurrentUser());
				ActivityUtil.startActivity(ClassActivity.this, intent);
			}
		});
        
        
        popupOrgsWindow.setContentView(windowView);
        lvOrgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popupOrgsWindow.dismiss();
                // Taken from the copy the adapter uses, so the position matches the row tapped.
                Organization selectedOrg = orgs.get(position);
                // Only act when a different organization was chosen
                if(App.getCurrentUser().getDefaultOrgId() != selectedOrg.getId()){
                    // Saves the chosen id in the session and in local storage, and clears the
                    // server-modified flag, only when the organization list is non-empty; the
                    // steps below run either way.
                    if(orgList.size() != 0){
                        int selectedOrgId = selectedOrg.getId();
                        getAppSession().updateCacheUser(orgList, selectedOrgId);

						AppLocalCache.saveCurrentOrgId(selectedOrgId);
						AppLocalCache.saveServerOrgIdModified(false);
						
                    }
                    tvHeaderCenter.setText(selectedOrg.getShortName());
                    lvHome.refreshNew();
                    MessageCountPollThread.getInstance(ClassActivity.this, 30000);
                    loadWeiboCache();
                    // Downloads the contacts of the newly chosen organization into the local
                    // contact cache.
                    retrieveFollowedUsers(selectedOrg.getId());

                    // Notify other screens that the class organization changed
                    Intent intent = new Intent("evmeza.action.change.class.org");
                    // The extra marks this screen as the sender, so receivers can tell which
                    // screen changed the organization.
                    intent.putExtra("isClassFragment", "isClassFragment");
                    sendBroadcast(intent);
                }
            }
        });

		// Popup width is 9/16 of the screen width; for a 1080px screen, 1080 * 9 / 16 = 607 with
		// integer division.
		int windowWidth = App.screenWidth * 9 / 16;
        // Estimated popup height from the number of organizations
        int windwoHeight = DensityUtil.dip2px(this, (orgList.size() - 2) * 28 + 45 + 22 + 56);

        App.Logger.e("window", "height=" + windwoHeight + " maxHeight=" + windowMaxHeight);

		// If the estimate fits under the cap, WRAP_CONTENT lets the popup size itself to its
		// content; otherwise the height is fixed at the cap.
		if (windwoHeight <= windowMaxHeight) {
			windwoHeight = WindowManager.LayoutParams.WRAP_CONTENT;
		} else {
			windwoHeight = windowMaxHeight;
		}

		popupOrgsWindow.setHeight(windwoHeight);
		popupOrgsWindow.setWidth(windowWidth);

		popupOrgsWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent_image));
        popupOrgsWindow.setFocusable(true);

		int arrowHeight = DensityUtil.dip2px(this, 10);

        int[] location = new int[2];
        view.getLocationOnScreen(location);
		// Centres the popup horizontally; with a 1080px screen and a 607px popup, x = 540 - 303 =
		// 237.
		int xPos = App.screenWidth / 2 - windowWidth / 2;
		// Places the popup top 44dp below the header view's top edge, raised by the 10dp arrow
		// height.
		int yPos = location[1] + DensityUtil.dip2px(this, 44) - arrowHeight;

        popupOrgsWindow.showAtLocation(view, Gravity.NO_GRAVITY, xPos, yPos);
	}
	
	
	/**
	 * Refreshes the organization list from the server without any UI feedback.
	 */
	private void updateOrgsSliently() {
		// All failure callbacks are empty, so errors, timeouts and a lack of network are dropped
		// without any message.
		new BizDataAsyncTask<Object>(){

			@Override
			protected Object doExecute() throws ZYException, BizFailure {
				return OrganizationBiz.retrieveOrganizations();
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onExecuteSucceeded(Object result) {
				// Assigns the result directly the first time; after that, orgList is cleared and
				// refilled in place, so the same list object is kept.
				if(orgList == null){
	        		orgList = (List<Organization>) result  ;
	        	}else{
	        		orgList.clear();
	        		orgList.addAll((List<Organization>) result);
	        	}
				// Writes the refreshed organization list into the session's cached user.
				getAppSession().updateCacheUser(orgList);
			}

			@Override
			protected void onExecuteException(ZYException exception) {}

			@Override
			protected void onExecuteFailure(BizFailure failure) {}

			@Override
			protected void onNetworkNotAvailable() {}

			@Override
			protected void onOperationTimeout() {}
			
		}.execute();
	}
	
	/**
	 * Retrieves the contacts of an organization and updates the local cache.
     * 
     * @param orgId organization id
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
                helper.updateContactsCache(result, userId, orgId);
                return result;
            }

            @Override
            protected void onExecuteSucceeded(List<OrgStructNode> result) {
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
            }
        };
        updateContactsTask.execute();
    }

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
			// Item ids are simply list positions.
			return position;
		}

		@Override
		public android.view.View getView(int position, View convertView, ViewGroup parent) {
			OrgViewHolder holder;
			// A new row is inflated only when there is no view to recycle; recycled rows get their
			// views back from the holder stored in the tag.
			if(convertView == null){
				holder = new OrgViewHolder();
				convertView = View.inflate(ClassActivity.this, R.layout.org_item_in_window, null);
				holder.tvOrgName = (TextView) convertView.findViewById(R.id.tv_org_name);
                holder.tvMsgCount = (TextView)convertView.findViewById(R.id.tv_msg_count);

				convertView.setTag(holder);
			}else{
				holder = (OrgViewHolder) convertView.getTag();
			}
			Organization org = mOrgs.get(position);
			holder.tvOrgName.setText(org.getShortName());
            // Unread activity and notice count for this organization
            List<BaseMessage> message = MessageCountPollThread.getInstance(ClassActivity.this, 30000).getNewMessageList();
            if(message.size() > 0){
                int msgCount = 0;
                for(BaseMessage bm : message){
                    if(bm.getOrgId() == org.getId() && (bm.getDataType() == BaseMessage.DataType.ACTIVITY || bm.getDataType() == BaseMessage.DataType.NOTICE)){
                        msgCount += bm.getUnreadCount();
                    }
                }

                if(msgCount > 0){
                    holder.tvMsgCount.setText(StringUtil.genNewMsgCountString(msgCount));
                    holder.tvMsgCount.setVisibility(View.VISIBLE);
                }else{
                    holder.tvMsgCount.setVisibility(View.GONE);
                }
            }

			// The current organization is shown as selected, and its badge is hidden whatever its
			// count.
			if(org.getId() == App.getCurrentUser().getDefaultOrgId()){
				holder.tvOrgName.setSelected(true);
                holder.tvMsgCount.setVisibility(View.GONE);
			}else{
				holder.tvOrgName.setSelected(false);
			}

			
			return convertView;
		}

	}

	/**
	 * Holds the row's views so recycled rows skip the findViewById lookups.
	 */
	private class OrgViewHolder {
		private TextView tvOrgName;
        private TextView tvMsgCount;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver is unregistered only if it was assigned.
		if(receiver!=null)
			unregisterReceiver(receiver);
	}
	
	

}
