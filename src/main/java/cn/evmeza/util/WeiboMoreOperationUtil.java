/*
 * Builds the more-options dialog for a post and carries out the choice. The menu array depends on
 * three things: whether the post is favorited, whether it belongs to the current user, and whether
 * it is shown in a group. The click handler treats item 0 as the favorite toggle and item 1 as
 * delete, and delete asks for confirmation first. Server calls run on BizDataAsyncTask with the
 * given waiting view. On success the Weibo object is updated in place and the optional listener is
 * told. copyDialog separately copies text to the clipboard.
 */
package cn.evmeza.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.web.FavoriteWeb;
import cn.evmeza.api.web.WeiboWeb;
import cn.evmeza.model.Weibo;

/**
 * 微博的“更多”操作（收藏/取消收藏、删除自己的微博）和长按复制文字。
 */
public class WeiboMoreOperationUtil {

	/** 微博被收藏、取消收藏或删除后回调 */
	public interface onWeiboChangedListener {
		/**
		 * Receives the same Weibo instance that was changed, already updated.
		 */
		void onWeiboChanged(Weibo weibo);
	}

	/** 长按文字时弹出“复制”，选中后复制到剪贴板 */
	public static void copyDialog(final Context context, final String content) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setItems(R.array.copy, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				// Null text is copied as empty, and the clip label is null.
				cm.setPrimaryClip(ClipData.newPlainText(null, content == null ? "" : content));
				App.Logger.t(context, R.string.copy_success);
			}
		});
		b.create().show();
	}

	/**
	 * 菜单第 0 项是收藏或取消收藏，自己的微博还有第 1 项删除。
	 * groupId 不为 -1 时是群组里的微博，用群组的菜单。
	 */
	public static void showMoreOperationDialog(final Activity activity, final WaitingView waitingView,
			final Weibo weibo, final onWeiboChangedListener listener, int groupId) {
		// Ownership compares the post's uid with the signed-in user's id. With no user signed in,
		// the post counts as not owned, so the delete item is left out.
		boolean mine = App.getCurrentUser() != null && weibo.getUid() == App.getCurrentUser().getId();
		// -1 means not in a group; any other value picks the group menus.
		boolean inGroup = groupId != -1;
		int items;
		if (weibo.isFavorited()) {
			if (inGroup) {
				items = mine ? R.array.group_weibo_operation_more_unfav : R.array.group_weibo_operation_more_unfav_no_del;
			} else {
				items = mine ? R.array.weibo_operation_more_unfav : R.array.weibo_operation_more_unfav_no_del;
			}
		} else {
			if (inGroup) {
				items = mine ? R.array.group_weibo_operation_more_fav : R.array.group_weibo_operation_more_fav_no_del;
			} else {
				items = mine ? R.array.weibo_operation_more_fav : R.array.weibo_operation_more_fav_no_del;
			}
		}

		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Indexes other than 0 and 1 do nothing.
				switch (which) {
				case 0:
					favorite(waitingView, weibo, listener);
					break;
				case 1:
					confirmDelete(activity, waitingView, weibo, listener);
					break;
				}
			}
		});
		b.create().show();
	}

	private static void favorite(WaitingView waitingView, final Weibo weibo, final onWeiboChangedListener listener) {
		// The target state is the opposite of the state when the item was chosen. It is captured
		// before the request, so the success handler applies exactly what was sent.
		final boolean favorite = !weibo.isFavorited();
		new BizDataAsyncTask<Void>(waitingView) {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				if (favorite) {
					FavoriteWeb.favorite(weibo.getWeiboId());
				} else {
					FavoriteWeb.unFavorite(weibo.getWeiboId());
				}
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				// Local state changes only after the server call succeeds, so a failure leaves the
				// post as it was.
				weibo.setFavorited(favorite);
				if (listener != null) {
					listener.onWeiboChanged(weibo);
				}
			}
		}.execute();
	}

	private static void confirmDelete(Activity activity, final WaitingView waitingView, final Weibo weibo,
			final onWeiboChangedListener listener) {
		new AlertDialog.Builder(activity)
				.setMessage(R.string.confirm_delete_this_weibo)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						delete(waitingView, weibo, listener);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create().show();
	}

	private static void delete(WaitingView waitingView, final Weibo weibo, final onWeiboChangedListener listener) {
		new BizDataAsyncTask<Boolean>(waitingView) {
			@Override
			protected Boolean doExecute() throws ZYException, BizFailure {
				return WeiboWeb.deleteWeibo(weibo.getWeiboId());
			}

			@Override
			protected void onExecuteSucceeded(Boolean result) {
				// A null or false result counts as failure and leaves the post unchanged.
				if (result != null && result) {
					App.Logger.t(App.getAppContext(), R.string.delete_success);
					// Set before the model goes into the broadcast, so receivers get it with the
					// deleted flag.
					weibo.setDel(true);
					// 广播给列表，列表去掉这条微博
					Intent intent = new Intent("evmeza.action.updated.one.weibo");
					intent.putExtra("model", weibo);
					// Uses the application context, which stays valid even if the activity has
					// finished by the time the task completes.
					App.getAppContext().sendBroadcast(intent);
					if (listener != null) {
						listener.onWeiboChanged(weibo);
					}
				} else {
					App.Logger.t(App.getAppContext(), R.string.delete_failure);
				}
			}
		}.execute();
	}
}
