package cn.evmeza.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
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
import cn.evmeza.ui.fragment.BaseTabFragment;
import cn.evmeza.ui.init.CreateOrgAct;
import cn.evmeza.ui.init.JoinOrgAct;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ClassFragment extends BaseTabFragment implements View.OnClickListener{
	private static final int windowMaxHeight = App.screenHeight/2 + DensityUtil.dip2px(App.getAppContext(), 100);
	public static String KEY_CURRENT_USER = "key_current_user";
	private HomeListView lvHome;
	
	private List<BaseModel> weiboList;
	
	private int currentSelectTabId;
	private HomeNoticeAdapter noticeAdapter;
	private HomeActivityAdapter activityAdapter;
	private BroadcastReceiver receiver;
	private Button btnNotice;
	private Button btnActivity;
	private TextView tvHeaderCenter;
	private int curOrgId;
	private List<Organization> orgList;
	private BizDataAsyncTask<List<OrgStructNode>> updateContactsTask;
	private int noticeCount;
	private int activityCount;
	private TextView tvNoticeCount;
	private TextView tvActivityCount;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
		//加载本地缓存数据
		loadWeiboCache();
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onFeedback(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("evmeza.action.sending.common.weibo"); // 创建了一条新微博
		filter.addAction("evmeza.action.create.common.weibo.ok"); // 创建微博OK
		filter.addAction("evmeza.action.create.common.weibo.ng"); // 创建微博失败
		filter.addAction("evmeza.action.updated.one.weibo"); // 更新了某条微博
		filter.addAction("evmeza.action.new.message.count.changed"); // 有新消息
		filter.addAction("evmeza.action.change.class.org"); // 班级号被切换
		filter.addAction("evmeza.action.refresh.classlist");
		filter.addAction("evmeza.action.refresh.classlist.success");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mainAct.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mainAct.registerReceiver(receiver, filter);
		}
	}
	
	private void init(){
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		weiboList = new ArrayList<BaseModel>();
		btnNotice = (Button) findViewById(R.id.btn_notice);
		btnActivity = (Button) findViewById(R.id.btn_activity);
		Organization organization = App.getCurrentUser().getDefaultOrganization();
		tvHeaderCenter = (TextView) findViewById(R.id.tv_header_center);
		curOrgId = organization.getId();
		tvHeaderCenter.setText(organization.getShortName());
		lvHome = (HomeListView) findViewById(R.id.lv_home);
		
		noticeAdapter = new HomeNoticeAdapter(weiboList, this);
		activityAdapter = new HomeActivityAdapter(weiboList, this);
		tvHeaderCenter.setOnClickListener(this);
		btnNotice.setOnClickListener(this);
		btnActivity.setOnClickListener(this);
		
		btnNotice.setSelected(true);
		currentSelectTabId = btnNotice.getId();
		AppLocalCache.saveCurrentCategoryId(2);
		tvNoticeCount = (TextView) findViewById(R.id.tv_notice_count);
		tvActivityCount = (TextView) findViewById(R.id.tv_activity_count);
	}
	
	/**
	 * 加载本地缓存数据
	 */
	private void loadWeiboCache(){
		waitingView.show();
		new EasyLocalTask<Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				if(currentSelectTabId == R.id.btn_notice){
					weiboList = WeiboNoticeSqlHelper.getInstance(mainAct).getWeiBoList();
				}
				if(currentSelectTabId == R.id.btn_activity){
					weiboList = WeiboActivitySqlHelper.getInstance(mainAct).getWeiBoList();
				}
				return null;
			}
			protected void onPostExecute(Void result) {
				waitingView.hide();
				if(currentSelectTabId == R.id.btn_notice){
					noticeAdapter = new HomeNoticeAdapter(weiboList, ClassFragment.this);
					lvHome.setAdapter(noticeAdapter);
				}
				if(currentSelectTabId == R.id.btn_activity){
					activityAdapter = new HomeActivityAdapter(weiboList, ClassFragment.this);
					lvHome.setAdapter(activityAdapter);
				}
			}
		}.execute();
	}
	
	/**
	 * 显示班级号消息个数
	 */
	private void showMsgCount(List<BaseMessage> message){
		if(message != null){
			activityCount = 0;
			noticeCount = 0;
			for(BaseMessage bm : message){
				if(bm.getDataType() == BaseMessage.DataType.ACTIVITY && bm.getOrgId() == curOrgId){
					activityCount = bm.getUnreadCount();
				}
				if(bm.getDataType() == BaseMessage.DataType.NOTICE && bm.getOrgId() == curOrgId){
					noticeCount = bm.getUnreadCount();
				}
			}
			//班级活动
			if(activityCount != 0){
				tvActivityCount.setVisibility(View.VISIBLE);
				if(activityCount < 100){
					tvActivityCount.setText(String.valueOf(activityCount));
				}else{
					tvActivityCount.setText("99+");
				}
			}else{
				tvActivityCount.setVisibility(View.GONE);
			}
			//班级通知
			if(noticeCount != 0){
				tvNoticeCount.setVisibility(View.VISIBLE);
				if(noticeCount < 100){
					tvNoticeCount.setText(String.valueOf(noticeCount));
				}else{
					tvNoticeCount.setText("99+");
				}
			}else{
				tvNoticeCount.setVisibility(View.GONE);
			}
			
			//通知主界面更新班级消息数量
			Intent intent = new Intent("evmeza.action.message.count.changed");
			intent.putExtra("classCount", activityCount+noticeCount);
			mainAct.sendBroadcast(intent);
		}
	}

	public void autoRefresh() {
		setCateId();
		lvHome.refreshNew();
	}
	
	/**
	 * 刷新时判断当前为通知还是活动（通知2，活动4）
	 */
	public void setCateId(){
		if(currentSelectTabId == R.id.btn_activity){
			AppLocalCache.saveCurrentCategoryId(4);
		}
		if(currentSelectTabId == R.id.btn_notice){
			AppLocalCache.saveCurrentCategoryId(2);
		}
	}
	
	@Override
	protected int getContentViewID() {
		return R.layout.class_fragment;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 11:
			if (resultCode == 31) {
				Weibo changedWeibo = data.getParcelableExtra("weibo");
				weiboList.set(weiboList.indexOf(changedWeibo), changedWeibo);
				if(currentSelectTabId == R.id.btn_notice){
					noticeAdapter.notifyDataSetChanged();
					WeiboNoticeSqlHelper.getInstance(mainAct).updateOneWeibo(changedWeibo);
				}
				if(currentSelectTabId == R.id.btn_activity) {
					activityAdapter.notifyDataSetChanged();
					WeiboActivitySqlHelper.getInstance(mainAct).updateOneWeibo(changedWeibo);
				}
			}
			break;
		case 30:
			if(data == null || weiboList == null || weiboList.size() == 0)break;
			Weibo weibo = data.getParcelableExtra("weibo");
			if(currentSelectTabId == R.id.btn_notice){
				if(weibo.isDel()){
					weiboList.remove(weibo);
					WeiboNoticeSqlHelper.getInstance(mainAct).deleteOneWeibo(weibo.getWeiboId());
				}else{
					int index = weiboList.indexOf(weibo);
					if(index >= 0) {
						weiboList.set(index, weibo);
					}
					WeiboNoticeSqlHelper.getInstance(mainAct).updateOneWeibo(weibo);
				}
				if(noticeAdapter == null){
					noticeAdapter = new HomeNoticeAdapter(weiboList, this);
				}
				noticeAdapter.notifyDataSetChanged();
			}
			if(currentSelectTabId == R.id.btn_activity){
				if(weibo.isDel()){
					weiboList.remove(weibo);
					WeiboActivitySqlHelper.getInstance(mainAct).deleteOneWeibo(weibo.getWeiboId());
				}else{
					int index = weiboList.indexOf(weibo);
					if(index >= 0) {
						weiboList.set(index, weibo);
					}
					WeiboActivitySqlHelper.getInstance(mainAct).updateOneWeibo(weibo);
				}
				if(activityAdapter == null){
					activityAdapter = new HomeActivityAdapter(weiboList, this);
				}
				activityAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}
	public void onFeedback(Intent intent) {
		String action = intent.getAction();
		if(action.equals("evmeza.action.sending.common.weibo")) {//des,发送了一条新的微博
			//当前分类为3时不处理
			if (AppLocalCache.getCurrentCategoryId() != 3) {
				Weibo result = intent.getParcelableExtra("model");
				weiboList.add(0, result);
				if(currentSelectTabId == R.id.btn_notice){
					noticeAdapter.notifyDataSetChanged();
				}
				if(currentSelectTabId == R.id.btn_activity){
					activityAdapter.notifyDataSetChanged();
				}
				lvHome.setSelection(0);
			}
		} else if(action.equals("evmeza.action.create.common.weibo.ok")) {//des,创建微博成功
			//当前分类为3时不处理
			if (AppLocalCache.getCurrentCategoryId() != 3) {
				Weibo result = intent.getParcelableExtra("model");
				int index = weiboList.indexOf(result);
				if(index >= 0) {
					weiboList.set(index, result);
				}
				if(currentSelectTabId == R.id.btn_notice){
					noticeAdapter.notifyDataSetChanged();
				}
				if(currentSelectTabId == R.id.btn_activity){
					activityAdapter.notifyDataSetChanged();
				}
			}
		} else if(action.equals("evmeza.action.create.common.weibo.ng")) {//des,创建微博失败
			//当前分类为3时不处理
			if (AppLocalCache.getCurrentCategoryId() != 3) {
				Weibo result = intent.getParcelableExtra("model");
				weiboList.remove(result);
				if(currentSelectTabId == R.id.btn_notice){
					noticeAdapter.notifyDataSetChanged();
				}
				if(currentSelectTabId == R.id.btn_activity){
					activityAdapter.notifyDataSetChanged();
				}
			}
		} else if(action.equals("evmeza.action.updated.one.weibo")) {//des,更新了某条微博
			//当前分类为3时不处理
			if (AppLocalCache.getCurrentCategoryId() != 3) {
				Weibo updatedWeibo = intent.getParcelableExtra("model");
				if (updatedWeibo.isDel()) {
					weiboList.remove(updatedWeibo);
					if(currentSelectTabId == R.id.btn_notice){
						noticeAdapter.notifyDataSetChanged();
					}
					if(currentSelectTabId == R.id.btn_activity){
						activityAdapter.notifyDataSetChanged();
					}
				} else {
					int index = weiboList.indexOf(updatedWeibo);
					if (index != -1) {
						weiboList.set(index, updatedWeibo);
					}
					if(currentSelectTabId == R.id.btn_notice){
						noticeAdapter.notifyDataSetChanged();
					}
					if(currentSelectTabId == R.id.btn_activity){
						activityAdapter.notifyDataSetChanged();
					}
				}
			}
		} else if(action.equals("evmeza.action.new.message.count.changed")) {
			if(intent.hasExtra("newMessageList")){
				List<BaseMessage> message = intent.getParcelableArrayListExtra("newMessageList");
				//当前班级号消息显示
				showMsgCount(message);
			}
		} else if (action.equals("evmeza.action.change.class.org")) {
			if(intent.hasExtra("isHomeWorkFragment")){
				curOrgId = App.getCurrentUser().getDefaultOrgId();//切换班级号
				tvHeaderCenter.setText(App.getCurrentUser().getDefaultOrganization().getShortName());
				//切换班级号后加载本地缓存
				loadWeiboCache();
			}
		} else if (action.equals("evmeza.action.refresh.classlist")){
			waitingView.show();
		} else if (action.equals("evmeza.action.refresh.classlist.success")){
			waitingView.hide();
		}
	}
	public void onClick(View v) {
		switch (v.getId()) {
		//des,通知、活动
		case R.id.btn_notice:
			MobclickAgent.onEvent(mainAct, UmengEventKey.NOTICE);
			RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) btnNotice.getLayoutParams();
			linearParams.height = btnActivity.getHeight();
			btnNotice.setLayoutParams(linearParams);
			
			RelativeLayout.LayoutParams linearParams4 = (RelativeLayout.LayoutParams) btnActivity.getLayoutParams();
			linearParams4.height = btnActivity.getHeight();
			btnActivity.setLayoutParams(linearParams4);
			if(currentSelectTabId == v.getId()){
				lvHome.refreshNew();
			}else{
				AppLocalCache.saveCurrentCategoryId(2);
				btnNotice.setSelected(true);
				btnActivity.setSelected(false);
				currentSelectTabId = v.getId();
				loadWeiboCache();
				if(noticeCount != 0){
					lvHome.refreshNew();
				}
			}
			break;
		case R.id.btn_activity:
			MobclickAgent.onEvent(mainAct, UmengEventKey.ACTIVITY);
			
			RelativeLayout.LayoutParams linearParams2 = (RelativeLayout.LayoutParams) btnActivity.getLayoutParams();
			linearParams2.height = btnNotice.getHeight();
			btnActivity.setLayoutParams(linearParams2);

			RelativeLayout.LayoutParams linearParams3 = (RelativeLayout.LayoutParams) btnNotice.getLayoutParams();
			linearParams3.height = btnNotice.getHeight();
			btnNotice.setLayoutParams(linearParams3);
			
			if(currentSelectTabId == v.getId()){
				lvHome.refreshNew();
			}else{
				AppLocalCache.saveCurrentCategoryId(4);
				btnActivity.setSelected(true);
				btnNotice.setSelected(false);
				currentSelectTabId = v.getId();
				loadWeiboCache();
				if(activityCount !=0){
					lvHome.refreshNew();
				}
			}
			break;
		case R.id.btn_create:
			ActivityUtil.startActivity(mainAct, new Intent(mainAct,CreateWeiboAct.class));
			break;
		case R.id.tv_header_center:
			// 取消列表刷新任务
			lvHome.cancelRefreshTask();
			// 显示班级号窗口
			getOrgList();
			break;
		default:
			break;
		}
	}
	
	private void getOrgList() {
		showOrgListWindow(tvHeaderCenter);
		updateOrgsSliently();
	}
	
	private void showOrgListWindow(View view) {
		MobclickAgent.onEvent(mainAct, UmengEventKey.SELECTC);
		orgList = App.getCurrentUser().getOrganizations();
		final PopupWindow popupOrgsWindow = new PopupWindow(mainAct);
		LinearLayout windowView = (LinearLayout) View.inflate(mainAct, R.layout.org_list_window, null);
		ListView lvOrgList = (ListView) windowView.findViewById(R.id.lv_org_list);
		final List<Organization> orgs = new ArrayList<Organization>();
		orgs.addAll(orgList);
		lvOrgList.setAdapter(new OrgListAdapter(orgs));
		Button btnJoinOrg = (Button) windowView.findViewById(R.id.btn_apply_join_org);
		btnJoinOrg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				popupOrgsWindow.dismiss();
				Intent intent = new Intent(mainAct, JoinOrgAct.class);
				intent.putExtra(KEY_CURRENT_USER, getAppSession().getCurrentUser());
				ActivityUtil.startActivity(mainAct, intent);
			}
		});
		Button btnCreateOrg = (Button) windowView.findViewById(R.id.btn_apply_create_org);
		btnCreateOrg.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				popupOrgsWindow.dismiss();
				Intent intent = new Intent(mainAct, CreateOrgAct.class);
				intent.putExtra(KEY_CURRENT_USER, getAppSession().getCurrentUser());
				ActivityUtil.startActivity(mainAct, intent);
			}
		});
		popupOrgsWindow.setContentView(windowView);
		lvOrgList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				popupOrgsWindow.dismiss();
				Organization selectedOrg = orgs.get(position);
				if (App.getCurrentUser().getDefaultOrgId() != selectedOrg.getId()) {
					if(orgList.size() != 0){
						int selectedOrgId = selectedOrg.getId();
						curOrgId = selectedOrgId;
						getAppSession().updateCacheUser(orgList, selectedOrgId);
						AppLocalCache.saveCurrentOrgId(selectedOrgId);
						AppLocalCache.saveServerOrgIdModified(false);
					}
					tvHeaderCenter.setText(selectedOrg.getShortName());
					MessageCountPollThread poll = MessageCountPollThread.getInstance(mainAct, 30000);
					showMsgCount(poll.getNewMessageList());
					loadWeiboCache();
					retrieveFollowedUsers(selectedOrg.getId());
					//通知其他页面班级号已切换
					Intent intent = new Intent("evmeza.action.change.class.org");
					intent.putExtra("isClassFragment", "isClassFragment");
					mainAct.sendBroadcast(intent);
				}
			}
		});
		int windowWidth = App.screenWidth *9/16;
		int windwoHeight = DensityUtil.dip2px(mainAct, (orgList.size() - 2)*28 + 45 + 22 + 56);
		App.Logger.e("window", "height="+windwoHeight+" maxHeight="+windowMaxHeight);
		if(windwoHeight <= windowMaxHeight){
			windwoHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		}else{
			windwoHeight = windowMaxHeight;
		}
		popupOrgsWindow.setHeight(windwoHeight);
		popupOrgsWindow.setWidth(windowWidth);
		popupOrgsWindow.setBackgroundDrawable(mainAct.getResources().getDrawable(R.drawable.transparent_image));
		popupOrgsWindow.setFocusable(true);
		int arrowHeight = DensityUtil.dip2px(mainAct, 10);
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int xPos = App.screenWidth/2 - windowWidth/2;
		int yPos = location[1] + DensityUtil.dip2px(mainAct, 44) - arrowHeight;
		popupOrgsWindow.showAtLocation(view,
				Gravity.NO_GRAVITY, xPos, yPos);
	}
	
	private void updateOrgsSliently() {
		new BizDataAsyncTask<Object>() {
			@Override
			protected Object doExecute() throws ZYException, BizFailure {
				return OrganizationBiz.retrieveOrganizations();
			}
			@Override
			protected void onExecuteSucceeded(Object result) {
				if(orgList == null) {
					orgList = (List<Organization>) result;
				} else {
					orgList.clear();
					orgList.addAll((List<Organization>) result);
				}
				getAppSession().updateCacheUser(orgList);
			}
			@Override
			protected void onExecuteException(ZYException exception) {
			}
			@Override
			protected void onExecuteFailure(BizFailure failure) {
			}
			@Override
			protected void onNetworkNotAvailable() {
			}
			@Override
			protected void onOperationTimeout() {
			}
		}.execute();
	}
	
	private class OrgListAdapter extends BaseAdapter {
		private List<Organization> mOrgs;

		public OrgListAdapter(List<Organization> orgs) {
			this.mOrgs = orgs;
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrgViewHolder holder = null;
			if(convertView == null) {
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
			List<BaseMessage> message = MessageCountPollThread.getInstance(mainAct, 30000).getNewMessageList();
			if(message.size() > 0){
				int msgCount = 0; //班级号新消息个数
				for(BaseMessage bm : message){
					if(bm.getOrgId() == org.getId() && (bm.getDataType() == BaseMessage.DataType.ACTIVITY || bm.getDataType() == BaseMessage.DataType.NOTICE)){
						msgCount = msgCount + bm.getUnreadCount();
					}
				}
				if(msgCount > 0){
					holder.tvMsgCount.setText(StringUtil.genNewMsgCountString(msgCount));
					holder.tvMsgCount.setVisibility(View.VISIBLE);
				}else{
					holder.tvMsgCount.setVisibility(View.GONE);
				}
			}
			if (org.getId() == App.getCurrentUser().getDefaultOrgId()) {
				holder.tvOrgName.setSelected(true);
				holder.tvMsgCount.setVisibility(View.GONE);
			} else {
				holder.tvOrgName.setSelected(false);
			}
			return convertView;
		}

	}
	private class OrgViewHolder {
		private TextView tvOrgName;
		private TextView tvMsgCount;
	}
	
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
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
			}
			@Override
			protected void onExecuteSucceeded(List<OrgStructNode> result) {
			}
		};
		updateContactsTask.execute();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(receiver != null)
			mainAct.unregisterReceiver(receiver);
	}
}
