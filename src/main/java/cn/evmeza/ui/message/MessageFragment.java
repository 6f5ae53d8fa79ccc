/*
 * Message tab host that swaps between a message child fragment and an address-book child fragment.
 * Above them it shows a two-image banner that rotates on its own, and an add button opens a popup
 * menu. onActivityCreated registers a broadcast receiver and then calls init, which builds the
 * banner through initTop and creates both child fragments through switchTab. A single-thread
 * scheduler advances currentItem every three seconds and posts to handler, which moves the
 * ViewPager on the main thread. The page listener keeps currentItem and the dots in step with
 * manual swipes. onDestroy unregisters the receiver, stops the scheduler and clears pending
 * handler messages.
 */
package cn.evmeza.ui.message;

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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.allrun.android.utils.DensityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.model.FindAppService;
import cn.evmeza.model.PopWindow;
import cn.evmeza.model.UmengEventKey;
import cn.evmeza.ui.find.tab.FindTabFragment;
import cn.evmeza.ui.fragment.BaseFragment;
import cn.evmeza.ui.fragment.BaseTabFragment;
import cn.evmeza.util.ui.WebBookAct;

import com.umeng.analytics.MobclickAgent;
import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MessageFragment extends BaseTabFragment implements
		View.OnClickListener {

	private TextView tvAddress;
	private TextView tvMessage;

	private static final int CONTAINER_ID = R.id.messagecontainer;
	/**
	 * Cap on the popup height, set to half the screen plus 50dp. It is computed once when the
	 * class loads, so App.screenHeight must already be set by then.
	 */
	private static final int windowMaxHeight = App.screenHeight / 2
			+ DensityUtil.dip2px(App.getAppContext(), 50);
	/**
	 * Child fragment currently shown in CONTAINER_ID; it is null until the first switchTab call.
	 */
	private BaseFragment curFragment;
	private MessageAddressBookFragment addressBookFragment;
	private NewMessageFragment newMessageFragment;
	private Button btn_popadd;

	private List<PopWindow> popWindows;

	private ViewPager viewPager;
	private List<BaseModel> listFindTop;
	private List<View> listViewDots;
	private LinearLayout llDots;
	private LinearLayout llBelow;
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * Banner page index. ScrollTask writes it on the scheduler thread, the page listener writes it
	 * on the main thread, and handler reads it.
	 */
	private int currentItem = 0;
	private FindTabFragment.ServiceAdapter alleastAdapter;
	/**
	 * Tags stored as appContent on the two banner entries; the banner click handler compares
	 * against them to choose the so value, 1 or 2.
	 */
	public static final String BOOK_STORE_FIRST = "BookStroeFirst";
	public static final String BOOK_STORE_SECOND = "BookStroeSecond";

	private FrameLayout fragment;
	private BroadcastReceiver receiver;

	/**
	 * Child fragments keyed by the id of the tab view that opened them. Each tab's fragment is
	 * therefore created and added only once, and after that it is only shown or hidden.
	 */
	private Map<Integer, BaseFragment> tabFragmentCache = new LinkedHashMap<Integer, BaseFragment>();

	@Override
	protected int getContentViewID() {
		return R.layout.message_fragment;
	}

	@Override
	public void autoRefresh() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both actions are delivered to onFeedback, but only the new-message action is acted on
		// there.
		IntentFilter filter = new IntentFilter();
		filter.addAction("evmeza.action.message.count.changed");
		filter.addAction("evmeza.action.new.message.count.changed");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onFeedback(intent);
			}
		};
		// From TIRAMISU on, registration takes an export flag. NOT_EXPORTED limits delivery to
		// broadcasts sent from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mainAct.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mainAct.registerReceiver(receiver, filter);
		}
		init();
	}

	private void init() {

		tvAddress = (TextView) findViewById(R.id.tv_address);
		tvMessage = (TextView) findViewById(R.id.tv_message);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);

		llDots = (LinearLayout) findViewById(R.id.ll_dots);
		llBelow = (LinearLayout) findViewById(R.id.ll_show_edu_below);
		// Stays hidden until initViewPager finds banner entries and makes it visible.
		llBelow.setVisibility(View.GONE);
		fragment = (FrameLayout) findViewById(R.id.framelayoutviewpager);
		viewPager = (ViewPager) findViewById(R.id.vp_show_edu_official);
		initTop();
		// A cached book_show of 0 hides the whole banner frame; onFeedback later updates both the
		// cache and this visibility.
		if (0 == AppLocalCache.getBook_show()) {
			fragment.setVisibility(View.GONE);
		}

		tvAddress.setOnClickListener(this);
		viewPager.setOnClickListener(this);
		tvMessage.setOnClickListener(this);
		tvMessage.setSelected(true);
		tvMessage.setSelected(true);

		btn_popadd = (Button) findViewById(R.id.btn_pop_add);
		btn_popadd.setOnClickListener(this);

		// The first call finds curFragment null and always creates the address-book fragment,
		// cached under tv_address. The second call hides it and creates the message fragment under
		// tv_message. As a result both fragments are added, and the message tab starts visible.
		switchTab(tvAddress);
		switchTab(tvMessage);

		// Each menu entry is identified by its string resource id, which the popup's item click
		// handler switches on.
		popWindows = new ArrayList<PopWindow>();

		PopWindow popWindow = new PopWindow();
		popWindow.setNimage(R.drawable.btn_news_whisk);

		popWindow.setStrtext(R.string.Sweep);
		popWindows.add(popWindow);

		PopWindow popWindow2 = new PopWindow();
		popWindow2.setNimage(R.drawable.btn_news_address);
		popWindow2.setStrtext(R.string.tab_address_book);
		popWindows.add(popWindow2);

	}

	/**
	 * Builds two fixed banner entries, each with an image and a tag, then builds the pager and
	 * starts the rotation timer.
	 */
	private void initTop() {
		FindAppService topFou = new FindAppService();
		topFou.setTitlePicture(R.drawable.find_tit_ad2_new);
		topFou.setAppContent(BOOK_STORE_FIRST);

		FindAppService topFiv = new FindAppService();
		topFiv.setTitlePicture(R.drawable.find_tit_ad1_new);
		topFiv.setAppContent(BOOK_STORE_SECOND);

		listFindTop = new ArrayList<BaseModel>();
		listFindTop.add(topFou);
		listFindTop.add(topFiv);
		initViewPager();
		imageRotation();
	}

	/**
	 * Hides the current fragment and shows the one cached for the tapped view's id, creating and
	 * adding it on first use. While curFragment is null, the address-book fragment is created
	 * whatever v is. Instantiation errors are only printed, and the transaction is committed
	 * anyway. commitAllowingStateLoss allows a commit after the host has saved its state, but the
	 * change can then be lost on restore.
	 */
	private void switchTab(View v) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction tx = fm.beginTransaction();
		try {
			if (curFragment == null) {
				curFragment = (BaseFragment) MessageAddressBookFragment.class
						.newInstance();
				addressBookFragment = (MessageAddressBookFragment) curFragment;
				tx.add(CONTAINER_ID, curFragment);
				tabFragmentCache.put(v.getId(), curFragment);
			} else {
				tx.hide(curFragment);
				if (tabFragmentCache.containsKey(v.getId())) {
					curFragment = tabFragmentCache.get(v.getId());
					tx.show(curFragment);
				} else {
					switch (v.getId()) {
					case R.id.tv_message:
						curFragment = (BaseFragment) NewMessageFragment.class
								.newInstance();
						newMessageFragment = (NewMessageFragment) curFragment;
						break;
					case R.id.tv_address:
						curFragment = (BaseFragment) MessageAddressBookFragment.class
								.newInstance();
						addressBookFragment = (MessageAddressBookFragment) curFragment;
						break;
					default:
						break;
					}

					// For an id that matches no case, curFragment keeps the previous fragment,
					// which is already added. That fragment stays hidden and nothing new is
					// cached. The isAdded check stops a fragment from being added twice.
					if (!curFragment.isAdded()) {
						tx.add(CONTAINER_ID, curFragment);
						tabFragmentCache.put(v.getId(), curFragment);
					}
				}
			}
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		tx.commitAllowingStateLoss();
	}

	@Override
	public void onFeedback(Intent intent) {
		if (intent.getAction().equals(
				"evmeza.action.new.message.count.changed")) {
			int nIsShow = intent.getIntExtra("book_show", 0);
			if (nIsShow != AppLocalCache.getBook_show()) {
				AppLocalCache.saveBook_show(nIsShow);

				fragment.setVisibility((nIsShow == 0 ? View.GONE : View.VISIBLE));
			}
		}
	}

	@Override
	@SuppressLint("ResourceAsColor")
	public void onClick(View v) {
		// Selecting a tab marks its label selected and the other one unselected, then switches the
		// child fragment. Only the address tab logs an analytics event.
		switch (v.getId()) {
		case R.id.btn_pop_add:
			popadd(btn_popadd);
			break;
		case R.id.tv_message:
			tvAddress.setSelected(false);
			tvMessage.setSelected(true);
			switchTab(v);
			break;
		case R.id.tv_address:
			tvAddress.setSelected(true);
			tvMessage.setSelected(false);

			MobclickAgent.onEvent(mainAct, UmengEventKey.CONTACTS);
			switchTab(v);

			break;
		default:
			break;
		}
	}

	/**
	 * Builds a new popup menu on every tap of the add button and shows it below the given view.
	 */
	private void popadd(View view) {

		PopupWindow popupOrgsWindow = new PopupWindow(mainAct);
		LinearLayout windowView = (LinearLayout) View.inflate(mainAct,
				R.layout.pop_window, null);
		ListView listView = (ListView) windowView
				.findViewById(R.id.pop_window_list);
		PopAdapter popadapter = new PopAdapter(popWindows);
		listView.setAdapter(popadapter);
		popupOrgsWindow.setContentView(windowView);
		// Width is 9/25 of the screen using integer division; for example, 1080 px gives 9720 / 25
		// = 388 px.
		int windowWidth = App.screenWidth * 9 / 25;

		// Estimated height in px from the entry count; with the two entries here it is (2 - 2) *
		// 28 + 22 = 22dp. If the result is within windowMaxHeight the popup wraps its content;
		// otherwise it is clamped to that cap.
		int windwoHeight = DensityUtil.dip2px(mainAct,
				(popWindows.size() - 2) * 28 + 22);
		App.Logger.e("window", "height=" + windwoHeight + " maxHeight="
				+ windowMaxHeight);
		if (windwoHeight <= windowMaxHeight) {
			windwoHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			windwoHeight = windowMaxHeight;
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Entries are matched by string resource id, and the popup is dismissed after
				// either action. The address-book entry goes through onClick, so tab selection and
				// the analytics event match a direct tap.
				switch (popWindows.get(position).getStrtext()) {

				case R.string.Sweep:
					Intent i = new Intent(mainAct, CaptureActivity.class);

					startActivity(i);
					break;
				case R.string.tab_address_book:
					onClick(tvAddress);
					break;

				}

				popupOrgsWindow.dismiss();

			}
		});
		popupOrgsWindow.setHeight(windwoHeight);
		popupOrgsWindow.setWidth(windowWidth);
		popupOrgsWindow.setBackgroundDrawable(mainAct.getResources()
				.getDrawable(R.drawable.transparent_image));
		// Focusable, so the popup receives key events, including back, while it is shown.
		popupOrgsWindow.setFocusable(true);

		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Shown 2 px to the right of and 10 px below the button's bottom-left corner.
		popupOrgsWindow.showAsDropDown(view, 2, 10);
	}

	/**
	 * Adapter that shows each popup entry's icon and text. It holds the same list object as
	 * popWindows.
	 */
	private class PopAdapter extends BaseAdapter {
		private List<PopWindow> list;

		public PopAdapter(List<PopWindow> pop) {
			list = pop;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PopViewHolder holder;
			// A view is inflated only when none is recycled. The holder kept in the tag spares
			// later reuses from calling findViewById again.
			if (convertView == null) {
				holder = new PopViewHolder();
				convertView = View.inflate(mainAct, R.layout.pop_window_item,
						null);

				holder.imageView = (ImageView) convertView
						.findViewById(R.id.pop_window_image);
				holder.textView = (TextView) convertView
						.findViewById(R.id.pop_window_text);

				convertView.setTag(holder);
			} else {
				holder = (PopViewHolder) convertView.getTag();
			}

			holder.imageView.setImageResource(list.get(position).getNimage());

			holder.textView.setText(list.get(position).getStrtext());

			return convertView;
		}

	}

	private class PopViewHolder {
		ImageView imageView;
		TextView textView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			mainAct.unregisterReceiver(receiver);
		}
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdownNow();
		}
		handler.removeCallbacksAndMessages(null);

	}

	/**
	 * Builds one full-size image page and one indicator dot per banner entry. With no entries it
	 * returns early and the area stays hidden. The first dot starts focused to match page 0.
	 */
	private void initViewPager() {

		if (null == listFindTop || 0 == listFindTop.size()) {
			return;
		}
		List<ImageView> imageShow = new ArrayList<ImageView>();
		listViewDots = new ArrayList<View>();
		llBelow.setVisibility(View.VISIBLE);
		llDots.removeAllViews();
		int size = DensityUtil.dip2px(mainAct, 5);
		// Every dot shares these params: a 5dp square with a 10dp left margin.
		LinearLayout.LayoutParams lpLayoutParams = new LinearLayout.LayoutParams(size, size);
		int margin = DensityUtil.dip2px(mainAct, 10);
		lpLayoutParams.setMargins(margin, 0, 0, 0);
		for (int i = 0; i < listFindTop.size(); i++) {
			// Each entry is cast to FindAppService, so listFindTop must hold only that type.
			final FindAppService top = (FindAppService) listFindTop.get(i);
			ImageView imageView = new ImageView(mainAct);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setBackgroundResource(top.getTitlePicture());
			imageShow.add(imageView);
			View view = View.inflate(mainAct, R.layout.show_edu_dot, null);
			if (i == 0) {
				view.setBackgroundResource(R.drawable.dot_focused);
			}
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(mainAct, WebBookAct.class);
					// Both entries open WebBookAct with the same URL, built from the user type,
					// the phone number and an MD5 of the stored password. The URLs differ only in
					// the trailing so value, 1 or 2.
					if (top.getAppContent().equals(BOOK_STORE_FIRST)) {
						intent.putExtra(
								"url",

								AppConfig.BOOK_CITY
										+ App.getCurrentUser().getUserType()
										+ "?"  
										+ "&lc="
										+ App.getCurrentUser()
												.getPhoneNumber()
										+ "&lp="
										+ StringUtil.toMD5String(AppConfig.getPassword())
										+ "&so="
										+ 1);
						intent.putExtra("title", "图书城");
						startActivity(intent);
					} else if (top.getAppContent().equals(BOOK_STORE_SECOND)) {
						intent.putExtra(
								"url",
								AppConfig.BOOK_CITY
										+ App.getCurrentUser().getUserType()
										+ "?" 
										+ "&lc="
										+ App.getCurrentUser()
												.getPhoneNumber()
										+ "&lp="
										+ StringUtil.toMD5String(AppConfig.getPassword())
										+ "&so="
										+ 2);
						intent.putExtra("title", "图书城");
						startActivity(intent);
					}
				}
			});
			llDots.addView(view, lpLayoutParams);
			listViewDots.add(view);
		}
		viewPager.setAdapter(new ShowFindTopAdapter(imageShow));
		viewPager.setOnPageChangeListener(new MyPageChangeListener());


	}

	/**
	 * Pager over prebuilt ImageViews. instantiateItem adds the view for a position and returns it
	 * as the page key; isViewFromObject compares that key by identity, and destroyItem removes the
	 * view.
	 */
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
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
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
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		/**
		 * Nothing is saved, so restoreState has nothing to restore.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}

		@Override
		public void finishUpdate(View arg0) {

		}
	}

	/**
	 * Starts the rotation on one background thread: the first tick comes after 1 second, then one
	 * every 3 seconds.
	 */
	private void imageRotation() {
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3,
				TimeUnit.SECONDS);
	}

	private class ScrollTask implements Runnable {
		@Override
		public void run() {
			// Advances currentItem with wraparound; with 2 entries, 0 becomes 1 and 1 becomes 0.
			// The pager is not touched here. It is moved through handler instead.
			synchronized (viewPager) {
				System.out.println("currentItem: " + currentItem);
				currentItem = (currentItem + 1) % listFindTop.size();
				handler.obtainMessage().sendToTarget();
			}
		}

	}

	/**
	 * Keeps currentItem in step with manual swipes so the timer continues from the page shown. It
	 * also moves the focused dot from the previous position to the new one.
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		private int oldPosition = 0;

		@Override
		public void onPageScrollStateChanged(int position) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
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

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		};

	};

}
