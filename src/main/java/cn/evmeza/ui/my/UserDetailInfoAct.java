/*
 * Runs UserInfoAct with the user_detail_info layout in place of its own.
 */
package cn.evmeza.ui.my;

import cn.evmeza.R;

/**
 * 他人资料（UserApi/detail_new），extra key_user_id / key_user_name。
 * 除布局外与 UserInfoAct 相同。
 */
public class UserDetailInfoAct extends UserInfoAct {

	@Override
	protected int getLayoutId() {
		return R.layout.user_detail_info;
	}
}
