/*
 * Builds a list whose first five rows are fixed message categories and whose remaining rows are
 * private-letter groups, and opens the matching screen when a row is tapped. Category unread
 * counts are computed on demand in getView from the messages list. That list is seeded from
 * MessageCountPollThread and replaced by broadcasts. Group rows come from a background read of the
 * local database in autoRefresh. The receiver registered in onActivityCreated is paired with the
 * unregister in onDestroy.
 */
package cn.evmeza.ui.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.java.utils.StringUtil;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.local.data.PLMsgGroupSqlHelper;
import cn.evmeza.model.BaseMessage;
import cn.evmeza.model.PLMessage;
import cn.evmeza.poll.MessageCountPollThread;
import cn.evmeza.ui.fragment.BaseTabFragment;
import cn.evmeza.ui.growup.GrowUpFragmentAct;
import cn.evmeza.ui.home.ClassActivity;
import cn.evmeza.ui.homework.ShowEduAct;
import cn.evmeza.ui.privateletter.PersonalLetterListAct;
import cn.evmeza.ui.schoolnews.SchoolNewsFragmentAct;

/**
 * 消息标签页：班级通知、班级活动、校园新闻、宝贝成长、微展播的入口列表（与 IMService 推送的消息类型、
 * MainAct 通知跳转一致），每项显示轮询到的当前班级未读条数；其后是本地的各私信组（PLMsgGroupSqlHelper）及其未读数。
 * 收到 new.message.count.changed 或私信的广播时刷新。
 */
public class NewMessageFragment extends BaseTabFragment implements AdapterView.OnItemClickListener {

	/**
	 * Row positions of the fixed categories. They index ITEM_TITLES and ITEM_TYPES and are the
	 * cases of onItemClick, so all three must keep the same order.
	 */
	private static final int ITEM_NOTICE = 0;
	private static final int ITEM_ACTIVITY = 1;
	private static final int ITEM_SCHOOL_NEWS = 2;
	private static final int ITEM_GROWUP = 3;
	private static final int ITEM_SHOWEDU = 4;

	private static final int[] ITEM_TITLES = { R.string.notice, R.string.activity, R.string.tab_schoolnews,
			R.string.tab_growup, R.string.tab_show_edu };

	/** 各项对应的消息类型（BaseMessage.getDataType） */
	private static final int[][] ITEM_TYPES = { { BaseMessage.DataType.NOTICE }, { BaseMessage.DataType.ACTIVITY },
			{ BaseMessage.Type.SCHOOLMSG }, { BaseMessage.DataType.GROWUP },
			{ BaseMessage.DataType.SHOWEDU_BEHAVIOUR_HABIT, BaseMessage.DataType.SHOWEDU_CHARACTER_SHAPING,
					BaseMessage.DataType.SHOWEDU_LEARNING_METHOD, BaseMessage.DataType.SHOWEDU_MENTAL_HEALTH } };

	/**
	 * Unread-count records for every class; unreadCount filters them by the user's default org.
	 */
	private List<BaseMessage> messages = new ArrayList<BaseMessage>();
	/**
	 * Private-letter groups, shown after the fixed rows at index position minus
	 * ITEM_TITLES.length.
	 */
	private List<PLMessage> plGroups = new ArrayList<PLMessage>();

	private ListView lvMessage;
	private MessageAdapter adapter;
	private BroadcastReceiver receiver;

	@Override
	protected int getContentViewID() {
		return R.layout.new_message_fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		lvMessage = (ListView) findViewById(R.id.lv_new_message);
		adapter = new MessageAdapter();
		lvMessage.setAdapter(adapter);
		lvMessage.setOnItemClickListener(this);
		// 页面晚于轮询的广播建立时，先用轮询线程已取到的未读数
		messages = MessageCountPollThread.getInstance().getNewMessageList();

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onFeedback(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("evmeza.action.new.message.count.changed");
		filter.addAction("evmeza.action.pushed.one.personal.letter");
		filter.addAction("evmeza.action.personal_letter_send_ok");
		filter.addAction("evmeza.action.plmessage.has.changed");
		filter.addAction("evmeza.action.unread.plgroups.retrieved");
		// From API 33 a runtime receiver must declare whether it is exported; registered as not
		// exported, it receives only broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mainAct.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mainAct.registerReceiver(receiver, filter);
		}
		// Refreshes at once so the seeded counts and stored groups appear without waiting for a
		// broadcast.
		autoRefresh();
	}

	@Override
	public void onFeedback(Intent intent) {
		List<BaseMessage> list = intent.getParcelableArrayListExtra("newMessageList");
		// Broadcasts without a newMessageList extra, such as the private-letter ones, keep the
		// current counts and only reload the groups.
		if (null != list) {
			messages = list;
		}
		autoRefresh();
	}

	/** 当前班级某一项的未读条数 */
	private int unreadCount(int position) {
		// With no logged-in user every category shows zero.
		if (null == App.getCurrentUser()) {
			return 0;
		}
		int orgId = App.getCurrentUser().getDefaultOrgId();
		int count = 0;
		// Sums every matching record of the current org. For example, two NOTICE records for org 7
		// with 3 and 2 unread, plus one for org 8, give 5 when the default org is 7.
		for (BaseMessage m : messages) {
			for (int type : ITEM_TYPES[position]) {
				if (m.getDataType() == type && m.getOrgId() == orgId) {
					count += m.getUnreadCount();
				}
			}
		}
		return count;
	}

	@Override
	public void autoRefresh() {
		if (null != adapter) {
			// Repaints the category counts at once; the groups are repainted again when the
			// background read finishes.
			adapter.notifyDataSetChanged();
		}
		// 私信组从本地缓存读取
		new EasyLocalTask<Void, List<PLMessage>>() {
			@Override
			protected List<PLMessage> doInBackground(Void... params) {
				return PLMsgGroupSqlHelper.getInstance(mainAct).getPlMsgGroups();
			}

			@Override
			protected void onPostExecute(List<PLMessage> result) {
				plGroups = result;
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = null;
		switch (position) {
		case ITEM_NOTICE:
			// Saves category id 2 in AppLocalCache before opening ClassActivity; the activity row
			// saves 4 and opens the same screen.
			AppLocalCache.saveCurrentCategoryId(2);
			i = new Intent(mainAct, ClassActivity.class);
			break;
		case ITEM_ACTIVITY:
			AppLocalCache.saveCurrentCategoryId(4);
			i = new Intent(mainAct, ClassActivity.class);
			break;
		case ITEM_SCHOOL_NEWS:
			i = new Intent(mainAct, SchoolNewsFragmentAct.class);
			break;
		case ITEM_GROWUP:
			i = new Intent(mainAct, GrowUpFragmentAct.class);
			i.putExtra("newGrowUp", "newGrowUp");
			break;
		case ITEM_SHOWEDU:
			i = new Intent(mainAct, ShowEduAct.class);
			i.putExtra("newShowEdu", "newShowEdu");
			break;
		default:
			// Any position past the fixed rows is a group, so position 6 maps to plGroups index 1.
			// Its unread count is cleared both in the database and in the in-memory copy before
			// the letter list opens.
			PLMessage plGroup = plGroups.get(position - ITEM_TITLES.length);
			PLMsgGroupSqlHelper.getInstance(mainAct).resetUnreadCount(plGroup.getGroupId());
			plGroup.setUnreadCount(0);
			i = new Intent(mainAct, PersonalLetterListAct.class);
			i.putExtra("pl_group", plGroup);
			break;
		}
		ActivityUtil.startActivity(mainAct, i);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (null != receiver) {
			// Nulling the receiver makes a second onDestroy skip the unregister.
			mainAct.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	private class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Five fixed rows plus one per group; for example, 3 groups give 8 rows.
			return ITEM_TITLES.length + plGroups.size();
		}

		@Override
		public Object getItem(int position) {
			return position < ITEM_TITLES.length ? ITEM_TITLES[position] : plGroups.get(position - ITEM_TITLES.length);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = View.inflate(mainAct, R.layout.message_list_item, null);
			}
			TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			TextView tvCount = (TextView) convertView.findViewById(R.id.tv_msg_count);
			int count;
			if (position < ITEM_TITLES.length) {
				tvTitle.setText(ITEM_TITLES[position]);
				count = unreadCount(position);
			} else {
				PLMessage plGroup = plGroups.get(position - ITEM_TITLES.length);
				// A group with an empty title falls back to the generic group-chat label.
				tvTitle.setText(StringUtil.isEmpty(plGroup.getTitle()) ? getString(R.string.msg_group_chat) : plGroup.getTitle());
				count = plGroup.getUnreadCount();
			}
			// The badge is hidden at zero. Visibility and text are both set on every call, so a
			// recycled row never keeps an old count.
			tvCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
			tvCount.setText(StringUtil.genNewMsgCountString(count));
			return convertView;
		}
	}
}
