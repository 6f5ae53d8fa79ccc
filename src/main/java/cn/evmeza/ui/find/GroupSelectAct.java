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
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.GroupBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.AppBaseModel;
import cn.evmeza.model.Group;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.util.CommonOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享应用信息到群组：列出已加入的群组（GroupApi/ReadGroupList），多选后分享（GroupApi/share）。
 * extra share_action_key（12）与 key_app_base_model（AppBaseModel）。
 */
public class GroupSelectAct extends BaseReceiverAct implements View.OnClickListener {

	private ListView lvGroups;
	private EditText edtComment;
	private List<Group> groups = new ArrayList<Group>();
	private ArrayAdapter<String> adapter;
	private AppBaseModel appModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_select);
		appModel = getIntent().getParcelableExtra(CommonOperation.AppProcessor.KEY_APP_BASE_MODEL);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		lvGroups = (ListView) findViewById(R.id.lv_group_select);
		edtComment = (EditText) findViewById(R.id.edt_share_comment);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
		lvGroups.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lvGroups.setAdapter(adapter);
		loadGroups();
	}

	private void loadGroups() {
		new BizDataAsyncTask<List<BaseModel>>(waitingView) {
			@Override
			protected List<BaseModel> doExecute() throws ZYException, BizFailure {
				// 只列出自己加入的群组
				return GroupBiz.retrieveGroups(App.getCurrentUser().getId(), false, 0, null);
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> result) {
				groups.clear();
				adapter.clear();
				if (null != result) {
					for (BaseModel m : result) {
						Group g = (Group) m;
						groups.add(g);
						adapter.add(g.getName());
					}
				}
				adapter.notifyDataSetChanged();
			}
		}.execute();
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
		SparseBooleanArray checked = lvGroups.getCheckedItemPositions();
		for (int i = 0; i < groups.size(); i++) {
			if (null != checked && checked.get(i)) {
				if (ids.length() > 0) {
					ids.append(",");
				}
				ids.append(groups.get(i).getId());
			}
		}
		if (ids.length() == 0) {
			App.Logger.t(this, R.string.please_select_group_for_share);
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
				GroupBiz.share(objectIds, comment, appModel);
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				App.Logger.t(GroupSelectAct.this, R.string.share_succeed);
				finishWithAnim();
			}
		}.execute();
	}
}
