/*
 * Models one private-message conversation. It can be built from server JSON, from a stored string
 * written by toJsonString, from a parcel, or locally for a conversation that does not exist yet.
 * toJsonString writes exactly the keys the JSON constructor reads, including cache_id and the
 * inherited unread count under "new", so its output can be fed back into that constructor.
 * Equality and hashing use groupId only.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.evmeza.util.BuildModelDebugUtil;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私信组（会话），t_pl_group 的一行。未读数在父类 MessageGroup 中（键 "new"）。
 */
public class PLMessage extends MessageGroup {

	@SerializedName("list_id")
	private int groupId;
	// 本地未发送成功前使用的负数缓存 id
	private int cacheId;
	@SerializedName("type")
	private int type;
	@SerializedName("title")
	private String title;
	// 成员 uid，以逗号分隔
	@SerializedName("member_uids")
	private String memberIds;
	@SerializedName("org_id")
	private int orgId;
	@SerializedName("mtime")
	private int mtime;
	@SerializedName("last_message")
	private String lastMessage;

	public PLMessage() {
	}

	/** 新会话：还没有组 id（第一封私信发出后由后台分配） */
	public PLMessage(String memberIds, int orgId, String title) {
		this.memberIds = memberIds;
		this.orgId = orgId;
		this.title = title;
	}

	/**
	 * "list_id" 必须有，其余键缺省为 0 或 null。
	 */
	public PLMessage(JSONObject json) throws JSONException {
		try {
			groupId = json.getInt("list_id");
			cacheId = json.optInt("cache_id");
			type = json.optInt("type");
			title = User.optString(json, "title");
			memberIds = User.optString(json, "member_uids");
			orgId = json.optInt("org_id");
			mtime = json.optInt("mtime");
			lastMessage = User.optString(json, "last_message");
			unreadCount = json.optInt("new");
		} catch (JSONException e) {
			BuildModelDebugUtil.Debug(getClass(), json, e);
			throw e;
		}
	}

	/** 写入 pl_group_json 列，键与构造函数相同 */
	public String toJsonString() {
		JSONObject json = new JSONObject();
		try {
			json.put("list_id", groupId);
			json.put("cache_id", cacheId);
			json.put("type", type);
			json.putOpt("title", title);
			json.putOpt("member_uids", memberIds);
			json.put("org_id", orgId);
			json.put("mtime", mtime);
			json.putOpt("last_message", lastMessage);
			json.put("new", unreadCount);
		} catch (JSONException e) {
			// 键都不为 null，不会发生
		}
		return json.toString();
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getCacheId() {
		return cacheId;
	}

	public void setCacheId(int cacheId) {
		this.cacheId = cacheId;
	}

	public String getTitle() {
		return title;
	}

	public String getMemberIds() {
		return memberIds;
	}

	public int getOrgId() {
		return orgId;
	}

	public int getMtime() {
		return mtime;
	}

	/** 组里新来一条私信 */
	public void setLastMessage(String lastMessage, int mtime) {
		// The preview text and its time are changed together here, so they describe the same
		// message.
		this.lastMessage = lastMessage;
		this.mtime = mtime;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	@Override
	public boolean equals(Object o) {
		// Example: a stored copy and a freshly parsed copy with list_id 7 are equal even if their
		// unread counts differ.
		return (o instanceof PLMessage) && ((PLMessage) o).groupId == groupId;
	}

	@Override
	public int hashCode() {
		return groupId;
	}

	/** QuickSetParcelableUtil 只写本类字段，父类的未读数另写在后面 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
		// The inherited unreadCount goes last, after the helper's fields. createFromParcel reads
		// it at that same position, so anything added to the parcel must be added at the same
		// point on both sides.
		dest.writeInt(unreadCount);
	}

	public static final Parcelable.Creator<PLMessage> CREATOR = new Parcelable.Creator<PLMessage>() {
		@Override
		public PLMessage createFromParcel(Parcel source) {
			PLMessage plMessage = QuickSetParcelableUtil.read(source, PLMessage.class);
			plMessage.unreadCount = source.readInt();
			return plMessage;
		}

		@Override
		public PLMessage[] newArray(int size) {
			return new PLMessage[size];
		}
	};
}
