/*
 * Homework feed rows, inheriting all of HomeNoticeAdapter's binding and clicks and swapping only
 * the row layout.
 */
package cn.evmeza.ui.home;

import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.ui.fragment.BaseFragment;

import java.util.List;

/**
 * 首页“作业”列表的 adapter，行的内容和动作同通知
 */
public class HomeHomeworkAdapter extends HomeNoticeAdapter {

	public HomeHomeworkAdapter(List<BaseModel> baseModels, BaseFragment baseFragment) {
		super(baseModels, baseFragment);
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.home_homework_list_item;
	}
}
