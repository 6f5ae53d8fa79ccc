/*
 * Loads a weibo's comments in pages through WeiboWeb.retrieveComments and hands each page to
 * XXListView.addPage. The first page is requested with 0 as the cursor. After every added page,
 * onPageAdded stores the id of the list's last comment in max_id, which the next footer load
 * sends. parseComments turns replies into Comment models, and a JSON error surfaces as
 * ZYException, so the load task reports a failure.
 */
package cn.evmeza.ui.home.action;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.api.web.WeiboWeb;
import cn.evmeza.model.Comment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微博详情的评论列表（StatusesApi/comments），用最后一条评论的 id 作为 max_id 翻页。
 */
public class WeiboCommentListView extends WeiboActionContentListView {
	/**
	 * A page shorter than this ends paging.
	 */
	private static final int PAGE_SIZE = 10;
	/** 下一页从这条评论之后开始 */
	private int max_id;

	public WeiboCommentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 不满一页说明没有更多了；同一页重复返回时不追加（见 XXListView.addPage） */
	@Override
	protected void onRefreshSuccess(int type, List<BaseModel> result) {
		addPage(type, result, PAGE_SIZE);
	}

	@Override
	protected boolean isSameItem(BaseModel listItem, BaseModel resultItem) {
		// Comments are compared by id, so a footer page whose last comment matches the list's last
		// one counts as already added.
		return ((Comment) listItem).getCommentId() == ((Comment) resultItem).getCommentId();
	}

	@Override
	protected void onPageAdded(int type, List<BaseModel> result, boolean repeated) {
		// addPage calls this only with a non-empty result, so the list is never empty here. After
		// a repeated page, the cursor stays on the same last comment.
		max_id = ((Comment) listData.get(listData.size() - 1)).getCommentId();
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		// A cursor of 0 requests the first page.
		return parseComments(WeiboWeb.retrieveComments(weibo.getWeiboId(), 0));
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		return parseComments(WeiboWeb.retrieveComments(weibo.getWeiboId(), max_id));
	}

	/** 回复可以是评论数组，也可以是带 comments 数组的对象；空串或 "null" 为空列表 */
	private static List<BaseModel> parseComments(String result) throws ZYException {
		// Every early return hands back this empty list. For a first page, that makes XXListView
		// clear the rows and show the empty view.
		List<BaseModel> comments = new ArrayList<BaseModel>();
		if (result == null) {
			return comments;
		}
		String text = result.trim();
		if (text.length() == 0 || "null".equals(text) || "\"\"".equals(text)) {
			return comments;
		}
		try {
			JSONArray ja;
			// A leading bracket means a bare array. Any other text is read as an object, and an
			// object without a comments array yields no rows.
			if (text.startsWith("[")) {
				ja = new JSONArray(text);
			} else {
				JSONObject jo = new JSONObject(text);
				ja = jo.optJSONArray("comments");
				if (ja == null) {
					return comments;
				}
			}
			for (int i = 0; i < ja.length(); i++) {
				comments.add(new Comment(ja.getJSONObject(i)));
			}
		} catch (JSONException e) {
			throw new ZYException();
		}
		return comments;
	}

	@Override
	protected View genEmptyView() {
		return new WeiboDetailEmptyView(context, R.string.never_comment, R.drawable.weibo_detail_icon_empty_comment);
	}
}
