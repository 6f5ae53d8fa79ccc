/*
 * Growth record model parsed from server JSON or rebuilt from a Parcel, with its image attachments
 * collected from type_data. The constructor takes care_id, or falls back to id, and leaves string
 * fields empty or null when keys are missing. Only image items are kept. On a parse error the JSON
 * is handed to BuildModelDebugUtil.Debug and the exception is rethrown. clone gives each copy its
 * own picture list, so editing one copy's list leaves the other untouched.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.util.BuildModelDebugUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条成长记录（萌态）。
 * 键：care_id（没有时用 id）、content、ctime（日期文字，同一天的记录 ctime 相同）、timestamp（秒）、
 * growup_type（"parent"/"teacher"）、is_empty（1 表示当天没有记录的占位）、uid、uname、face、receiver（学生id）、
 * type_data（附件数组，取 type 为 "image" 的项）。都可缺省。
 */
public class Care extends BaseModel implements Parcelable, Cloneable {

	/**
	 * Never filled from JSON; only setCacheId sets it.
	 */
	private int cacheId; // 缓存id（发送中为负数）
	private int careId; // 成长记录id
	private String content = "";
	private String ctime = "";
	private int timestamp;
	private String growupType; // parent / teacher
	private int isEmpty; // 1：占位
	private int uid;
	private String username;
	private String userface;
	private int receiver; // 学生id
	/**
	 * Starts empty, so getAttachPics is non-null for parsed and default objects, though
	 * setAttachPics can replace it with null.
	 */
	private ArrayList<AttachPic> attachPics = new ArrayList<AttachPic>();

	public Care() {
	}

	public Care(JSONObject jo) throws JSONException {
		try {
			// When care_id is present it is used even if it is 0; id is read only when care_id is
			// absent.
			careId = jo.has("care_id") ? jo.optInt("care_id") : jo.optInt("id");
			content = jo.optString("content", "");
			ctime = jo.optString("ctime", "");
			timestamp = jo.optInt("timestamp");
			growupType = AttachPic.optString(jo, "growup_type");
			isEmpty = jo.optInt("is_empty");
			uid = jo.optInt("uid");
			username = AttachPic.optString(jo, "uname");
			userface = AttachPic.optString(jo, "face");
			receiver = jo.optInt("receiver");
			// A type_data array arrives here as text, because optString returns the JSON text of
			// any value.
			String typeData = jo.optString("type_data", "");
			// "null"、"false" 或空表示没有附件
			if (typeData.length() > 0 && !typeData.equals("null") && !typeData.equals("false")) {
				// Anything else must be a JSON array of objects, or JSONException fails the whole
				// record. An empty array adds no pictures.
				JSONArray ja = new JSONArray(typeData);
				for (int i = 0; i < ja.length(); i++) {
					JSONObject item = ja.getJSONObject(i);
					// Items without a type, or with another type such as file, are skipped.
					// BookInfo's cover differs here, since it accepts untyped items.
					if ("image".equals(item.optString("type"))) {
						attachPics.add(new AttachPic(item));
					}
				}
			}
		} catch (JSONException e) {
			BuildModelDebugUtil.Debug(this.getClass(), jo, e);
			throw e;
		}
	}

	public void setCacheId(int cacheId) {
		this.cacheId = cacheId;
	}

	public int getCareId() {
		return careId;
	}

	public void setCareId(int careId) {
		this.careId = careId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCtime() {
		return ctime;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public String getGrowupType() {
		return growupType;
	}

	public void setGrowupType(String growupType) {
		this.growupType = growupType;
	}

	public int getIsEmpty() {
		return isEmpty;
	}

	public void setIsEmpty(int isEmpty) {
		this.isEmpty = isEmpty;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setUserface(String userface) {
		this.userface = userface;
	}

	public void setReceiver(int receiver) {
		this.receiver = receiver;
	}

	public ArrayList<AttachPic> getAttachPics() {
		return attachPics;
	}

	public void setAttachPics(ArrayList<AttachPic> attachPics) {
		this.attachPics = attachPics;
	}

	/**
	 * 浅拷贝，图片列表另建一份
	 */
	@Override
	public Care clone() {
		try {
			Care c = (Care) super.clone();
			if (attachPics != null) {
				// The new list holds the same AttachPic objects, so changing a picture's URLs
				// still shows in both copies.
				c.attachPics = new ArrayList<AttachPic>(attachPics);
			}
			return c;
		} catch (CloneNotSupportedException e) {
			// Care implements Cloneable, so super.clone cannot throw here; the AssertionError only
			// marks that case.
			throw new AssertionError(e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<Care> CREATOR = new Parcelable.Creator<Care>() {
		@Override
		public Care createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, Care.class);
		}

		@Override
		public Care[] newArray(int size) {
			return new Care[size];
		}
	};
}
