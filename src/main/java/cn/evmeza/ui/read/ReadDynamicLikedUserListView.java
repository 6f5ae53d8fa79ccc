/*
 * Paged list of the users who liked one reading post. It loads ten users per request by post id,
 * and uses the id of the last loaded user as the cursor for the next page.
 */
package cn.evmeza.ui.read;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.api.biz.ReadBiz;
import cn.evmeza.model.WeiboLikedUser;
import cn.evmeza.ui.home.action.WeiboActionContentListView;
import cn.evmeza.ui.home.action.WeiboDetailEmptyView;

import java.util.List;

public class ReadDynamicLikedUserListView extends WeiboActionContentListView {

	/**
	 * 用于数据加载的since_id与max_id
	 */
	private int max_id;
	/**
	 * since_id is only stored here. The detail screen resets both ids to 0 before a reload.
	 */
	private int since_id;

	public ReadDynamicLikedUserListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onRefreshSuccess(int type, List<BaseModel> result) {
		// An empty or null result changes neither the list nor the footer state, even on a fresh
		// load.
		if (result == null || result.size() == 0) {
			Log.e("======= GROWUPLISTVIEW =======", "数据源出问题！！！");
		} else {
			// The empty view is created once, on the first non-empty result.
			if (getEmptyView() == null) {
				View emptyView = genEmptyView();
				if (emptyView != null) {
					setEmptyView(emptyView);
				}
			}
			// Type REFRESH_NEW replaces the list. Type REFRESH_FOOTER appends unless its last id equals the current
			// last id, and max_id then tracks the last id in the list.
			if (type == REFRESH_NEW) {
				listData.clear();
				listData.addAll(result);
				setMax_id(((WeiboLikedUser) listData.get(listData.size() - 1))
						.getId());
			} else if (type == REFRESH_FOOTER) {
				if (((WeiboLikedUser) listData.get(listData.size() - 1))
						.getId() == ((WeiboLikedUser) result.get(result.size() - 1)).getId()) {
					// 数据重复！
					Log.e("======= RDLU =======", "数据重复！！！！！！");
				} else {
					listData.addAll(result);
				}
				setMax_id(((WeiboLikedUser) listData.get(listData.size() - 1))
						.getId());
			}

			// Ten is the page size. A shorter page means there is no more data, so loading at the
			// bottom is turned off. For example, 7 results hide the footer, while 10 keep it
			// enabled.
			if (result.size() < 10) {
				refreshFooterEnabled = false;
				footerViewHintText.setVisibility(View.GONE);
			} else {
				refreshFooterEnabled = true;
				footerViewHintText.setVisibility(View.VISIBLE);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		// Cursor 0 asks for the first page.
		return ReadBiz.GetLikes(readDynamic.getId(), 0, 10);
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		// max_id holds the id of the last user in the list, as set in onRefreshSuccess.
		return ReadBiz.GetLikes(readDynamic.getId(), max_id, 10);
	}

	@Override
	protected View genEmptyView() {
		return new WeiboDetailEmptyView(context, R.string.never_like,
				R.drawable.weibo_detail_icon_empty_like);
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
