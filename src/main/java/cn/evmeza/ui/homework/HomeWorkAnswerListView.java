/*
 * Fills a homework answer list by fetching the answers of the list's current homework and supplies
 * a "never answered" placeholder for when the result is empty.
 */
package cn.evmeza.ui.homework;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.api.biz.HomeWorkBiz;

import java.util.List;

public class HomeWorkAnswerListView extends HomeWorkActionContentListView{

	public HomeWorkAnswerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {		
		// Looks up the answers by the id of the inherited homeWork field, which must be set before
		// a refresh runs.
		return HomeWorkBiz.retrieveAnwser(homeWork.getHomeWorkId());
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		// Issues exactly the same request as doRefreshNew, so a footer load gets the full answer
		// list again.
		return HomeWorkBiz.retrieveAnwser(homeWork.getHomeWorkId());
	}

	@Override
	protected View genEmptyView() {		
		// Returned view starts GONE.
		return new HomeWorkAnswerDetailEmptyView(context, R.string.never_answer, R.drawable.weibo_detail_icon_empty_comment);
	}

}
