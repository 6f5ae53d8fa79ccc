package cn.evmeza.ui.listview;

import android.content.Context;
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
public abstract class BaseListView extends ListView implements AbsListView.OnScrollListener {
	/** 下拉刷新 */
	public static final int OPERATE_REFRESH_NEW = 1;
	/** 加载更多 */
	public static final int OPERATE_REFRESH_FOOTER = 3;

	/** mScrollBack：回弹头部 */
	protected static final int SCROLLBACK_HEADER = 0;
	/** mScrollBack：回弹尾部 */
	protected static final int SCROLLBACK_FOOTER = 1;

	private static final int SCROLL_DURATION = 400;
	private static final float OFFSET_RADIO = 1.8f;

	protected Context activity;
	protected List<BaseModel> listData = new ArrayList<BaseModel>();
	protected BaseAdapter adapter;
	protected BizDataAsyncTask<List<BaseModel>> refreshTask;
	protected Scroller mScroller;
	protected int mScrollBack;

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
	private float lastY = -1;
	private int scrollState = SCROLL_STATE_IDLE;
	private OnScrollListener outerScrollListener;

	public BaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity = context;
		mScroller = new Scroller(context);
		headerHeight = DensityUtil.dip2px(context, 52);
		initHeader(context);
		initFooter(context);
		super.setOnScrollListener(this);
	}

	private void initHeader(Context context) {
		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		headerContent = new LinearLayout(context);
		headerContent.setOrientation(LinearLayout.HORIZONTAL);
		headerContent.setGravity(Gravity.CENTER);
		headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		headerProgress.setVisibility(View.GONE);
		headerHint = new TextView(context);
		headerHint.setText("下拉刷新");
		headerHint.setPadding(DensityUtil.dip2px(context, 8), 0, 0, 0);
		headerContent.addView(headerProgress);
		headerContent.addView(headerHint);
		header.addView(headerContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);
	}

	private void initFooter(Context context) {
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
		footerHint.setPadding(DensityUtil.dip2px(context, 8), 0, 0, 0);
		footerContent.addView(footerProgress);
		footerContent.addView(footerHint);
		footerContent.setVisibility(View.GONE);
		footerContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshFooter();
			}
		});
		footer.addView(footerContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		this.adapter = adapter instanceof BaseAdapter ? (BaseAdapter) adapter : null;
		// 列表与适配器共用同一份数据
		if (adapter instanceof ZYAdapter) {
			List<BaseModel> data = ((ZYAdapter) adapter).getBaseModelList();
			if (data != null) {
				listData = data;
			}
		}
		// 第一次打开、没有缓存时直接从服务器加载
		if (this.adapter != null && listData.isEmpty() && !refreshing) {
			refreshNew();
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
		if (!footerEnabled || loadingMore || refreshing) {
			return;
		}
		startRefreshTask(OPERATE_REFRESH_FOOTER);
	}

	public boolean isRefreshOrLoading() {
		return refreshing || loadingMore;
	}

	public void stopRefresh() {
		if (refreshing && refreshTask != null) {
			refreshTask.cancel(false);
		}
		refreshing = false;
		headerProgress.setVisibility(View.GONE);
		headerHint.setText("下拉刷新");
		resetHeaderHeight();
	}

	public void stopLoadMore() {
		if (loadingMore && refreshTask != null) {
			refreshTask.cancel(false);
		}
		loadingMore = false;
		footerProgress.setVisibility(View.GONE);
		showFooterHint();
	}

	private void startRefreshTask(final int operateType) {
		if (refreshTask != null) {
			refreshTask.cancel(false);
		}
		if (operateType == OPERATE_REFRESH_NEW) {
			loadingMore = false;
			refreshing = true;
			headerProgress.setVisibility(View.VISIBLE);
			headerHint.setText("正在加载...");
			if (getVisibleHeight() < headerHeight) {
				setVisibleHeight(headerHeight);
			}
		} else {
			loadingMore = true;
			footerContent.setVisibility(View.VISIBLE);
			footerProgress.setVisibility(View.VISIBLE);
			footerHint.setText("正在加载...");
		}
		refreshTask = new BizDataAsyncTask<List<BaseModel>>() {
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
				footerEnabled = result != null && result.size() > 0;
				onRefreshSucceed(result, operateType);
				showFooterHint();
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				failed(operateType);
			}

			@Override
			protected void onExecuteException(ZYException exception) {
				super.onExecuteException(exception);
				failed(operateType);
			}

			@Override
			protected void onNetworkNotAvailable() {
				super.onNetworkNotAvailable();
				failed(operateType);
			}

			@Override
			protected void onOperationTimeout() {
				super.onOperationTimeout();
				failed(operateType);
			}

			@Override
			protected void onJsonerror() {
				super.onJsonerror();
				failed(operateType);
			}
		};
		refreshTask.execute();
	}

	private void failed(int operateType) {
		finishLoading(operateType);
		onRefreshFailed(operateType);
		showFooterHint();
	}

	private void finishLoading(int operateType) {
		if (operateType == OPERATE_REFRESH_NEW) {
			refreshing = false;
			headerProgress.setVisibility(View.GONE);
			headerHint.setText("下拉刷新");
			resetHeaderHeight();
		} else {
			loadingMore = false;
			footerProgress.setVisibility(View.GONE);
		}
	}

	private void showFooterHint() {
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
			footerContent.setVisibility(View.VISIBLE);
			footerProgress.setVisibility(View.GONE);
			footerHint.setText("暂无数据");
		}
	}

	/** 后台线程：加载第一页 */
	protected abstract List<BaseModel> doRefreshNew() throws BizFailure, ZYException;

	/** 后台线程：加载下一页；默认没有下一页 */
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		return new ArrayList<BaseModel>();
	}

	private int getVisibleHeight() {
		return headerContent.getLayoutParams().height;
	}

	private void setVisibleHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContent.getLayoutParams();
		lp.height = height < 0 ? 0 : height;
		headerContent.setLayoutParams(lp);
	}

	private void resetHeaderHeight() {
		int height = getVisibleHeight();
		int target = refreshing ? headerHeight : 0;
		if (height == target) {
			return;
		}
		mScrollBack = SCROLLBACK_HEADER;
		mScroller.startScroll(0, height, 0, target - height, SCROLL_DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			if (mScrollBack == SCROLLBACK_HEADER) {
				setVisibleHeight(mScroller.getCurrY());
			}
			postInvalidate();
		}
		super.computeScroll();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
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
			if (!refreshing && getFirstVisiblePosition() == 0 && (getVisibleHeight() > 0 || deltaY > 0)) {
				setVisibleHeight((int) (getVisibleHeight() + deltaY / OFFSET_RADIO));
				headerHint.setText(getVisibleHeight() > headerHeight ? "松开刷新数据" : "下拉刷新");
				setSelection(0);
			}
			break;
		default:
			lastY = -1;
			if (!refreshing && getFirstVisiblePosition() == 0 && getVisibleHeight() > headerHeight) {
				refreshNew();
			}
			resetHeaderHeight();
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		outerScrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() >= getCount() - 1) {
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
