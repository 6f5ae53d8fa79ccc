/*
 * Base for the adapters below a detail page; it holds the item the list belongs to and a callback
 * for count changes. The owner constructs the adapter and then calls setWeibo, setReadDynamic or
 * setHabitDynamic. Subclasses such as WeiboCommentAdapter test readDynamic first, then
 * habitDynamic, then weibo, so when more than one is set the earlier one in that order wins. After
 * a change such as deleting a comment, a subclass calls notifyActionCountChanged.
 */
package cn.evmeza.ui.home.action;

import android.content.Context;

import cn.allrun.model.BaseModel;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.model.HabitDynamic;
import cn.evmeza.model.ReadDynamic;
import cn.evmeza.model.Weibo;

import java.util.List;

/**
 * 详情页下方（评论、赞、转发）列表的 adapter 基类，记住所属的微博/读书动态/习惯动态
 */
public abstract class WeiboActionContentAdapter extends ZYAdapter {

	/**
	 * 列表里的操作改变了计数（如删除一条评论）时通知详情页
	 */
	public interface WeiboActionCountChangedListener {
		void onActionCountChanged();
	}

	protected Weibo weibo;
	protected ReadDynamic readDynamic;
	protected HabitDynamic habitDynamic;
	protected WeiboActionCountChangedListener weiboActionCountChangedListener;

	public WeiboActionContentAdapter(List<BaseModel> baseModels, Context context) {
		super(baseModels, context);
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

	public void setWeiboActionCountChangedListener(WeiboActionCountChangedListener listener) {
		this.weiboActionCountChangedListener = listener;
	}

	/**
	 * Does nothing when no listener was registered, so subclasses can call it unconditionally.
	 */
	protected void notifyActionCountChanged() {
		if (weiboActionCountChangedListener != null) {
			weiboActionCountChangedListener.onActionCountChanged();
		}
	}
}
