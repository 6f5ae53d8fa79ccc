package cn.evmeza.ui.home.action;

import android.content.Context;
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
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.api.biz.task.BizDataAsyncTask;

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

	protected Context context;
	protected List<BaseModel> listData = new ArrayList<BaseModel>();
	protected BaseAdapter adapter;
	/** 最后一页不满时子类置为 false */
	protected boolean refreshFooterEnabled = false;
	protected boolean isRefreshing = false;
	/** 尾部“加载更多”提示 */
	protected TextView footerViewHintText;
	protected BizDataAsyncTask<List<BaseModel>> refreshTask;

	private ProgressBar headerProgress;
	private ProgressBar footerProgress;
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
		addFooterView(footer, null, false);
	}

	/** 撑开高度，全部行都显示出来 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		this.adapter = adapter instanceof BaseAdapter ? (BaseAdapter) adapter : null;
		// 列表与适配器共用同一份数据
		if (adapter instanceof ZYAdapter && ((ZYAdapter) adapter).getBaseModelList() != null) {
			listData = ((ZYAdapter) adapter).getBaseModelList();
		}
	}

	/** 空列表提示放在尾部，数据为空时显示 */
	@Override
	public void setEmptyView(View emptyView) {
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

	private boolean isLoading() {
		return refreshTask != null && refreshTask.getStatus() != android.os.AsyncTask.Status.FINISHED
				&& !refreshTask.isCancelled();
	}

	private void startTask(final int type) {
		if (refreshTask != null) {
			refreshTask.cancel(false);
		}
		if (type == REFRESH_NEW) {
			headerProgress.setVisibility(View.VISIBLE);
		} else {
			footerProgress.setVisibility(View.VISIBLE);
			footerViewHintText.setVisibility(View.GONE);
		}
		refreshTask = new BizDataAsyncTask<List<BaseModel>>() {
			@Override
			protected List<BaseModel> doExecute() throws ZYException, BizFailure {
				return type == REFRESH_NEW ? doRefreshNew() : doRefreshFooter();
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> result) {
				finish();
				if (type == REFRESH_NEW && (result == null || result.size() == 0)) {
					// 第一页为空：清空列表，显示空提示
					listData.clear();
					refreshFooterEnabled = false;
					footerViewHintText.setVisibility(View.GONE);
					if (getEmptyView() == null) {
						View v = genEmptyView();
						if (v != null) {
							setEmptyView(v);
						}
					}
					adapter.notifyDataSetChanged();
				} else if (type == REFRESH_FOOTER && (result == null || result.size() == 0)) {
					refreshFooterEnabled = false;
					footerViewHintText.setVisibility(View.GONE);
				}
				onRefreshSuccess(type, result);
				updateEmptyView();
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				finish();
				if (refreshFailueListener != null) {
					refreshFailueListener.onRefreshFailue(failure);
				}
			}

			@Override
			protected void onExecuteException(ZYException exception) {
				super.onExecuteException(exception);
				finish();
			}

			@Override
			protected void onNetworkNotAvailable() {
				super.onNetworkNotAvailable();
				finish();
			}

			@Override
			protected void onOperationTimeout() {
				super.onOperationTimeout();
				finish();
			}

			@Override
			protected void onJsonerror() {
				super.onJsonerror();
				finish();
			}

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
}
