/*
 * The constructor adds a fixed header with a spinner and a fixed footer with the empty-view slot,
 * a second spinner and the load-more hint; the rows sit between them. A load runs refreshNew or
 * refreshFooter, then startTask, then doRefreshNew or doRefreshFooter, then onExecuteSucceeded,
 * then the subclass's onRefreshSuccess. Paged subclasses call addPage there, which calls
 * isSameItem and onPageAdded. listData is shared with the adapter, and refreshFooterEnabled and
 * refreshTask decide whether another page may be requested.
 */
package cn.evmeza.ui.home.action;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.allrun.android.utils.DensityUtil;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.ui.listview.BaseListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 放在 ScrollView 里的列表（详情页的评论、赞）：高度撑开显示全部行，由外层 ScrollView 滚动。
 * refreshNew 重新加载第一页，refreshFooter 加载下一页（外层滚到底部时调用）。
 * doRefreshNew / doRefreshFooter 在后台线程执行，结果在主线程交给 onRefreshSuccess：
 * 9292 = 刷新，9393 = 加载更多。
 */
public abstract class XXListView extends ListView {
	/** 刷新第一页 */
	public static final int REFRESH_NEW = 9292;
	/** 加载下一页 */
	public static final int REFRESH_FOOTER = 9393;

	/** 加载失败（BizFailure）时回调，例如 00022 表示内容已被删除 */
	public interface onRefreshFailueListener {
		void onRefreshFailue(BizFailure failure);
	}

	/**
	 * Kept so subclasses can build views, such as the empty view, from it.
	 */
	protected Context context;
	/**
	 * setAdapter replaces it with the list that BaseListView.adapterData returns. Until then it is
	 * a private empty list.
	 */
	protected List<BaseModel> listData = new ArrayList<BaseModel>();
	/**
	 * Null when no adapter is set or the adapter is not a BaseAdapter. refreshNew and
	 * refreshFooter do nothing while it is null.
	 */
	protected BaseAdapter adapter;
	/** 最后一页不满时子类置为 false */
	protected boolean refreshFooterEnabled = false;
	protected boolean isRefreshing = false;
	/** 尾部“加载更多”提示 */
	protected TextView footerViewHintText;
	/**
	 * The one load in flight; startTask cancels it before replacing it.
	 */
	protected BizDataAsyncTask<List<BaseModel>> refreshTask;

	private ProgressBar headerProgress;
	private ProgressBar footerProgress;
	/**
	 * Holder inside the footer for the empty view. The prompt therefore scrolls with the rows
	 * instead of hiding the list, as ListView's own empty view would.
	 */
	private LinearLayout emptyContainer;
	private View emptyView;
	private onRefreshFailueListener refreshFailueListener;

	public XXListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		int padding = DensityUtil.dip2px(context, 10);

		LinearLayout header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		headerProgress.setPadding(0, padding, 0, padding);
		headerProgress.setVisibility(View.GONE);
		header.addView(headerProgress);
		// Added with isSelectable false, so the header never behaves as a clickable list item.
		addHeaderView(header, null, false);

		LinearLayout footer = new LinearLayout(context);
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.setGravity(Gravity.CENTER_HORIZONTAL);
		emptyContainer = new LinearLayout(context);
		emptyContainer.setOrientation(LinearLayout.VERTICAL);
		footer.addView(emptyContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		footerProgress.setVisibility(View.GONE);
		footer.addView(footerProgress);
		footerViewHintText = new TextView(context);
		footerViewHintText.setText("查看更多");
		footerViewHintText.setGravity(Gravity.CENTER);
		footerViewHintText.setPadding(0, padding, 0, padding);
		footerViewHintText.setVisibility(View.GONE);
		footerViewHintText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshFooter();
			}
		});
		footer.addView(footerViewHintText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Footer order is empty view, then spinner, then hint, so the hint always sits at the very
		// end.
		addFooterView(footer, null, false);
	}

	/** 撑开高度，全部行都显示出来 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size that fits the size bits of a MeasureSpec.
		// With AT_MOST, the list measures every row and takes their full height, leaving scrolling
		// to the outer ScrollView.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Any other ListAdapter type leaves adapter null, which turns refreshNew and refreshFooter
		// into no-ops.
		this.adapter = adapter instanceof BaseAdapter ? (BaseAdapter) adapter : null;
		// 列表与适配器共用同一份数据
		listData = BaseListView.adapterData(adapter, listData);
		if (adapter != null) {
			// 行变化时（例如详情页直接加进一条评论）空提示随之显示或隐藏
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					updateEmptyView();
				}
			});
		}
	}

	/** 空列表提示放在尾部，数据为空时显示 */
	@Override
	public void setEmptyView(View emptyView) {
		// Only one empty view is held at a time: a new one replaces the old one, and null just
		// removes it.
		emptyContainer.removeAllViews();
		this.emptyView = emptyView;
		if (emptyView != null) {
			emptyContainer.addView(emptyView);
		}
		updateEmptyView();
	}

	@Override
	public View getEmptyView() {
		return emptyView;
	}

	public void setRefreshFailueListener(onRefreshFailueListener listener) {
		this.refreshFailueListener = listener;
	}

	/** 重新加载第一页；还没有设置适配器（未显示）时不加载 */
	public void refreshNew() {
		if (adapter == null) {
			return;
		}
		startTask(REFRESH_NEW);
	}

	/** 加载下一页；没有更多或正在加载时不做任何事 */
	public void refreshFooter() {
		if (adapter == null || !refreshFooterEnabled || isLoading()) {
			return;
		}
		startTask(REFRESH_FOOTER);
	}

	/**
	 * A task that has finished or was cancelled no longer blocks a footer load. refreshNew does
	 * not check this and always starts over.
	 */
	private boolean isLoading() {
		return refreshTask != null && refreshTask.getStatus() != android.os.AsyncTask.Status.FINISHED
				&& !refreshTask.isCancelled();
	}

	private void startTask(final int type) {
		// cancel(false) marks the old task cancelled without interrupting its thread.
		if (refreshTask != null) {
			refreshTask.cancel(false);
		}
		if (type == REFRESH_NEW) {
			headerProgress.setVisibility(View.VISIBLE);
		} else {
			footerProgress.setVisibility(View.VISIBLE);
			footerViewHintText.setVisibility(View.GONE);
		}
		// type is final and captured, so every callback of this task knows which kind of load it
		// serves.
		refreshTask = new BaseListView.LoadTask<List<BaseModel>>() {
			@Override
			protected List<BaseModel> doExecute() throws ZYException, BizFailure {
				return type == REFRESH_NEW ? doRefreshNew() : doRefreshFooter();
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> result) {
				// finish runs first, so the hint reappears after a footer load only while more
				// pages are enabled. The branches below may then hide it again.
				finish();
				// An empty first page clears the rows here, because addPage returns early on empty
				// results and would leave the old rows in place.
				if (type == REFRESH_NEW && (result == null || result.size() == 0)) {
					// 第一页为空：清空列表，显示空提示
					listData.clear();
					setFooterEnabled(false);
					ensureEmptyView();
					adapter.notifyDataSetChanged();
				} else if (type == REFRESH_FOOTER && (result == null || result.size() == 0)) {
					// An empty next page only ends paging and keeps the existing rows.
					setFooterEnabled(false);
				}
				// Subclasses still receive empty results, so they must accept null or empty lists.
				onRefreshSuccess(type, result);
				// Runs after the subclass, so the empty view matches the final row count.
				updateEmptyView();
			}

			// The failure listener is optional and gets the BizFailure after the base handling.
			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				if (refreshFailueListener != null) {
					refreshFailueListener.onRefreshFailue(failure);
				}
			}

			// On a failed load only the progress is hidden; rows and paging state stay as they
			// were.
			@Override
			protected void onFailed() {
				finish();
			}

			// Shared end of both outcomes. It hides both spinners and, for a footer load, shows
			// the hint again only if more pages remain.
			private void finish() {
				isRefreshing = false;
				headerProgress.setVisibility(View.GONE);
				footerProgress.setVisibility(View.GONE);
				if (type == REFRESH_FOOTER && refreshFooterEnabled) {
					footerViewHintText.setVisibility(View.VISIBLE);
				}
			}
		};
		refreshTask.execute();
	}

	/** 还没有空提示时装上 genEmptyView 给出的视图 */
	protected void ensureEmptyView() {
		// Calling this twice does not add a second view. A null from genEmptyView leaves the list
		// without a prompt.
		if (getEmptyView() == null) {
			View v = genEmptyView();
			if (v != null) {
				setEmptyView(v);
			}
		}
	}

	/** 打开或关闭加载更多，尾部“查看更多”随之显示或隐藏 */
	protected void setFooterEnabled(boolean enabled) {
		refreshFooterEnabled = enabled;
		footerViewHintText.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * 按 id 翻页的列表收到一页（在 onRefreshSuccess 里调用）：9292 整表替换；9393 追加，
	 * 但最后一条与列表最后一条相同（isSameItem）说明这一页已经加过了，不再追加。
	 * 然后 onPageAdded 更新翻页游标，不满 pageSize 条视为最后一页，最后通知适配器。
	 * 空结果什么都不改，返回 false。
	 */
	protected boolean addPage(int type, List<BaseModel> result, int pageSize) {
		// Returning before ensureEmptyView and the notify keeps an empty result from touching the
		// rows or the cursor.
		if (result == null || result.size() == 0) {
			return false;
		}
		ensureEmptyView();
		boolean repeated = false;
		if (type == REFRESH_NEW) {
			listData.clear();
			listData.addAll(result);
		} else if (type == REFRESH_FOOTER) {
			// Example: the list ends with id 58 and a 10-item footer page also ends with 58.
			// Nothing is appended, but onPageAdded and the footer update still run.
			repeated = !listData.isEmpty()
					&& isSameItem(listData.get(listData.size() - 1), result.get(result.size() - 1));
			if (!repeated) {
				listData.addAll(result);
			}
		}
		onPageAdded(type, result, repeated);
		// With a pageSize of 10, a page of 10 keeps loading on and a page of 7 turns it off. A
		// repeated full page also keeps it on.
		setFooterEnabled(result.size() >= pageSize);
		adapter.notifyDataSetChanged();
		return true;
	}

	/** addPage 判断重复的一页：两条是否同一条，默认同一个对象；按 id 翻页的子类比较 id */
	protected boolean isSameItem(BaseModel listItem, BaseModel resultItem) {
		// Freshly parsed items are new objects, so without an override every footer page is
		// appended.
		return listItem == resultItem;
	}

	/** addPage 放好一页之后、通知适配器之前（repeated：9393 的这一页重复，没有追加），子类在这里记下翻页游标 */
	protected void onPageAdded(int type, List<BaseModel> result, boolean repeated) {
	}

	/**
	 * Uses listData, not the adapter's count, to choose between VISIBLE and GONE.
	 */
	private void updateEmptyView() {
		if (emptyView != null) {
			emptyView.setVisibility(listData.size() == 0 ? View.VISIBLE : View.GONE);
		}
	}

	/** 主线程：9292 刷新、9393 加载更多的结果 */
	protected abstract void onRefreshSuccess(int type, List<BaseModel> result);

	/** 后台线程：第一页 */
	protected abstract List<BaseModel> doRefreshNew() throws BizFailure, ZYException;

	/** 后台线程：下一页 */
	protected abstract List<BaseModel> doRefreshFooter() throws BizFailure, ZYException;

	/** 列表为空时显示的视图，可为 null */
	protected View genEmptyView() {
		return null;
	}

	/**
	 * 接口一次返回全部数据的列表（问题的回答、秀教育的回复）：刷新和加载更多都整表替换，没有下一页。
	 * 数据也可能由详情页直接放进适配器，所以设置适配器时装上空提示，并随数据变化显示或隐藏。
	 */
	public abstract static class WholeListView extends XXListView {

		public WholeListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * For either load type the list is replaced whole and paging is always turned off. An
		 * empty result changes nothing here, because startTask has already cleared the list for an
		 * empty first page.
		 */
		@Override
		protected void onRefreshSuccess(int type, List<BaseModel> result) {
			setFooterEnabled(false);
			if (result == null || result.size() == 0) {
				return;
			}
			listData.clear();
			listData.addAll(result);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void setAdapter(final ListAdapter adapter) {
			super.setAdapter(adapter);
			if (adapter == null) {
				return;
			}
			// The empty view is installed as soon as an adapter arrives, because rows may come
			// straight from the detail page without any load.
			ensureEmptyView();
			// This observer runs alongside the one the base class registered. It counts through
			// adapter.getCount() rather than listData.
			updateEmptyVisibility(adapter);
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					updateEmptyVisibility(adapter);
				}
			});
		}

		private void updateEmptyVisibility(ListAdapter adapter) {
			View emptyView = getEmptyView();
			if (emptyView != null) {
				emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			}
		}
	}
}
