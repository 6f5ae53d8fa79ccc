/*
 * Multi-select of the user's classes for syncing. onCreate builds orgs and a parallel list of
 * names from the current user's organizations, dropping the default class when need_filter_cur_org
 * is set. It then pre-checks rows whose ids match the passed org_list. OK turns the checked
 * positions back into Organization objects and returns them with code 47; back closes without
 * setting a result.
 */
package cn.evmeza.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.model.Organization;
import cn.evmeza.model.User;
import cn.evmeza.ui.BaseReceiverAct;

import java.util.ArrayList;
import java.util.List;

/**
 * 同步到其他班级：从自己所在的班级中多选。extra need_filter_cur_org（不列出当前班级）、org_list（已选）。
 * 确定后返回 47，extra org_list（ArrayList&lt;Organization&gt;）。
 */
public class SyncListAct extends BaseReceiverAct implements View.OnClickListener {

	public static final int RESULT_SYNC = 47;

	private ListView lvSync;
	/**
	 * Same order as the names shown, so list positions index into it.
	 */
	private List<Organization> orgs = new ArrayList<Organization>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_list_act);
		boolean filterCurOrg = getIntent().getBooleanExtra("need_filter_cur_org", false);
		ArrayList<Organization> selected = getIntent().getParcelableArrayListExtra("org_list");

		User user = App.getCurrentUser();
		List<String> names = new ArrayList<String>();
		if (null != user.getOrganizations()) {
			for (Organization org : user.getOrganizations()) {
				if (filterCurOrg && org.getId() == user.getDefaultOrgId()) {
					continue;
				}
				orgs.add(org);
				names.add(org.getName());
			}
		}
		lvSync = (ListView) findViewById(R.id.lv_sync_select);
		lvSync.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lvSync.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		if (null != selected) {
			// Matched by id, so a passed entry that is not listed, such as a filtered-out current
			// class, is simply left out.
			for (int i = 0; i < orgs.size(); i++) {
				for (Organization s : selected) {
					if (s.getId() == orgs.get(i).getId()) {
						lvSync.setItemChecked(i, true);
					}
				}
			}
		}
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			ArrayList<Organization> result = new ArrayList<Organization>();
			// Positions never touched read as false from get(i).
			SparseBooleanArray checked = lvSync.getCheckedItemPositions();
			for (int i = 0; i < orgs.size(); i++) {
				if (null != checked && checked.get(i)) {
					result.add(orgs.get(i));
				}
			}
			// An empty list is still returned when nothing is checked.
			Intent data = new Intent();
			data.putParcelableArrayListExtra("org_list", result);
			setResult(RESULT_SYNC, data);
			finishWithAnim(R.anim.none, R.anim.top_to_bottom);
			break;
		case R.id.btn_back:
			// No result is set here, so the caller sees the default result code.
			finishWithAnim(R.anim.none, R.anim.top_to_bottom);
			break;
		default:
			break;
		}
	}
}
