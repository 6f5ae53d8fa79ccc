/*
 * Holds the owning item for a detail-page list built on XXListView. The page calls one setter
 * before refreshNew, and subclasses read that field in their background loads.
 */
package cn.evmeza.ui.home.action;

import android.content.Context;
import android.util.AttributeSet;

import cn.evmeza.model.CareDynamicInfo;
import cn.evmeza.model.HabitDynamic;
import cn.evmeza.model.ReadDynamic;
import cn.evmeza.model.Weibo;

/**
 * 详情页“评论 / 赞”列表的基类：保存所属的微博、读书动态、习惯动态或成长动态，
 * 子类据此加载第一页和下一页（见 XXListView）。
 */
public abstract class WeiboActionContentListView extends XXListView {
	/**
	 * WeiboCommentListView and WeiboLikedUserListView dereference weibo in doRefreshNew and
	 * doRefreshFooter, so it must be set before the first refreshNew.
	 */
	protected Weibo weibo;
	protected ReadDynamic readDynamic;
	protected HabitDynamic habitDynamic;
	protected CareDynamicInfo careDynamicInfo;

	public WeiboActionContentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setWeibo(Weibo weibo) {
		this.weibo = weibo;
	}

	public void setReadDynamic(ReadDynamic readDynamic) {
		this.readDynamic = readDynamic;
	}

	public void setHabitDynamic(HabitDynamic habitDynamic) {
		this.habitDynamic = habitDynamic;
	}

	public void setCareDynamicInfo(CareDynamicInfo careDynamicInfo) {
		this.careDynamicInfo = careDynamicInfo;
	}
}
