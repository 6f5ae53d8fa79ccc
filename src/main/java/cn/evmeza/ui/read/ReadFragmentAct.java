/*
 * Activity with three tabs (dynamic, personal, bank) that swaps fragments in one container and
 * keeps each created fragment in a cache keyed by the id of its tab label. It also keeps the list
 * of activity items still being sent, built from broadcasts, and hands it to the dynamic and bank
 * tabs when they are created or shown again. Incoming broadcasts arrive at onFeedback, which
 * updates that list and forwards the intent to the tabs that exist. At start it also loads book
 * categories into App.bookCa in the background.
 */
package cn.evmeza.ui.read;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.ReadBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.ReadDynamic;
import cn.evmeza.ui.BaseReceiverFragmentAct;
import cn.evmeza.ui.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReadFragmentAct extends BaseReceiverFragmentAct implements View.OnClickListener {

	/**
	 * Layout id of the view that holds every tab fragment.
	 */
	private static final int CONTAINER_ID = R.id.linearLayoutContainer;
	private BaseFragment curFragment;
	/**
	 * Id of the tab label now shown; clicks on it do not switch tabs again.
	 */
	private int curViewId;

	/**
	 * Maps a tab label id to its fragment so a tab is created once and only hidden and shown after
	 * that.
	 */
	private Map<Integer, BaseFragment> tabFragmentCache = new LinkedHashMap<Integer, BaseFragment>();

	private Button btnBack;
	private TextView textViewDynamic;
	private TextView textViewPersonal;
	private TextView textViewBank;
	/**
	 * Items sent but not yet confirmed, in the order the sending broadcasts arrived.
	 */
	private List<BaseModel> sendDynamicList;
	
	private ReadDynamicTab readDynamicTab;
	private ReadPersonalTab readPersonalTab;
	private ReadBankTab readBankTab;

	protected BroadcastReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.read_fragment);

		// Created before any tab switch or broadcast can read it.
		sendDynamicList = new ArrayList<BaseModel>();
		initWidget();
		// 图书分类（书吧、图书详情用）
		new BizDataAsyncTask<Map<Integer, String>>() {
			@Override
			protected Map<Integer, String> doExecute() throws ZYException, BizFailure {
				return ReadBiz.getBookCategory();
			}

			@Override
			protected void onExecuteSucceeded(Map<Integer, String> result) {
				// Stored globally, because book categories are also used by other screens.
				App.bookCa = result;
			}
		}.execute();
	}
	
	private void initWidget() {
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		
		textViewDynamic = (TextView) findViewById(R.id.textViewDynamic);
		textViewPersonal = (TextView) findViewById(R.id.textViewPersonal);
		textViewBank = (TextView) findViewById(R.id.textViewBank);
		
		textViewDynamic.setSelected(true);
		
		textViewDynamic.setOnClickListener(this);
		textViewPersonal.setOnClickListener(this);
		textViewBank.setOnClickListener(this);

		// Set before switchTab so a later click on Dynamic counts as the current tab and does
		// nothing.
		curViewId = textViewDynamic.getId();
		switchTab(textViewDynamic);
	}

	@Override
	public void onClick(View v) {
		// The selected state changes on every click, even on the tab already shown.
		switch (v.getId()) {
			case R.id.btn_back:
				finishWithAnim();
				break;
			case R.id.textViewDynamic:
				textViewDynamic.setSelected(true);
				textViewPersonal.setSelected(false);
				textViewBank.setSelected(false);
				break;
			case R.id.textViewPersonal:
				textViewPersonal.setSelected(true);
				textViewDynamic.setSelected(false);
				textViewBank.setSelected(false);
				break;
			case R.id.textViewBank:
				textViewBank.setSelected(true);
				textViewDynamic.setSelected(false);
				textViewPersonal.setSelected(false);
				break;
			default:
				break;
		}

		if ((v.getId() != curViewId) && (v.getId() != R.id.btn_back)) {
			curViewId = v.getId();
			switchTab(v);
		}
	}

	@SuppressWarnings("rawtypes")
	private void switchTab(View v) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		Class fragmentCls = null;

		try {
			// The first call always builds ReadDynamicTab and caches it under the id of the view
			// passed in, which is the Dynamic label during initWidget.
			if (curFragment == null) {
				fragmentCls = ReadDynamicTab.class;
				try {
					curFragment = (BaseFragment) fragmentCls.newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
				}
				readDynamicTab = (ReadDynamicTab) curFragment;
				// init fragment
				transaction.add(CONTAINER_ID, curFragment);
				tabFragmentCache.put(v.getId(), curFragment);
			} else {
				// hide current fragment, and show
				// tab fragment show or add new item
				transaction.hide(curFragment);
				if (tabFragmentCache.containsKey(v.getId())) {
					curFragment = tabFragmentCache.get(v.getId());
					transaction.show(curFragment);
					// Dynamic and bank get the pending list and reload whenever they are shown
					// again; personal is only shown.
					switch (v.getId()) {
						case R.id.textViewDynamic:
							if (sendDynamicList.size() > 0) {
								readDynamicTab.setSendDynamicList(sendDynamicList);
							}
							readDynamicTab.autoRefresh();
							break;
						case R.id.textViewBank:
							if (sendDynamicList.size() > 0) {
								readBankTab.setSendDynamicList(sendDynamicList);
							}
							readBankTab.autoRefresh();
							break;
						default:
							break;
					}
				} else {
					// A tab seen for the first time is created, given the pending list if there is
					// one, cached, then added to the container.
					try {
						switch (v.getId()) {
							case R.id.textViewDynamic:
								fragmentCls = ReadDynamicTab.class;
								curFragment = (BaseFragment) fragmentCls.newInstance();
								readDynamicTab = (ReadDynamicTab) curFragment;
								if (sendDynamicList.size() > 0) {
									readDynamicTab.setSendDynamicList(sendDynamicList);
								}
								break;
							case R.id.textViewPersonal:
								fragmentCls = ReadPersonalTab.class;
								curFragment = (BaseFragment) fragmentCls.newInstance();
								readPersonalTab = (ReadPersonalTab) curFragment;
								break;
							case R.id.textViewBank:
								fragmentCls = ReadBankTab.class;
								curFragment = (BaseFragment) fragmentCls.newInstance();
								readBankTab = (ReadBankTab) curFragment;
								if (sendDynamicList.size() > 0) {
									readBankTab.setSendDynamicList(sendDynamicList);
								}
								break;
							default:
								break;
						}
					} catch (InstantiationException e) {
						e.printStackTrace();
					}
					tabFragmentCache.put(v.getId(), curFragment);
					transaction.add(CONTAINER_ID, curFragment);
				}
			}
			// Commits even after the activity saved its state; if that happens the change can be
			// lost when the activity is restored.
			transaction.commitAllowingStateLoss();
		} catch (IllegalAccessException e) {
		}
	}

	@Override
	public void onFeedback(Intent intent) {
		super.onFeedback(intent);
		// A book list change goes to every tab that exists.
		if (intent.getAction().equals("evmeza.action.refresh.booklist")) {
			if (readDynamicTab != null) {
				readDynamicTab.onFeedback(intent);
			}
			if (readBankTab != null) {
				readBankTab.onFeedback(intent);
			}
			if (readPersonalTab != null) {
				readPersonalTab.onFeedback(intent);
			}
		} else if (intent.getAction().equals("evmeza.action.refresh.dynamic") || 
			intent.getAction().equals("evmeza.action.refresh.dynamicdetail")) {
			if (readDynamicTab != null) {
				readDynamicTab.onFeedback(intent);
			}
		} else if (intent.getAction().equals("evmeza.action.refresh.dynamic.sending")) {
			// Only the personal tab hears of a new send at once; the other tabs pick up the
			// pending list when shown or on the next send result.
			BaseModel tempReadDynamic = (BaseModel) intent.getParcelableExtra("readDynamic");
			sendDynamicList.add(tempReadDynamic);
			if (readPersonalTab != null) {
				readPersonalTab.onFeedback(intent);
			}
		} else if (intent.getAction().equals("evmeza.action.refresh.dynamic.sendok") || 
			intent.getAction().equals("evmeza.action.refresh.dynamic.sendng")) {
			BaseModel tempReadDynamic = (BaseModel) intent.getParcelableExtra("readDynamic");
			// Removal first uses equals. If that matches nothing and the incoming item has a
			// negative id, entries with the same bookid are removed instead.
			if (!sendDynamicList.remove(tempReadDynamic)) {
				for (int i=0; i < sendDynamicList.size(); i++) {
					if (((ReadDynamic)tempReadDynamic).getBookid() == ((ReadDynamic)sendDynamicList.get(i)).getBookid() && 
						((ReadDynamic)tempReadDynamic).getId() < 0) {
						sendDynamicList.remove(i);
					}
				}
			}
			// Passes the updated list on before forwarding, so the dynamic tab's refresh sees the
			// item gone.
			readDynamicTab.setSendDynamicList(sendDynamicList);
			if (readDynamicTab != null) {
				readDynamicTab.onFeedback(intent);
			}
			if (readBankTab != null) {
				readBankTab.onFeedback(intent);
			}
			if (readPersonalTab != null) {
				readPersonalTab.onFeedback(intent);
			}
		} else if (intent.getAction().equals("evmeza.action.refresh.personal")) {
			if (readPersonalTab != null) {
				readPersonalTab.onFeedback(intent);
			}
		}
	}
}
