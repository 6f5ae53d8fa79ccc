/*
 * Reuses the member chooser's selection and result handling with its own layout and list id,
 * filling the list from the current user's followed-user table instead of the class contacts.
 */
package cn.evmeza.ui.home;

import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.local.data.SqlHelper;
import cn.evmeza.model.MemberItem;

import java.util.List;

/**
 * @某人（官方机构下）：从关注的人缓存（t_followed_user）中多选，返回与 ChooseMembersListAct 相同（33，members）。
 */
public class ChooseFollowedUserListAct extends ChooseMembersListAct {

	@Override
	protected int getLayoutId() {
		return R.layout.followed_act;
	}

	@Override
	protected int getListViewId() {
		return R.id.lv_followed_user;
	}

	@Override
	protected List<MemberItem> loadMembers() {
		// Rows are filtered by the current user only, with no organisation filter and no server
		// fallback; an empty cache gives an empty list.
		int uid = App.getCurrentUser().getId();
		return readMembers(SqlHelper.T_FOLLOWED_USER, SqlHelper.MY_ID + " = ?", new String[] { String.valueOf(uid) });
	}
}
