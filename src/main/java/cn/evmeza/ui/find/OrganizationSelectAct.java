/*
 * Reuses GroupSelectAct's screen for the current user's organizations. It overrides the layout,
 * list id and empty hint, fills the list synchronously from
 * App.getCurrentUser().getOrganizations() without a request, and sends the share through
 * OrganizationBiz.
 */
package cn.evmeza.ui.find;

import android.widget.ArrayAdapter;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.OrganizationBiz;
import cn.evmeza.model.AppBaseModel;
import cn.evmeza.model.Organization;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享应用信息到班级：从自己所在的班级中多选，附言后分享（OrganizationApi/share）。
 * extra share_action_key（12）与 key_app_base_model（AppBaseModel）。界面逻辑见 GroupSelectAct。
 */
public class OrganizationSelectAct extends GroupSelectAct {

	@Override
	protected int getLayoutId() {
		return R.layout.org_select;
	}

	@Override
	protected int getListId() {
		return R.id.lv_org_select;
	}

	@Override
	protected int getEmptyHintId() {
		return R.string.please_select_org_for_share;
	}

	/** 列出自己所在的班级 */
	@Override
	protected void initList() {
		// Ids and names are added in the same loop, so itemIds index i matches row i, which
		// GroupSelectAct.share relies on. A null organization list gives an empty list.
		List<String> names = new ArrayList<String>();
		List<Organization> mine = App.getCurrentUser().getOrganizations();
		if (null != mine) {
			for (Organization org : mine) {
				itemIds.add(org.getId());
				names.add(org.getName());
			}
		}
		lvSelect.setAdapter(new ArrayAdapter<String>(this, R.layout.org_select_item, names));
	}

	@Override
	protected void doShare(String objectIds, String comment, AppBaseModel appModel) throws ZYException, BizFailure {
		OrganizationBiz.share(objectIds, comment, appModel);
	}
}
