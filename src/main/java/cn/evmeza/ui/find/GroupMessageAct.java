/*
 * Lists a group's weibos as "username: content" lines. onCreate requires the Group under
 * GROUP_BUNDLE_KEY and then calls load, which fetches the list in a BizDataAsyncTask. onFeedback
 * reloads after create.group.weibo.ok, and closes the screen when exit.group carries this group.
 */
package cn.evmeza.ui.find;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.api.biz.GroupBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.Group;
import cn.evmeza.model.Weibo;
import cn.evmeza.ui.BaseReceiverAct;

import java.util.ArrayList;
import java.util.List;

/**
 * 群消息（group_message），Bundle GROUP_BUNDLE_KEY（Group）。显示群里的微博（群微博列表），
 * 收到本群发送成功（create.group.weibo.ok）时刷新；退出本群后关闭。
 */
public class GroupMessageAct extends BaseReceiverAct implements View.OnClickListener {

	private Group group;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_message);
		group = getIntent().getParcelableExtra("GROUP_BUNDLE_KEY");
		if (null == group) {
			finish();
			return;
		}
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		ListView lvMessages = (ListView) findViewById(R.id.lv_group_message_home);
		findViewById(R.id.btn_group_msg_back).setOnClickListener(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		lvMessages.setAdapter(adapter);
		tvTitle.setText(group.getName());
		load();
	}

	private void load() {
		new BizDataAsyncTask<List<BaseModel>>(waitingView) {
			@Override
			protected List<BaseModel> doExecute() throws ZYException, BizFailure {
				return GroupBiz.retrieveGroupWeibos(group.getId(), 0);
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> result) {
				// Clearing first makes each reload from onFeedback replace the list; a weibo by
				// user1 with content "hello" shows as "user1: hello".
				adapter.clear();
				for (BaseModel m : result) {
					Weibo weibo = (Weibo) m;
					adapter.add(weibo.getUsername() + ": " + weibo.getContent());
				}
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}

	@Override
	protected void onFeedback(Intent intent) {
		super.onFeedback(intent);
		String action = intent.getAction();
		// Every create.group.weibo.ok reloads, whichever group it concerns, since its extras are
		// not read.
		if ("evmeza.action.create.group.weibo.ok".equals(action)) {
			load();
		} else if ("evmeza.action.exit.group".equals(action)) {
			Group back = intent.getParcelableExtra("group");
			// The group is matched with Group.equals; a missing or different group leaves the
			// screen open.
			if (null != back && back.equals(group)) {
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_group_msg_back) {
			finishWithAnim();
		}
	}
}
