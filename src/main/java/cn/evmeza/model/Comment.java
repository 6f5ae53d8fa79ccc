/*
 * Parses a comment from JSON, optionally together with the weibo it belongs to. It also stands for
 * a comment built locally that is still being sent, marked by a negative cacheId. equals and
 * hashCode let such a comment match its counterpart by either id. A failed required read is
 * recorded by the debug utility before the exception is rethrown, and Parcel support comes from
 * QuickSetParcelableUtil.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.util.BuildModelDebugUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论（微博、成长动态、读书吧、习惯动态共用）。
 * 键：comment_id（没有时用 id，必需）、content、uid、uname、face、timestamp、reply_comment_id，可选的 weibo（被评论的微博）。
 */
public class Comment extends BaseModel implements Parcelable {

	/**
	 * 评论类型：ordinal() 作为 transpond 参数发给服务器，顺序不可改
	 */
	public static enum CommentType {
		COMMENT_ONLY, TRANSPOND_WEIBO
	}

	private int cacheId; // 缓存中的id（发送中为负数）
	private int commentId; // 评论id
	private String content; // 评论内容
	private int replyCommentId; // 回复的评论id
	/**
	 * Defaults to COMMENT_ONLY and is never read from JSON; it changes only through setType.
	 */
	private CommentType type = CommentType.COMMENT_ONLY;
	private Weibo weibo; // 被评论的微博
	private int timestamp; // 时间戳（秒）
	private int uid; // 评论者id
	private String uname; // 评论者名字
	private String userface; // 评论者头像

	public Comment() {
	}

	public Comment(JSONObject jo) throws JSONException {
		try {
			// Prefers comment_id and falls back to id. getInt throws when the chosen key cannot be
			// read as an int, including when neither key exists.
			commentId = jo.has("comment_id") ? jo.getInt("comment_id") : jo.getInt("id");
			content = AttachPic.optString(jo, "content");
			uid = jo.optInt("uid");
			uname = AttachPic.optString(jo, "uname");
			userface = AttachPic.optString(jo, "face");
			timestamp = jo.optInt("timestamp");
			replyCommentId = jo.optInt("reply_comment_id");
			// The weibo is built only when the value is a JSON object, so a missing weibo, or one
			// that is not an object, leaves the field null.
			if (jo.optJSONObject("weibo") != null) {
				weibo = new Weibo(jo.getJSONObject("weibo"));
			}
		} catch (JSONException e) {
			BuildModelDebugUtil.Debug(this.getClass(), jo, e);
			throw e;
		}
	}

	public void setCacheId(int cacheId) {
		this.cacheId = cacheId;
	}

	public int getCommentId() {
		return commentId;
	}

	public void setCommentId(int commentId) {
		this.commentId = commentId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getReplyCommentId() {
		return replyCommentId;
	}

	public void setReplyCommentId(int replyCommentId) {
		this.replyCommentId = replyCommentId;
	}

	public CommentType getType() {
		return type;
	}

	public void setType(CommentType type) {
		this.type = type;
	}

	public Weibo getWeibo() {
		return weibo;
	}

	public void setWeibo(Weibo weibo) {
		this.weibo = weibo;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getUserface() {
		return userface;
	}

	public void setUserface(String userface) {
		this.userface = userface;
	}

	/**
	 * commentId 相同即相等；缓存中的评论（cacheId 小于0）按 cacheId 比较
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Comment)) {
			return false;
		}
		Comment c = (Comment) o;
		if (commentId == c.commentId) {
			return true;
		}
		// Example: a pending comment with cacheId -2 and commentId 0 equals another with cacheId
		// -2 and commentId 7. Their comment ids differ, but the cache ids match and are negative.
		return c.cacheId < 0 && cacheId == c.cacheId;
	}

	@Override
	public int hashCode() {
		// A constant keeps hash codes consistent with equals, which can match two comments through
		// cacheId alone even when their commentId values differ.
		return 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		@Override
		public Comment createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, Comment.class);
		}

		@Override
		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};
}
