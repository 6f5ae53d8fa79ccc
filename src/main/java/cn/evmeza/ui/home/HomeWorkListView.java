/*
 * Pull-to-refresh list of homework posts, always category 3, built on BaseListView. A header
 * refresh downloads the first page, replaces the local homework cache and clears the homework
 * unread count for the default organization. A footer refresh pages backwards from the last loaded
 * item's collect id. A successful refresh of operation type 1 makes the message poll thread run at
 * once.
 */
package cn.evmeza.ui.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import cn.allrun.android.utils.DensityUtil;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.UserBiz;
import cn.evmeza.api.biz.WeiboBiz;
import cn.evmeza.local.data.WeiboHomeworkSqlHelper;
import cn.evmeza.model.BaseMessage;
import cn.evmeza.model.Weibo;
import cn.evmeza.poll.MessageCountPollThread;
import cn.evmeza.ui.listview.BaseListView;

import java.util.ArrayList;
import java.util.List;

public class HomeWorkListView extends BaseListView {


  private String weiboType;

  public HomeWorkListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Rows get a transparent divider, so no visible line separates them.
    Drawable divider = context.getResources().getDrawable(R.drawable.transparent_image);
    this.setDivider(divider);
  }

  @Override
  protected void onRefreshSucceed(
          List<BaseModel> baseModels, int operateType) {
    super.onRefreshSucceed(baseModels, operateType);
    // After a successful refresh of operation type 1, the shared poll thread is asked to run at
    // once instead of waiting for its next cycle.
    if (operateType == 1) {
      MessageCountPollThread poll = MessageCountPollThread.getInstance(activity,
              30000);
      poll.executeImmediately();
    }
  }

  @Override
  protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
    int localSize = 0;
    if (listData != null) {
      localSize = listData.size();
    }

    int orgId = App.getCurrentUser().getDefaultOrgId();
    int cateId = 3;
    List<BaseModel> weibos = WeiboBiz.retrieveWeibos(0, cateId);
    WeiboHomeworkSqlHelper.getInstance(activity).updateWeiboCache(weibos);

    UserBiz.clearMessageCount(BaseMessage.Type.HOMEWORK, orgId);
    return weibos;
  }

  @Override
  protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
    // Every item in listData is cast to Weibo. An empty list returns an empty result without
    // calling the server.
    int size = listData.size();
    return size > 0 ? WeiboBiz.retrieveWeibos(((Weibo) listData.get(size - 1)).getCollectId(), 3) : new ArrayList<BaseModel>();
  }

  public void cancelRefreshTask() {
    if (refreshTask != null) {
      // Cancels with interruption allowed; a null task means no refresh has started.
      refreshTask.cancel(true);
    }
  }

  public String getWeiboType() {
    return weiboType;
  }

  public void setWeiboType(String weiboType) {
    this.weiboType = weiboType;
  }

  public void resetThisHeader(boolean ifUpdate) {
    mScrollBack = 0;
    // Scrolls from a 52 px value converted to dp back to 0 over 400 ms, with the scroll-back state
    // reset first.
    mScroller.startScroll(0, DensityUtil.px2dip(activity, 52), 0, 0 - DensityUtil.px2dip(activity, 52), 400);
  }
}
