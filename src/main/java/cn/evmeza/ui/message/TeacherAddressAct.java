/*
 * Loads the default org's contact tree in the background and flattens it into the people whose
 * user type matches getUserType. Each person is listed with a name and any public mobile number.
 * The fetched tree also refreshes the local contact cache before flattening. Tapping a row with a
 * public number opens the dialer. Subclasses change only getUserType and getTitleRes.
 */
package cn.evmeza.ui.message;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.WeiboBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.local.data.ContactSqlHelper;
import cn.evmeza.model.Employee;
import cn.evmeza.model.OrgStructNode;
import cn.evmeza.ui.BaseReceiverAct;

import java.util.ArrayList;
import java.util.List;

/**
 * 老师通讯录（address_book_act）：当前班级（默认机构）的通讯录（StatusesApi/getContacts）中
 * usertype 为 T 的人（同时存入通讯录缓存 ContactSqlHelper）。显示姓名和公开的手机号，点有号码的一项拨号。
 * ParentsAddressAct 只换了人员类型和标题。
 */
public class TeacherAddressAct extends BaseReceiverAct implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ContactAdapter adapter;
	/**
	 * Replaced as a whole by each successful load; both the adapter and onItemClick index into it.
	 */
	private List<Employee> contacts = new ArrayList<Employee>();

	/** 通讯录里要显示的人员类型 */
	protected String getUserType() {
		return "T";
	}

	protected int getTitleRes() {
		return R.string.msg_teacher_address;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_book_act);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		ListView lvContacts = (ListView) findViewById(R.id.lv_member_list);
		findViewById(R.id.btn_back).setOnClickListener(this);
		tvTitle.setText(getTitleRes());
		adapter = new ContactAdapter();
		lvContacts.setAdapter(adapter);
		lvContacts.setOnItemClickListener(this);
		load();
	}

	private void load() {
		new BizDataAsyncTask<List<Employee>>(waitingView) {
			@Override
			protected List<Employee> doExecute() throws ZYException, BizFailure {
				int orgId = App.getCurrentUser().getDefaultOrgId();
				List<OrgStructNode> nodes = WeiboBiz.retrieveContacts(orgId);
				// The cache receives the whole tree, every user type included, before the
				// filtering below.
				ContactSqlHelper.getInstance(App.getAppContext()).updateContactsCache(nodes, App.getCurrentUser().getId(), orgId);
				List<Employee> result = new ArrayList<Employee>();
				collect(nodes, result);
				return result;
			}

			@Override
			protected void onExecuteSucceeded(List<Employee> result) {
				contacts = result;
				adapter.notifyDataSetChanged();
				// An empty result still clears the list and reports msg_no_data.
				if (result.size() == 0) {
					App.Logger.t(TeacherAddressAct.this, R.string.msg_no_data);
				}
			}
		}.execute();
	}

	/** 把部门树里本类型的人员按顺序取出，同一人只取一次 */
	private void collect(List<OrgStructNode> nodes, List<Employee> result) {
		// Depth-first, so a node's own employees come before those of its children.
		for (OrgStructNode node : nodes) {
			for (Employee emp : node.getEmployees()) {
				// Type matching ignores case. contains relies on Employee equality, so a person
				// listed under several departments appears once, at their first position.
				if (getUserType().equalsIgnoreCase(emp.getUserType()) && !result.contains(emp)) {
					result.add(emp);
				}
			}
			collect(node.getChildren(), result);
		}
	}

	/** 公开（show_phone 为 1）的手机号，否则 null */
	private static String getPhone(Employee emp) {
		// A number is shown only when show_phone is 1 and the mobile is non-empty; anything else
		// hides it.
		if (emp.getShowPhone() == 1 && !StringUtil.isEmpty(emp.getMobile())) {
			return emp.getMobile();
		}
		return null;
	}

	private class ContactAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = View.inflate(TeacherAddressAct.this, R.layout.address_book_item, null);
			}
			Employee emp = contacts.get(position);
			String phone = getPhone(emp);
			((TextView) convertView.findViewById(R.id.tv_name)).setText(emp.getName());
			((TextView) convertView.findViewById(R.id.tv_extra_attr)).setText(null == phone ? "" : phone);
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String phone = getPhone(contacts.get(position));
		if (null != phone) {
			// ACTION_DIAL only fills in the dialer, so the user still confirms the call.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finishWithAnim();
		}
	}
}
