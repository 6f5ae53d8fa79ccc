/*
 * ListView with a pull-down header and a load-more footer. The nested PullRefresh owns those
 * views, the drag gesture and the scroll listener, and calls back into refreshNew and
 * refreshFooter. startRefreshTask runs a LoadTask whose doExecute calls the subclass's
 * doRefreshNew or doRefreshFooter. Its success or failure callbacks end the loading state, decide
 * whether more pages may load, and refresh the footer text. Only one load is tracked at a time:
 * starting a new one cancels the previous task.
 */
package cn.evmeza.ui.listview;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import cn.allrun.android.utils.DensityUtil;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.api.biz.task.BizDataAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉刷新、上拉加载更多的列表（XListView 风格）。
 * 子类实现 doRefreshNew / doRefreshFooter（在后台线程执行），结果在主线程交给 onRefreshSucceed，
 * 操作类型 1 = 下拉刷新（替换列表），3 = 加载更多（追加到列表）。失败时调用 onRefreshFailed。
 * listData 就是适配器（ZYAdapter）持有的那个列表。
 */
public abstract class BaseListView extends ListView {
	/** 下拉刷新 */
	public static final int OPERATE_REFRESH_NEW = 1;
	/** 加载更多 */
	public static final int OPERATE_REFRESH_FOOTER = 3;

	/** mScrollBack：回弹头部 */
	protected static final int SCROLLBACK_HEADER = 0;

	/**
	 * Duration in ms of the header's spring-back animation.
	 */
	private static final int SCROLL_DURATION = 400;
	/**
	 * Drag distance is divided by this factor. For example, a 90 px finger move grows the header
	 * by 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f;

	protected Context activity;
	/**
	 * Starts as a private empty list. setAdapter swaps it for the adapter's own list when there is
	 * one.
	 */
	protected List<BaseModel> listData = new ArrayList<BaseModel>();
	protected BaseAdapter adapter;
	/**
	 * The most recent load. The next load cancels it before starting, and stopRefresh or
	 * stopLoadMore may cancel it too.
	 */
	protected BizDataAsyncTask<List<BaseModel>> refreshTask;
	protected Scroller mScroller;
	protected int mScrollBack;

	/** 头部、尾部和手势 */
	private final PullRefresh pull;

	public BaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity = context;
		mScroller = new Scroller(context);
		// Uses an 8 dp hint padding. The anonymous subclass sends the gesture's refresh requests
		// back to this list and marks the header as what the scroller animates.
		pull = new PullRefresh(this, mScroller, 8) {
			@Override
			protected void refreshNew() {
				BaseListView.this.refreshNew();
			}

			@Override
			protected void refreshFooter() {
				BaseListView.this.refreshFooter();
			}

			@Override
			protected void onHeaderScrollBack() {
				mScrollBack = SCROLLBACK_HEADER;
			}
		};
		// super is needed here because this class overrides setOnScrollListener to store an outer
		// listener; calling the override would not install PullRefresh.
		super.setOnScrollListener(pull);
	}

	/** 适配器是 ZYAdapter 且有数据列表时返回它的列表（列表与适配器共用同一份数据），否则返回 current */
	public static List<BaseModel> adapterData(ListAdapter adapter, List<BaseModel> current) {
		// For a ZYAdapter with a non-null list, the same object is returned, so later clear or
		// addAll on it changes what the adapter shows.
		if (adapter instanceof ZYAdapter) {
			List<BaseModel> data = ((ZYAdapter) adapter).getBaseModelList();
			if (data != null) {
				return data;
			}
		}
		return current;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// An adapter that is not a BaseAdapter leaves this null. That skips notifyDataSetChanged
		// and the automatic first load.
		this.adapter = adapter instanceof BaseAdapter ? (BaseAdapter) adapter : null;
		listData = adapterData(adapter, listData);
		// 第一次打开、没有缓存时直接从服务器加载
		if (this.adapter != null && listData.isEmpty() && !pull.isRefreshing()) {
			refreshNew();
		} else if (!listData.isEmpty()) {
			// 界面自己加载好的第一页：滑到底可以接着加载
			pull.setFooterEnabled(true);
		}
	}

	public List<BaseModel> getListData() {
		return listData;
	}

	public void setListData(List<BaseModel> data) {
		// 保持与适配器共用的列表对象，只替换内容
		if (data != listData) {
			List<BaseModel> copy = data == null ? new ArrayList<BaseModel>() : new ArrayList<BaseModel>(data);
			listData.clear();
			listData.addAll(copy);
		}
	}

	/** 下拉刷新：重新加载第一页 */
	public void refreshNew() {
		startRefreshTask(OPERATE_REFRESH_NEW);
	}

	/** 加载更多：没有更多数据或正在加载时不做任何事 */
	public void refreshFooter() {
		if (!pull.canLoadMore()) {
			return;
		}
		startRefreshTask(OPERATE_REFRESH_FOOTER);
	}

	public boolean isRefreshOrLoading() {
		return pull.isRefreshOrLoading();
	}

	public void stopRefresh() {
		// Passing refreshTask lets PullRefresh cancel it only if a refresh is active.
		pull.stopRefresh(refreshTask);
	}

	public void stopLoadMore() {
		pull.stopLoadMore(refreshTask);
		pull.showFooterHint(listData);
	}

	private void startRefreshTask(final int operateType) {
		// cancel(false) does not interrupt a running doExecute; AsyncTask then skips onPostExecute
		// for that task.
		if (refreshTask != null) {
			refreshTask.cancel(false);
		}
		// The loading state is set before the task starts, so canLoadMore is false for the whole
		// load and scroll events cannot queue duplicates.
		pull.startLoading(operateType);
		refreshTask = new LoadTask<List<BaseModel>>() {
			@Override
			protected List<BaseModel> doExecute() throws ZYException, BizFailure {
				if (operateType == OPERATE_REFRESH_NEW) {
					return doRefreshNew();
				}
				return doRefreshFooter();
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> result) {
				finishLoading(operateType);
				// A null or empty page turns off further loading. For example, a load-more
				// returning 0 items leaves the footer saying there is no more, while 20 items keep
				// "查看更多".
				pull.setFooterEnabled(result != null && result.size() > 0);
				// The list is updated before showFooterHint so the hint reflects the new contents.
				onRefreshSucceed(result, operateType);
				pull.showFooterHint(listData);
			}

			@Override
			protected void onFailed() {
				// footerEnabled is left as it was, so a failed page can be retried by tapping the
				// footer or scrolling to the end again.
				finishLoading(operateType);
				onRefreshFailed(operateType);
				pull.showFooterHint(listData);
			}
		};
		refreshTask.execute();
	}

	private void finishLoading(int operateType) {
		// null is passed because the calling task has already finished; only the header or footer
		// state is reset.
		if (operateType == OPERATE_REFRESH_NEW) {
			pull.stopRefresh(null);
		} else {
			pull.stopLoadMore(null);
		}
	}

	/**
	 * 刷新成功（主线程）：1 替换列表，3 追加到列表末尾，然后通知适配器。
	 */
	protected void onRefreshSucceed(List<BaseModel> baseModels, int operateType) {
		if (baseModels == null) {
			baseModels = new ArrayList<BaseModel>();
		}
		switch (operateType) {
		case OPERATE_REFRESH_NEW:
			listData.clear();
			listData.addAll(baseModels);
			promptNoData();
			break;
		case OPERATE_REFRESH_FOOTER:
			listData.addAll(baseModels);
			break;
		}
		// adapter is null before setAdapter or for non-BaseAdapter adapters. The data still
		// changes, but nothing is redrawn here.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/** 刷新失败（主线程），提示已由任务给出 */
	protected void onRefreshFailed(int operateType) {
	}

	/** 列表为空时在尾部提示暂无数据 */
	protected void promptNoData() {
		if (listData == null || listData.size() == 0) {
			pull.footerContent.setVisibility(View.VISIBLE);
			pull.footerProgress.setVisibility(View.GONE);
			pull.footerHint.setText("暂无数据");
		}
	}

	/** 后台线程：加载第一页 */
	protected abstract List<BaseModel> doRefreshNew() throws BizFailure, ZYException;

	/** 后台线程：加载下一页；默认没有下一页 */
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		// Returning an empty list turns footerEnabled off after the first load-more.
		return new ArrayList<BaseModel>();
	}

	@Override
	public void computeScroll() {
		// The scroller's position resizes the header only when mScrollBack equals
		// SCROLLBACK_HEADER. Otherwise the list is just invalidated while the animation runs.
		pull.computeScroll(mScrollBack == SCROLLBACK_HEADER);
		super.computeScroll();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The gesture sees every event first, and the ListView's own scrolling still receives the
		// event afterwards.
		pull.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Not passed to super, so PullRefresh stays the real listener and relays each callback to
		// l.
		pull.setOuterScrollListener(l);
	}

	/**
	 * 列表的加载任务：任何一种失败都先给出 BizDataAsyncTask 原有的提示，再调用 onFailed。
	 */
	public static abstract class LoadTask<T> extends BizDataAsyncTask<T> {
		/** 加载失败（主线程） */
		protected abstract void onFailed();

		@Override
		protected void onExecuteFailure(BizFailure failure) {
			super.onExecuteFailure(failure);
			onFailed();
		}

		@Override
		protected void onExecuteException(ZYException exception) {
			super.onExecuteException(exception);
			onFailed();
		}

		@Override
		protected void onNetworkNotAvailable() {
			super.onNetworkNotAvailable();
			onFailed();
		}

		@Override
		protected void onOperationTimeout() {
			super.onOperationTimeout();
			onFailed();
		}

		@Override
		protected void onJsonerror() {
			super.onJsonerror();
			onFailed();
		}
	}

	/**
	 * 下拉刷新的头部、加载更多的尾部、拖动手势和滑到底部自动加载，本类与成长记录列表（GrowUpBaseListView）共用。
	 * 列表构造时创建它（头部、尾部随即加到列表上），把它设为滚动监听，并把 computeScroll、onTouchEvent、
	 * setOnScrollListener 交给它；真正的加载由列表自己的 refreshNew / refreshFooter 完成。
	 */
	public static abstract class PullRefresh implements AbsListView.OnScrollListener {
		private final ListView list;
		private final Scroller scroller;

		private LinearLayout headerContent;
		private TextView headerHint;
		private ProgressBar headerProgress;
		/** 松手即刷新的下拉高度 */
		private int headerHeight;

		private LinearLayout footerContent;
		private TextView footerHint;
		private ProgressBar footerProgress;

		private boolean refreshing;
		private boolean loadingMore;
		/** 上一页有数据时才允许继续加载更多 */
		private boolean footerEnabled;
		/**
		 * -1 means no tracked finger position. A MOVE that arrives without a DOWN takes its own Y
		 * as the start, which gives a 0 delta.
		 */
		private float lastY = -1;
		/**
		 * Tracked so that onScroll only auto-loads while the list is moving, not on idle layout
		 * passes.
		 */
		private int scrollState = SCROLL_STATE_IDLE;
		private OnScrollListener outerScrollListener;

		/** hintPaddingDp：提示文字左边与进度圈的距离 */
		public PullRefresh(ListView list, Scroller scroller, int hintPaddingDp) {
			this.list = list;
			this.scroller = scroller;
			Context context = list.getContext();
			// 52 dp is both the header height while refreshing and the release threshold. At
			// density 2.0 that is 104 px.
			headerHeight = DensityUtil.dip2px(context, 52);
			initHeader(context, hintPaddingDp);
			initFooter(context, hintPaddingDp);
		}

		private void initHeader(Context context, int hintPaddingDp) {
			LinearLayout header = new LinearLayout(context);
			header.setOrientation(LinearLayout.VERTICAL);
			headerContent = new LinearLayout(context);
			headerContent.setOrientation(LinearLayout.HORIZONTAL);
			headerContent.setGravity(Gravity.CENTER);
			headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			headerProgress.setVisibility(View.GONE);
			headerHint = new TextView(context);
			headerHint.setText("下拉刷新");
			if (hintPaddingDp > 0) {
				headerHint.setPadding(DensityUtil.dip2px(context, hintPaddingDp), 0, 0, 0);
			}
			headerContent.addView(headerProgress);
			headerContent.addView(headerHint);
			// The header content starts at height 0, which hides it. Drags and the scroller then
			// set this LayoutParams height directly.
			header.addView(headerContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
			// The false flag makes the header unselectable, but it still occupies position 0. Item
			// positions seen by click listeners therefore start at 1.
			list.addHeaderView(header, null, false);
		}

		private void initFooter(Context context, int hintPaddingDp) {
			LinearLayout footer = new LinearLayout(context);
			footer.setOrientation(LinearLayout.VERTICAL);
			footerContent = new LinearLayout(context);
			footerContent.setOrientation(LinearLayout.HORIZONTAL);
			footerContent.setGravity(Gravity.CENTER);
			int padding = DensityUtil.dip2px(context, 12);
			footerContent.setPadding(0, padding, 0, padding);
			footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			footerProgress.setVisibility(View.GONE);
			footerHint = new TextView(context);
			if (hintPaddingDp > 0) {
				footerHint.setPadding(DensityUtil.dip2px(context, hintPaddingDp), 0, 0, 0);
			}
			footerContent.addView(footerProgress);
			footerContent.addView(footerHint);
			// Hidden until a load or showFooterHint shows it. A tap asks the list's refreshFooter
			// for the next page.
			footerContent.setVisibility(View.GONE);
			footerContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshFooter();
				}
			});
			footer.addView(footerContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			list.addFooterView(footer, null, false);
		}

		/** 列表的下拉刷新 */
		protected abstract void refreshNew();

		/** 列表的加载更多 */
		protected abstract void refreshFooter();

		/** 头部开始回弹之前 */
		protected void onHeaderScrollBack() {
		}

		public boolean isRefreshing() {
			return refreshing;
		}

		public boolean isRefreshOrLoading() {
			return refreshing || loadingMore;
		}

		/** 还有下一页，且没有正在刷新或加载 */
		public boolean canLoadMore() {
			return footerEnabled && !loadingMore && !refreshing;
		}

		public void setFooterEnabled(boolean footerEnabled) {
			this.footerEnabled = footerEnabled;
		}

		/** 开始加载：1 头部显示“正在加载...”并展开，3 尾部显示“正在加载...” */
		public void startLoading(int operateType) {
			if (operateType == OPERATE_REFRESH_NEW) {
				// A refresh clears loadingMore. In BaseListView, the load-more task was already
				// cancelled by startRefreshTask.
				loadingMore = false;
				refreshing = true;
				headerProgress.setVisibility(View.VISIBLE);
				headerHint.setText("正在加载...");
				// Opens the header fully for refreshes started from code. A header pulled further
				// than that is left as is, and resetHeaderHeight later settles it at headerHeight.
				if (getVisibleHeight() < headerHeight) {
					setVisibleHeight(headerHeight);
				}
			} else {
				loadingMore = true;
				footerContent.setVisibility(View.VISIBLE);
				footerProgress.setVisibility(View.VISIBLE);
				footerHint.setText("正在加载...");
			}
		}

		/** 结束刷新，头部收起；正在刷新时取消 task（可为 null） */
		public void stopRefresh(AsyncTask<?, ?, ?> task) {
			if (refreshing && task != null) {
				task.cancel(false);
			}
			refreshing = false;
			headerProgress.setVisibility(View.GONE);
			headerHint.setText("下拉刷新");
			// With refreshing now false, the header animates down to 0.
			resetHeaderHeight();
		}

		/** 结束加载更多，正在加载时取消 task（可为 null）；尾部提示由 showFooterHint 更新 */
		public void stopLoadMore(AsyncTask<?, ?, ?> task) {
			if (loadingMore && task != null) {
				task.cancel(false);
			}
			loadingMore = false;
			footerProgress.setVisibility(View.GONE);
		}

		/** 尾部：列表为空时隐藏，否则显示“查看更多”或“没有更多了”；加载中不变 */
		public void showFooterHint(List<BaseModel> listData) {
			if (loadingMore) {
				return;
			}
			if (listData == null || listData.size() == 0) {
				footerContent.setVisibility(View.GONE);
				return;
			}
			footerContent.setVisibility(View.VISIBLE);
			footerHint.setText(footerEnabled ? "查看更多" : "没有更多了");
		}

		private int getVisibleHeight() {
			return headerContent.getLayoutParams().height;
		}

		private void setVisibleHeight(int height) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContent.getLayoutParams();
			// Clamped because dragging up can make the computed height negative.
			lp.height = height < 0 ? 0 : height;
			headerContent.setLayoutParams(lp);
		}

		private void resetHeaderHeight() {
			int height = getVisibleHeight();
			// While refreshing, the header settles at headerHeight instead of collapsing, so the
			// loading text stays visible.
			int target = refreshing ? headerHeight : 0;
			if (height == target) {
				return;
			}
			onHeaderScrollBack();
			// Animates y from the current height to the target. For example, going from 150 to 104
			// px moves by -46 over 400 ms, and computeScroll copies getCurrY into the height on
			// each frame.
			scroller.startScroll(0, height, 0, target - height, SCROLL_DURATION);
			list.invalidate();
		}

		/** 列表的 computeScroll：回弹动画进行中时更新头部高度（scrollHeader 为 false 时只刷新） */
		public void computeScroll(boolean scrollHeader) {
			if (scroller.computeScrollOffset()) {
				if (scrollHeader) {
					setVisibleHeight(scroller.getCurrY());
				}
				list.postInvalidate();
			}
		}

		/** 列表的 onTouchEvent：在第一行时拖动改变头部高度，松手时超过刷新高度就刷新 */
		public void onTouchEvent(MotionEvent ev) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (lastY == -1) {
					lastY = ev.getRawY();
				}
				float deltaY = ev.getRawY() - lastY;
				lastY = ev.getRawY();
				// The header resizes only at the top of the list, and only when pulling down or
				// when the header is already open. Pushing up shrinks an open header before the
				// list scrolls, and setSelection(0) keeps the list pinned while the header
				// changes.
				if (!refreshing && list.getFirstVisiblePosition() == 0 && (getVisibleHeight() > 0 || deltaY > 0)) {
					setVisibleHeight((int) (getVisibleHeight() + deltaY / OFFSET_RADIO));
					headerHint.setText(getVisibleHeight() > headerHeight ? "松开刷新数据" : "下拉刷新");
					list.setSelection(0);
				}
				break;
			default:
				// UP, CANCEL and any other action end the drag. refreshNew runs before
				// resetHeaderHeight so that refreshing is already true and the header settles at
				// headerHeight rather than 0.
				lastY = -1;
				if (!refreshing && list.getFirstVisiblePosition() == 0 && getVisibleHeight() > headerHeight) {
					refreshNew();
				}
				resetHeaderHeight();
				break;
			}
		}

		/** 列表的 setOnScrollListener：外部的监听照样收到滚动回调 */
		public void setOuterScrollListener(OnScrollListener l) {
			outerScrollListener = l;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			this.scrollState = scrollState;
			// getCount includes the header and footer, so the next page is requested when
			// scrolling stops with the footer in view. The list's refreshFooter decides whether a
			// load may actually start.
			if (scrollState == SCROLL_STATE_IDLE && list.getLastVisiblePosition() >= list.getCount() - 1) {
				refreshFooter();
			}
			if (outerScrollListener != null) {
				outerScrollListener.onScrollStateChanged(view, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// 用户滑到最后一项时自动加载更多
			if (scrollState != SCROLL_STATE_IDLE && totalItemCount > 0
					&& firstVisibleItem + visibleItemCount >= totalItemCount) {
				refreshFooter();
			}
			if (outerScrollListener != null) {
				outerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}
	}
}
