/*
 * ListView for growth records that hands pull, footer and gesture handling to a
 * BaseListView.PullRefresh and loads data through one task at a time. refreshNew or refreshFooter
 * calls startRefreshTask, whose LoadTask calls the subclass's doRefreshNew or doRefreshFooter. The
 * task merges teacher and parent records, drops a repeated footer page and passes the rest to
 * onRefreshSucceed. That method replaces or extends listData, which setAdapter took from the
 * adapter, and keeps the last CareInitInfo for getTeacherData.
 */
package cn.evmeza.ui.growup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.Care;
import cn.evmeza.model.CareInitInfo;
import cn.evmeza.ui.listview.BaseListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 成长记录列表的基类：下拉刷新、滑到底部加载更多。
 * 子类的 doRefreshNew / doRefreshFooter 在后台线程返回一个月的 CareInitInfo，
 * 主线程上 onRefreshSucceed 收到其中老师和家长的记录（按时间倒序合并）：1 = 刷新（替换），3 = 翻页（追加）。
 */
public abstract class GrowUpBaseListView extends ListView {
	public static final int OPERATE_REFRESH_NEW = 1;
	public static final int OPERATE_REFRESH_FOOTER = 3;

	protected Context activity;
	protected List<BaseModel> listData = new ArrayList<BaseModel>();
	protected BaseAdapter adapter;
	/**
	 * The running load, or null once it has succeeded. startRefreshTask cancels it before starting
	 * another.
	 */
	protected BizDataAsyncTask<CareInitInfo> refreshTask;
	protected Scroller mScroller;

	/** 最近一次加载到的数据 */
	private CareInitInfo careInitInfo;

	/** 头部、尾部和手势（与 BaseListView 共用） */
	private final BaseListView.PullRefresh pull;

	public GrowUpBaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity = context;
		mScroller = new Scroller(context);
		pull = new BaseListView.PullRefresh(this, mScroller, 0) {
			@Override
			protected void refreshNew() {
				GrowUpBaseListView.this.refreshNew();
			}

			@Override
			protected void refreshFooter() {
				GrowUpBaseListView.this.refreshFooter();
			}
		};
		// Registered with super directly, because this class's setOnScrollListener hands outside
		// listeners to pull instead of replacing it.
		super.setOnScrollListener(pull);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// An adapter that is not a BaseAdapter is kept as null, and loads then update listData
		// without notifying it.
		this.adapter = adapter instanceof BaseAdapter ? (BaseAdapter) adapter : null;
		listData = BaseListView.adapterData(adapter, listData);
		// The footer is enabled only once the list has data.
		pull.setFooterEnabled(listData.size() > 0);
		pull.showFooterHint(listData);
	}

	public void refreshNew() {
		// Unlike refreshFooter, a refresh is not gated by canLoadMore.
		startRefreshTask(OPERATE_REFRESH_NEW);
	}

	public void refreshFooter() {
		if (!pull.canLoadMore()) {
			return;
		}
		startRefreshTask(OPERATE_REFRESH_FOOTER);
	}

	public void stopRefresh() {
		pull.stopRefresh(refreshTask);
	}

	public void stopLoadMore() {
		pull.stopLoadMore(refreshTask);
		pull.showFooterHint(listData);
	}

	private void startRefreshTask(final int operateType) {
		if (refreshTask != null) {
			// cancel(false) does not interrupt a task that is already running, and the field is
			// replaced by the new task either way.
			refreshTask.cancel(false);
		}
		pull.startLoading(operateType);
		refreshTask = new BaseListView.LoadTask<CareInitInfo>() {
			@Override
			protected CareInitInfo doExecute() throws ZYException, BizFailure {
				return operateType == OPERATE_REFRESH_NEW ? doRefreshNew() : doRefreshFooter();
			}

			@Override
			protected void onExecuteSucceeded(CareInitInfo result) {
				List<BaseModel> cares = mergeCares(result);
				// If a footer page ends with care 37 and listData already ends with 37, the page
				// is emptied, the footer is disabled and nothing is appended.
				if (operateType == OPERATE_REFRESH_FOOTER && cares.size() > 0 && listData.size() > 0
						&& ((Care) cares.get(cares.size() - 1)).getCareId() == ((Care) listData.get(listData.size() - 1)).getCareId()) {
					// 同一页重复返回，不再追加
					cares.clear();
				}
				pull.setFooterEnabled(cares.size() > 0);
				// Cleared before stopRefresh and stopLoadMore so that they receive no running
				// task.
				refreshTask = null;
				stopRefresh();
				stopLoadMore();
				onRefreshSucceed(cares, operateType, result);
				pull.showFooterHint(listData);
			}

			@Override
			protected void onFailed() {
				stopRefresh();
				stopLoadMore();
			}
		};
		refreshTask.execute();
	}

	/** 老师和家长的记录合并，按时间倒序 */
	private static List<BaseModel> mergeCares(CareInitInfo info) {
		List<BaseModel> all = new ArrayList<BaseModel>();
		// A null result gives an empty list, which disables the footer, and onRefreshSucceed then
		// leaves listData untouched.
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
				// Consecutive teacher records with equal ctime share a group, so ctimes 5, 5, 3
				// give [[a, b], [c]]. Equal values that are not adjacent start a new group.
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
		// The loop closes a group only when the next one starts, so the last open group is added
		// here.
		list.add(item == null ? new ArrayList<BaseModel>() : item);
		return list;
	}

	protected abstract CareInitInfo doRefreshNew() throws BizFailure, ZYException;

	protected abstract CareInitInfo doRefreshFooter() throws BizFailure, ZYException;

	@Override
	public void computeScroll() {
		pull.computeScroll(true);
		super.computeScroll();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The gesture goes to pull first, but the return value is still the ListView's own.
		pull.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		pull.setOuterScrollListener(l);
	}
}
