package cn.evmeza.ui.homework;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import cn.allrun.model.BaseModel;
import cn.evmeza.model.ShowEdu;
import cn.evmeza.ui.home.action.XXListView;

import java.util.List;

/**
 * 秀教育详情页“回复”列表的基类：保存所属的话题，子类据此加载回复（见 XXListView）。
 * 接口一次返回全部回复，所以刷新和加载更多都整表替换，没有下一页。
 */
public abstract class ShowEduActionContentListView extends XXListView {
	protected ShowEdu showEdu;

	public ShowEduActionContentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShowEdu getShowEdu() {
		return showEdu;
	}

	public void setShowEdu(ShowEdu showEdu) {
		this.showEdu = showEdu;
	}

	@Override
	protected void onRefreshSuccess(int type, List<BaseModel> result) {
		refreshFooterEnabled = false;
		footerViewHintText.setVisibility(View.GONE);
		if (result == null || result.size() == 0) {
			return;
		}
		listData.clear();
		listData.addAll(result);
		adapter.notifyDataSetChanged();
	}

	/** 数据由详情页直接放进适配器：这里装上空提示，并随数据变化显示或隐藏 */
	@Override
	public void setAdapter(final ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter == null) {
			return;
		}
		if (getEmptyView() == null) {
			View emptyView = genEmptyView();
			if (emptyView != null) {
				setEmptyView(emptyView);
			}
		}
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
