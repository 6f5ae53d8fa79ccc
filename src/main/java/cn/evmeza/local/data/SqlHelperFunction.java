/*
 * Routes a single Weibo count update to the helper whose table caches that home-page category.
 */
package cn.evmeza.local.data;

import android.content.Context;

import cn.evmeza.model.Weibo;

/**
 * 按首页分类选择对应的微博缓存表
 */
public class SqlHelperFunction {

	/**
	 * 更新某条微博的评论、转发、赞数。categoryId：1 消息、2 通知、3 作业、4 活动；其他值不处理。
	 */
	public static void updateOneWeibo(int categoryId, Weibo weibo, Context context) {
		switch (categoryId) {
		case 1:
			WeiboInformationSqlHelper.getInstance(context).updateOneWeibo(weibo);
			break;
		case 2:
			WeiboNoticeSqlHelper.getInstance(context).updateOneWeibo(weibo);
			break;
		case 3:
			WeiboHomeworkSqlHelper.getInstance(context).updateOneWeibo(weibo);
			break;
		case 4:
			WeiboActivitySqlHelper.getInstance(context).updateOneWeibo(weibo);
			break;
		// Any other category is ignored silently, so the caller gets no sign that nothing was
		// stored.
		default:
			break;
		}
	}
}
