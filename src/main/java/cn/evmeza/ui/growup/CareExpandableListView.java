/*
 * Pull-to-refresh wrapper whose methods forward to the ExpandableListView returned by
 * getRefreshableView, so callers can use it like a plain expandable list.
 */
package cn.evmeza.ui.growup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

/**
 * 可下拉刷新的成长记录分组列表：把分组列表的常用方法转给内部的 ExpandableListView。
 */
public class CareExpandableListView extends PullToRefreshExpandableListView {

	public CareExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(ExpandableListAdapter adapter) {
		// The adapter goes to the inner list only, and the wrapper keeps no reference to it.
		getRefreshableView().setAdapter(adapter);
	}

	public boolean expandGroup(int groupPos) {
		return getRefreshableView().expandGroup(groupPos);
	}

	public boolean collapseGroup(int groupPos) {
		return getRefreshableView().collapseGroup(groupPos);
	}

	public void setOnGroupExpandListener(ExpandableListView.OnGroupExpandListener listener) {
		getRefreshableView().setOnGroupExpandListener(listener);
	}

	public void setOnGroupCollapseListener(ExpandableListView.OnGroupCollapseListener listener) {
		getRefreshableView().setOnGroupCollapseListener(listener);
	}

	public void setSelectionFromTop(int position, int y) {
		getRefreshableView().setSelectionFromTop(position, y);
	}

	/** 显示顶部的刷新状态并触发刷新（另一侧列表跟着一起刷新时用） */
	public void setRefreshingFromStart() {
		// Skipped while a refresh is already showing, so a linked list that refreshes in turn
		// cannot restart it.
		if (!isRefreshing()) {
			setRefreshing(true);
		}
	}
}
