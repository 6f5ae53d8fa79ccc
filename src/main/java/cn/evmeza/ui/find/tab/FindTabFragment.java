package cn.evmeza.ui.find.tab;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allrun.android.utils.DensityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.api.biz.FindAppBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.model.BaseMessage;
import cn.evmeza.model.FindAppService;
import cn.evmeza.model.UmengEventKey;
import cn.evmeza.ui.fragment.BaseFragment;
import cn.evmeza.ui.fragment.BaseTabFragment;
import cn.evmeza.ui.goodhabit.GoodHabitFragmentAct;
import cn.evmeza.ui.growup.GrowUpAlbumFragmentAct;
import cn.evmeza.ui.growup.GrowUpFragmentAct;
import cn.evmeza.ui.homework.ShowEduAct;
import cn.evmeza.ui.read.ReadFragmentAct;
import cn.evmeza.ui.space.SpaceFragmentAct;
import cn.evmeza.util.ui.WebAct;
import cn.evmeza.util.ui.WebBookAct;
import cn.evmeza.util.ui.image.ImageHolder;
import cn.evmeza.widget.MyGridView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindTabFragment extends BaseTabFragment implements
		View.OnClickListener {
	private MyGridView gvAlleast, gvThird;
	private ServiceAdapter alleastAdapter;
	private List<BaseModel> alleastAppList, listFindTop;
	private List<View> listViewDots;
	private ViewPager viewPager;
	private LinearLayout llDots, llBelow;
	private BroadcastReceiver receiver;
	List<BaseMessage> message;
	private int currentItem = 0;
	private ScheduledExecutorService scheduledExecutorService;
	private int newGrowUpCount;
	private int newShowEduCount, newShowEduBehaviourCount, newShowEduCSCount,
			newShowEduMHCount, newShowEduLMCount;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onFeedback(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("evmeza.action.new.message.count.changed");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mainAct.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mainAct.registerReceiver(receiver, filter);
		}
		init();
		getAppList();
	}

	private void init() {
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		gvAlleast = (MyGridView) findViewById(R.id.gv_alleast_service);
		gvThird = (MyGridView) findViewById(R.id.gv_third_service);
		gvAlleast.setOnItemClickListener(itemClick);
		gvThird.setOnItemClickListener(itemClick);
		alleastAppList = new ArrayList<BaseModel>();
		alleastAdapter = new ServiceAdapter(alleastAppList, this);
		gvAlleast.setAdapter(alleastAdapter);
		llDots = (LinearLayout) findViewById(R.id.ll_dots);
		llBelow = (LinearLayout) findViewById(R.id.ll_show_edu_below);
		llBelow.setVisibility(View.GONE);
		initTop();
		imageRotation();
	}

	private void initTop() {
		FindAppService top1 = new FindAppService();
		top1.setTitlePicture(R.drawable.find_tit_one);
		top1.setAppContent("growup");
		FindAppService top2 = new FindAppService();
		top2.setTitlePicture(R.drawable.find_tit_tow);
		top2.setAppContent("albumpicture");
		FindAppService top3 = new FindAppService();
		top3.setTitlePicture(R.drawable.find_tit_thr);
		top3.setAppContent("read");
		FindAppService top4 = new FindAppService();
		top4.setTitlePicture(R.drawable.find_tit_ad1_new);
		top4.setAppContent("BookStroeFirst");
		FindAppService top5 = new FindAppService();
		top5.setTitlePicture(R.drawable.find_tit_ad3_new);
		top5.setAppContent("BookStroeSecond");
		listFindTop = new ArrayList<BaseModel>();
		if (AppLocalCache.getfindBook_show() == 0) {
			listFindTop.add(top1);
			listFindTop.add(top2);
			listFindTop.add(top3);
		} else {
			listFindTop.add(top4);
			listFindTop.add(top5);
		}
		initViewPager();
	}

	private void getAppList() {
		waitingView.show();
		new BizDataAsyncTask<String>() {
			@Override
			protected String doExecute() throws ZYException, BizFailure {
				return FindAppBiz.getALLApps();
			}

			@SuppressLint("NewApi")
			@Override
			protected void onExecuteSucceeded(String result) {
				waitingView.hide();
				if (result == null || result.equals("")
						|| result.equals("null")) {

				} else {
					try {
						JSONObject object = new JSONObject(result);
						alleastAppList.clear();
						if (object.has("a")) {
							JSONArray alleastA = new JSONArray(object.get("a")
									.toString());
							for (int i = 0; i < alleastA.length(); i++) {
								FindAppService app = new FindAppService(
										alleastA.getJSONObject(i));
								if (app.getAppContent().equals(
										FindAppService.AppName.showedu)) {
									AppLocalCache.haveShowEdu(true);
								}
								if (app.getAppContent().equals(
										FindAppService.AppName.growup)) {
									AppLocalCache.haveGrowUp(true);
								}
								/*
								 * 不显示创客空间、积分商城
								 */
								if (!app.getAppContent().equals(
										FindAppService.AppName.makerspace)
										&& !app.getAppName().equals("积分商城")) {
									alleastAppList.add(app);
								}
							}
						}
						if (object.has("t")) {
							JSONArray thirdA = new JSONArray(object.get("t")
									.toString());
							for (int i = 0; i < thirdA.length(); i++) {
								FindAppService app = new FindAppService(
										thirdA.getJSONObject(i));
								alleastAppList.add(app);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					addDataToGridView();
				}
			}

			@Override
			protected void onExecuteException(ZYException e) {
				super.onExecuteException(e);
				waitingView.hide();
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				waitingView.hide();
			}

		}.execute();
	}

	private void addDataToGridView() {
		int size = alleastAppList.size();
		if (size != 0 && size % 3 != 0) {
			int addSize = 3 - size % 3;
			for (int i = 0; i < addSize; i++) {
				FindAppService app = new FindAppService();
				app.setAppType(3);
				alleastAppList.add(app);
			}
		}
		alleastAdapter = new ServiceAdapter(alleastAppList, this);
		gvAlleast.setAdapter(alleastAdapter);

	}

	@Override
	protected int getContentViewID() {
		return R.layout.find_fragment_new;
	}

	/**
	 * 最新消息数量改变
	 */
	@Override
	public void onFeedback(Intent intent) {
		if (intent.getAction().equals("evmeza.action.new.message.count.changed")) {
			if (intent.hasExtra("newMessageList")) {
				message = intent.getParcelableArrayListExtra("newMessageList");
				showMsgCount(message);
			}
			int nIsShow = intent.getIntExtra("book_show", 0);
			if (nIsShow != AppLocalCache.getfindBook_show()) {
				AppLocalCache.savefindBook_show(nIsShow);
				initTop();
			}
		}
	}

	// 显示消息数量徽章
	private void showMsgCount(List<BaseMessage> message) {
		if (message == null)
			return;
		newGrowUpCount = 0;
		newShowEduCount = 0;
		newShowEduBehaviourCount = 0;
		newShowEduCSCount = 0;
		newShowEduMHCount = 0;
		newShowEduLMCount = 0;
		for (BaseMessage bm : message) {
			if (bm.getDataType() == BaseMessage.DataType.GROWUP) {
				newGrowUpCount = bm.getUnreadCount();
			}
			if (bm.getDataType() == BaseMessage.DataType.SHOWEDU_BEHAVIOUR_HABIT) {
				newShowEduBehaviourCount = bm.getUnreadCount();
			}
			if (bm.getDataType() == BaseMessage.DataType.SHOWEDU_CHARACTER_SHAPING) {
				newShowEduCSCount = bm.getUnreadCount();
			}
			if (bm.getDataType() == BaseMessage.DataType.SHOWEDU_MENTAL_HEALTH) {
				newShowEduMHCount = bm.getUnreadCount();
			}
			if (bm.getDataType() == BaseMessage.DataType.SHOWEDU_LEARNING_METHOD) {
				newShowEduLMCount = bm.getUnreadCount();
			}
		}
		newShowEduCount = newShowEduBehaviourCount + newShowEduCSCount
				+ newShowEduMHCount + newShowEduLMCount;
		Intent intent = new Intent("evmeza.action.message.count.changed");
		/** 发送广播由菜单响应改变消息数量徽章 */
		intent.putExtra("findCount", newGrowUpCount + newShowEduCount);
		mainAct.sendBroadcast(intent);
		alleastAdapter.notifyDataSetChanged();
	}

	@Override
	public void autoRefresh() {
		getAppList();
	}

	@Override
	public void onClick(View arg0) {

	}

	public class ServiceAdapter extends ZYAdapter {

		public ServiceAdapter(List<BaseModel> baseModels, BaseFragment baseFragment) {
			super(baseModels, baseFragment);
		}

		public static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mainAct,
						R.layout.find_service_list_item, null);
				holder.ivIcon = (ImageView) convertView
						.findViewById(R.id.iv_icon);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tvNewMsgCount = (TextView) convertView
						.findViewById(R.id.tv_new_msg_count);
				convertView.setTag(CONVERT_VIEW_HOLDER_TAG, holder);
			} else {
				holder = (ViewHolder) convertView
						.getTag(CONVERT_VIEW_HOLDER_TAG);
			}
			FindAppService app = (FindAppService) baseModelList.get(position);
			convertView.setTag(app);
			if (app.getAppType() != 3) {
				ImageHolder.setAvatar(holder.ivIcon, app.getAppIcon());
				holder.tvName.setText(app.getAppName());
				if (app.getAppContent().equals(FindAppService.AppName.growup)) {
					if (newGrowUpCount != 0) {
						holder.tvNewMsgCount.setVisibility(View.VISIBLE);
						holder.tvNewMsgCount.setText(StringUtil
								.genNewMsgCountString(newGrowUpCount));
					} else {
						holder.tvNewMsgCount.setVisibility(View.GONE);
					}
				} else if (app.getAppContent().equals(
						FindAppService.AppName.showedu)) {
					if (newShowEduCount != 0) {
						holder.tvNewMsgCount.setVisibility(View.VISIBLE);
						holder.tvNewMsgCount.setText(StringUtil
								.genNewMsgCountString(newShowEduCount));
					} else {
						holder.tvNewMsgCount.setVisibility(View.GONE);
					}
				}
			}
			return convertView;
		}
	}

	public class ViewHolder {
		ImageView ivIcon;
		TextView tvName;
		TextView tvNewMsgCount;
	}

	private void initViewPager() {
		if (listFindTop == null || listFindTop.size() == 0)
			return;
		List<ImageView> imageShow = new ArrayList<ImageView>();
		listViewDots = new ArrayList<View>();
		llBelow.setVisibility(View.VISIBLE);
		llDots.removeAllViews();
		LinearLayout.LayoutParams params = null;
		int width = DensityUtil.dip2px(mainAct, 5);
		params = new LinearLayout.LayoutParams(width, width);
		int marginLeft = DensityUtil.dip2px(mainAct, 10);
		params.setMargins(marginLeft, 0, 0, 0);
		for (int i = 0; i < listFindTop.size(); i++) {
			final FindAppService top = (FindAppService) listFindTop.get(i);
			ImageView v = new ImageView(mainAct);
			v.setScaleType(ImageView.ScaleType.FIT_XY);
			v.setBackgroundResource(top.getTitlePicture());
			imageShow.add(v);
			View dotView = View.inflate(mainAct, R.layout.show_edu_dot, null);
			if (i == 0) {
				dotView.setBackgroundResource(R.drawable.dot_focused);
			}
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppLocalCache.getfindBook_show() == 0) {
						if (top.getAppContent().equals("read")) {
							if (null == App.getCurrentUser().getDefaultStudent()) {
								return;
							}
							MobclickAgent.onEvent(mainAct,
									UmengEventKey.READ);
							Intent intent = new Intent(mainAct,
									cn.evmeza.ui.read.ReadFragmentAct.class);
							startActivity(intent);
						} else if (top.getAppContent().equals("growup")) {
							MobclickAgent.onEvent(mainAct,
									UmengEventKey.GROWUP);
							Intent intent = new Intent(mainAct,
									cn.evmeza.ui.growup.GrowUpFragmentAct.class);
							startActivity(intent);
						} else {
							MobclickAgent.onEvent(mainAct,
									UmengEventKey.GROWUP_ALBUM);
							Intent intent = new Intent(
									mainAct,
									cn.evmeza.ui.growup.GrowUpAlbumFragmentAct.class);
							startActivity(intent);
						}
					} else {
						Intent intent = new Intent(mainAct, WebBookAct.class);
						if (top.getAppContent().equals("BookStroeFirst")) {
							intent.putExtra(
									"url",
									AppConfig.BOOK_CITY
											+ App.getCurrentUser().getUserType()
											+ "?&lc="
											+ App.getCurrentUser()
													.getPhoneNumber()
											+ "&lp="
											+ StringUtil
													.toMD5String(AppConfig
															.getPassword())
											+ "&so=" + 3);
							intent.putExtra("title", "图书城");
							startActivity(intent);
						} else if (top.getAppContent().equals("BookStroeSecond")) {
							intent.putExtra(
									"url",
									AppConfig.BOOK_CITY
											+ App.getCurrentUser().getUserType()
											+ "?&lc="
											+ App.getCurrentUser()
													.getPhoneNumber()
											+ "&lp="
											+ StringUtil
													.toMD5String(AppConfig
															.getPassword())
											+ "&so=" + 4);
							intent.putExtra("title", "图书城");
							startActivity(intent);
						}
					}
				}
			});
			llDots.addView(dotView, params);
			listViewDots.add(dotView);
		}
		viewPager = (ViewPager) findViewById(R.id.vp_show_edu_official);
		ViewGroup.LayoutParams linParams = viewPager.getLayoutParams();
		linParams.height = (int) (AppLocalCache.getwidth() / 2.9);
		viewPager.setAdapter(new ShowFindTopAdapter(imageShow));
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
	}

	private class ShowFindTopAdapter extends PagerAdapter {
		private List<ImageView> imageShowEduOfficial;

		public ShowFindTopAdapter(List<ImageView> imageShowEduOfficial) {
			this.imageShowEduOfficial = imageShowEduOfficial;
		}

		@Override
		public int getCount() {
			return imageShowEduOfficial.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageShowEduOfficial.get(position));
			return imageShowEduOfficial.get(position);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		private int oldPosition = 0;

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			currentItem = position;
			listViewDots.get(oldPosition).setBackgroundResource(
					R.drawable.dot_normal);
			listViewDots.get(position).setBackgroundResource(
					R.drawable.dot_focused);
			oldPosition = position;
		}
	}

	/**
	 * 自动轮播任务
	 */
	private class ScrollTask implements Runnable {
		@Override
		public void run() {
			synchronized (viewPager) {
				System.out.println("currentItem: " + currentItem);
				currentItem = (currentItem + 1) % (listFindTop.size());
				handler.obtainMessage().sendToTarget();
			}
		}

	}

	/**
	 * 声明一个句柄
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		};
	};

	/** 定义一个调度执行者 */
	private void imageRotation() {
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3,
				TimeUnit.SECONDS);
	}

	AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			FindAppService model = (FindAppService) view.getTag();

			Intent intent = null;
			if (model.getAppType() == 0) {
				// 内部
				String appName = model.getAppContent();
				if (appName.equals(FindAppService.AppName.habit)) {
					MobclickAgent.onEvent(mainAct, UmengEventKey.GOODHABIT);
					// 好习惯
					intent = new Intent(mainAct, GoodHabitFragmentAct.class);
				} else if (appName.equals(FindAppService.AppName.growup)) {
					MobclickAgent.onEvent(mainAct, UmengEventKey.GROWUP);
					// 成长档案
					intent = new Intent(mainAct, GrowUpFragmentAct.class);
					intent.putExtra("newGrowUpCount", newGrowUpCount);
				} else if (appName.equals(FindAppService.AppName.read)) {
					MobclickAgent.onEvent(mainAct, UmengEventKey.READ);
					// 阅读
					intent = new Intent(mainAct, ReadFragmentAct.class);
				} else if (appName.equals(FindAppService.AppName.space)) {
					MobclickAgent.onEvent(mainAct, UmengEventKey.SPACE);
					// 空间
					intent = new Intent(mainAct, SpaceFragmentAct.class);
				} else if (appName.equals(FindAppService.AppName.showedu)) {
					MobclickAgent.onEvent(mainAct, UmengEventKey.SHOWEDU);
					intent = new Intent(mainAct, ShowEduAct.class);
					intent.putExtra("newShowEduBehaviourCount",
							newShowEduBehaviourCount);
					intent.putExtra("newShowEduCSCount", newShowEduCSCount);
					intent.putExtra("newShowEduMHCount", newShowEduMHCount);
					intent.putExtra("newShowEduLMCount", newShowEduLMCount);
				} else if (appName.equals(FindAppService.AppName.albumpicture)) {// 成长相册
					MobclickAgent
							.onEvent(mainAct, UmengEventKey.GROWUP_ALBUM);
					intent = new Intent(mainAct, GrowUpAlbumFragmentAct.class);
				} else {
					App.Logger.t(mainAct, "应用配置出错，请联系客服。");
					return;
				}
			} else if (model.getAppType() == 1) { // WEB
				if (model.getAppName().equals("图书城")) {
					intent = new Intent(mainAct, WebBookAct.class);
					intent.putExtra("url", model.getAppContent());
					intent.putExtra("title", model.getAppName());
					startActivity(intent);
					return ;
				}
				intent = new Intent(mainAct, WebAct.class);
				intent.putExtra("url", model.getAppContent());
				intent.putExtra("title", model.getAppName());
			} else {
				return;
			}
			startActivity(intent);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null)
			mainAct.unregisterReceiver(receiver);
		if (scheduledExecutorService != null)
			scheduledExecutorService.shutdownNow();
		handler.removeCallbacksAndMessages(null);
	}
}
