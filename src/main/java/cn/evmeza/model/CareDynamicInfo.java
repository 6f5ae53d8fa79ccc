/*
 * Parses one entry of a class growth feed from JSON and keeps only its image attachments. Setters
 * let the comment count, like count and liked flag change after parsing. If a required read fails,
 * the raw JSON and the exception go to BuildModelDebugUtil, and the exception is then rethrown so
 * callers still see the failure. Instances pass between components through Parcel.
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
 * 成长动态（班级里的成长记录流）中的一条。
 * 键：id（必需）、uid、uname、face、content、comment（评论数）、like_count（赞数）、haslike（1 自己赞过）、timestamp、
 * type_data（取 "image" 项）。
 */
public class CareDynamicInfo extends BaseModel implements Parcelable {

	private int id;
	private int uid;
	private String username;
	private String face;
	private String content = "";
	private int comment; // 评论数
	private int likeCount; // 赞数
	private int hasLike; // 1：自己赞过
	private int timestamp;
	private ArrayList<AttachPic> attachPics = new ArrayList<AttachPic>();

	// 供 Parcel 读取
	private CareDynamicInfo() {
	}

	public CareDynamicInfo(JSONObject jo) throws JSONException {
		try {
			// id is the only required key: getInt throws when it is missing, and the catch below
			// logs and rethrows the exception.
			id = jo.getInt("id");
			uid = jo.optInt("uid");
			username = AttachPic.optString(jo, "uname");
			face = AttachPic.optString(jo, "face");
			content = jo.optString("content", "");
			comment = jo.optInt("comment");
			likeCount = jo.optInt("like_count");
			hasLike = jo.optInt("haslike");
			timestamp = jo.optInt("timestamp");
			String typeData = jo.optString("type_data", "");
			// Parsing is skipped when type_data is empty or is the text "null" or "false". Any
			// other text that is not an array makes the JSONArray constructor throw into the
			// catch.
			if (typeData.length() > 0 && !typeData.equals("null") && !typeData.equals("false")) {
				JSONArray ja = new JSONArray(typeData);
				for (int i = 0; i < ja.length(); i++) {
					JSONObject item = ja.getJSONObject(i);
					// Unlike the cover in CareAlbum, an item with no type is dropped here; only an
					// explicit "image" is kept.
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

	public int getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public String getFace() {
		return face;
	}

	public String getContent() {
		return content;
	}

	public int getComment() {
		return comment;
	}

	/**
	 * 评论数，负数按 0 记
	 */
	public void setComment(int comment) {
		// Example: decrementing a count of 0 passes -1 and stores 0.
		this.comment = comment < 0 ? 0 : comment;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public boolean isHasLike() {
		// Only exactly 1 counts as liked; 0, 2 or a missing haslike all read as false.
		return hasLike == 1;
	}

	public void setHasLike(boolean hasLike) {
		this.hasLike = hasLike ? 1 : 0;
	}

	public ArrayList<AttachPic> getAttachPics() {
		return attachPics;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<CareDynamicInfo> CREATOR = new Parcelable.Creator<CareDynamicInfo>() {
		@Override
		public CareDynamicInfo createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, CareDynamicInfo.class);
		}

		@Override
		public CareDynamicInfo[] newArray(int size) {
			return new CareDynamicInfo[size];
		}
	};
}
