/*
 * Adds the owning HomeWork to WholeListView for answer lists. Subclasses read homeWork in their
 * loads, so it must be set before refreshNew.
 */
package cn.evmeza.ui.homework;

import android.content.Context;
import android.util.AttributeSet;

import cn.evmeza.model.HomeWork;
import cn.evmeza.ui.home.action.XXListView;

/**
 * 问题详情页“回答”列表的基类：保存所属的问题，子类据此加载回答。
 * 接口一次返回全部数据，刷新和空提示见 XXListView.WholeListView。
 */
public abstract class HomeWorkActionContentListView extends XXListView.WholeListView {
	protected HomeWork homeWork;

	public HomeWorkActionContentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHomeWork(HomeWork homeWork) {
		this.homeWork = homeWork;
	}
}
