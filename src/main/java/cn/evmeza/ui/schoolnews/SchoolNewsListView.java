/*
 * Supplies school news pages to BaseListView. A fresh load fetches the first page and clears the
 * news unread count. Loading more asks for entries after the id of the last loaded item. A
 * successful fresh load triggers an immediate message-count poll.
 */
package cn.evmeza.ui.schoolnews;

import android.content.Context;
import android.util.AttributeSet;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.api.biz.SchoolNewsBiz;
import cn.evmeza.model.SchoolNews;
import cn.evmeza.poll.MessageCountPollThread;
import cn.evmeza.ui.listview.BaseListView;

import java.util.List;

/**
 * 校园新闻列表：第一页（SchoolNewsBiz.retrieveSchoolNewss）后清除新闻的未读数，上拉以最后一条的 id 翻页。
 */
public class SchoolNewsListView extends BaseListView {

	public SchoolNewsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		// The unread count is cleared only after the fetch returns. If the fetch throws, the count
		// is left as it was.
		List<BaseModel> news = SchoolNewsBiz.retrieveSchoolNewss();
		SchoolNewsBiz.UpdateStatCountSign();
		return news;
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		// Pages by the id of the last entry, so listData must be non-empty and its last entry must
		// be a SchoolNews.
		return SchoolNewsBiz.retrieveSchoolNewss(((SchoolNews) listData.get(listData.size() - 1)).getId());
	}

	@Override
	protected void onRefreshSucceed(List<BaseModel> baseModels, int operateType) {
		super.onRefreshSucceed(baseModels, operateType);
		if (operateType == OPERATE_REFRESH_NEW) {
			// 未读数已清除，马上轮询一次让消息页和标签角标随之更新
			MessageCountPollThread.getInstance().executeImmediately();
		}
	}
}
