/*
 * Abstract adapter base for the reply rows under a ShowEdu detail. It keeps the ShowEdu given to
 * setShowEdu so subclasses can read it while binding rows.
 */
package cn.evmeza.ui.homework;

import android.content.Context;

import cn.allrun.model.BaseModel;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.model.ShowEdu;

import java.util.List;

/**
 * 秀教育详情页下方（回复）列表的 adapter 基类，记住所属的话题
 */
public abstract class ShowEduActionContentAdapter extends ZYAdapter {

	protected ShowEdu showEdu;

	public ShowEduActionContentAdapter(List<BaseModel> baseModels, Context context) {
		super(baseModels, context);
	}

	public void setShowEdu(ShowEdu showEdu) {
		this.showEdu = showEdu;
	}
}
