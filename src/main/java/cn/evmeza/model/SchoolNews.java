/*
 * Parses one school news item from JSON. Only id is mandatory, and subject and content default to
 * an empty string rather than null. A parsing failure is logged with the JSON and rethrown, so the
 * caller decides whether to drop the item.
 */
package cn.evmeza.model;

import cn.allrun.model.BaseModel;
import cn.evmeza.util.BuildModelDebugUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 校园新闻（专题）列表中的一项。
 * 键：id（必需）、subject（标题）、content、timestamp（秒）、url（阅读地址）。
 */
public class SchoolNews extends BaseModel {

	private int id;
	private String subject;
	private String content;
	private int timestamp;
	private String url;

	public SchoolNews(JSONObject jo) throws JSONException {
		try {
			id = jo.getInt("id");
			subject = jo.optString("subject", "");
			content = jo.optString("content", "");
			timestamp = jo.optInt("timestamp");
			url = AttachPic.optString(jo, "url");
		} catch (JSONException e) {
			BuildModelDebugUtil.Debug(this.getClass(), jo, e);
			throw e;
		}
	}

	public int getId() {
		return id;
	}

	public String getSubject() {
		return subject;
	}

	public String getContent() {
		return content;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public String getUrl() {
		return url;
	}
}
