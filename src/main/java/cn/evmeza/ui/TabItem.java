/*
 * Describes one bottom tab: an icon selector drawable, the id of the view that hosts the tab, its
 * label string and the BaseTabFragment subclass it shows. genTabItems builds the fixed set of four
 * tabs: message, homework, find and my. Each tab stores its fragment class rather than an
 * instance, so whoever uses the list creates the fragment.
 */
package cn.evmeza.ui;

import cn.evmeza.R;
import cn.evmeza.ui.find.tab.FindTabFragment;
import cn.evmeza.ui.fragment.BaseTabFragment;
import cn.evmeza.ui.home.HomeWorkFragment;
import cn.evmeza.ui.message.MessageFragment;
import cn.evmeza.ui.my.MyFragment;

import java.util.ArrayList;
import java.util.List;

public class TabItem {

	private int tabIconID;

	private int tabViewID;

	private int tabNameID;

	private Class<? extends BaseTabFragment> tabFragmentClass;

	public TabItem() {

	}

	public TabItem(int tabIconID, int tabViewID, int tabNameID, Class<? extends BaseTabFragment> tabFragmentClass) {
		this.tabIconID = tabIconID;
		this.tabViewID = tabViewID;
		this.tabNameID = tabNameID;
		this.tabFragmentClass = tabFragmentClass;
	}

	/**
	 * Builds a new list on each call, so a caller may reorder or edit it without affecting other
	 * callers; entries are added in message, homework, find, my order.
	 */
	public static List<TabItem> genTabItems() {
		List<TabItem> items = new ArrayList<TabItem>();// 底部标签

		items.add(new TabItem(R.drawable.tab_msg_selector, R.id.fl_tab_message, R.string.tab_message, MessageFragment.class));
		items.add(new TabItem(R.drawable.tab_homework_selector, R.id.fl_tab_homework, R.string.tab_homework, HomeWorkFragment.class));
		items.add(new TabItem(R.drawable.tab_find_selector, R.id.fl_tab_find, R.string.tab_find, FindTabFragment.class));
		items.add(new TabItem(R.drawable.tab_my_selector, R.id.fl_tab_my, R.string.tab_my, MyFragment.class));
		return items;
	}

	public int getTabIconID() {
		return tabIconID;
	}

	/**
	 * Sets the icon drawable id, whatever the parameter name says.
	 */
	public void setTabIconID(int backgroundID) {
		this.tabIconID = backgroundID;
	}

	public int getTabViewID() {
		return tabViewID;
	}

	public void setTabViewID(int tabViewID) {
		this.tabViewID = tabViewID;
	}

	public int getTabNameID() {
		return tabNameID;
	}

	public void setTabNameID(int tabNameID) {
		this.tabNameID = tabNameID;
	}

	public Class<? extends BaseTabFragment> getTabFragmentClass() {
		return tabFragmentClass;
	}

	public void setTabFragmentClass(Class<? extends BaseTabFragment> tabFragmentClass) {
		this.tabFragmentClass = tabFragmentClass;
	}
}
