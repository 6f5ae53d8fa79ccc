/*
 * Activity feed rows; binding, clicks and like handling are all inherited from HomeNoticeAdapter,
 * and only the row layout differs.
 */
package cn.evmeza.ui.home;

import android.content.Context;

import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.ui.fragment.BaseFragment;

import java.util.List;

/**
 * 首页“活动”列表的 adapter，行的内容和动作同通知
 */
public class HomeActivityAdapter extends HomeNoticeAdapter {

	public HomeActivityAdapter(List<BaseModel> baseModels, Context context) {
		super(baseModels, context);
	}

	public HomeActivityAdapter(List<BaseModel> baseModels, BaseFragment baseFragment) {
		super(baseModels, baseFragment);
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.home_activity_list_item;
	}
}
