/*
 * Holds one habit feed post: author, habit, organisation and school details, counters, a like
 * flag, attached images and the client it was posted from. It is built from a JSON object or
 * restored from a Parcel. The JSON constructor treats every key except type_data as optional. It
 * turns the type_data array into AttachPic items, keeping only image entries, and maps the numeric
 * source code onto the From enum through setFrom. getFromString later turns that enum into a
 * display label. Parse errors are logged through BuildModelDebugUtil and rethrown.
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

public class HabitDynamic extends BaseModel implements Parcelable {

	private int id;
	private int uid;
	private int orgid;
	private String content;
	private int insistDays;
	private int createTime;
	private int schoolId;
	private String habitName;
	private String orgName;
	private String typeData;
	private String schoolName;
	private int commont_count;
	private int praise_count;
	private String face;
	private String username;
	private boolean hasLike;
	/**
	 * Both constructors start this as an empty list, so an object built by either one does not
	 * hold null here until setAttachPics changes it.
	 */
	private ArrayList<AttachPic> attachPics;
	/**
	 * Null until setFrom receives a code from 0 to 3.
	 */
	private From from;

	public HabitDynamic() {
		attachPics = new ArrayList<AttachPic>();
	}

	public enum From {
		WEB, IPHONE, ANDROID, PHONE
	}

	public HabitDynamic(JSONObject jsonObject) throws JSONException {
		// Created before parsing so that an absent or skipped type_data still leaves an empty
		// list.
		attachPics = new ArrayList<AttachPic>();
		try {
			if (jsonObject.has("id")) {
				this.setId(jsonObject.getInt("id"));
			}
			if (jsonObject.has("uid")) {
				this.setUid(jsonObject.getInt("uid"));
			}
			if (jsonObject.has("orgid")) {
				this.setOrgid(jsonObject.getInt("orgid"));
			}
			if (jsonObject.has("orgname")) {
				this.setOrgName(jsonObject.getString("orgname"));
			}
			if (jsonObject.has("ctime")) {
				this.setCreateTime(jsonObject.getInt("ctime"));
			}
			if (jsonObject.has("content")) {
				this.setContent(jsonObject.getString("content"));
			}
			if (jsonObject.has("insist_how_day")) {
				this.setInsistDays(jsonObject.getInt("insist_how_day"));
			}
			if (jsonObject.has("habit_name")) {
				this.setHabitName(jsonObject.getString("habit_name"));
			}
			if (jsonObject.has("scho_id")) {
				this.setSchoolId(jsonObject.getInt("scho_id"));
			}
			if (jsonObject.has("source")) {
				this.setFrom(jsonObject.getInt("source"));
			}
			if (jsonObject.has("schoolname")) {
				this.setSchoolName(jsonObject.getString("schoolname"));
			}
			// Unlike the other keys, this one has no has() check, so a post without "type_data"
			// throws JSONException.
			String type_data = jsonObject.getString("type_data");
			// The text values "null" and "false" mean no attachments. Anything else is parsed as a
			// JSON array, e.g. [{"type":"image",...},{"type":"video",...}] yields one AttachPic.
			if (type_data != null && !type_data.equals("null")
					&& !type_data.equals("false")) {
				JSONArray attachArray = new JSONArray(type_data);
				for (int j = 0; j < attachArray.length(); j++) {
					JSONObject attachInfo = attachArray.getJSONObject(j);
					// Entries whose type is not "image" are skipped. An entry with no "type" key
					// throws.
					if (attachInfo.getString("type").equals("image")) {
						AttachPic attachPic = new AttachPic(attachInfo);
						attachPics.add(attachPic);
					}
				}
			}
			// The counters keep 0 when their keys are missing.
			if (jsonObject.has("comment_count")) {
				this.setCommont_count(jsonObject.getInt("comment_count"));
			}
			if (jsonObject.has("praise_count")) {
				this.setPraise_count(jsonObject.getInt("praise_count"));
			}
			if (jsonObject.has("face")) {
				this.setFace(jsonObject.getString("face"));
			}
			if (jsonObject.has("username")) {
				this.setUsername(jsonObject.getString("username"));
			}
			if (jsonObject.has("haslike")) {
				// Only 1 counts as liked; 0 or any other number gives false.
				this.setHasLike(jsonObject.getInt("haslike") == 1 ? true : false);
			}
		} catch (JSONException e) {
			BuildModelDebugUtil.Debug(this.getClass(), jsonObject, e);
			throw e;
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

	/**
	 * Reads through QuickSetParcelableUtil, the same helper writeToParcel uses, so a change to one
	 * side has to match the other.
	 */
	public static final Parcelable.Creator<HabitDynamic> CREATOR = new Parcelable.Creator<HabitDynamic>() {
		public HabitDynamic createFromParcel(Parcel in) {
			HabitDynamic habitdynamic = (HabitDynamic) QuickSetParcelableUtil
					.read(in, HabitDynamic.class);
			return habitdynamic;
		}

		public HabitDynamic[] newArray(int size) {
			return new HabitDynamic[size];
		}
	};

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getOrgid() {
		return orgid;
	}

	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}

	public int getCommont_count() {
		return commont_count;
	}

	public void setCommont_count(int commont_count) {
		this.commont_count = commont_count;
	}

	public int getPraise_count() {
		return praise_count;
	}

	public void setPraise_count(int praise_count) {
		this.praise_count = praise_count;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public boolean isHasLike() {
		return hasLike;
	}

	public void setHasLike(boolean hasLike) {
		this.hasLike = hasLike;
	}

	public ArrayList<AttachPic> getAttachPics() {
		return attachPics;
	}

	public void setAttachPics(ArrayList<AttachPic> attachPics) {
		this.attachPics = attachPics;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getInsistDays() {
		return insistDays;
	}

	public void setInsistDays(int insistDays) {
		this.insistDays = insistDays;
	}

	public int getCreateTime() {
		return createTime;
	}

	public void setCreateTime(int createTime) {
		this.createTime = createTime;
	}

	public int getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getTypeData() {
		return typeData;
	}

	public void setTypeData(String typeData) {
		this.typeData = typeData;
	}

	public String getHabitName() {
		return habitName;
	}

	public void setHabitName(String habitName) {
		this.habitName = habitName;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	/**
	 * Code 0 maps to WEB, 1 to PHONE, 2 to ANDROID and 3 to IPHONE. A code outside 0 to 3 matches
	 * no case and leaves the previous value, which is null on a fresh object.
	 */
	public void setFrom(int from) {
		switch (from) {
		case 0:
			this.from = From.WEB;
			break;
		case 1:
			this.from = From.PHONE;
			break;
		case 2:
			this.from = From.ANDROID;
			break;
		case 3:
			this.from = From.IPHONE;
			break;
		}
	}

	/**
	 * Returns a label for WEB, ANDROID or IPHONE. PHONE and null both fall through to the
	 * unknown-source label, e.g. source 1 gives PHONE and so the unknown label.
	 */
	public String getFromString() {
		return from == From.WEB ? "来自网站" : from == From.ANDROID ? "来自Android"
				: from == From.IPHONE ? "来自iPhone" : "未知来源";
	}
}
