package cn.evmeza.ui.find;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.OrganizationBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.AppBaseModel;
import cn.evmeza.model.Organization;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.util.CommonOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享应用信息到班级：从自己所在的班级中多选，附言后分享（OrganizationApi/share）。
 * extra share_action_key（12）与 key_app_base_model（AppBaseModel）。
 */
public class OrganizationSelectAct extends BaseReceiverAct implements View.OnClickListener {

	private ListView lvOrgs;
	private EditText edtComment;
	private List<Organization> orgs = new ArrayList<Organization>();
	private AppBaseModel appModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.org_select);
		appModel = getIntent().getParcelableExtra(CommonOperation.AppProcessor.KEY_APP_BASE_MODEL);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		lvOrgs = (ListView) findViewById(R.id.lv_org_select);
		edtComment = (EditText) findViewById(R.id.edt_share_comment);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);

		List<String> names = new ArrayList<String>();
		List<Organization> mine = App.getCurrentUser().getOrganizations();
		if (null != mine) {
			for (Organization org : mine) {
				orgs.add(org);
				names.add(org.getName());
			}
		}
		lvOrgs.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lvOrgs.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			break;
		case R.id.btn_share:
			share();
			break;
		default:
			break;
		}
	}

	private void share() {
		StringBuilder ids = new StringBuilder();
		SparseBooleanArray checked = lvOrgs.getCheckedItemPositions();
		for (int i = 0; i < orgs.size(); i++) {
			if (null != checked && checked.get(i)) {
				if (ids.length() > 0) {
					ids.append(",");
				}
				ids.append(orgs.get(i).getId());
			}
		}
		if (ids.length() == 0) {
			App.Logger.t(this, R.string.please_select_org_for_share);
			return;
		}
		if (null == appModel) {
			return;
		}
		final String objectIds = ids.toString();
		final String comment = null == edtComment ? "" : edtComment.getText().toString().trim();
		new BizDataAsyncTask<Void>(waitingView) {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				OrganizationBiz.share(objectIds, comment, appModel);
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				App.Logger.t(OrganizationSelectAct.this, R.string.share_succeed);
				finishWithAnim();
			}
		}.execute();
	}
}
