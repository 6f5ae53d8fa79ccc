/*
 * Result of a repost that may also carry a comment. It holds the new Weibo and the Comment, each
 * built from its own JSON object when present.
 */
package cn.evmeza.model;

import cn.allrun.model.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转发（可同时评论）的结果：新的转发微博，以及同时发出的评论（没有评论时为 null）。
 */
public class CTResult extends BaseModel {

	private Weibo weibo; // 转发生成的微博
	private Comment comment; // 同时发出的评论

	public CTResult(Weibo weibo, Comment comment) {
		this.weibo = weibo;
		this.comment = comment;
	}

	/**
	 * 键：weibo（对象，可缺）、comment（对象，可缺）
	 */
	public CTResult(JSONObject jo) throws JSONException {
		// optJSONObject returns null for a missing key or a non-object value, so either field may
		// stay null, and callers must check the getters.
		if (jo.optJSONObject("weibo") != null) {
			weibo = new Weibo(jo.getJSONObject("weibo"));
		}
		if (jo.optJSONObject("comment") != null) {
			comment = new Comment(jo.getJSONObject("comment"));
		}
	}

	public Weibo getWeibo() {
		return weibo;
	}

	public Comment getComment() {
		return comment;
	}
}
