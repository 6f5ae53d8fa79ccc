/*
 * Reply-list form of ShowEduActionContentListView. It supplies the data loads and the empty view.
 * Both refresh paths fetch replies through ShowEduBiz.retrieveShowEduReply using the current
 * showEdu's id.
 */
package cn.evmeza.ui.homework;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.api.biz.ShowEduBiz;

import java.util.List;

public class ShowEduReplyListView extends ShowEduActionContentListView{

	public ShowEduReplyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		return ShowEduBiz.retrieveShowEduReply(this.showEdu.getShowEduId());
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		// Uses the same call and argument as doRefreshNew, with no paging value passed.
		return ShowEduBiz.retrieveShowEduReply(this.showEdu.getShowEduId());
	}

	@Override
	protected View genEmptyView() {
		// Empty view with the never_reply text and the empty-comment icon, created hidden.
		return new ShowEduReplyDetailEmptyView(context, R.string.never_reply, R.drawable.weibo_detail_icon_empty_comment);
	}

}
