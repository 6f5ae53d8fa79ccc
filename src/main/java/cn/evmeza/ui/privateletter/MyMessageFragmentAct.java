/*
 * Loads the user's private-letter groups in one request, writes each to the local group cache
 * through PLMsgGroupSqlHelper, and lists them; tapping a group opens PersonalLetterListAct with it
 * as pl_group. onFeedback reloads on four broadcast actions, including the one
 * PersonalLetterListAct sends after reading a conversation, so unread counts and last messages
 * stay current. The groups field is swapped for each new result and GroupAdapter reads it
 * directly.
 */
package cn.evmeza.ui.privateletter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.evmeza.R;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.web.PersonalLetterWeb;
import cn.evmeza.local.data.PLMsgGroupSqlHelper;
import cn.evmeza.model.PLMessage;
import cn.evmeza.ui.BaseReceiverAct;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群聊（msg_fragment）：我的私信组列表（MessageApi/box），存入本地私信组缓存（消息页据此列出各组）。
 * 点一组进入 PersonalLetterListAct（extra pl_group），右上角选成员写新私信。私信组有变化或收到推送私信时刷新。
 */
public class MyMessageFragmentAct extends BaseReceiverAct implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * retrievePLMessages is called once with 0 and this value, and no later pages are requested.
	 */
	private static final int COUNT = 50;

	private GroupAdapter adapter;
	private List<PLMessage> groups = new ArrayList<PLMessage>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_fragment);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		ListView lvGroups = (ListView) findViewById(R.id.lv_msg_group);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_send_personal_letter).setOnClickListener(this);
		tvTitle.setText(R.string.msg_group_chat);
		adapter = new GroupAdapter();
		lvGroups.setAdapter(adapter);
		lvGroups.setOnItemClickListener(this);
		load();
	}

	private void load() {
		new BizDataAsyncTask<List<PLMessage>>(waitingView) {
			@Override
			protected List<PLMessage> doExecute() throws ZYException, BizFailure {
				JsonElement result = PersonalLetterWeb.retrievePLMessages(0, COUNT);
				List<PLMessage> list = new ArrayList<PLMessage>();
				JsonArray array = null;
				// The reply may be a bare array or an object; for an object the first array-valued
				// member in iteration order is used and the rest ignored. With neither, an empty
				// list is returned and the screen clears.
				if (null != result && result.isJsonArray()) {
					array = result.getAsJsonArray();
				} else if (null != result && result.isJsonObject()) {
					for (Map.Entry<String, JsonElement> e : result.getAsJsonObject().entrySet()) {
						if (e.getValue().isJsonArray()) {
							array = e.getValue().getAsJsonArray();
							break;
						}
					}
				}
				if (null == array) {
					return list;
				}
				for (JsonElement e : array) {
					try {
						// Each element is re-parsed from its JSON text because PLMessage takes an
						// org.json object; the group is cached before being listed, so a parse
						// failure skips both.
						PLMessage group = new PLMessage(new JSONObject(e.toString()));
						PLMsgGroupSqlHelper.getInstance(MyMessageFragmentAct.this).insertOrUpdatePlMsgGroup(group);
						list.add(group);
					} catch (JSONException ex) {
						// 跳过无法解析的一组
					}
				}
				return list;
			}

			@Override
			protected void onExecuteSucceeded(List<PLMessage> result) {
				// Replacing the reference is enough because GroupAdapter reads the groups field on
				// every call.
				groups = result;
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}

	private class GroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every field below is set on each call, including hiding the
			// count when nothing is unread.
			if (null == convertView) {
				convertView = View.inflate(MyMessageFragmentAct.this, R.layout.message_group_list_item1, null);
			}
			PLMessage g = groups.get(position);
			((TextView) convertView.findViewById(R.id.tv_title)).setText(StringUtil.isEmpty(g.getTitle())
					? getString(R.string.msg_group_chat) : g.getTitle());
			((TextView) convertView.findViewById(R.id.textMsg)).setText(g.getLastMessage());
			TextView tvCount = (TextView) convertView.findViewById(R.id.tv_msg_count);
			tvCount.setVisibility(g.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
			tvCount.setText(g.getNewMsgCountString());
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, PersonalLetterListAct.class);
		// The tapped PLMessage itself is passed, so the conversation screen gets its group id and
		// title.
		intent.putExtra("pl_group", groups.get(position));
		ActivityUtil.startActivity(this, intent);
	}

	@Override
	protected void onFeedback(Intent intent) {
		super.onFeedback(intent);
		String action = intent.getAction();
		// Reload triggers: group list changed, a pushed letter, leaving a group, and a renamed
		// group.
		if ("evmeza.action.plmessage.has.changed".equals(action)
				|| "evmeza.action.pushed.one.personal.letter".equals(action)
				|| "evmeza.action.exit.pl.group".equals(action)
				|| "evmeza.action.modified.pl.group.title".equals(action)) {
			load();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finishWithAnim();
		} else if (v.getId() == R.id.btn_send_personal_letter) {
			// 选成员写新私信
			ActivityUtil.startActivity(this, new Intent(this, ChooseMemberCanChangeOrgAct.class));
		}
	}
}
