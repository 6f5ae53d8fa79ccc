package cn.evmeza.ui.growup;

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
import cn.evmeza.model.Care;
import cn.evmeza.model.CareInitInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 成长记录列表的基类：下拉刷新、滑到底部加载更多。
 * 子类的 doRefreshNew / doRefreshFooter 在后台线程返回一个月的 CareInitInfo，
 * 主线程上 onRefreshSucceed 收到其中老师和家长的记录（按时间倒序合并）：1 = 刷新（替换），3 = 翻页（追加）。
 */
public abstract class GrowUpBaseListView extends ListView implements AbsListView.OnScrollListener {
	public static final int OPERATE_REFRESH_NEW = 1;
	public static final int OPERATE_REFRESH_FOOTER = 3;

	private static final int SCROLL_DURATION = 400;
	private static final float OFFSET_RADIO = 1.8f;

	protected Context activity;
	protected List<BaseModel> listData = new ArrayList<BaseModel>();
	protected BaseAdapter adapter;
	protected BizDataAsyncTask<CareInitInfo> refreshTask;
	protected Scroller mScroller;

	/** 最近一次加载到的数据 */
	private CareInitInfo careInitInfo;

	private LinearLayout headerContent;
	private TextView headerHint;
	private ProgressBar headerProgress;
	private int headerHeight;
	private LinearLayout footerContent;
	private TextView footerHint;
	private ProgressBar footerProgress;

	private boolean refreshing;
	private boolean loadingMore;
	private boolean footerEnabled;
	private float lastY = -1;
	private int scrollState = SCROLL_STATE_IDLE;
	private OnScrollListener outerScrollListener;

	public GrowUpBaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity = context;
		mScroller = new Scroller(context);
		headerHeight = DensityUtil.dip2px(context, 52);

		LinearLayout header = new LinearLayout(context);
		headerContent = new LinearLayout(context);
		headerContent.setGravity(Gravity.CENTER);
		headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		headerProgress.setVisibility(View.GONE);
		headerHint = new TextView(context);
		headerHint.setText("下拉刷新");
		headerContent.addView(headerProgress);
		headerContent.addView(headerHint);
		header.addView(headerContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);

		LinearLayout footer = new LinearLayout(context);
		footerContent = new LinearLayout(context);
		footerContent.setGravity(Gravity.CENTER);
		int padding = DensityUtil.dip2px(context, 12);
		footerContent.setPadding(0, padding, 0, padding);
		footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		footerProgress.setVisibility(View.GONE);
		footerHint = new TextView(context);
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

		super.setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		this.adapter = adapter instanceof BaseAdapter ? (BaseAdapter) adapter : null;
		if (adapter instanceof ZYAdapter && ((ZYAdapter) adapter).getBaseModelList() != null) {
			listData = ((ZYAdapter) adapter).getBaseModelList();
		}
		footerEnabled = listData.size() > 0;
		showFooterHint();
	}

	public void refreshNew() {
		startRefreshTask(OPERATE_REFRESH_NEW);
	}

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
		refreshTask = new BizDataAsyncTask<CareInitInfo>() {
			@Override
			protected CareInitInfo doExecute() throws ZYException, BizFailure {
				return operateType == OPERATE_REFRESH_NEW ? doRefreshNew() : doRefreshFooter();
			}

			@Override
			protected void onExecuteSucceeded(CareInitInfo result) {
				List<BaseModel> cares = mergeCares(result);
				if (operateType == OPERATE_REFRESH_FOOTER && cares.size() > 0 && listData.size() > 0
						&& ((Care) cares.get(cares.size() - 1)).getCareId() == ((Care) listData.get(listData.size() - 1)).getCareId()) {
					// 同一页重复返回，不再追加
					cares.clear();
				}
				footerEnabled = cares.size() > 0;
				refreshTask = null;
				stopRefresh();
				stopLoadMore();
				onRefreshSucceed(cares, operateType, result);
				showFooterHint();
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				failed();
			}

			@Override
			protected void onExecuteException(ZYException exception) {
				super.onExecuteException(exception);
				failed();
			}

			@Override
			protected void onNetworkNotAvailable() {
				super.onNetworkNotAvailable();
				failed();
			}

			@Override
			protected void onOperationTimeout() {
				super.onOperationTimeout();
				failed();
			}

			@Override
			protected void onJsonerror() {
				super.onJsonerror();
				failed();
			}
		};
		refreshTask.execute();
	}

	private void failed() {
		stopRefresh();
		stopLoadMore();
	}

	/** 老师和家长的记录合并，按时间倒序 */
	private static List<BaseModel> mergeCares(CareInitInfo info) {
		List<BaseModel> all = new ArrayList<BaseModel>();
		if (info == null) {
			return all;
		}
		if (info.getCareTeachers() != null) {
			all.addAll(info.getCareTeachers());
		}
		if (info.getCareParents() != null) {
			all.addAll(info.getCareParents());
		}
		Collections.sort(all, new Comparator<BaseModel>() {
			@Override
			public int compare(BaseModel a, BaseModel b) {
				return Integer.valueOf(((Care) b).getTimestamp()).compareTo(((Care) a).getTimestamp());
			}
		});
		return all;
	}

	/**
	 * 加载成功（主线程）：保存 careInfo，1 替换列表，3 追加，然后通知适配器。
	 * careInfo 为空（加载出错）时列表不变。
	 */
	protected void onRefreshSucceed(List<BaseModel> resultData, int operateType, CareInitInfo careInfo) {
		if (careInfo == null) {
			return;
		}
		this.careInitInfo = careInfo;
		if (operateType == OPERATE_REFRESH_NEW) {
			listData.clear();
		}
		listData.addAll(resultData);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/** 最近一次加载到的老师记录，按 ctime 分组（至少有一组，可能为空） */
	public List<List<BaseModel>> getTeacherData() {
		List<List<BaseModel>> list = new ArrayList<List<BaseModel>>();
		List<BaseModel> item = null;
		String strDate = null;
		if (careInitInfo != null && careInitInfo.getCareTeachers() != null) {
			for (BaseModel model : careInitInfo.getCareTeachers()) {
				Care care = (Care) model;
				if (item == null || !String.valueOf(care.getCtime()).equals(strDate)) {
					if (item != null) {
						list.add(item);
					}
					item = new ArrayList<BaseModel>();
				}
				strDate = String.valueOf(care.getCtime());
				item.add(care);
			}
		}
		list.add(item == null ? new ArrayList<BaseModel>() : item);
		return list;
	}

	protected abstract CareInitInfo doRefreshNew() throws BizFailure, ZYException;

	protected abstract CareInitInfo doRefreshFooter() throws BizFailure, ZYException;

	private void showFooterHint() {
		if (loadingMore) {
			return;
		}
		if (listData.size() == 0) {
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
		lp.height = height < 0 ? 0 : height;
		headerContent.setLayoutParams(lp);
	}

	private void resetHeaderHeight() {
		int height = getVisibleHeight();
		int target = refreshing ? headerHeight : 0;
		if (height != target) {
			mScroller.startScroll(0, height, 0, target - height, SCROLL_DURATION);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			setVisibleHeight(mScroller.getCurrY());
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
		if (scrollState != SCROLL_STATE_IDLE && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			refreshFooter();
		}
		if (outerScrollListener != null) {
			outerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
