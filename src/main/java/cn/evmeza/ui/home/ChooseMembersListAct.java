/*
 * Lets the user pick several contacts from the current default organisation to mention. onCreate
 * builds the screen from the overridable layout and list ids. It then runs the overridable
 * loadMembers in the background and copies the result into the list the adapter already holds.
 * Taps toggle non-category items; OK returns the selected ones and back closes without a result.
 * readMembers is the static reader shared with subclasses.
 */
package cn.evmeza.ui.home;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.WeiboBiz;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.local.data.ContactSqlHelper;
import cn.evmeza.local.data.SqlHelper;
import cn.evmeza.local.data.UserSqlHelper;
import cn.evmeza.model.Employee;
import cn.evmeza.model.MemberItem;
import cn.evmeza.ui.BaseReceiverAct;

import java.util.ArrayList;
import java.util.List;

/**
 * @某人：从当前班级的通讯录缓存（t_employee）中多选成员，确定后返回 33，extra members（ArrayList&lt;MemberItem&gt;）。
 */
public class ChooseMembersListAct extends BaseReceiverAct implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Result code sent together with the members extra when OK is pressed.
	 */
	public static final int RESULT_MEMBERS = 33;

	private ListView lvMembers;
	/**
	 * The activity owns this list and shares it with the adapter. It is cleared and refilled in
	 * place, so the adapter always sees the same list object.
	 */
	private List<MemberItem> members = new ArrayList<MemberItem>();
	private MemberItemForChooseAdapter adapter;

	/**
	 * These hooks are read once in onCreate; subclasses override them to use another layout and
	 * list view.
	 */
	protected int getLayoutId() {
		return R.layout.choose_member;
	}

	protected int getListViewId() {
		return R.id.lv_member_list;
	}

	/** 读取可选成员 */
	protected List<MemberItem> loadMembers() {
		int uid = App.getCurrentUser().getId();
		int orgId = App.getCurrentUser().getDefaultOrgId();
		String where = SqlHelper.ORG_ID + " = ? and " + SqlHelper.MY_ID + " = ?";
		String[] args = new String[] { String.valueOf(orgId), String.valueOf(uid) };
		List<MemberItem> items = readMembers(SqlHelper.T_EMPLOYEE, where, args);
		// If nothing is cached for this organisation, contacts are fetched through WeiboBiz,
		// written through ContactSqlHelper and the table is read again. On any exception the error
		// is logged and the empty list is returned.
		if (items.isEmpty()) {
			// 本班通讯录还没有缓存：从服务器取来存入 ContactSqlHelper
			try {
				ContactSqlHelper.getInstance(App.getAppContext()).updateContactsCache(WeiboBiz.retrieveContacts(orgId), uid, orgId);
				items = readMembers(SqlHelper.T_EMPLOYEE, where, args);
			} catch (Exception e) {
				App.Logger.e("ChooseMembersListAct", "retrieveContacts", e);
			}
		}
		return items;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		lvMembers = (ListView) findViewById(getListViewId());
		adapter = new MemberItemForChooseAdapter(members, this);
		lvMembers.setAdapter(adapter);
		lvMembers.setOnItemClickListener(this);
		View btnOk = findViewById(R.id.btn_ok);
		// Both buttons are optional, since a layout used by a subclass may not contain them.
		if (null != btnOk) {
			btnOk.setOnClickListener(this);
		}
		View btnBack = findViewById(R.id.btn_back);
		if (null != btnBack) {
			btnBack.setOnClickListener(this);
		}

		new EasyLocalTask<Void, List<MemberItem>>() {
			@Override
			protected List<MemberItem> doInBackground(Void... params) {
				// Runs off the main thread because loadMembers may query the database and the
				// server.
				return loadMembers();
			}

			@Override
			protected void onPostExecute(List<MemberItem> result) {
				super.onPostExecute(result);
				members.clear();
				members.addAll(result);
				adapter.notifyDataSetChanged();
				if (members.size() == 0) {
					App.Logger.t(ChooseMembersListAct.this, R.string.msg_no_data);
				}
			}
		}.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MemberItem item = members.get(position);
		// Category rows cannot be toggled.
		if (item.isCategory()) {
			return;
		}
		item.setSelected(!item.isSelected());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// Selections are collected in list order, skipping category rows.
			ArrayList<MemberItem> selected = new ArrayList<MemberItem>();
			for (MemberItem item : members) {
				if (!item.isCategory() && item.isSelected()) {
					selected.add(item);
				}
			}
			Intent data = new Intent();
			data.putParcelableArrayListExtra("members", selected);
			setResult(RESULT_MEMBERS, data);
			finishWithAnim(R.anim.none, R.anim.top_to_bottom);
			break;
		case R.id.btn_back:
			// Back uses the same closing animation but sets no result.
			finishWithAnim(R.anim.none, R.anim.top_to_bottom);
			break;
		default:
			break;
		}
	}

	/** 从本地联系人表读取成员（uid、user_name、sex、face、extra_attr 列） */
	public static List<MemberItem> readMembers(String table, String where, String[] args) {
		List<MemberItem> items = new ArrayList<MemberItem>();
		SqlHelper helper = SqlHelper.getInstance();
		// If no SqlHelper instance exists yet, UserSqlHelper.getInstance is called and the lookup
		// repeated; if there is still none, an empty list is returned.
		if (null == helper) {
			UserSqlHelper.getInstance(App.getAppContext());
			helper = SqlHelper.getInstance();
		}
		if (null == helper) {
			return items;
		}
		SQLiteDatabase db = helper.getReadableDatabase();
		// Reads all columns, sorted by USER_NAME_PY.
		Cursor cursor = db.query(table, null, where, args, null, null, SqlHelper.USER_NAME_PY);
		try {
			int uidIndex = cursor.getColumnIndex(SqlHelper.USER_ID);
			int nameIndex = cursor.getColumnIndex(SqlHelper.USER_NAME);
			int sexIndex = cursor.getColumnIndex(SqlHelper.SEX);
			int faceIndex = cursor.getColumnIndex(SqlHelper.FACE);
			// getColumnIndex gives -1 for a missing column. Only extra_attr is checked for that,
			// so the other columns must exist in the table.
			int extraIndex = cursor.getColumnIndex(SqlHelper.EXTRA_ATTR);
			List<Integer> seen = new ArrayList<Integer>();
			while (cursor.moveToNext()) {
				int uid = cursor.getInt(uidIndex);
				// A uid that was already read is skipped, so the first row in sort order wins and
				// a user stored in two rows appears once. contains is a linear scan of the list
				// for each row.
				if (seen.contains(uid)) {
					continue;
				}
				seen.add(uid);
				Employee emp = new Employee();
				emp.setUid(uid);
				emp.setName(cursor.getString(nameIndex));
				emp.setSex(cursor.getInt(sexIndex));
				emp.setUserface(cursor.getString(faceIndex));
				if (extraIndex >= 0) {
					emp.setExtraAttr(cursor.getString(extraIndex));
				}
				items.add(new MemberItem(emp));
			}
		} finally {
			// Closing in finally releases the cursor even if reading a row throws.
			cursor.close();
		}
		return items;
	}
}
