/*
 * Abstract WholeListView base whose subclasses read the protected showEdu when loading replies.
 * The field stays null until setShowEdu is called.
 */
package cn.evmeza.ui.homework;

import android.content.Context;
import android.util.AttributeSet;

import cn.evmeza.model.ShowEdu;
import cn.evmeza.ui.home.action.XXListView;

/**
 * 秀教育详情页“回复”列表的基类：保存所属的话题，子类据此加载回复。
 * 接口一次返回全部数据，刷新和空提示见 XXListView.WholeListView。
 */
public abstract class ShowEduActionContentListView extends XXListView.WholeListView {
	protected ShowEdu showEdu;

	public ShowEduActionContentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setShowEdu(ShowEdu showEdu) {
		this.showEdu = showEdu;
	}
}
