/*
 * Loads a weibo's likers in pages of PAGE_SIZE through WeiboWeb.getWeiboLikePersons and feeds them
 * to XXListView.addPage. The first page uses 0 as the cursor. Each added page leaves the id of the
 * list's last liker in max_id for the next footer load. Gson turns the JSON array into
 * WeiboLikedUser models.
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
import cn.evmeza.model.WeiboLikedUser;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 微博详情的赞列表（StatusesApi/weibo_like_person），每页 10 个，用最后一个的 id 作为 max_id 翻页。
 */
public class WeiboLikedUserListView extends WeiboActionContentListView {
	/**
	 * Sent with the request and also passed to addPage, so a reply with fewer rows than requested
	 * ends paging.
	 */
	private static final int PAGE_SIZE = 10;
	private int max_id;

	public WeiboLikedUserListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onRefreshSuccess(int type, List<BaseModel> result) {
		addPage(type, result, PAGE_SIZE);
	}

	@Override
	protected boolean isSameItem(BaseModel listItem, BaseModel resultItem) {
		// Compares getId, the same value used as the cursor, so a repeated footer page is not
		// appended twice.
		return ((WeiboLikedUser) listItem).getId() == ((WeiboLikedUser) resultItem).getId();
	}

	@Override
	protected void onPageAdded(int type, List<BaseModel> result, boolean repeated) {
		// Reached only with a non-empty result, so the list holds at least one liker.
		max_id = ((WeiboLikedUser) listData.get(listData.size() - 1)).getId();
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		return getLikes(0);
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		return getLikes(max_id);
	}

	private List<BaseModel> getLikes(int maxId) throws BizFailure, ZYException {
		// WeiboWeb.getWeiboLikePersons 把第一个参数作为 "id"、第二个作为 "max_id" 发出，
		// 所以这里先传微博 id，再传 max_id。
		JsonElement element = WeiboWeb.getWeiboLikePersons(weibo.getWeiboId(), maxId, PAGE_SIZE);
		List<BaseModel> userList = new ArrayList<BaseModel>();
		// A null reply, or anything other than a JSON array, yields no rows instead of a parse
		// error.
		if (element == null || !element.isJsonArray()) {
			return userList;
		}
		// The anonymous TypeToken subclass keeps the generic element type for Gson. A null from
		// fromJson is treated as no rows.
		List<WeiboLikedUser> users = new Gson().fromJson(element, new TypeToken<List<WeiboLikedUser>>() {
		}.getType());
		if (users != null) {
			userList.addAll(users);
		}
		return userList;
	}

	@Override
	protected View genEmptyView() {
		return new WeiboDetailEmptyView(context, R.string.never_like, R.drawable.weibo_detail_icon_empty_like);
	}
}
