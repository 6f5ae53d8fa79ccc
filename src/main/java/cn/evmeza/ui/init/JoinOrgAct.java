/*
 * Screen for finding a class by name and applying to join it. search runs the query in a
 * BizDataAsyncTask tied to the waiting view and refills two parallel lists: orgs for the models
 * and the ArrayAdapter for their names. A tap opens a dialog prefilled with the user's name, and
 * confirming calls join. The join result picks which broadcast is sent before the screen closes.
 */
package cn.evmeza.ui.init;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.OrganizationBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.Organization;
import cn.evmeza.model.User;
import cn.evmeza.ui.BaseReceiverAct;

import java.util.ArrayList;
import java.util.List;

/**
 * 申请加入班级：按名称搜索班级（OrganizationApi/SearchCompany），选中后以自己的称呼申请加入（DoJoinCompany）。
 * 直接加入时广播 apply.org.without.approve.ok，需审核时广播 apply.org.ok。
 */
public class JoinOrgAct extends BaseReceiverAct implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Intent extra holding a Parcelable User. When it is absent, App.getCurrentUser supplies the
	 * default name instead.
	 */
	public static final String KEY_CURRENT_USER = "key_current_user";

	private EditText edtSearch;
	private ListView lvOrgs;
	/**
	 * Kept index-aligned with the adapter's strings. onItemClick relies on a tapped position
	 * mapping straight to this list, which works because lvOrgs has no header views.
	 */
	private List<Organization> orgs = new ArrayList<Organization>();
	private ArrayAdapter<String> adapter;
	private String userName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_org);
		User user = getIntent().getParcelableExtra(KEY_CURRENT_USER);
		if (null == user) {
			user = App.getCurrentUser();
		}
		// With no user at all, the name box in the dialog starts empty.
		userName = null == user ? "" : user.getUserName();

		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		edtSearch = (EditText) findViewById(R.id.edt_search_org_key);
		lvOrgs = (ListView) findViewById(R.id.lv_org_list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		lvOrgs.setAdapter(adapter);
		lvOrgs.setOnItemClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.tv_search).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			break;
		case R.id.tv_search:
			search();
			break;
		default:
			break;
		}
	}

	private void search() {
		final String key = edtSearch.getText().toString().trim();
		// A blank keyword shows a message and sends no request.
		if (StringUtil.isEmpty(key)) {
			App.Logger.t(this, R.string.msg_org_keyword_needed);
			return;
		}
		new BizDataAsyncTask<List<BaseModel>>(waitingView) {
			@Override
			protected List<BaseModel> doExecute() throws ZYException, BizFailure {
				return OrganizationBiz.searchOrganization(key, 0);
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> result) {
				// Both lists are cleared together, so a null or empty result leaves no stale rows
				// and triggers the no-data message.
				orgs.clear();
				adapter.clear();
				if (null != result) {
					for (BaseModel m : result) {
						Organization org = (Organization) m;
						orgs.add(org);
						adapter.add(org.getName());
					}
				}
				adapter.notifyDataSetChanged();
				if (orgs.size() == 0) {
					App.Logger.t(JoinOrgAct.this, R.string.msg_no_data);
				}
			}
		}.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Organization org = orgs.get(position);
		final EditText edtName = new EditText(this);
		edtName.setText(userName);
		new AlertDialog.Builder(this).setTitle(org.getName()).setMessage(R.string.confirm_join_org).setView(edtName)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = edtName.getText().toString().trim();
						// An empty name only shows a message. The positive button has already
						// dismissed the dialog, so the user must tap the row again.
						if (StringUtil.isEmpty(name)) {
							App.Logger.t(JoinOrgAct.this, R.string.msg_user_name_empty);
							return;
						}
						join(org, name);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private void join(final Organization org, final String name) {
		new BizDataAsyncTask<Integer>(waitingView) {
			@Override
			protected Integer doExecute() throws ZYException, BizFailure {
				return OrganizationBiz.joinOrganization(org.getId(), name);
			}

			@Override
			protected void onExecuteSucceeded(Integer result) {
				Intent intent;
				// The null test comes first because comparing the Integer with 1 unboxes it. Only
				// exactly 1 takes this branch, while null or any other number falls to the
				// approval-pending broadcast.
				if (null != result && result == 1) {
					// 无需审核，已加入
					App.Logger.t(JoinOrgAct.this, R.string.msg_apply_org_no_need_verify_success);
					intent = new Intent("evmeza.action.apply.org.without.approve.ok");
				} else {
					App.Logger.t(JoinOrgAct.this, R.string.msg_apply_org_need_verify_success);
					intent = new Intent("evmeza.action.apply.org.ok");
				}
				// Both broadcasts carry the class id under org_id, so receivers can tell which
				// class the application was for.
				intent.putExtra("org_id", org.getId());
				sendBroadcast(intent);
				finishWithAnim();
			}
		}.execute();
	}
}
