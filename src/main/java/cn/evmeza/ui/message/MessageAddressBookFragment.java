/*
 * Tab page of six clickable rows, each of which opens another screen. onActivityCreated calls
 * init, which looks up the rows in the inflated layout and registers this fragment as their click
 * listener. onClick then dispatches on the clicked view's id. Four rows log an analytics event
 * before they start their activity. The last two log nothing; instead they store a category id in
 * the local cache and open the same ClassActivity, so the stored id is the only thing that tells
 * those two rows apart.
 */
package cn.evmeza.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.allrun.android.utils.ActivityUtil;
import cn.evmeza.R;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.model.UmengEventKey;
import cn.evmeza.ui.find.tab.FindTabServiceAct;
import cn.evmeza.ui.fragment.BaseTabFragment;
import cn.evmeza.ui.home.ClassActivity;
import cn.evmeza.ui.privateletter.MyMessageFragmentAct;

import com.umeng.analytics.MobclickAgent;

public class MessageAddressBookFragment extends BaseTabFragment implements
		View.OnClickListener {

	private LinearLayout llGroupChat;
	private LinearLayout llParentAddress;
	private LinearLayout llTeacherAddress;
	private LinearLayout llServiceNumber;
	private LinearLayout llnorm;
	private LinearLayout llactivity;

	@Override
	protected int getContentViewID() {
		return R.layout.message_addressbook_fragment;
	}

	/**
	 * Left empty, so a refresh request from the host has no effect on this tab.
	 */
	@Override
	public void autoRefresh() {

	}
 

	/**
	 * init looks up views, so it runs only after the superclass call has completed.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		init();
	}

	private void init() {
		llGroupChat = (LinearLayout) findViewById(R.id.lin_group_chat);
		llParentAddress = (LinearLayout) findViewById(R.id.lin_parent_address);
		llTeacherAddress = (LinearLayout) findViewById(R.id.lin_teacher_address);
		llServiceNumber = (LinearLayout) findViewById(R.id.lin_service_number);

		llnorm = (LinearLayout) findViewById(R.id.lin_norm);
		llactivity = (LinearLayout) findViewById(R.id.lin_activity);

		llGroupChat.setOnClickListener(this);
		llParentAddress.setOnClickListener(this);
		llTeacherAddress.setOnClickListener(this);
		llServiceNumber.setOnClickListener(this);

		llnorm.setOnClickListener(this);
		llactivity.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Shared by every branch; a view id that matches no case starts nothing.
		Intent i;
		switch (v.getId()) {
		case R.id.lin_service_number:
			MobclickAgent.onEvent(mainAct, UmengEventKey.SERVICE);
			i = new Intent(mainAct, FindTabServiceAct.class);
			ActivityUtil.startActivity(mainAct, i);
			break;
		case R.id.lin_group_chat:
			MobclickAgent.onEvent(mainAct, UmengEventKey.GROUP_CHAT);
			i = new Intent(mainAct, MyMessageFragmentAct.class);
			ActivityUtil.startActivity(mainAct, i);
			break;
		case R.id.lin_teacher_address:
			MobclickAgent.onEvent(mainAct, UmengEventKey.TCONTACTS);
			i = new Intent(mainAct, TeacherAddressAct.class);
			ActivityUtil.startActivity(mainAct, i);
			break;
		case R.id.lin_parent_address:
			MobclickAgent.onEvent(mainAct, UmengEventKey.PCONTACTS);
			i = new Intent(mainAct, ParentsAddressAct.class);
			ActivityUtil.startActivity(mainAct, i);
			break;

		// The lin_norm and lin_activity rows both open ClassActivity and differ only in the
		// category id saved first: 2 here and 4 below. The id must be saved before the activity
		// starts.
		case R.id.lin_norm:
			AppLocalCache.saveCurrentCategoryId(2);
			i = new Intent(mainAct, ClassActivity.class);
			ActivityUtil.startActivity(mainAct, i);

			break;
		case R.id.lin_activity:
			AppLocalCache.saveCurrentCategoryId(4);
			i = new Intent(mainAct, ClassActivity.class);
			ActivityUtil.startActivity(mainAct, i);

			break;
		}
	}

}
