/*
 * Message model that serves both as the parsed count of new items from polling and as a cached row
 * of the message page. It is filled from JSON, through Gson field names, or from a Parcel.
 * toJsonString writes the same keys back, so a stored row round-trips through the JSON
 * constructor. DataType reuses Type's values for the shared kinds and adds four more, so a single
 * integer space covers both.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一类新消息的条数（轮询结果），也是 t_base_message 的一行（消息页的学校新闻、通知、活动）。
 */
public class BaseMessage extends BaseModel implements Parcelable {

	/** 服务器新消息的数据类型（data_type） */
	public static final class DataType {
		/**
		 * The shared kinds are aliases of Type, so a data_type of 5 means a notice in both sets of
		 * constants.
		 */
		public static final int NOTICE = Type.NOTICE;
		public static final int ACTIVITY = Type.ACTIVITY;
		public static final int HOMEWORK = Type.HOMEWORK;
		public static final int GROWUP = Type.GROWUP;
		// 秀教育的四个栏目：行为习惯、性格塑造、学习方法、心理健康
		public static final int SHOWEDU_BEHAVIOUR_HABIT = 9;
		public static final int SHOWEDU_CHARACTER_SHAPING = 10;
		public static final int SHOWEDU_LEARNING_METHOD = 11;
		public static final int SHOWEDU_MENTAL_HEALTH = 12;
	}

	/** t_base_message 的 type 列，也是清除未读数时发送的类型 */
	public static final class Type {
		public static final int SCHOOLMSG = 4;
		public static final int NOTICE = 5;
		public static final int ACTIVITY = 6;
		public static final int HOMEWORK = 7;
		public static final int GROWUP = 8;
	}

	/** 消息页中的排序级别 */
	public static final class Level {
		public static final int SCHOOLMSG_LEVEL = 1;
		public static final int NOTICE_LEVEL = 2;
		public static final int ACTIVITY_LEVEL = 3;
	}

	/**
	 * SerializedName gives Gson the same keys that the JSON constructor reads and toJsonString
	 * writes.
	 */
	@SerializedName("id")
	private int id;
	@SerializedName("uid")
	private int uid;
	@SerializedName("org_id")
	private int orgId;
	@SerializedName("topic")
	private String topic;
	@SerializedName("face")
	private String face;
	@SerializedName("content")
	private String content;
	@SerializedName("ctime")
	private int ctime;
	@SerializedName("type")
	private int type;
	@SerializedName("data_type")
	private int dataType;
	@SerializedName("unread_count")
	private int unreadCount;
	@SerializedName("level")
	private int level;

	public BaseMessage() {
	}

	/**
	 * 所有键都可缺省，缺省为 0 或 null。
	 */
	public BaseMessage(JSONObject json) throws JSONException {
		// optInt returns 0 both for a missing key and for text that is not a number.
		id = json.optInt("id");
		uid = json.optInt("uid");
		orgId = json.optInt("org_id");
		topic = User.optString(json, "topic");
		face = User.optString(json, "face");
		content = User.optString(json, "content");
		ctime = json.optInt("ctime");
		type = json.optInt("type");
		dataType = json.optInt("data_type");
		unreadCount = json.optInt("unread_count");
		level = json.optInt("level");
	}

	/** 写入 message_json 列，键与构造函数相同 */
	public String toJsonString() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("uid", uid);
			json.put("org_id", orgId);
			// putOpt skips null values, so a null topic, face or content is left out and reads
			// back as absent.
			json.putOpt("topic", topic);
			json.putOpt("face", face);
			json.putOpt("content", content);
			json.put("ctime", ctime);
			json.put("type", type);
			json.put("data_type", dataType);
			json.put("unread_count", unreadCount);
			json.put("level", level);
		} catch (JSONException e) {
			// 键都不为 null，不会发生
		}
		return json.toString();
	}

	public int getOrgId() {
		return orgId;
	}

	public int getDataType() {
		return dataType;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<BaseMessage> CREATOR = new Parcelable.Creator<BaseMessage>() {
		@Override
		public BaseMessage createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, BaseMessage.class);
		}

		@Override
		public BaseMessage[] newArray(int size) {
			return new BaseMessage[size];
		}
	};
}
