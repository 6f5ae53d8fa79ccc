/*
 * Base for the adapters of a question's answer list. The page sets the owning HomeWork with
 * setHomeWork after construction, and subclasses read it.
 */
package cn.evmeza.ui.homework;

import android.content.Context;

import cn.allrun.model.BaseModel;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.model.HomeWork;

import java.util.List;

/**
 * 问题详情页下方（回答）列表的 adapter 基类，记住所属的问题
 */
public abstract class HomeWorkActionContentAdapter extends ZYAdapter {

	/**
	 * Null until setHomeWork is called.
	 */
	protected HomeWork homeWork;

	public HomeWorkActionContentAdapter(List<BaseModel> baseModels, Context context) {
		super(baseModels, context);
	}

	public void setHomeWork(HomeWork homeWork) {
		this.homeWork = homeWork;
	}
}
