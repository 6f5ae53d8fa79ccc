/*
 * Lists the users who liked one care dynamic, fetched from CareBiz.GetLikes in pages of 10. The
 * first page starts from cursor 0. After each successful load, max_id is set to the id of the last
 * user in the list. The next footer load then uses max_id as its cursor. The page size also
 * decides whether footer loading stays enabled.
 */
package cn.evmeza.ui.growup;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.api.biz.CareBiz;
import cn.evmeza.model.WeiboLikedUser;
import cn.evmeza.ui.home.action.WeiboActionContentListView;
import cn.evmeza.ui.home.action.WeiboDetailEmptyView;

import java.util.List;

public class GrowUpDynamicLikedUserListView extends WeiboActionContentListView {
	private int since_id;
	private int max_id;

	public GrowUpDynamicLikedUserListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onRefreshSuccess(int gettype, List<BaseModel> refreshList) {
		// A null or empty result is only logged. The rows, footer state and empty view stay as
		// they were.
		if(refreshList == null || refreshList.size() == 0) {
			Log.e("======= GROWUPLISTVIEW =======", "数据源出问题！！！");
		} else {
			// The empty view is created once, on the first non-empty result, and is reused
			// afterwards.
			if(getEmptyView() == null) {
				View view = genEmptyView();
				if(view != null) {
					setEmptyView(view);
				}
			}

			// REFRESH_NEW replaces the whole list. REFRESH_FOOTER appends a footer page and needs listData to be
			// non-empty.
			if(gettype == REFRESH_NEW) {
				listData.clear();
				listData.addAll(refreshList);
				this.setMax_id(((WeiboLikedUser) listData.get(listData.size() - 1)).getId());
			} else if (gettype == REFRESH_FOOTER) {
				// If the new page ends with the same id as the current last row, the page is taken
				// as one already shown and is not appended.
				if( ((WeiboLikedUser) listData.get(listData.size() - 1)).getId() == ((WeiboLikedUser) refreshList.get(refreshList.size() - 1)).getId() ) {
					Log.e("======= RDLU =======", "数据重复！！！！！！");
				} else {
					listData.addAll(refreshList);
				}
				// max_id is reset to the last row's id whether or not the page was appended.
				this.setMax_id(((WeiboLikedUser) listData.get(listData.size() - 1)).getId());
			}

			// A page shorter than 10 ends paging. For example, 7 rows disables footer loads and
			// hides the hint. Exactly 10 keeps the footer enabled even if nothing follows.
			if(refreshList.size() < 10) {
				refreshFooterEnabled = false;
				footerViewHintText.setVisibility(View.GONE);
			} else {
				refreshFooterEnabled = true;
				footerViewHintText.setVisibility(View.VISIBLE);
			}

			adapter.notifyDataSetChanged();
			return;
		}
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure,
			ZYException {
		// Always the first page: cursor 0, size 10.
		return CareBiz.GetLikes(careDynamicInfo.getId(), 0, 10);
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure,
			ZYException {
		// Continues after the last loaded user's id, 10 more at a time.
		return CareBiz.GetLikes(careDynamicInfo.getId(), max_id, 10);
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
