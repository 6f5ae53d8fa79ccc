package cn.evmeza.ui.growup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.evmeza.R;
import cn.evmeza.model.BaseMessage;
import cn.evmeza.poll.MessageCountPollThread;
import cn.evmeza.ui.BaseReceiverFragmentAct;
import cn.evmeza.ui.fragment.BaseFragment;
import cn.evmeza.ui.fragment.BaseTabFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts two tabs. Each fragment is created on first use, cached by its tab view id, and switched
 * by hide and show.
 */
@SuppressLint("UseSparseArrays")
public class GrowUpFragmentAct extends BaseReceiverFragmentAct implements View.OnClickListener {
	private MessageCountPollThread thread;

	private static final int SHOW_FRAGMENT_LAYOUT = R.id.linear_show_fragment;

	private Button btnBack;
	private TextView tvGrowUpDynamic;
	private TextView tvGrowUpGrowingTree;

	private GrowUpDynamicFragment growUpDynamicTab;
	private GrowUpGrowingTreeFragment growUpGrowingTreeTab;

	private int curViewId;
	private BaseFragment curFragment;
	private Map<Integer, BaseFragment> tabFragmentCache = new LinkedHashMap<Integer, BaseFragment>();

	private int newGrowUpCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.growup_fragment_new);
		initWidget();

		// 添加并更新最新成长树数据
		UpdateUI();

		// Runs after the dynamic tab has been added, so the growing-tree tab is added on top of
		// it.
		if(getIntent().hasExtra("newGrowUp")) {
			receiveGrouwUpTree();
		}
	}

	private void initWidget() {
		thread = MessageCountPollThread.getInstance(this, 30000);// thread设置

		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		tvGrowUpDynamic = (TextView) findViewById(R.id.tv_grow_up_dynamic);
		tvGrowUpGrowingTree = (TextView) findViewById(R.id.tv_grow_up_growing_tree);

		tvGrowUpDynamic.setSelected(true);

		tvGrowUpDynamic.setOnClickListener(this);
		tvGrowUpGrowingTree.setOnClickListener(this);

		// Set before switchTab so that clicking the dynamic tab at start is ignored by onClick.
		curViewId = tvGrowUpDynamic.getId();

		switchTab(tvGrowUpDynamic);
	}

	private void switchTab(View v) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		try {
			// The first call always creates the dynamic fragment, whatever v is, and caches it
			// under v's id.
			if (curFragment == null) {
				try {
					curFragment = (BaseFragment) GrowUpDynamicFragment.class.newInstance();
				} catch (InstantiationException e1) {
					e1.printStackTrace();
				}
				growUpDynamicTab = (GrowUpDynamicFragment) curFragment;
				ft.add(SHOW_FRAGMENT_LAYOUT, curFragment);
				tabFragmentCache.put(v.getId(), curFragment);
			} else {
				// The old fragment is hidden, not removed, so it keeps its state.
				ft.hide(curFragment);

				// A cached tab is shown again and its data is reloaded each time it is reselected.
				if (tabFragmentCache.containsKey(v.getId())) {
					curFragment = tabFragmentCache.get(v.getId());
					curViewId = v.getId();
					ft.show(curFragment);
					switch (v.getId()) {
					case R.id.tv_grow_up_dynamic:
						growUpDynamicTab.autoRefresh();
						break;
					case R.id.tv_grow_up_growing_tree:
						growUpGrowingTreeTab.loadInitData();
						break;
					}
				
				} else {
					try {
						switch (v.getId()) {
						case R.id.tv_grow_up_dynamic:
							curFragment = (BaseFragment) GrowUpDynamicFragment.class.newInstance();
							growUpDynamicTab = (GrowUpDynamicFragment) curFragment;
							break;
						case R.id.tv_grow_up_growing_tree:
							curFragment = (BaseFragment) GrowUpGrowingTreeFragment.class.newInstance();
							growUpGrowingTreeTab = (GrowUpGrowingTreeFragment) curFragment;
							// curViewId must be set here because it is the cache key used below.
							curViewId = tvGrowUpGrowingTree.getId();
							break;
						}
					} catch (InstantiationException e) {
						e.printStackTrace();
					}
					if (!curFragment.isAdded()) {
						tabFragmentCache.put(curViewId, curFragment);
						ft.add(SHOW_FRAGMENT_LAYOUT, curFragment);
					}
				}
			}
			// Lets the commit go ahead even after the activity state has been saved. The change is
			// then not restored with that state.
			ft.commitAllowingStateLoss();
		} catch (IllegalAccessException e) {
		}
	}

	/**
	 * booleanExtra refreshes the visible tab. isCare moves to the growing-tree tab, but only while
	 * the dynamic tab is current.
	 */
	public void notifyHeader(boolean booleanExtra, boolean isCare) {
		if(booleanExtra) {
			((BaseTabFragment)curFragment).autoRefresh();		
		}
		if(isCare) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	
			if(curViewId == tvGrowUpDynamic.getId()) {
				if (tabFragmentCache.containsKey(tvGrowUpGrowingTree.getId())) {
					tvGrowUpGrowingTree.setSelected(true);
					tvGrowUpDynamic.setSelected(false);
					ft.hide(curFragment);
					curFragment = tabFragmentCache.get(tvGrowUpGrowingTree.getId());
					curViewId = tvGrowUpGrowingTree.getId();
					ft.show(curFragment);
					ft.commitAllowingStateLoss();
				} else {
					tvGrowUpGrowingTree.setSelected(true);
					tvGrowUpDynamic.setSelected(false);
					switchTab(tvGrowUpGrowingTree);
				}
			} 
		}
	}

	public void receiveGrouwUpTree() {
		// Switches to the growing tree if nothing is shown yet or it isn't selected. Otherwise it
		// only reloads the tree.
		if(curFragment == null || tvGrowUpGrowingTree.isSelected() == false) {
			tvGrowUpGrowingTree.setSelected(true);
			tvGrowUpDynamic.setSelected(false);
			switchTab(tvGrowUpGrowingTree);
		} else {
			growUpGrowingTreeTab.loadInitData();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			// Both ways of leaving, this button and onBackPressed, trigger an immediate poll.
			thread.executeImmediately();
			break;
		case R.id.tv_grow_up_dynamic:
			tvGrowUpDynamic.setSelected(true);
			tvGrowUpGrowingTree.setSelected(false);
			break;
		case R.id.tv_grow_up_growing_tree:
			tvGrowUpGrowingTree.setSelected(true);
			tvGrowUpDynamic.setSelected(false);
			break;
		}
		// The back button never switches tabs, and clicking the current tab does nothing.
		if (v.getId() != curViewId && v.getId() != R.id.btn_back) {
			curViewId = v.getId();
			switchTab(v);
		}
	}

	/**
	 * 更新最新成长树数据
	 */
	private void UpdateUI() {
		Intent intentNewGrowUp = getIntent();
		if(intentNewGrowUp.hasExtra("newGrowUp")) {
			List<BaseMessage> msgList = new ArrayList<BaseMessage>();
			// If several GROWUP messages are present, the last one's unread count wins. If there
			// is none, the count is 0.
			msgList = thread.getNewMessageList();
			if (msgList.size() > 0) {
				newGrowUpCount = 0;
				for (BaseMessage bm : msgList) {
					if (bm.getDataType() == BaseMessage.DataType.GROWUP) {
						newGrowUpCount = bm.getUnreadCount();
					}
				}
			} else {
				return;
			}
		} else {
			if(intentNewGrowUp.hasExtra("newGrowUpCount")) {
				// Without either extra, newGrowUpCount keeps its previous value.
				newGrowUpCount = intentNewGrowUp.getIntExtra("newGrowUpCount", 0);
			}
		}
	}	

	@Override
	public void onBackPressed() {
		thread.executeImmediately();
		super.onBackPressed();
	}
}
