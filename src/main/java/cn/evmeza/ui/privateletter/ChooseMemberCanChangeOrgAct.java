/*
 * Lets the user tick members of one of their organizations, then either opens a new private-letter
 * conversation with them or, when ACTION_KEY is 59 and an app model was passed, shares that model
 * to them through PersonalLetterWeb.share. onCreate picks the starting organization, showOrg loads
 * its members into the members list the adapter displays, and chooseOrg swaps curOrg and calls
 * showOrg again. Ticks live on the MemberItem objects, so switching organization replaces the list
 * and drops earlier selections.
 */
package cn.evmeza.ui.privateletter;

import android.content.Intent;
import cn.allrun.android.utils.ActivityUtil;
import cn.evmeza.api.biz.WeiboBiz;
import cn.evmeza.local.data.ContactSqlHelper;
import cn.evmeza.model.PLMessage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.api.web.PersonalLetterWeb;
import cn.evmeza.local.data.SqlHelper;
import cn.evmeza.model.Activity;
import cn.evmeza.model.AppBaseModel;
import cn.evmeza.model.MemberItem;
import cn.evmeza.model.Organization;
import cn.evmeza.model.Policy;
import cn.evmeza.model.Recruitment;
import cn.evmeza.model.SupplyDemand;
import cn.evmeza.model.User;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.home.ChooseMembersListAct;
import cn.evmeza.ui.home.MemberItemForChooseAdapter;
import cn.evmeza.util.CommonOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择成员（可切换班级，成员取自通讯录缓存 ContactSqlHelper）。ACTION_KEY 为 59 时把 key_app_base_model 的应用信息
 * 以私信分享给所选成员（MessageApi/share）；否则给所选成员写私信，打开新会话 PersonalLetterListAct。
 */
public class ChooseMemberCanChangeOrgAct extends BaseReceiverAct implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Compared with the ACTION_KEY extra; any other value, including the default 0, takes the
	 * private-letter path in ok.
	 */
	private static final int ACTION_SHARE_APP = 59;

	private int actionCode;
	private AppBaseModel appModel;
	private TextView tvOrgName;
	private List<MemberItem> members = new ArrayList<MemberItem>();
	private MemberItemForChooseAdapter adapter;
	private List<Organization> orgs = new ArrayList<Organization>();
	private Organization curOrg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_member_can_change_org);
		actionCode = getIntent().getIntExtra(AppConfig.ActionCode.ACTION_KEY, 0);
		appModel = getIntent().getParcelableExtra(CommonOperation.AppProcessor.KEY_APP_BASE_MODEL);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		tvOrgName = (TextView) findViewById(R.id.tv_org_name);
		ListView lvMembers = (ListView) findViewById(R.id.lv_member_list);
		adapter = new MemberItemForChooseAdapter(members, this);
		lvMembers.setAdapter(adapter);
		lvMembers.setOnItemClickListener(this);
		tvOrgName.setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);

		User user = App.getCurrentUser();
		if (null != user.getOrganizations()) {
			orgs.addAll(user.getOrganizations());
		}
		// There is no break, so if several organizations share the default id the last one wins;
		// with no match the first organization is used, and with none at all curOrg stays null and
		// showOrg does nothing.
		for (Organization org : orgs) {
			if (org.getId() == user.getDefaultOrgId()) {
				curOrg = org;
			}
		}
		if (null == curOrg && orgs.size() > 0) {
			curOrg = orgs.get(0);
		}
		showOrg();
	}

	/** 显示当前班级及其成员（通讯录缓存） */
	private void showOrg() {
		if (null == curOrg) {
			return;
		}
		tvOrgName.setText(curOrg.getName());
		final int orgId = curOrg.getId();
		new EasyLocalTask<Void, List<MemberItem>>() {
			@Override
			protected List<MemberItem> doInBackground(Void... params) {
				// Rows are filtered by both organization and the current user's id, so cached rows
				// stored for another signed-in user are not read.
				String where = SqlHelper.ORG_ID + " = ? and " + SqlHelper.MY_ID + " = ?";
				String[] args = new String[] { String.valueOf(orgId), String.valueOf(App.getCurrentUser().getId()) };
				List<MemberItem> items = ChooseMembersListAct.readMembers(SqlHelper.T_EMPLOYEE, where, args);
				if (items.isEmpty()) {
					// 本班通讯录还没有缓存：从服务器取来存入 ContactSqlHelper
					try {
						ContactSqlHelper.getInstance(App.getAppContext()).updateContactsCache(
								WeiboBiz.retrieveContacts(orgId), App.getCurrentUser().getId(), orgId);
						items = ChooseMembersListAct.readMembers(SqlHelper.T_EMPLOYEE, where, args);
					} catch (Exception e) {
						App.Logger.e("ChooseMemberCanChangeOrgAct", "retrieveContacts", e);
					}
				}
				// 不能选自己
				for (int i = items.size() - 1; i >= 0; i--) {
					if (!items.get(i).isCategory() && items.get(i).getEmployee().getUid() == App.getCurrentUser().getId()) {
						items.remove(i);
					}
				}
				return items;
			}

			@Override
			protected void onPostExecute(List<MemberItem> result) {
				super.onPostExecute(result);
				members.clear();
				members.addAll(result);
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Category rows are headers and ignore taps; other rows toggle their own selected flag,
		// which ok later reads.
		MemberItem item = members.get(position);
		if (!item.isCategory()) {
			item.setSelected(!item.isSelected());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			break;
		case R.id.tv_org_name:
			chooseOrg();
			break;
		case R.id.btn_ok:
			ok();
			break;
		default:
			break;
		}
	}

	private void chooseOrg() {
		if (orgs.size() == 0) {
			return;
		}
		// Dialog entries are in the same order as orgs, so the clicked index maps straight back to
		// an organization.
		String[] names = new String[orgs.size()];
		for (int i = 0; i < orgs.size(); i++) {
			names[i] = orgs.get(i).getName();
		}
		new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				curOrg = orgs.get(which);
				showOrg();
			}
		}).show();
	}

	private void ok() {
		// Builds the recipients in one pass: uids joined by commas and names by the ideographic
		// comma, e.g. selected uids 3 and 7 named A and B give "3,7" and "A、B".
		StringBuilder uids = new StringBuilder();
		StringBuilder names = new StringBuilder();
		for (MemberItem item : members) {
			if (!item.isCategory() && item.isSelected()) {
				if (uids.length() > 0) {
					uids.append(",");
				}
				uids.append(item.getEmployee().getUid());
				names.append(names.length() > 0 ? "、" : "").append(item.getEmployee().getName());
			}
		}
		// Nothing ticked: a toast is shown and neither branch runs.
		if (uids.length() == 0) {
			App.Logger.t(this, R.string.please_input_memeber);
			return;
		}
		// Falls back to a private letter whenever the share code is absent or no app model was
		// passed; the new conversation is a PLMessage built from the uids, current organization
		// and names, handed over as pl_group.
		if (actionCode != ACTION_SHARE_APP || null == appModel) {
			// 给所选成员写私信：打开新会话
			Intent intent = new Intent(this, PersonalLetterListAct.class);
			intent.putExtra("pl_group", new PLMessage(uids.toString(), curOrg.getId(), names.toString()));
			ActivityUtil.startActivity(this, intent);
			finishWithAnim();
			return;
		}
		final String toUids = uids.toString();
		new BizDataAsyncTask<Void>(waitingView) {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				shareApp(toUids, appModel);
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				App.Logger.t(ChooseMemberCanChangeOrgAct.this, R.string.share_succeed);
				finishWithAnim();
			}
		}.execute();
	}

	/** 关联类型与 OrganizationBiz.share 相同：招聘 9，供应 10，需求 11，活动 12，政策 13 */
	private static void shareApp(String toUids, AppBaseModel appModel) throws BizFailure, ZYException {
		// The summary is cut to 100 characters plus "...", so a 150-character summary becomes 103
		// characters; a null summary becomes empty.
		String content = appModel.getSummary();
		if (null == content) {
			content = "";
		}
		if (content.length() > 100) {
			content = content.substring(0, 100) + "...";
		}
		// relType and relevancy follow the model's runtime class: recruitment, supply, demand and
		// activity are tested in turn and any other model is handled as a Policy; each case
		// prefixes its own label and wraps the summary in 【】.
		int relType;
		int relevancy;
		if (appModel instanceof Recruitment) {
			relType = 9;
			relevancy = ((Recruitment) appModel).getId();
			content = App.getAppContext().getString(R.string.share_one_recruitment) + "  【" + content + "】";
		} else if (appModel instanceof SupplyDemand) {
			SupplyDemand sd = (SupplyDemand) appModel;
			if (sd.getType() == SupplyDemand.SupplyDemandType.SUPPLY) {
				relType = 10;
				content = App.getAppContext().getString(R.string.share_one_supply) + "  【" + content + "】";
			} else {
				relType = 11;
				content = App.getAppContext().getString(R.string.share_one_demand) + "  【" + content + "】";
			}
			relevancy = sd.getId();
		} else if (appModel instanceof Activity) {
			relType = 12;
			relevancy = ((Activity) appModel).getId();
			content = App.getAppContext().getString(R.string.share_one_activity) + "  【" + content + "】";
		} else {
			relType = 13;
			relevancy = ((Policy) appModel).getId();
			content = App.getAppContext().getString(R.string.share_one_policy) + "  【" + content + "】";
		}
		PersonalLetterWeb.share(toUids, relType, relevancy, content, "", "");
	}
}
