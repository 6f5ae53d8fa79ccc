/*
 * Pull-to-refresh list of class posts built on BaseListView, which calls doRefreshNew and
 * doRefreshFooter for data and onRefreshSucceed with the rows. The category is read from
 * AppLocalCache on every call, so one view serves all four feeds. A fresh load rewrites that
 * category's local cache and clears its unread count on the server. A successful fresh load then
 * triggers one immediate poll of message counts.
 */
package cn.evmeza.ui.home;

import android.content.Context;
import android.util.AttributeSet;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.UserBiz;
import cn.evmeza.api.biz.WeiboBiz;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.local.data.WeiboActivitySqlHelper;
import cn.evmeza.local.data.WeiboHomeworkSqlHelper;
import cn.evmeza.local.data.WeiboInformationSqlHelper;
import cn.evmeza.local.data.WeiboNoticeSqlHelper;
import cn.evmeza.model.BaseMessage;
import cn.evmeza.model.Weibo;
import cn.evmeza.poll.MessageCountPollThread;
import cn.evmeza.ui.listview.BaseListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 班级微博列表：按 AppLocalCache 当前分类（1 资讯，2 通知，3 作业，4 活动）加载当前班级的微博，
 * 刷新后写入该分类的本地缓存并清除该分类的未读数。
 */
public class HomeListView extends BaseListView {

	private String weiboType;

	public HomeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setDivider(context.getResources().getDrawable(R.drawable.transparent_image));
	}

	@Override
	protected void onRefreshSucceed(List<BaseModel> baseModels, int operateType) {
		super.onRefreshSucceed(baseModels, operateType);
		// 刷新后立即轮询一次，让未读数反映已清除的数量
		if (operateType == OPERATE_REFRESH_NEW) {
			MessageCountPollThread poll = MessageCountPollThread.getInstance(activity, MessageCountPollThread.DEFAULT_INTERVAL);
			if (poll != null) {
				poll.executeImmediately();
			}
		}
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		int orgId = App.getCurrentUser().getDefaultOrgId();
		int cateId = AppLocalCache.getCurrentCategoryId();
		// maxId 为 0 取第一页
		List<BaseModel> weibos = WeiboBiz.retrieveWeibos(0, cateId);
		// Each category has its own cache table; category 1, and any unknown id, is cached as
		// information and has no unread count to clear.
		switch (cateId) {
		case 2:
			WeiboNoticeSqlHelper.getInstance(activity).updateWeiboCache(weibos);
			UserBiz.clearMessageCount(BaseMessage.Type.NOTICE, orgId);
			break;
		case 3:
			WeiboHomeworkSqlHelper.getInstance(activity).updateWeiboCache(weibos);
			UserBiz.clearMessageCount(BaseMessage.Type.HOMEWORK, orgId);
			break;
		case 4:
			WeiboActivitySqlHelper.getInstance(activity).updateWeiboCache(weibos);
			UserBiz.clearMessageCount(BaseMessage.Type.ACTIVITY, orgId);
			break;
		default:
			WeiboInformationSqlHelper.getInstance(activity).updateWeiboCache(weibos);
			break;
		}
		return weibos;
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		int size = listData.size();
		// 以最后一条的 collectId 翻页；列表为空时不请求
		return size > 0 ? WeiboBiz.retrieveWeibos(((Weibo) listData.get(size - 1)).getCollectId(),
				AppLocalCache.getCurrentCategoryId()) : new ArrayList<BaseModel>();
	}

	/**
	 * Cancels the current refresh task, if one exists.
	 */
	public void cancelRefreshTask() {
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}
	}

	public void setWeiboType(String weiboType) {
		this.weiboType = weiboType;
	}
}
