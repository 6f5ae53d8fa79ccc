/*
 * Models one private message. It can be built from server or push JSON, rebuilt from the string
 * written by toJsonString, created locally while it is being sent, or passed through a parcel.
 * toJsonString writes the keys the JSON constructor reads, but pushed and sendStatus are not among
 * them. A stored letter therefore comes back with the pushed flag the caller passes and sendStatus
 * 0. The picture and voice fields hold either the server's JSON array or a local file path, and
 * getPicUrl and getVoiceUrl turn both forms into a loadable address.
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
 * 一条私信，t_pl 的一行。type：1 普通私信，2 需要重新获取私信组的通知，3 踢人通知。
 */
public class PersonalLetter extends BaseModel implements Parcelable {

	private int id;
	private int listId;
	// 本地缓存 id（发送中为负数）
	private int cacheId;
	private int fromUid;
	private String fromUname;
	private String fromFace;
	private String content;
	private int mtime;
	private int type;
	// 推送来的私信
	private boolean pushed;
	// 图片、语音（服务器返回的地址）
	private String pic;
	private String voice;
	// 发送状态：0 已发送，1 发送中，2 发送失败
	private int sendStatus;

	public PersonalLetter() {
	}

	/**
	 * "list_id" 必须有，其余键缺省为 0 或 null；type 缺省为 1（普通私信）。
	 * pushed 为 true 表示来自 MQTT 推送。
	 */
	public PersonalLetter(JSONObject data, boolean pushed) throws JSONException {
		try {
			listId = data.getInt("list_id");
			id = data.optInt("message_id");
			cacheId = data.optInt("cache_id");
			fromUid = data.optInt("from_uid");
			fromUname = User.optString(data, "from_uname");
			fromFace = User.optString(data, "from_face");
			content = User.optString(data, "content");
			mtime = data.optInt("mtime");
			type = data.optInt("type", 1);
			pic = User.optString(data, "pic");
			voice = User.optString(data, "voice");
			this.pushed = pushed;
		} catch (JSONException e) {
			BuildModelDebugUtil.Debug(getClass(), data, e);
			throw e;
		}
	}

	/** 写入 pl_json 列，键与构造函数相同 */
	public String toJsonString() {
		JSONObject json = new JSONObject();
		try {
			json.put("list_id", listId);
			json.put("message_id", id);
			json.put("cache_id", cacheId);
			json.put("from_uid", fromUid);
			json.putOpt("from_uname", fromUname);
			json.putOpt("from_face", fromFace);
			json.putOpt("content", content);
			json.put("mtime", mtime);
			json.put("type", type);
			json.putOpt("pic", pic);
			json.putOpt("voice", voice);
		} catch (JSONException e) {
			// 键都不为 null，不会发生
		}
		return json.toString();
	}

	/** 本地新写的一条私信（发送中，负数缓存 id） */
	public PersonalLetter(int listId, int cacheId, User from, String content) {
		this.listId = listId;
		this.cacheId = cacheId;
		// from must not be null; only its id and user name are copied, so fromFace stays null for
		// letters written locally.
		this.fromUid = from.getId();
		this.fromUname = from.getUserName();
		this.content = content;
		// mtime is in whole seconds: 12,345 ms since the epoch gives 12.
		this.mtime = (int) (System.currentTimeMillis() / 1000);
		this.type = 1;
		// The letter keeps type 1 and sendStatus 1 until setSendStatus is called.
		this.sendStatus = 1;
	}

	public int getId() {
		return id;
	}

	public int getListId() {
		return listId;
	}

	public int getCacheId() {
		return cacheId;
	}

	public void setCacheId(int cacheId) {
		this.cacheId = cacheId;
	}

	public int getFromUid() {
		return fromUid;
	}

	public void setListId(int listId) {
		this.listId = listId;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	/** 图片地址：发出后是服务器给的 [{"url":..}] 中的 url，发送前是本地文件路径 */
	public String getPicUrl() {
		return attachmentUrl(pic);
	}

	/** 语音地址，同图片 */
	public String getVoiceUrl() {
		return attachmentUrl(voice);
	}

	private static String attachmentUrl(String attachment) {
		// Null or empty attachments give null, so callers can treat a null result as no
		// attachment.
		if (attachment == null || attachment.length() == 0) {
			return null;
		}
		try {
			// Example: [{"url":"u"}] yields u. Any string that is not a JSON array whose first
			// element is an object with a url raises JSONException and falls through to the path
			// handling.
			return new org.json.JSONArray(attachment).getJSONObject(0).getString("url");
		} catch (JSONException e) {
			return attachment.startsWith("/") ? "file://" + attachment : attachment;
		}
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public int getSendStatus() {
		return sendStatus;
	}

	public void setSendStatus(int sendStatus) {
		this.sendStatus = sendStatus;
	}

	public String getFromUname() {
		return fromUname;
	}

	public String getContent() {
		return content;
	}

	public int getMtime() {
		return mtime;
	}

	public int getType() {
		return type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<PersonalLetter> CREATOR = new Parcelable.Creator<PersonalLetter>() {
		@Override
		public PersonalLetter createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, PersonalLetter.class);
		}

		@Override
		public PersonalLetter[] newArray(int size) {
			return new PersonalLetter[size];
		}
	};
}
