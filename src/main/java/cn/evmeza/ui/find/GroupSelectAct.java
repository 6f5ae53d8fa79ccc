/*
 * Lets the user tick several rows in a multiple-choice list and share appModel with them, together
 * with a comment. onCreate builds the screen through overridable hooks (layout, list id, empty
 * hint, initList, doShare), which OrganizationSelectAct replaces. share maps the ticked positions
 * to ids through itemIds and runs doShare in a BizDataAsyncTask, closing the screen on success.
 * itemIds must stay in the same order as the list rows.
 */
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
 * 分享到班级（OrganizationSelectAct）只换掉布局、列表内容和分享接口，其余共用这里。
 */
public class GroupSelectAct extends BaseReceiverAct implements View.OnClickListener {

	protected ListView lvSelect;
	private EditText edtComment;
	/** 列表各项的 id，与列表同序 */
	protected List<Integer> itemIds = new ArrayList<Integer>();
	private ArrayAdapter<String> adapter;
	private AppBaseModel appModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout comes from getLayoutId before findViewById(getListId()), because the list
		// must exist in whichever layout a subclass picks.
		setContentView(getLayoutId());
		appModel = getIntent().getParcelableExtra(CommonOperation.AppProcessor.KEY_APP_BASE_MODEL);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		lvSelect = (ListView) findViewById(getListId());
		edtComment = (EditText) findViewById(R.id.edt_share_comment);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);
		// Multiple choice must be set so that getCheckedItemPositions in share reports every
		// ticked row.
		lvSelect.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		initList();
	}

	protected int getLayoutId() {
		return R.layout.group_select;
	}

	protected int getListId() {
		return R.id.lv_group_select;
	}

	/** 没有勾选时的提示 */
	protected int getEmptyHintId() {
		return R.string.please_select_group_for_share;
	}

	/** 给列表设置 adapter，填好 itemIds */
	protected void initList() {
		adapter = new ArrayAdapter<String>(this, R.layout.group_select_item, new ArrayList<String>());
		lvSelect.setAdapter(adapter);
		loadGroups();
	}

	/** 调用分享接口，objectIds 为逗号分隔的 id */
	protected void doShare(String objectIds, String comment, AppBaseModel appModel) throws ZYException, BizFailure {
		GroupBiz.share(objectIds, comment, appModel);
	}

	/**
	 * Only this class's initList calls loadGroups, so a subclass that overrides initList never
	 * makes this request.
	 */
	private void loadGroups() {
		new BizDataAsyncTask<List<BaseModel>>(waitingView) {
			@Override
			protected List<BaseModel> doExecute() throws ZYException, BizFailure {
				// 只列出自己加入的群组
				return GroupBiz.retrieveGroups(App.getCurrentUser().getId(), false, 0, null);
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> result) {
				// itemIds and the adapter are cleared and refilled in one loop, which keeps them
				// index-aligned; a null result leaves both empty.
				itemIds.clear();
				adapter.clear();
				if (null != result) {
					for (BaseModel m : result) {
						Group g = (Group) m;
						itemIds.add(g.getId());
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
		// Walks positions 0 to itemIds.size()-1. For example, itemIds [5, 7, 9] with rows 0 and 2
		// ticked gives "5,9".
		StringBuilder ids = new StringBuilder();
		SparseBooleanArray checked = lvSelect.getCheckedItemPositions();
		for (int i = 0; i < itemIds.size(); i++) {
			if (null != checked && checked.get(i)) {
				if (ids.length() > 0) {
					ids.append(",");
				}
				ids.append(itemIds.get(i));
			}
		}
		// With nothing ticked the user gets the hint and no request is sent.
		if (ids.length() == 0) {
			App.Logger.t(this, getEmptyHintId());
			return;
		}
		// Without the AppBaseModel extra, a share with ticked rows does nothing and shows no
		// message.
		if (null == appModel) {
			return;
		}
		final String objectIds = ids.toString();
		// The comment is trimmed, and it is "" when the layout has no edt_share_comment field.
		final String comment = null == edtComment ? "" : edtComment.getText().toString().trim();
		new BizDataAsyncTask<Void>(waitingView) {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				doShare(objectIds, comment, appModel);
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				// The screen closes only after a successful share; on failure it stays open with
				// the ticks kept.
				App.Logger.t(GroupSelectAct.this, R.string.share_succeed);
				finishWithAnim();
			}
		}.execute();
	}
}
