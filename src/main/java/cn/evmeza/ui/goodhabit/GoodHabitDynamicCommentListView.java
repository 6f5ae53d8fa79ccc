/*
 * Comment list for one habit check-in, paged by a cursor. doRefreshNew fetches the newest page,
 * doRefreshFooter fetches the page that follows since_id, and getComments turns the JSON array
 * reply into Comment models. After addPage accepts a page, onPageAdded moves the cursors from that
 * page's first and last comments, and isSameItem compares comment ids.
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
import cn.evmeza.api.web.GoodHabitWeb;
import cn.evmeza.model.Comment;
import cn.evmeza.ui.home.action.WeiboActionContentListView;
import cn.evmeza.ui.home.action.WeiboDetailEmptyView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好习惯签到的评论列表，以已显示的最后一条评论 id 作为下一页的游标分页加载
 */
public class GoodHabitDynamicCommentListView extends WeiboActionContentListView {
	/** 每页条数 */
	private static final int PAGE_COUNT = 10;
	/**
	 * 下一页id，最后一条的id
	 */
	private int since_id;
	/**
	 * 最新一条的id
	 */
	private int max_id;

	public GoodHabitDynamicCommentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onRefreshSuccess(int operateType, List<BaseModel> result) {
		// 空结果不改动列表、游标和底部；不满一页视为最后一页，关闭底部加载（见 XXListView.addPage）
		if (!addPage(operateType, result, PAGE_COUNT)) {
			Log.e("======= GHDC =======", "没有评论数据");
		}
	}

	@Override
	protected boolean isSameItem(BaseModel listItem, BaseModel resultItem) {
		// Identity is the comment id alone, so two objects for the same comment count as one item.
		return ((Comment) listItem).getCommentId() == ((Comment) resultItem).getCommentId();
	}

	@Override
	protected void onPageAdded(int operateType, List<BaseModel> result, boolean repeated) {
		if (operateType == REFRESH_FOOTER) {
			// 最后一条相同说明这一页已经加过了
			if (repeated) {
				Log.e("======= GHDC =======", "数据重复！");
			}
			// A footer page ending in comment 41 sets since_id to 41, and the next footer load
			// starts from there.
			setSince_id(((Comment) result.get(result.size() - 1)).getCommentId());
		} else if (operateType == REFRESH_NEW) {
			// 整个列表替换，两个游标都从新的一页取
			setMax_id(((Comment) result.get(0)).getCommentId());
			// For a fresh page with ids 50 down to 41, max_id becomes 50 and since_id becomes 41.
			setSince_id(((Comment) result.get(result.size() - 1)).getCommentId());
		}
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		isRefreshing = true;
		// 0, 0 取最新一页
		return getComments(habitDynamic.getId(), 0, 0);
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		// since_id is passed as getComments' maxId argument, with sinceId set to 0.
		isRefreshing = true;
		// 从已显示的最后一条之后继续
		return getComments(habitDynamic.getId(), 0, since_id);
	}

	/**
	 * 取一页评论（HabitApi/GetComments）
	 */
	private static List<BaseModel> getComments(int detailId, int sinceId, int maxId) throws BizFailure, ZYException {
		String result = GoodHabitWeb.GetComments(detailId, sinceId, maxId, PAGE_COUNT);
		List<BaseModel> comments = new ArrayList<BaseModel>();
		// A missing reply, empty text or the literal "null" gives an empty page instead of a parse
		// error.
		if (result == null || result.length() == 0 || "null".equals(result)) {
			return comments;
		}
		try {
			JSONArray ja = new JSONArray(result);
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				try {
					// A malformed entry is skipped, so 10 entries with one bad entry give 9
					// comments, and addPage then compares that count against PAGE_COUNT.
					comments.add(new Comment(jo));
				} catch (JSONException e) {
					// 跳过解析失败的一条
				}
			}
			return comments;
		} catch (JSONException e) {
			// Only a reply that is not a JSON array fails the whole page.
			throw new ZYException();
		}
	}

	@Override
	protected View genEmptyView() {
		return new WeiboDetailEmptyView(context, R.string.never_comment, R.drawable.weibo_detail_icon_empty_comment);
	}

	public void setSince_id(int since_id) {
		this.since_id = since_id;
	}

	public void setMax_id(int max_id) {
		this.max_id = max_id;
	}
}
