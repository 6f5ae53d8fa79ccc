/*
 * Shows the users who liked one habit dynamic, loading them in pages of ten through
 * GoodHabitBiz.GetLikes. The first load uses cursor 0. Each footer load passes max_id, which
 * onRefreshSuccess sets to the id of the last item in the list after every non-empty load, so a
 * footer load relies on an earlier success having run. A page shorter than ten turns off further
 * footer loads.
 */
package cn.evmeza.ui.goodhabit;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.api.biz.GoodHabitBiz;
import cn.evmeza.model.WeiboLikedUser;
import cn.evmeza.ui.home.action.WeiboActionContentListView;
import cn.evmeza.ui.home.action.WeiboDetailEmptyView;

import java.util.List;

public class GoodHabitDynamicLikedUserListView extends WeiboActionContentListView {

	private int since_id;
	private int max_id;

	public GoodHabitDynamicLikedUserListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onRefreshSuccess(int operateType, List<BaseModel> result) {
		// An empty or null result returns here, so the list, the cursor and the footer state all
		// keep their previous values.
		if (null == result || 0 == result.size()) {
			Log.e("======= HABITLISTVIWE =======", "数据源出问题！！！");
			return;
		}
		if (this.getEmptyView() == null) {
			View emptyView = genEmptyView();
			if (null != emptyView) {
				this.setEmptyView(emptyView);
			}
		}
		// REFRESH_NEW replaces the whole list with the result, and REFRESH_FOOTER appends it.
		if (operateType == REFRESH_NEW) {
			listData.clear();
			listData.addAll(result);
			setMax_id(((WeiboLikedUser) listData.get(listData.size() - 1)).getId());
		} else if (operateType == REFRESH_FOOTER) {
			// If the page's last id equals the list's last id, the same page came back again and
			// is not appended. For example, a list ending at id 57 and a result ending at 57 adds
			// nothing.
			if (((WeiboLikedUser) listData.get(listData.size() - 1)).getId() == ((WeiboLikedUser) result.get(result.size() - 1)).getId()) {
				Log.e("======= HABITLISTVIWE =======", "数据重复！！！！！！");
			} else {
				listData.addAll(result);
			}
			setMax_id(((WeiboLikedUser) listData.get(listData.size() - 1)).getId());
		}

		// Fewer than ten items marks the last page. For example, 7 results disable footer loading
		// and hide the hint, while exactly 10 keep it on.
		if (result.size() < 10) {
			refreshFooterEnabled = false;
			footerViewHintText.setVisibility(View.GONE);
		} else {
			refreshFooterEnabled = true;
			footerViewHintText.setVisibility(View.VISIBLE);
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		// The first page always starts from cursor 0 and asks for 10 items, matching the size
		// check in onRefreshSuccess.
		return GoodHabitBiz.GetLikes(habitDynamic.getId(), 0, 10);
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {

		return  GoodHabitBiz.GetLikes(habitDynamic.getId(), max_id, 10);
	}

	@Override
	protected View genEmptyView() {
		return new WeiboDetailEmptyView(context, R.string.never_like, R.drawable.weibo_detail_icon_empty_like);
	}

	public int getSince_id() {
		return since_id;
	}

	public void setSince_id(int since_id) {
		this.since_id = since_id;
	}

	public int getMax_id() {
		return max_id;
	}

	public void setMax_id(int max_id) {
		this.max_id = max_id;
	}

}
