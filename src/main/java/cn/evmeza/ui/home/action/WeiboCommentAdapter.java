/*
 * Binds comment rows and handles two row actions. A tap opens CreateWeiboAct to reply; a long
 * press on the current user's own comment asks for confirmation and then deletes it in the
 * background. Each row's plain tag holds its Comment, which both listeners read back. The owner
 * type decides the extras, the request code and the delete call, tested in the order readDynamic,
 * habitDynamic, weibo. After a successful delete the row is removed locally, a weibo's comment
 * count is lowered and the count listener fires.
 */
package cn.evmeza.ui.home.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.DatetimeUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.ReadBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.web.GoodHabitWeb;
import cn.evmeza.api.web.WeiboWeb;
import cn.evmeza.model.Comment;
import cn.evmeza.ui.home.CreateWeiboAct;
import cn.evmeza.ui.home.HomeNoticeAdapter;
import cn.evmeza.util.ui.PromptOkCancel;
import cn.evmeza.util.ui.WeiboContentUtil;

import java.util.List;

/**
 * 评论列表：点评论回复，长按自己的评论删除
 */
public class WeiboCommentAdapter extends WeiboActionContentAdapter {
	/**
	 * The keyed tag slot holds the ViewHolder, because setTag(int, Object) needs a resource id as
	 * its key. The plain tag is kept for the Comment.
	 */
	private static final int CONVERT_VIEW_HOLDER_TAG = R.string.app_name;

	public WeiboCommentAdapter(List<BaseModel> baseModels, Context context) {
		super(baseModels, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.comment_list_item, null);
			vh = new ViewHolder(convertView);
			convertView.setTag(CONVERT_VIEW_HOLDER_TAG, vh);
		} else {
			vh = (ViewHolder) convertView.getTag(CONVERT_VIEW_HOLDER_TAG);
		}

		Comment comment = (Comment) baseModelList.get(position);
		// A negative comment id is passed as the sending flag, so a comment not yet saved shows
		// the sending text instead of its time.
		vh.bind(context, comment.getUserface(), comment.getUid(), comment.getUname(), comment.getCommentId() < 0,
				comment.getTimestamp(), comment.getContent());

		convertView.setTag(comment);
		// Both listeners are set on every bind and both return early for ids of zero or less. A
		// recycled row therefore never acts on a comment that is still being sent.
		convertView.setOnClickListener(replyListener);
		convertView.setOnLongClickListener(deleteListener);
		return convertView;
	}

	/**
	 * 回复这条评论
	 */
	View.OnClickListener replyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Comment comment = (Comment) v.getTag();
			// Ids of zero or less, which include comments still being sent, cannot be replied to.
			if (comment.getCommentId() <= 0) {
				return;
			}
			Intent i = new Intent(context, CreateWeiboAct.class);
			i.putExtra("commentId", comment.getCommentId());
			i.putExtra("username", comment.getUname());
			int requestCode;
			if (readDynamic != null) {
				i.putExtra(AppConfig.ActionCode.ACTION_KEY, 100);
				i.putExtra("isReadDynamic", readDynamic);
				requestCode = 100;
			} else if (habitDynamic != null) {
				i.putExtra(AppConfig.ActionCode.ACTION_KEY, 103);
				i.putExtra("isHabitDynamic", habitDynamic);
				requestCode = 103;
			} else if (weibo != null) {
				i.putExtra(AppConfig.ActionCode.ACTION_KEY, 52);
				i.putExtra("data", weibo);
				// In this branch the action code and the request code differ (52 and 11), unlike
				// the other two branches, where both values are equal.
				requestCode = 11;
			} else {
				return;
			}
			// The cast requires the adapter to be built with an Activity context; any other
			// Context throws ClassCastException here. When no owner is set, the method has already
			// returned and nothing starts.
			ActivityUtil.startActivityForResult((Activity) context, i, requestCode);
		}
	};

	/**
	 * 长按自己的评论：确认后删除
	 */
	View.OnLongClickListener deleteListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			final Comment comment = (Comment) v.getTag();
			// Only the current user's own, already saved comments qualify. Returning false
			// otherwise leaves the long press unconsumed and no dialog appears.
			if (comment.getCommentId() <= 0 || App.getCurrentUser() == null
					|| comment.getUid() != App.getCurrentUser().getId()) {
				return false;
			}
			// The delete starts only from onOk; cancelling the dialog changes nothing.
			new PromptOkCancel(context) {
				@Override
				protected void onOk() {
					deleteComment(comment);
				}
			}.show(R.string.prompt, R.string.confirm_delete_this_comment);
			return true;
		}
	};

	/**
	 * doExecute makes the server delete for the owner type, in the same order as the reply branch.
	 * The list and the counts change only in onExecuteSucceeded, so rows are touched only after
	 * the call returns without error.
	 */
	private void deleteComment(final Comment comment) {
		new BizDataAsyncTask<Void>() {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				int uid = App.getCurrentUser().getId();
				if (readDynamic != null) {
					ReadBiz.DeleteReadDynamicComment(comment.getCommentId());
				} else if (habitDynamic != null) {
					GoodHabitWeb.DeleteHabitDynamicComment(comment.getCommentId(), uid);
				} else if (weibo != null) {
					WeiboWeb.deleteComment(App.getCurrentUser().getDefaultOrgId(), comment.getCommentId());
				}
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				// The Comment came from the row's tag and is the list's own instance, so
				// remove(Object) finds it.
				baseModelList.remove(comment);
				notifyDataSetChanged();
				// Only a plain weibo's count is kept here. With the floor at 0, a count of 0 stays
				// 0 instead of going to -1, while a count of 5 becomes 4.
				if (weibo != null && readDynamic == null && habitDynamic == null) {
					weibo.setComment(Math.max(0, weibo.getComment() - 1));
				}
				// Runs after the local update, so the listener sees the new count.
				notifyActionCountChanged();
			}
		}.execute();
	}

	/**
	 * 评论、转发两个列表共用的行：头像、名字、时间、内容
	 */
	static class ViewHolder {
		ImageView ivAvatar;
		TextView tvName;
		TextView tvTime;
		TextView tvContent;

		ViewHolder(View convertView) {
			ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			tvName = (TextView) convertView.findViewById(R.id.tv_name);
			tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			// tv_weibo_content may be absent from a row layout; findViewById then returns null,
			// and bind checks for that.
			tvContent = (TextView) convertView.findViewById(R.id.tv_weibo_content);
		}

		/** 头像点开资料；sending（还在发送）时时间处显示“正在发送” */
		void bind(Context context, String face, int uid, String name, boolean sending, int timestamp, String content) {
			// DatetimeUtil.convertDateTime turns the int timestamp into display text before it is
			// passed on together with the sending flag.
			HomeNoticeAdapter.bindHead(context, ivAvatar, tvName, tvTime, face, uid, name, sending,
					DatetimeUtil.convertDateTime(timestamp));
			if (tvContent != null) {
				WeiboContentUtil.setHomeWorkDetailContent(context, content, tvContent, false);
			}
		}
	}
}
