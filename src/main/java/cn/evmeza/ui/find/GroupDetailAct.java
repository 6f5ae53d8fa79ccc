/*
 * Shows a group received as a Parcelable under GROUP_BUNDLE_ITEM. The header comes straight from
 * the Group, and loadMembers then fetches member names into a plain ArrayAdapter behind the
 * GridView. The add button delegates to GroupAdapter1.apply. The screen itself does not change
 * after that request, because apply never updates the group held here.
 */
package cn.evmeza.ui.find;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.api.biz.GroupBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.Group;
import cn.evmeza.model.GroupMember;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.util.ui.image.ImageHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 群详情（group_detail），Bundle GROUP_BUNDLE_ITEM（Group）。显示群信息和成员（GroupApi 成员列表），
 * 未加入时可申请加入。
 */
public class GroupDetailAct extends BaseReceiverAct implements View.OnClickListener {

	private Group group;
	private ArrayAdapter<String> memberAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_detail);
		group = getIntent().getParcelableExtra("GROUP_BUNDLE_ITEM");
		// Returning right after finish keeps the rest of onCreate from dereferencing a null group.
		if (null == group) {
			finish();
			return;
		}
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		ImageView ivLogo = (ImageView) findViewById(R.id.iv_group_detail_logo);
		TextView tvName = (TextView) findViewById(R.id.tv_name);
		TextView tvContent = (TextView) findViewById(R.id.textViewContent);
		TextView tvCount = (TextView) findViewById(R.id.tv_member_category);
		GridView gvMembers = (GridView) findViewById(R.id.gv_members);
		View btnAdd = findViewById(R.id.btn_group_detail_add);
		findViewById(R.id.btn_group_detail_back).setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		// 已加入的群不显示申请按钮
		btnAdd.setVisibility(group.getCtrlState() == 0 ? View.GONE : View.VISIBLE);

		ImageHolder.setAvatar(ivLogo, group.getLogo(), R.drawable.default_group_logo);
		tvName.setText(group.getName());
		// A null remark shows as empty text.
		tvContent.setText(null == group.getRemark() ? "" : group.getRemark());
		// With 12 members the label reads the group_member string, a space, then "12".
		tvCount.setText(getString(R.string.group_member) + " " + group.getPersonCount());
		// The adapter starts empty, and loadMembers fills it once the request succeeds.
		memberAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		gvMembers.setAdapter(memberAdapter);
		loadMembers();
	}

	private void loadMembers() {
		new BizDataAsyncTask<List<BaseModel>>(waitingView) {
			@Override
			protected List<BaseModel> doExecute() throws ZYException, BizFailure {
				return GroupBiz.retrieveGroupMembers(group.getId(), 0);
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> result) {
				// The adapter is cleared before adding so a repeated load replaces the names
				// instead of appending them. Each result is cast to GroupMember, so the list must
				// hold only that type.
				memberAdapter.clear();
				for (BaseModel m : result) {
					memberAdapter.add(((GroupMember) m).getUserName());
				}
				memberAdapter.notifyDataSetChanged();
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_group_detail_back:
			finishWithAnim();
			break;
		case R.id.btn_group_detail_add:
			// The same waitingView is passed on, so the join request uses this screen's waiting
			// view.
			GroupAdapter1.apply(this, waitingView, group);
			break;
		default:
			break;
		}
	}
}
