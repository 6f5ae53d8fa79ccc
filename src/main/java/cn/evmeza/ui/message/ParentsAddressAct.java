/*
 * Reuses the teacher address book screen and overrides only the listed user type and the title
 * resource.
 */
package cn.evmeza.ui.message;

import cn.evmeza.R;

/**
 * 家长通讯录：与老师通讯录相同，只显示 usertype 为 P 的人。
 */
public class ParentsAddressAct extends TeacherAddressAct {

	@Override
	protected String getUserType() {
		return "P";
	}

	@Override
	protected int getTitleRes() {
		return R.string.msg_parent_address;
	}
}
