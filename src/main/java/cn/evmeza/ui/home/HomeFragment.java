/*
 * Shows the home tab's posts for one of four fixed categories (消息, 通知, 作业, 活动) and lets the user
 * switch between those categories and between the user's organizations. onActivityCreated runs
 * init, then initTabCategoryView, then loadData. init builds the categories and finds the views.
 * initTabCategoryView turns the categories into tabs and picks the selected one. loadData reads
 * that tab's posts from its local table and attaches a matching adapter. All paths share
 * weiboList, currentSelectTabId and the per-tab adapters: an in-place change to weiboList is
 * followed by notifyDataSetChanged on the current tab's adapter, while replacing weiboList always
 * comes with a new adapter. The organization popup, broadcasts from onFeedback and results from
 * onActivityResult all edit this shared state.
 */
package cn.evmeza.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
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
import cn.evmeza.local.data.WeiboActivitySqlHelper;
import cn.evmeza.local.data.WeiboHomeworkSqlHelper;
import cn.evmeza.local.data.WeiboInformationSqlHelper;
import cn.evmeza.local.data.WeiboNoticeSqlHelper;
import cn.evmeza.model.NewMessageCount;
import cn.evmeza.model.OrgStructNode;
import cn.evmeza.model.Organization;
import cn.evmeza.model.User;
import cn.evmeza.model.Weibo;
import cn.evmeza.model.WeiboCategory;
import cn.evmeza.poll.MessageCountPollThread;
import cn.evmeza.ui.fragment.BaseTabFragment;
import cn.evmeza.ui.init.CreateOrgAct;
import cn.evmeza.ui.init.JoinOrgAct;
import cn.evmeza.ui.my.InvitationRegisterAct;
import cn.evmeza.ui.my.MyFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HomeFragment extends BaseTabFragment implements View.OnClickListener {

	/**
	 * Extra key under which the current user is passed to the join-organization and
	 * create-organization screens.
	 */
	public static String KEY_CURRENT_USER = "key_current_user";

    //home
    private TextView tvHeaderCenter;  //头文本 用来显示机构名
    /**
     * Shows the selected tab's posts; its adapter is replaced whenever the tab or the organization
     * changes.
     */
    private HomeListView lvHome;
    private Button btnMessage;
    /**
     * Organizations with org type 0, rebuilt each time the popup opens and refilled in place when
     * the background organization refresh succeeds.
     */
    private List<Organization> orgList;  //机构列表

    /**
     * One adapter per category. Only the one matching currentSelectTabId is attached to lvHome,
     * and each wraps whatever weiboList was when it was built, so the others may be null or hold
     * an older list.
     */
    private HomeHomeworkAdapter adapterHomework;
    private HomeNoticeAdapter adapterNotice;
    private HomeInformationAdapter adapterInfo;
    private HomeActivityAdapter adapterAct;
    private TextView tvNewMessageCount;  //消息数量
    /**
     * Badge views taken from each tab's tv_tab_new_count in initTabCategoryView; they stay null
     * until then, which the update…UI methods check.
     */
    private TextView tvNewNoticeCount;  //通知数量
    private TextView tvNewInformationCount;  //信息数量
    private TextView tvNewHomeWorkCount;  //作业数量
    private TextView tvNewActivityCount;  //活动数量
    private TextView tvMy;  //头部我字
    private TextView tvInvitationRegister;//跳转到邀请码注册界面

	/**
	 * The order matters: initTabCategoryView needs cateList from init, and loadData needs the
	 * currentSelectTabId that initTabCategoryView sets.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
		initTabCategoryView();   //初始化 tab
		loadData();
	}

	/**
	 * Holds the contacts-sync task started after the user switches organization.
	 */
	private BizDataAsyncTask<List<OrgStructNode>> updateContactsTask;
	/**
	 * The four categories with ids 1 to 4, in the same order as the tab layouts and icons in
	 * TabCategoryItem.getTabItems, which pairs them by index.
	 */
	private List<WeiboCategory> cateList;
	/**
	 * Posts of the current tab. The attached adapter shares this list, so edits show after
	 * notifyDataSetChanged, but assigning a new list needs a new adapter.
	 */
	private List<BaseModel> weiboList;
	/**
	 * Tab currently drawn as selected; null until the first selection.
	 */
	private TabCategoryItem curTabItem;
	/**
	 * Layout view id of the selected tab (for example R.id.ll_notice), not a category id. A value
	 * of 0 means no tab is selected, and loadData then attaches no adapter.
	 */
	private int currentSelectTabId;
	
    private void init() {
        // The user's default organization is used without a null check, because its short name
        // goes straight into the header.
        User user = getAppSession().getCurrentUser(); //获得用户信息

        // Ids 1 to 4 are also the values stored as the current category id in AppLocalCache;
        // initTabCategoryView resets any other stored value to 1.
        cateList = new ArrayList<>();
        WeiboCategory categoryInformation = new WeiboCategory();  //实例化信息
        categoryInformation.setId(1);
        categoryInformation.setName("消息");

        WeiboCategory categoryNotice = new WeiboCategory();  //实例化通知
        categoryNotice.setId(2);
        categoryNotice.setName("通知");

        WeiboCategory categoryHomework = new WeiboCategory();  //实例化作业
        categoryHomework.setId(3);
        categoryHomework.setName("作业");

        WeiboCategory categoryAcitivty = new WeiboCategory();  //实例化活动
        categoryAcitivty.setId(4);
        categoryAcitivty.setName("活动");

        cateList.add(categoryInformation);
        cateList.add(categoryNotice);
        cateList.add(categoryHomework);
        cateList.add(categoryAcitivty);

        // The header only becomes clickable in loadData's onPostExecute, so the organization popup
        // cannot open before the first list is loaded.
        tvHeaderCenter = (TextView) findViewById(R.id.tv_header_center);
        tvHeaderCenter.setText(user.getDefaultOrganization().getShortName());
        tvMy = (TextView)findViewById(R.id.tv_header_my);
        tvInvitationRegister = (TextView)findViewById(R.id.tv_invitation_register);//跳转到邀请码的方法
        tvInvitationRegister.setOnClickListener(this);
        tvMy.setOnClickListener(this);
        lvHome = (HomeListView) findViewById(R.id.lv_home);
    }

	/**
	 * Reads the selected tab's posts from its SQL helper off the main thread. Back on the main
	 * thread, it enables the header click, builds a fresh adapter over the result and passes the
	 * tab's type string to the list.
	 */
	private void loadData() {  //加载数据
		new EasyLocalTask<Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// These checks are independent, but currentSelectTabId holds a single id, so at
				// most one table is read.
				if (currentSelectTabId == R.id.ll_information) {
					weiboList = WeiboInformationSqlHelper.getInstance(mainAct).getWeiBoList();
				}
				if (currentSelectTabId == R.id.ll_notice) {
					weiboList = WeiboNoticeSqlHelper.getInstance(mainAct).getWeiBoList();
				}
				if (currentSelectTabId == R.id.ll_homework) {
					weiboList = WeiboHomeworkSqlHelper.getInstance(mainAct).getWeiBoList();
				}
				if (currentSelectTabId == R.id.ll_activity) {
					weiboList = WeiboActivitySqlHelper.getInstance(mainAct).getWeiBoList();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				tvHeaderCenter.setOnClickListener(HomeFragment.this);
				// With no tab selected, weiboList is never read and no adapter is attached.
				if (currentSelectTabId != 0) {
					if (currentSelectTabId == R.id.ll_information) {
						adapterInfo = new HomeInformationAdapter(weiboList, HomeFragment.this);
						lvHome.setWeiboType("information");
						lvHome.setAdapter(adapterInfo);
					}
					if (currentSelectTabId==R.id.ll_notice) {
						adapterNotice = new HomeNoticeAdapter(weiboList,HomeFragment.this);
						lvHome.setWeiboType("notice");
						lvHome.setAdapter(adapterNotice);
					}
					if (currentSelectTabId==R.id.ll_homework) {
						adapterHomework = new HomeHomeworkAdapter(weiboList,HomeFragment.this);
						lvHome.setWeiboType("homework");
						lvHome.setAdapter(adapterHomework);
					}
					if (currentSelectTabId==R.id.ll_activity) {
						adapterAct = new HomeActivityAdapter(weiboList, HomeFragment.this);
						lvHome.setWeiboType("activity");
						lvHome.setAdapter(adapterAct);
					}
				}
			}
		}.execute();
	}

	@Override
	public void onFeedback(Intent intent) {  //处理微博相关的广播反馈
		String action = intent.getAction(); //获得动作
		if (action.equals("evmeza.action.sending.common.weibo")) {  //发送普通微博
			Weibo weibo = intent.getParcelableExtra("model");
			// Index 0 puts the newest post first, and setSelection(0) below scrolls to it.
			weiboList.add(0, weibo);  //加入新的微博 到微博List集合

			if (currentSelectTabId == R.id.ll_information) {
				adapterInfo.notifyDataSetChanged();
			}
			if (currentSelectTabId==R.id.ll_notice) {
				adapterNotice.notifyDataSetChanged();
			} 
			if (currentSelectTabId==R.id.ll_homework) {
				adapterHomework.notifyDataSetChanged();
			}
			if (currentSelectTabId==R.id.ll_activity) {
				adapterAct.notifyDataSetChanged();
			} 
			lvHome.setSelection(0);  //在第0行显示

		} else if (action.equals("evmeza.action.create.common.weibo.ok")) {  //创建普通微博 成功
			Weibo weibo = intent.getParcelableExtra("model");
			// The entry added at send time is found through Weibo equality and replaced with the
			// server's version from the intent.
			weiboList.set(weiboList.indexOf(weibo), weibo);
			if (currentSelectTabId == R.id.ll_information) {
				adapterInfo.notifyDataSetChanged();
			}
			if (currentSelectTabId==R.id.ll_notice) {
				adapterNotice.notifyDataSetChanged();
			} 
			if (currentSelectTabId==R.id.ll_homework) {
				adapterHomework.notifyDataSetChanged();
			}
			if (currentSelectTabId==R.id.ll_activity) {
				adapterAct.notifyDataSetChanged();
			} 

		} else if (action.equals("evmeza.action.create.common.weibo.ng")) {   //创建普通微博 失败
			Weibo weibo = intent.getParcelableExtra("model");
			// Removal also relies on Weibo equality with the entry inserted when sending.
			weiboList.remove(weibo);

			if (currentSelectTabId == R.id.ll_information) {
				adapterInfo.notifyDataSetChanged();
			}
			if (currentSelectTabId==R.id.ll_notice) {
				adapterNotice.notifyDataSetChanged();
			} 
			if (currentSelectTabId==R.id.ll_homework) {
				adapterHomework.notifyDataSetChanged();
			}
			if (currentSelectTabId==R.id.ll_activity) {
				adapterAct.notifyDataSetChanged();
			} 

		} else if(action.equals("evmeza.action.updated.one.weibo")){  //更新一条微博
			Weibo weibo =(Weibo) intent.getParcelableExtra("model");
			// A deleted post is dropped; otherwise it is replaced only when it is found (index not
			// -1). An update for a post that is not in this tab's list leaves the list as it is
			// but still notifies the adapter.
			if (weibo.isDel()) {
				weiboList.remove(weibo);
					if (currentSelectTabId == R.id.ll_information) {
						adapterInfo.notifyDataSetChanged();
					}
					if (currentSelectTabId==R.id.ll_notice) {
						adapterNotice.notifyDataSetChanged();
					} 
					if (currentSelectTabId==R.id.ll_homework) {
						adapterHomework.notifyDataSetChanged();
					}
					if (currentSelectTabId==R.id.ll_activity) {
						adapterAct.notifyDataSetChanged();
					} 
			} else {
				int index = weiboList.indexOf(weibo);
				if (index != -1) {
					weiboList.set(index, weibo);
				}
					if (currentSelectTabId == R.id.ll_information) {
						adapterInfo.notifyDataSetChanged();
					}
					if (currentSelectTabId==R.id.ll_notice) {
						adapterNotice.notifyDataSetChanged();
					} 
					if (currentSelectTabId==R.id.ll_homework) {
						adapterHomework.notifyDataSetChanged();
					}
					if (currentSelectTabId==R.id.ll_activity) {
						adapterAct.notifyDataSetChanged();
					} 
            }
        }
	}

	@Override
	protected int getContentViewID() {
		return R.layout.home_fragment;
	}
	
	/**
	 * Shows the organization's name in the header.
	 */
	public void setHeaderCenter(String orgName, String cateName) {  //设置头部显示的机构名
		tvHeaderCenter.setText(orgName);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_header_center:  //头中心
			// Any running list refresh is cancelled before the organization popup opens, since
			// choosing an organization replaces the list's adapter.
			lvHome.cancelRefreshTask();
			getOrgList();
			break;
		case R.id.btn_create:  //点击按钮 创建事件，用来发送信息
			// Opens the post-creation screen when btn_create is clicked.
			ActivityUtil.startActivity(mainAct, new Intent(mainAct, CreateWeiboAct.class));
			break;
		case R.id.tv_invitation_register:
			Intent goIntent = new Intent();
			goIntent = new Intent(getAct(),InvitationRegisterAct.class);
			ActivityUtil.startActivity(getAct(), goIntent);
			break;
		case R.id.tv_header_my:
			//跳转到我的界面
			Intent toMy = new Intent();
			toMy.setClass(getAct(),MyFragment.class);
			startActivity(toMy);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {  //返回消息代码
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 10:
				if (resultCode == 30) {
					// The returned post replaces its equal entry in weiboList; the table write
					// below goes to whichever tab is current.
					Weibo weibochange = (Weibo) data.getParcelableExtra("weibo");
					weiboList.set(weiboList.indexOf(weibochange), weibochange);
					if (currentSelectTabId == R.id.ll_information) {
						adapterInfo.notifyDataSetChanged();
						WeiboInformationSqlHelper.getInstance(mainAct).updateOneWeibo(weibochange);
					}
					if (currentSelectTabId == R.id.ll_notice) {
						adapterNotice.notifyDataSetChanged();
						WeiboNoticeSqlHelper.getInstance(mainAct).updateOneWeibo(weibochange);
					}
					if (currentSelectTabId == R.id.ll_homework) {
						adapterHomework.notifyDataSetChanged();
						WeiboHomeworkSqlHelper.getInstance(mainAct).updateOneWeibo(weibochange);
					}
					if (currentSelectTabId == R.id.ll_activity) {
						adapterAct.notifyDataSetChanged();
						WeiboActivitySqlHelper.getInstance(mainAct).updateOneWeibo(weibochange);
					}
				}
			break;
			case 11:
				if (resultCode == 31) {
					Weibo weibochange = (Weibo) data.getParcelableExtra("weibo");
					weiboList.set(weiboList.indexOf(weibochange), weibochange);
					if (currentSelectTabId == R.id.ll_information) {
						adapterInfo.notifyDataSetChanged();
						WeiboInformationSqlHelper.getInstance(mainAct).updateOneWeibo(weibochange);
					}
					if (currentSelectTabId == R.id.ll_notice) {
						adapterNotice.notifyDataSetChanged();
						WeiboNoticeSqlHelper.getInstance(mainAct).updateOneWeibo(weibochange);
					}
					if (currentSelectTabId == R.id.ll_homework) {
						adapterHomework.notifyDataSetChanged();
						WeiboHomeworkSqlHelper.getInstance(mainAct).updateOneWeibo(weibochange);
					}
					if (currentSelectTabId == R.id.ll_activity) {
						adapterAct.notifyDataSetChanged();
						WeiboActivitySqlHelper.getInstance(mainAct).updateOneWeibo(weibochange);
					}
				}
				break;
			case 30:
				// Runs only when both an intent and a loaded list exist.
				if (data != null && weiboList != null && !weiboList.equals("")) {
					Weibo weibo=(Weibo)data.getParcelableExtra("weibo");
					if (currentSelectTabId == R.id.ll_information) {
						// A deleted post is removed from memory and from the table by its weibo
						// id; otherwise it is written back over its equal entry.
						if(weibo.isDel()){
							weiboList.remove(weibo);
							WeiboInformationSqlHelper.getInstance(mainAct).deleteOneWeibo(weibo.getWeiboId());
						} else {
							// A post not in this tab's list returns at once, so neither the table
							// nor the adapter is touched.
							if (weiboList.indexOf(weibo)==-1) {
								return;
							}
							weiboList.set(weiboList.indexOf(weibo),weibo);
							WeiboInformationSqlHelper.getInstance(mainAct).updateOneWeibo(weibo);
						} 
						// Built here over weiboList when missing; this path does not attach it to
						// lvHome.
						if (adapterInfo == null) {
							adapterInfo = new HomeInformationAdapter(weiboList, this);
						}
						adapterInfo.notifyDataSetChanged();
					}
					if (currentSelectTabId==R.id.ll_notice) {
						if(weibo.isDel()){
							weiboList.remove(weibo);
							WeiboNoticeSqlHelper.getInstance(mainAct).deleteOneWeibo(weibo.getWeiboId());
						} else {
							if (weiboList.indexOf(weibo)==-1) {
								return;
							}
							weiboList.set(weiboList.indexOf(weibo),weibo);
							WeiboNoticeSqlHelper.getInstance(mainAct).updateOneWeibo(weibo);
						}
						if (adapterNotice == null) {
							adapterNotice = new HomeNoticeAdapter(weiboList, this);
						}
						adapterNotice.notifyDataSetChanged();
					} 
					if (currentSelectTabId==R.id.ll_homework) {
						if(weibo.isDel()){
							weiboList.remove(weibo);
							WeiboHomeworkSqlHelper.getInstance(mainAct).deleteOneWeibo(weibo.getWeiboId());
						} else {
							if (weiboList.indexOf(weibo)==-1) {
								return;
							}
							weiboList.set(weiboList.indexOf(weibo),weibo);
							WeiboHomeworkSqlHelper.getInstance(mainAct).updateOneWeibo(weibo);
						} 
						if (adapterHomework == null) {
							adapterHomework = new HomeHomeworkAdapter(weiboList, this);
						}
						adapterHomework.notifyDataSetChanged();
					}
					if (currentSelectTabId==R.id.ll_activity) {
						if(weibo.isDel()){
							weiboList.remove(weibo);
							WeiboActivitySqlHelper.getInstance(mainAct).deleteOneWeibo(weibo.getWeiboId());
						} else {
							if(weiboList.indexOf(weibo)==-1){
								return;
							}
							weiboList.set(weiboList.indexOf(weibo),weibo);
							WeiboActivitySqlHelper.getInstance(mainAct).updateOneWeibo(weibo);
						} 
						if (adapterAct == null) {
							adapterAct = new HomeActivityAdapter(weiboList, this);
						}
						adapterAct.notifyDataSetChanged();
					} 
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Computed once when the class loads: half the screen height plus 100 dp in pixels. For
	 * example, if dip2px turns 100 dp into 300 px, a 1920 px screen gives 960 + 300 = 1260 px.
	 */
	private static final int windowMaxHeight = App.screenHeight/2 + DensityUtil.dip2px(App.getAppContext(), 100);

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void getOrgList() {  //用来获得机构列表
		showOrgListWindow(tvHeaderCenter);  //点击 头中心 上边的布局
		updateOrgsSliently();
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void showOrgListWindow(View anchor) {  //点击 头中心 显示的布局容器
        // A new list is built on every open, keeping only organizations whose org type is 0.
        orgList = new ArrayList<Organization>();
        List<Organization> orgs = App.getCurrentUser().getOrganizations();  //获取当前用户的所有机构

        for (Iterator iterator = orgs.iterator(); iterator.hasNext();) {

            Organization org = (Organization) iterator.next();  //获取单个Organization

            if (org.getOrgType() == 0) {
                orgList.add(org);  //加入机构列表
            }
        }

        final PopupWindow popupOrgsWindow = new PopupWindow(mainAct);  //创建一个布局容器

		LinearLayout windwoView = (LinearLayout) View.inflate(mainAct, R.layout.org_list_window, null);  //通过View初始化布局页面
		ListView lvOrgList = (ListView) windwoView.findViewById(R.id.lv_org_list);
		// A separate copy backs the popup's adapter and the position lookup on item click, so the
		// background refresh, which clears and refills orgList, cannot change the rows on screen.
		final List<Organization> newOrgs = new ArrayList<Organization>();
		newOrgs.addAll(orgList);
		

		lvOrgList.setAdapter(new OrgListAdapter(newOrgs));  //设置lv的适配器
		Button btnJoinOrg = (Button) windwoView.findViewById(R.id.btn_apply_join_org); //点击加入机构的按钮
		btnJoinOrg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each popup action dismisses the window before starting the next screen.
				popupOrgsWindow.dismiss();
				Intent intent = new Intent(mainAct, JoinOrgAct.class);
				intent.putExtra(KEY_CURRENT_USER, getAppSession().getCurrentUser());
				ActivityUtil.startActivity(mainAct, intent);
			}
		});
		Button btnCreateOrg = (Button)windwoView.findViewById(R.id.btn_apply_create_org);  //点击创建机构的按钮
		btnCreateOrg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupOrgsWindow.dismiss();
				Intent intent = new Intent(mainAct, CreateOrgAct.class);
				intent.putExtra(KEY_CURRENT_USER, getAppSession().getCurrentUser());
				ActivityUtil.startActivity(mainAct, intent);
			}
		});
		popupOrgsWindow.setContentView(windwoView);

		lvOrgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popupOrgsWindow.dismiss();
				Organization orgUse = newOrgs.get(position);  //点击的机构
				// Choosing the organization that is already the default only closes the popup.
				if (App.getCurrentUser().getDefaultOrgId() != orgUse.getId()) {


					// The session cache and the stored organization id are updated only when
					// orgList is not empty; the header, counts and list below are updated in
					// either case.
					if (orgList.size() != 0) {
						int orgId = orgUse.getId();
						getAppSession().updateCacheUser(orgList, orgId);
						
						AppLocalCache.saveCurrentOrgId(orgId);
						AppLocalCache.saveServerOrgIdModified(false);

						// The session's current category is reset to the first one (id 1) for the
						// new organization.
						List<WeiboCategory> showCateList = new ArrayList<WeiboCategory>();  //设置要显示的列表 0 1 2 3
						if (cateList != null) {
							for (WeiboCategory cate : cateList) {
								showCateList.add(cate);
							}
						}
						if (showCateList.size() > 0) {
							getAppSession().updateCateUser(showCateList, showCateList.get(0).getId());
						}
					}

					tvHeaderCenter.setText(orgUse.getShortName()); 
					// Message counts are recomputed for the new organization, and the broadcast
					// tells listeners that the counts changed.
					MessageCountPollThread.getInstance().getNewMessageCount().updateWeiboCount();
					mainAct.sendBroadcast(new Intent("evmeza.action.new.message.count.changed"));

					// Reloads the current tab's table on the main thread and attaches a new
					// adapter; the tab selection itself does not change.
					if (currentSelectTabId != 0) {
						if (currentSelectTabId == R.id.ll_information) {
							weiboList = WeiboInformationSqlHelper.getInstance(mainAct).getWeiBoList();
							adapterInfo = new HomeInformationAdapter(weiboList, HomeFragment.this);
							lvHome.setAdapter(adapterInfo);
						}
						if (currentSelectTabId==R.id.ll_notice) {
							weiboList = WeiboNoticeSqlHelper.getInstance(mainAct).getWeiBoList();
							adapterNotice = new HomeNoticeAdapter(weiboList,HomeFragment.this);
							lvHome.setAdapter(adapterNotice);
						}
						if (currentSelectTabId==R.id.ll_homework) {
							weiboList = WeiboHomeworkSqlHelper.getInstance(mainAct).getWeiBoList();
							adapterHomework = new HomeHomeworkAdapter(weiboList,HomeFragment.this);
							lvHome.setAdapter(adapterHomework);
						}
						if (currentSelectTabId==R.id.ll_activity) {
							weiboList = WeiboActivitySqlHelper.getInstance(mainAct).getWeiBoList();
							adapterAct = new HomeActivityAdapter(weiboList, HomeFragment.this);
							lvHome.setAdapter(adapterAct);
						}
					}

					// Triggers an immediate count poll, then syncs the new organization's contacts
					// in the background.
					MessageCountPollThread.getInstance().executeImmediately();
					//同步该机构的联系人并保存到数据库
					retrieveFollowedUsers(orgUse.getId());
				}
			}
		});

		// Popup width is 9/16 of the screen in integer math; for example, 1080 px gives 9720 / 16
		// = 607 px.
		int width = App.screenWidth * 9 / 16;  //设置容器的宽度

		// Height estimate in dp from the organization count. For example, 5 organizations give (5
		// - 2) * 28 + 45 + 22 + 56 = 207 dp, and 1 organization gives -28 + 123 = 95 dp. If the
		// estimate fits under windowMaxHeight, the window wraps its content; otherwise it is
		// capped.
		int popViewHeight = DensityUtil.dip2px(mainAct, (orgList.size() - 2)*28 + 45 + 22 +56);
		App.Logger.e("window", "height="+popViewHeight+" maxHeight="+windowMaxHeight);
		if (popViewHeight <= windowMaxHeight) {
			popViewHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			popViewHeight = windowMaxHeight;
		}
		popupOrgsWindow.setHeight(popViewHeight);
		popupOrgsWindow.setWidth(width);
		popupOrgsWindow.setBackgroundDrawable(mainAct.getResources().getDrawable(R.drawable.transparent_image));
		// A background drawable together with focusable lets the back key and outside touches
		// dismiss a PopupWindow.
		popupOrgsWindow.setFocusable(true);

		int popWindowArrowHeight = DensityUtil.dip2px(mainAct, 10);
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// The popup is centred horizontally. Vertically it sits 44 dp below the anchor's top,
		// raised by 10 dp. At 3 px per dp, an anchor top of 75 px gives 75 + 132 - 30 = 177 px.
		int xPos = App.screenWidth / 2 - width / 2;
		int yPos = location[1] + DensityUtil.dip2px(mainAct, 44) - popWindowArrowHeight;

		popupOrgsWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}
	
	/**
	 * Fetches the user's organizations in the background. Network, timeout, exception and failure
	 * callbacks do nothing, so on any error orgList and the session keep their previous values.
	 */
	private void updateOrgsSliently() {  //静默更新机构列表
		new BizDataAsyncTask<Object>() {
			@Override
			protected Object doExecute() throws ZYException, BizFailure {
				return OrganizationBiz.retrieveOrganizations();
			}
			@Override
			protected void onNetworkNotAvailable() {
				
			}
			@Override
			protected void onOperationTimeout() {
			}
			@SuppressWarnings("unchecked")
			@Override
			protected void onExecuteSucceeded(Object result) {
				// The server result is stored unfiltered, so until the popup reopens, orgList may
				// include organizations of other types.
				if (orgList == null) {
					orgList = (List<Organization>) result;
				} else {
					orgList.clear();
					orgList.addAll((List<Organization>)result);
				}
				getAppSession().updateCacheUser(orgList);
			}
			@Override
			protected void onExecuteException(ZYException exception) {
			}
			@Override
			protected void onExecuteFailure(BizFailure failure) {
			}
		}.execute();
	}
	
	// 使用ListView适配机构
	private class OrgListAdapter extends BaseAdapter {

		/**
		 * Backing list for the popup rows; row positions index straight into it.
		 */
		List<Organization> mOrgs;

		public OrgListAdapter(List<Organization> mOrgs) {
			super();
			this.mOrgs = mOrgs;
		}

		@Override
		public int getCount() {   //获得机构的个数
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
			// Rows are recycled: a new row is inflated only when no convertView is given, and its
			// TextView is cached in the tag.
			OrgViewHolder holder = null;
			if (convertView == null) {
				holder = new OrgViewHolder();
				convertView = View.inflate(mainAct, R.layout.org_item_in_window, null);
				holder.tvOrgName = (TextView) convertView.findViewById(R.id.tv_org_name);
				convertView.setTag(holder);
			} else {
				holder = (OrgViewHolder) convertView.getTag();
			}

			Organization org = mOrgs.get(position);  //从列表拿出机构 org
			holder.tvOrgName.setText(org.getShortName());

			// The selected state marks the current default organization. It is set on both
			// branches because a recycled row may still carry the previous row's state.
			if (org.getId() == App.getCurrentUser().getDefaultOrgId()) {
				// 当前机构
				holder.tvOrgName.setSelected(true);
			} else {
				holder.tvOrgName.setSelected(false);
			}

			return convertView;
		}
	}

	private class OrgViewHolder {
		private TextView tvOrgName;
	}

	@Override
	public void autoRefresh() {
		lvHome.refreshNew();
	}
	
	private void initTabCategoryView() {  //初始化tab分类视图
		// Works on a copy of cateList; with no categories, no tab is built and currentSelectTabId
		// stays 0.
		List<WeiboCategory> showCateList = new ArrayList<WeiboCategory>();
		if (cateList != null) {
			for (WeiboCategory cate : cateList) {
				showCateList.add(cate);
			}
		}
		if (showCateList.size() == 0) {
			return;
		}
		
		// Pairs each category with a tab layout and icon by index.
		List<TabCategoryItem> tabItemList = TabCategoryItem.getTabItems(showCateList);  //获得TAB列表
		int currCateId = AppLocalCache.getCurrentCategoryId();
		// Any stored category id other than 1 to 4 is replaced with 1 before it is used.
		if (currCateId != 1 && currCateId != 4 && currCateId != 3 && currCateId != 2 ) {
			AppLocalCache.saveCurrentCategoryId(1);
		}
		// A stored id of 2, 3 or 4 matches the tab whose category id is the same; for example, 3
		// selects the homework tab (ll_homework). An id of 1 takes the else branch and selects the
		// first tab.
		if (AppLocalCache.getCurrentCategoryId() != 1){
			for (int i = 0; i < showCateList.size(); i++) {  //选中当前分类对应的TAB
				TabCategoryItem tabItem = tabItemList.get(i);
				if (tabItem.getTabViewID() == AppLocalCache.getCurrentCategoryId() || tabItem.getCategroyID() == AppLocalCache.getCurrentCategoryId()) {
					currentSelectTabId = tabItem.getTabViewID();
					setCurTabViewToNormalStatus();
					setTabViewToSelectedStatus(tabItem);
					break;
				}
			}
		} else {
			currentSelectTabId = tabItemList.get(0).getTabViewID();
			AppLocalCache.saveCurrentCategoryId(showCateList.get(0).getId());
			setCurTabViewToNormalStatus();
			setTabViewToSelectedStatus(tabItemList.get(0));
		}
		
		// Each tab is made visible, given its name and icon, stores its TabCategoryItem as its
		// tag, and gets a click listener.
		for (int i = 0; i < showCateList.size(); i++) {   //循环显示TAB列表
			TabCategoryItem tabItem = tabItemList.get(i);  //获取每一项
			tabItem.setCategoryName(showCateList.get(i).getName()); //设置分类名称
			tabItem.setCategroyID(showCateList.get(i).getId());  //设置分类id
			FrameLayout flTab = (FrameLayout)findViewById(tabItem.getTabViewID());   //获取页签布局
			flTab.setVisibility(View.VISIBLE);    //设置布局可以看到
			
			// 将页签数据填充进去
			TextView tvTabName = (TextView)flTab.findViewById(R.id.tv_tab_name);
			TextView tvTabNewCount = (TextView)flTab.findViewById(R.id.tv_tab_new_count);
			
			tvTabName.setBackgroundResource(tabItem.getImageViewIcon());
			tvTabName.setText(tabItem.getCategoryName());
			
			flTab.setTag(tabItem);
			
			flTab.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TabCategoryItem tabItem = (TabCategoryItem) v.getTag();

					// Tapping the tab already shown refreshes it, clears that category's unread
					// count, recalculates the total and broadcasts the change. Tapping another tab
					// switches the list to it.
					if (tabItem.getTabViewID() == curTabItem.getTabViewID()) {   //如果点击的是当前显示的模块
						lvHome.refreshNew();
						//更新数量显示
						NewMessageCount newMessageCount = MessageCountPollThread.getInstance().getNewMessageCount();
						if (tabItem.getTabViewID() == R.id.ll_information) {
							newMessageCount.clearInformation();
						}
						if (tabItem.getTabViewID() == R.id.ll_notice) {
							newMessageCount.clearNotice();
						}
						if (tabItem.getTabViewID() == R.id.ll_homework) {
							newMessageCount.clearHomework();
						}
						if (tabItem.getTabViewID() == R.id.ll_activity) {
							newMessageCount.clearActivity();
						}
						newMessageCount.calculateWeiboCount();
						mainAct.sendBroadcast(new Intent("evmeza.action.new.message.count.changed"));
					} else {
						setCurTabViewToNormalStatus();
						setTabViewToSelectedStatus(tabItem);
						switchCateList(tabItem);
					}
				}
			});
			
			// Keeps each tab's badge view so the update…UI methods can show that category's unread
			// count.
			if (tabItem.getTabViewID() == R.id.ll_information) {
				tvNewInformationCount = tvTabNewCount;
			}
			if (tabItem.getTabViewID() == R.id.ll_notice) {
				tvNewNoticeCount = tvTabNewCount;
			}
			if (tabItem.getTabViewID() == R.id.ll_homework) {
				tvNewHomeWorkCount = tvTabNewCount;
			}
			if (tabItem.getTabViewID() == R.id.ll_activity) {
				tvNewActivityCount = tvTabNewCount;
			}
		}
	}
	
	/**
	 * Must run before setTabViewToSelectedStatus, which overwrites curTabItem with the newly
	 * selected tab.
	 */
	private void setCurTabViewToNormalStatus() {
		if (curTabItem != null) {
			findViewById(curTabItem.getTabViewID()).setSelected(false);
		}
	}

	/**
	 * Marks the tab's layout as selected and records it as the current tab.
	 */
	private void setTabViewToSelectedStatus(TabCategoryItem tabItem) {
		findViewById(tabItem.getTabViewID()).setSelected(true);
		curTabItem = tabItem;
	}

	/**
	 * Cancels any running refresh and makes the tapped tab current, saving its category in the
	 * session and local cache. It then reloads that tab's table into a new adapter, clears the
	 * tab's unread count and broadcasts the new totals.
	 */
	private void switchCateList(TabCategoryItem tabItem) {
		lvHome.cancelRefreshTask();

		final List<WeiboCategory> showCateList = new ArrayList<WeiboCategory>();
		if (cateList != null) {
			for (WeiboCategory cate : cateList) {
				showCateList.add(cate);
			}
		}
		
		final int selectedCateId = tabItem.getCategroyID();
		int selectedTabId = tabItem.getTabViewID();
		currentSelectTabId=selectedTabId;
		// The category choice is stored in the session and locally, with the server-modified flag
		// cleared.
		getAppSession().updateCateUser(showCateList, selectedCateId);
		AppLocalCache.saveCurrentCategoryId(selectedCateId);
		AppLocalCache.saveServerCateIdModified(false);
		
		NewMessageCount newMessageCount = MessageCountPollThread.getInstance().getNewMessageCount();
		if (tabItem.getTabViewID() == R.id.ll_information) {
			weiboList = WeiboInformationSqlHelper.getInstance(mainAct).getWeiBoList();
			// refreshNew is requested only when the category has unread posts; the count is
			// cleared only after the new adapter is attached.
			if (newMessageCount.getInformation() != 0) {
				lvHome.refreshNew();
			}
			adapterInfo = new HomeInformationAdapter(weiboList, HomeFragment.this);
			lvHome.setAdapter(adapterInfo);
			newMessageCount.clearInformation();
		}
		if (tabItem.getTabViewID() == R.id.ll_notice) {
			weiboList = WeiboNoticeSqlHelper.getInstance(mainAct).getWeiBoList();
			if (newMessageCount.getNotice() != 0) {
				lvHome.refreshNew();
			}
			adapterNotice = new HomeNoticeAdapter(weiboList,HomeFragment.this);
			lvHome.setAdapter(adapterNotice);
			newMessageCount.clearNotice();
		}
		if (tabItem.getTabViewID() == R.id.ll_homework) {
			weiboList = WeiboHomeworkSqlHelper.getInstance(mainAct).getWeiBoList();
			if (newMessageCount.getHomework() != 0) {
				lvHome.refreshNew();
			}
			adapterHomework = new HomeHomeworkAdapter(weiboList,HomeFragment.this);
			lvHome.setAdapter(adapterHomework);
			newMessageCount.clearHomework();
		}
		if (tabItem.getTabViewID() == R.id.ll_activity) {
			weiboList = WeiboActivitySqlHelper.getInstance(mainAct).getWeiBoList();
			if (newMessageCount.getActivity() != 0) {
				lvHome.refreshNew();
			}
			adapterAct = new HomeActivityAdapter(weiboList,HomeFragment.this);
			lvHome.setAdapter(adapterAct);
			newMessageCount.clearActivity();
		}
		// The total is recalculated after one category is cleared, and the broadcast tells
		// listeners that the counts changed.
		newMessageCount.calculateWeiboCount();
		mainAct.sendBroadcast(new Intent("evmeza.action.new.message.count.changed"));
	}
	
	/**
	 * A count of 0 makes the badge INVISIBLE, which keeps its layout space; any other count shows
	 * the text from StringUtil.genNewMsgCountString. Nothing happens before the tabs are built.
	 * The three methods below work the same way for their own badges.
	 */
	public void updateInformationUI(int newCount) {
		if (tvNewInformationCount != null) {
			if (newCount == 0) {
				tvNewInformationCount.setVisibility(View.INVISIBLE);
			} else {
				tvNewInformationCount.setVisibility(View.VISIBLE);
				tvNewInformationCount.setText(StringUtil.genNewMsgCountString(newCount));
			}
		}
	}

	public void updateNoticeUI(int newCount) {
		if (tvNewNoticeCount != null) {
			if (newCount == 0) {
				tvNewNoticeCount.setVisibility(View.INVISIBLE);
			} else {
				tvNewNoticeCount.setVisibility(View.VISIBLE);
				tvNewNoticeCount.setText(StringUtil.genNewMsgCountString(newCount));
			}
		}
	}

	public void updateHomeWorkUI(int newCount) {
		if (tvNewHomeWorkCount != null) {
			if (newCount == 0) {
				tvNewHomeWorkCount.setVisibility(View.INVISIBLE);
			} else {
				tvNewHomeWorkCount.setVisibility(View.VISIBLE);
				tvNewHomeWorkCount.setText(StringUtil.genNewMsgCountString(newCount));
			}
		}
	}

	public void updateActivityUI(int newCount) {
		if (tvNewActivityCount != null) {
			if (newCount == 0) {
				tvNewActivityCount.setVisibility(View.INVISIBLE);
			} else {
				tvNewActivityCount.setVisibility(View.VISIBLE);
				tvNewActivityCount.setText(StringUtil.genNewMsgCountString(newCount));
			}
		}
	}
	/**
	 * Links one category's id and name to its tab layout id and background icon.
	 */
	private static class TabCategoryItem {

		private int categroyID;
		private String categoryName;
		private int tabViewID;
		private int imageViewIcon;
		
		public TabCategoryItem(int categroyID, int tabViewID, String categoryName, int imageViewIcon) {
			super();
			this.categroyID = categroyID;
			this.categoryName = categoryName;
			this.tabViewID = tabViewID;
			this.imageViewIcon = imageViewIcon;
		}
		
		/**
		 * At most four categories are supported: a fifth would make listTab.get and listIcon.get
		 * throw IndexOutOfBoundsException.
		 */
		public static List<TabCategoryItem> getTabItems(List<WeiboCategory> showCateList) {
			List<TabCategoryItem> items = new ArrayList<TabCategoryItem>();
			//图片资源
			List<Integer> listIcon = new ArrayList<Integer>();
			listIcon.add(R.drawable.tab_information);
			listIcon.add(R.drawable.tab_notice);
			listIcon.add(R.drawable.tab_homework);
			listIcon.add(R.drawable.tab_activity);
			
			List<Integer> listTab = new ArrayList<Integer>();
			listTab.add(R.id.ll_information);
			listTab.add(R.id.ll_notice);
			listTab.add(R.id.ll_homework);
			listTab.add(R.id.ll_activity);
			
			for (int i = 0; i < showCateList.size(); i++) {
				items.add(new TabCategoryItem(showCateList.get(i).getId(), listTab.get(i).intValue(), showCateList.get(i).getName(), listIcon.get(i)));  //设置页面显示
			}
			return items;
		}
		
		public int getCategroyID() {
			return categroyID;
		}

		public String getCategoryName() {
			return categoryName;
		}

		public int getTabViewID() {
			return tabViewID;
		}

		public void setCategroyID(int categroyID) {
			this.categroyID = categroyID;
		}

		public void setCategoryName(String categoryName) {
			this.categoryName = categoryName;
		}

		public void setTabViewID(int tabViewID) {
			this.tabViewID = tabViewID;
		}

		public int getImageViewIcon() {
			return imageViewIcon;
		}

		public void setImageViewIcon(int imageViewIcon) {
			this.imageViewIcon = imageViewIcon;
		}
		
	}
	
	// 同步联系人列表
	private void retrieveFollowedUsers(final int orgId) {

		// The server fetch and the local contacts-cache write both run in doExecute, off the main
		// thread; the success callback does nothing more.
		updateContactsTask = new BizDataAsyncTask<List<OrgStructNode>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected List<OrgStructNode> doExecute() throws ZYException, BizFailure {
				// The user id is read when the task runs, and the cache write uses it together
				// with orgId.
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
}
