/*
 * Shows habit categories as a horizontally scrolling strip of tabs with a cursor bar under the
 * selected one, above a ViewPager that holds one GoodHabitFindListView page per category.
 * getInitData loads a map in the background, and setGridViewParams then sizes the tab grid from
 * its "cateList" entry and builds the pages with initViewPager. Only page 0 gets the preloaded
 * "data" rows. Other pages get an adapter the first time they are selected. Selecting a page
 * recolors the tab labels and moves the cursor. After a touch on the strip ends, scrollRunnable
 * and mHorizontalHandler move the cursor along with the scroll. A broadcast receiver, live between
 * onActivityCreated and onDestroyView, and activity results both reload the current page.
 */
package cn.evmeza.ui.goodhabit;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.GoodHabitBiz;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.model.HabitCategory;
import cn.evmeza.ui.fragment.BaseTabFragment;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 习惯达人榜Fragment类
 */
public class GoodHabitFindFragment extends BaseTabFragment implements View.OnClickListener,
		View.OnTouchListener {
	// 类型接口
	private HorizontalScrollView horizontalScrollViewTypes;
	/**
	 * A single-row grid holding one column per category; setGridViewParams makes it wider than the
	 * screen, so it scrolls inside horizontalScrollViewTypes.
	 */
	private GridView gridViewTypes;
	// gridview类型名称容器
	// 滚动标尺
	private ImageView imageViewCursor;
	// 当前的ViewPager页面
	private int currentViewPager;

	// viewpager展示详情
	private ViewPager viewPagerShowContent;
	// 显示数据的ListView列表集合
	private List<GoodHabitFindListView> viewPagerListViewList;
	// 显示数据的ListViewAdapter集合
	private List<GoodHabitFindAdapter> viewPagerListViewListAdapterList;
	// ViewPager中的list集合
	private List<View> viewPagerList;

	// 返回数据
	private Map<String, List<BaseModel>> showData;
	// 分类名list
	private List<BaseModel> categoryList;

	// 获取屏幕宽度
	private int screenW;
	// 获取gridview总宽
	private int gridviewWidth;
	// 获取每个item的宽度
	private int itemWidth;

	// 水平滚动记录scrollview的中间值
	private int currentX;
	// 水平滚动记录handler
	private Handler mHorizontalHandler;

	// 监听scrollview的滚动位置的线程
	private Runnable scrollRunnable = new Runnable() {
		// Polls the strip's scroll offset to detect when a scroll or fling has stopped. When two
		// reads match, it stops polling and sends message 1, which handleMessage ignores.
		// Otherwise it sends message 0 to move the cursor, records the offset and posts itself
		// again.
		public void run() {
			// 对handler的sendMessage这个方法取出消息后，直接派发消息交由handler中的handleMessage () 进行处理。
			if (horizontalScrollViewTypes.getScrollX() == currentX) {
				// 滚动停止
				mHorizontalHandler.removeCallbacks(this);
				mHorizontalHandler.sendEmptyMessage(1);
				currentX = horizontalScrollViewTypes.getScrollX();
			} else {
				mHorizontalHandler.sendEmptyMessage(0);
				currentX = horizontalScrollViewTypes.getScrollX();
				// A zero delay re-runs the check on the next pass of the main looper, so polling
				// continues until the offset stops changing.
				mHorizontalHandler.postDelayed(this, 0);
			}
		}
	};
	/**
	 * Created in onActivityCreated and set back to null once unregistered, so onDestroyView
	 * unregisters it at most once.
	 */
	private BroadcastReceiver receiver;
	private GridViewAdapter adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				GoodHabitFindFragment.this.onFeedback(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("evmeza.action.give.up.habit");
		// The three-argument overload with RECEIVER_NOT_EXPORTED exists from API 33; it stops
		// broadcasts from other apps reaching this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getAct().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getAct().registerReceiver(receiver, filter);
		}
		init();
	}

	@Override
	public void onDestroyView() {
		// The receiver is null if it was already unregistered, and getAct() may be null once the
		// fragment is detached.
		if (receiver != null && getAct() != null) {
			getAct().unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroyView();
	}

	private void setTypeTextColor(int position, int color) {
		// getChildAt counts only the children that are laid out, so the adapter position is
		// shifted by the first visible position (position 5 with first visible 2 is child 3).
		// Off-screen items return null and keep their color until getView redraws them.
		View item = gridViewTypes.getChildAt(position - gridViewTypes.getFirstVisiblePosition());
		if (item != null) {
			((TextView) item.findViewById(R.id.textViewTypeName)).setTextColor(color);
		}
	}

	/**
	 * Binds the views, creates the cursor handler and the touch hook, then starts the first data
	 * load. The handler must exist before onTouch can post scrollRunnable to it.
	 */
	@SuppressLint("HandlerLeak")
	private void init() {
		horizontalScrollViewTypes = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewTypes);
		gridViewTypes = (GridView) findViewById(R.id.gridViewTypes);
		imageViewCursor = (ImageView) findViewById(R.id.imageViewCursor);
		viewPagerShowContent = (ViewPager) findViewById(R.id.viewPagerShowContent);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);

		// 实例化handler
		mHorizontalHandler = new Handler() {
			// Message 0 shifts the cursor horizontally from the offset last stored in currentX to
			// the strip's present offset, relative to the selected tab's slot. For example, with
			// itemWidth 180, page 2, currentX 0 and scroll 60, it moves from 360 to 300, so the
			// cursor stays under its tab.
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:

					int tempSX = horizontalScrollViewTypes.getScrollX();
					Animation animation = new TranslateAnimation(
							-currentX + currentViewPager * itemWidth, -tempSX + currentViewPager * itemWidth,
							0, 0);
					// A TranslateAnimation does not move the view itself, so fillAfter is what
					// keeps the cursor at the end position.
					animation.setFillAfter(true);
					animation.setDuration(100);
					imageViewCursor.startAnimation(animation);

					break;
				default:
					break;
				}
			}
		};

		// onTouch returns false, so the scroll view still handles the gesture; only ACTION_UP is
		// used, to start following any fling.
		horizontalScrollViewTypes.setOnTouchListener(this);

		getInitData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null && data.getStringExtra("join") != null
				&& data.getStringExtra("join").equals("1") && viewPagerListViewList != null) {
			viewPagerListViewList.get(currentViewPager).refreshNew();
		}
	}

	@Override
	public void onFeedback(Intent intent) {
		// Called by the receiver. Only the give-up action reloads the current page.
		super.onFeedback(intent);
		// 首次加载失败时还没有各页列表
		if (intent.getAction().equals("evmeza.action.give.up.habit") && viewPagerListViewList != null) {
			viewPagerListViewList.get(currentViewPager).refreshNew();
		}
	}

	@Override
	public void autoRefresh() {
		// Categories are present only after a successful first load. Until then a tab revisit
		// retries getInitData instead of refreshing a page.
		if (categoryList != null && categoryList.size() != 0) {
			viewPagerListViewList.get(currentViewPager).refreshNew();
			return;
		}
		getInitData();
	}

	@Override
	protected int getContentViewID() {
		return R.layout.habit_find_fragment;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * 首次获取初始化的数据
	 */
	private void getInitData() {
		// The background step returns false on BizFailure or ZYException and null on success.
		// onPostExecute therefore treats only an explicit false as failure. showData is written on
		// the worker thread and read in onPostExecute.
		waitingView.show();
		// 异步获取数据
		new EasyLocalTask<Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... arg0) {
				try {
					showData = GoodHabitBiz.GetHabitFindInfoInit();
				} catch (BizFailure e) {
					e.printStackTrace();
					return false;
				} catch (ZYException e) {
					e.printStackTrace();
					return false;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);

				waitingView.hide();

				// Failure ends quietly after hiding the waiting view. categoryList stays null, so
				// the next autoRefresh tries the initial load again.
				if (result != null && !result) {
					return;
				}

				if (showData == null || showData.size() == 0) {
					App.Logger.t(getAct(), R.string.msg_no_data);
					return;
				}

				setGridViewParams();
			}

		}.execute();

	}

	/**
	 * 设置gridview高度和宽度
	 */
	private void setGridViewParams() {
		// Sizes the tab grid so that six tabs fill the screen width and the rest overflow into the
		// scroll view. For example, a 1080 px screen gives itemWidth 180, and 8 categories give a
		// grid width of 180 * 8 + 8 = 1448 px.
		categoryList = showData.get("cateList");

		// 一共的列数
		int size = categoryList.size();
		// 获取屏幕宽度
		DisplayMetrics dm = new DisplayMetrics();
		// Uses a 480 px width when there is no activity, window manager or display to measure.
		if(getAct() == null || getAct().getWindowManager() == null || getAct().getWindowManager().getDefaultDisplay() == null){
			screenW = 480;
		}
		else{
			getAct().getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenW = dm.widthPixels;
		}
		// 设置item宽
		itemWidth = screenW / 6;
		// 计算初始化所有item的宽度
		gridviewWidth = (itemWidth) * size + size;

		// 根据要显示的类型个数设置gridview的每一列宽高
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		gridViewTypes.setLayoutParams(params);
		// 设置每一列的列宽
		gridViewTypes.setColumnWidth(itemWidth);
		// 设置列间距、拉伸模式和列数量
		gridViewTypes.setHorizontalSpacing(2);
		gridViewTypes.setStretchMode(GridView.NO_STRETCH);
		// One column per category keeps every tab in a single row.
		gridViewTypes.setNumColumns(size);
		// 设置gridview的监听器
		gridViewTypes.setOnItemClickListener(girdViewItemListener);

		// 设置gridview的数据
		setGirdViewData(categoryList);

		// 初始化适配器的游标
		initImageViewCursor();
		// 初始化viewpager
		initViewPager();
	}

	/**
	 * 设置gridView的数据
	 */
	private void setGirdViewData(List<BaseModel> cateList) {
		// The adapter is kept in a field; its getView colors the tab of currentViewPager red.
		adapter = new GridViewAdapter(getAct(), cateList);
		gridViewTypes.setAdapter(adapter);
	}

	/**
	 * 初始化游标(标尺)
	 */
	private void initImageViewCursor() {
		// The cursor is one tab wide and 5 px high.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, 5);
		imageViewCursor.setLayoutParams(params);
	}

	/**
	 * 初始化ViewPager
	 */
	private void initViewPager() {
		// Three parallel lists, all indexed by page position in categoryList order. A null entry
		// in the adapter list means the page has not been visited yet; the null is still added so
		// indices stay aligned.
		viewPagerList = new ArrayList<View>();
		viewPagerListViewList = new ArrayList<GoodHabitFindListView>();
		viewPagerListViewListAdapterList = new ArrayList<GoodHabitFindAdapter>();

		for (int i = 0; i < categoryList.size(); i++) {
			// ViewPager布局
			View dataListView = View.inflate(getAct(), R.layout.habit_find_listview_layout, null);
			viewPagerList.add(dataListView);
			// 展示的ListView
			GoodHabitFindListView goodHabitFindListViewHabits = (GoodHabitFindListView) dataListView
					.findViewById(R.id.goodHabitFindListViewHabits);
			// 设置分类
			goodHabitFindListViewHabits.setCate(((HabitCategory) categoryList.get(i)).getId());

			// 设置数据
			GoodHabitFindAdapter tempAdapter = null;
			if (i == 0) {
				// Only the first page gets the preloaded rows; a missing "data" entry becomes an
				// empty list.
				List<BaseModel> tempD = showData.get("data");
				if(tempD == null){
					tempD = new ArrayList<BaseModel>();
				}
				// 第一个
				tempAdapter = new GoodHabitFindAdapter(tempD, this);
			}
			viewPagerListViewListAdapterList.add(tempAdapter);
			if (tempAdapter != null) {
				goodHabitFindListViewHabits.setAdapter(tempAdapter);
			}
			viewPagerListViewList.add(goodHabitFindListViewHabits);
		}

		// 设置ViewPager
		viewPagerShowContent.setAdapter(new MyPagerAdapter(viewPagerList));
		// The listener is attached after the initial selection, so page 0 never goes through
		// onPageSelected. Its red label comes from getView while currentViewPager is 0.
		viewPagerShowContent.setCurrentItem(0);
		viewPagerShowContent.setOnPageChangeListener(mViewPagerListener);
	}

	/**
	 * 根据viewpager的位置移动游标
	 * 
	 * @param position
	 */
	@SuppressLint("NewApi")
	private void changeImageViewCursor(int position) {

		// Sets the current page before the offsets are computed, so the old page's label must
		// already have been recolored by the caller.
		currentViewPager = position; // 记录当前的ViewPager
		// 当前标尺的位置
		float fromXDelta = itemWidth * currentViewPager;
		// 下一个标尺位置
		float toXDelta = (itemWidth) * position;
		// A tab whose left edge is at or past the screen width is off-screen. The strip is
		// scrolled so that it becomes the last visible slot. tempCount is the number of slots that
		// fit, plus one when the leftover is at least half a slot.
		if (toXDelta >= screenW) {
			int tempCount = screenW / itemWidth;
			int tempS = screenW % itemWidth;
			int tempZ = itemWidth / 2;
			if (tempS >= tempZ) {
				tempCount++;
			}
			// For example, with screenW 1080 and itemWidth 180, tempCount is 6. Page 7 scrolls to
			// 180 * (7 + 1 - 6) + 7 = 367, and the cursor ends at 180 * 5 = 900.
			horizontalScrollViewTypes.scrollTo((itemWidth) * (position + 1 - tempCount)
					+ 7, 0);
			currentX = horizontalScrollViewTypes.getScrollX();

			// HorizontalScrollView.scrollTo clamps to the content width, so currentX can still be
			// 0 when the strip cannot scroll. In that case the else branch starts the animation
			// from slot tempCount instead.
			if (currentX > 0) {
				Animation animation = new TranslateAnimation(
						-currentX + currentViewPager * itemWidth, (itemWidth) * (tempCount - 1), 0,
						0);
				animation.setFillAfter(true);
				animation.setDuration(100);
				imageViewCursor.startAnimation(animation);
			} else {
				Animation animation = new TranslateAnimation((itemWidth) * tempCount,
						(itemWidth) * (tempCount - 1), 0, 0);
				animation.setFillAfter(true);
				animation.setDuration(100);
				imageViewCursor.startAnimation(animation);
			}
		} else {
			// The tab fits without scrolling, so the strip is reset to its start. This keeps the
			// cursor's x equal to position * itemWidth.
			if (horizontalScrollViewTypes.getScrollX() > 0) {
				horizontalScrollViewTypes.scrollTo(0, 0);
			}
			Animation animation = new TranslateAnimation(fromXDelta, toXDelta + 5, 0, 0);// 建立位移动画
			animation.setFillAfter(true);// True:图片停在动画结束位置 false:返回动画执行前状态
			animation.setDuration(300);// 动画持续时间
			imageViewCursor.startAnimation(animation);

		}
	}

	/**
	 * GirdView item点击事件
	 */
	private AdapterView.OnItemClickListener girdViewItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Selecting the page fires onPageSelected, which updates the labels, the cursor and
			// the data.
			viewPagerShowContent.setCurrentItem(position);
		}
	};

	/**
	 * ViewPager监听器
	 */
	private ViewPager.OnPageChangeListener mViewPagerListener = new ViewPager.OnPageChangeListener() {
		// The old label is recolored first because changeImageViewCursor overwrites
		// currentViewPager. A page seen for the first time gets an empty adapter, stored at the
		// same index to replace the null placeholder. A revisited page is reloaded with
		// refreshNew.
		@Override
		public void onPageSelected(int position) {
			// 改变文字颜色
			setTypeTextColor(currentViewPager, Color.BLACK);
			setTypeTextColor(position, Color.RED);

			// 改变游标的位置
			changeImageViewCursor(position);

			// 根据adapter是否为空，来决定要不要初始化数据
			GoodHabitFindAdapter tempAdapter = viewPagerListViewListAdapterList.get(position);
			if (tempAdapter == null) {
				List<BaseModel> tempD = new ArrayList<BaseModel>();
				tempAdapter = new GoodHabitFindAdapter(tempD, GoodHabitFindFragment.this);
				viewPagerListViewList.get(position).setAdapter(tempAdapter);
				// 移除原先的
				viewPagerListViewListAdapterList.remove(position);
				// 添加赋值
				viewPagerListViewListAdapterList.add(position, tempAdapter);

			} else {
				viewPagerListViewList.get(position).refreshNew();
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch to the scroll view; only the lift of the finger starts
		// the polling.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			mHorizontalHandler.post(scrollRunnable);
			break;
		}
		return false;
	}

	// GridView中的Adapter
	public class GridViewAdapter extends BaseAdapter {
		List<BaseModel> list;
		Context context;

		public GridViewAdapter(Context _context, List<BaseModel> _list) {
			this.list = _list;
			this.context = _context;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.good_habit_types_gridview_item, null);
			HabitCategory hc = (HabitCategory) list.get(position);
			TextView textViewTypeName = (TextView) view.findViewById(R.id.textViewTypeName);
			textViewTypeName.setText(hc.getCate_name());

			// 设置默认选中文字标明
			if (currentViewPager == position) {
				textViewTypeName.setTextColor(Color.RED);
			}
			return view;
		}
	}

	// ViewPager中的Adapter
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Parcelable saveState() {
			return super.saveState();
		}

		@Override
		public void startUpdate(ViewGroup container) {
			super.startUpdate(container);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Starts page tracking for this tab; onPause ends it under the same name, so the two calls
		// stay paired.
		MobclickAgent.onPageStart("cn.evmeza.ui.goodhabit.findTab");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("cn.evmeza.ui.goodhabit.findTab");

	}
}
