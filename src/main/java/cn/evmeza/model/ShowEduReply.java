/*
 * Models one reply to a post as a Parcelable, created either empty for later setter calls or from
 * a server JSON object. The JSON constructor reads the keys it needs with getInt or getString and
 * has no catch, so a missing key throws JSONException straight to the caller; face is the only
 * optional key. It then sorts the type_data array into picture, file, sound and video lists, the
 * same way the post model does but without share items. The parent post and the raw JSON string
 * are never set by the constructor and come only from their setters.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.util.ui.video.Video;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowEduReply extends BaseModel implements Parcelable {

	public enum Accept {
		PROCESSING, NOTACCEPT, HAVEACCEPT
	}

	public enum From {
		WEB, IPHONE, ANDROID, PHONE;
	}

	protected int showEduReplyId;
	/**
	 * Parent post id, read from the topicid key; getWeiboId and getShowEduId both return it.
	 */
	protected int showEduId;
	protected int uid;
	private int orgId;
	protected String uname;
	protected String orgName;
	protected String face;
	private String content;
	private From source;
	private String cTime;
	private int timestamp;
	/**
	 * Used by equals as a fallback identity when the compared reply's value is negative.
	 */
	protected int cacheId;
	/**
	 * Neither the parent post nor the raw JSON string is filled by the JSON constructor; both stay
	 * null until their setters are called.
	 */
	protected ShowEdu showEdu;
	protected String showEduReplyJson;

	/**
	 * The lists start empty, so getters return an empty list when type_data has no items of that
	 * kind.
	 */
	private ArrayList<AttachPic> attachPics = new ArrayList<AttachPic>();

	private ArrayList<AttachFile> attacheFiles = new ArrayList<AttachFile>();
	private ArrayList<WeiboVideo> videos = new ArrayList<WeiboVideo>();
	private ArrayList<Video> videoMp4s = new ArrayList<Video>();
	

	public ShowEduReply() {

	}

	public ShowEduReply(JSONObject data) throws JSONException {

		setShowEduReplyId(data.getInt("id"));
		setShowEduId(data.getInt("topicid"));

		setUid(data.getInt("uid"));
		setCompanyId(data.getInt("orgid"));

		setContent(data.getString("content"));
		setUname(data.getString("uname"));

		setCtime(data.getString("ctime"));
		// timestamp is required here, so the has check below only reads the same value again.
		setTimestamp(data.getInt("timestamp"));

		setFrom(data.getInt("source"));
		setOrgName(data.getString("orgname"));

		// Without a face key, face stays null.
		if (data.has("face"))
			face = data.getString("face");

		if (data.has("timestamp"))
			setTimestamp(data.getInt("timestamp"));

		String typeData = data.getString("type_data");
		// A type_data text of null or false means no attachments; any other text must parse as a
		// JSON array, or the constructor throws.
		if (typeData != null && !typeData.equals("null") && !typeData.equals("false")) {
			JSONArray ja = new JSONArray(typeData);
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				// Share items and unknown types are skipped; sound items go into videos and video
				// items into videoMp4s.
				if (jo.getString("type").equals("image")) {
					attachPics.add(new AttachPic(jo));
				} else if (jo.getString("type").equals("file")) {
					attacheFiles.add(new AttachFile(jo));
				} else if (jo.getString("type").equals("sound")) {
					videos.add(new WeiboVideo(jo));
				} else if (jo.getString("type").equals("video")) {
					videoMp4s.add(new Video(jo));
				}
			}
		}

	}

	public String getShowEduReplyJson() {
		return showEduReplyJson;
	}

	public void setShowEduReplyJson(String showEduReplyJson) {
		this.showEduReplyJson = showEduReplyJson;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public ShowEdu getShowEdu() {
		return showEdu;
	}

	public void setShowEdu(ShowEdu showEdu) {
		this.showEdu = showEdu;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Reports every reply as valid without checking any field.
	 */
	public boolean checkValid() {

		return true;
	}

	/**
	 * Another accessor for the same field as getShowEduId.
	 */
	public int getWeiboId() {
		return showEduId;
	}

	public void setWeiboId(int showEduId) {
		this.showEduId = showEduId;
	}

	public String getUserface() {
		return face;
	}

	public void setUserface(String face) {
		this.face = face;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public int getCacheId() {
		return cacheId;
	}

	public void setCacheId(int cacheId) {
		this.cacheId = cacheId;
	}

	/**
	 * Equal when the reply ids match; otherwise equal only when the argument's cacheId is negative
	 * and matches this one. Example: ids 4 and 9 with both cacheIds -1 are equal, but with both
	 * cacheIds 1 they are not.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null && o instanceof ShowEduReply) {
			ShowEduReply showEduReply = (ShowEduReply) o;
			if (showEduReply.showEduReplyId == showEduReplyId) {
				result = true;
			} else if (showEduReply.cacheId < 0) {
				if (showEduReply.cacheId == cacheId) {
					result = true;
				}
			}

		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcel writing and the read in CREATOR both go through QuickSetParcelableUtil for this
	 * class.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);

	}

	public static final Parcelable.Creator<ShowEduReply> CREATOR = new Parcelable.Creator<ShowEduReply>() {
		@Override
		public ShowEduReply createFromParcel(Parcel source) {

			ShowEduReply comment = (ShowEduReply) QuickSetParcelableUtil.read(source, ShowEduReply.class);

			return comment;
		}

		@Override
		public ShowEduReply[] newArray(int size) {
			return new ShowEduReply[size];
		}
	};

	public int getCompanyId() {
		return orgId;
	}

	public void setCompanyId(int companyId) {
		this.orgId = companyId;
	}

	public int getShowEduId() {
		return showEduId;
	}

	public void setShowEduId(int showEduId) {
		this.showEduId = showEduId;
	}

	public String getCtime() {
		return cTime;
	}

	public void setCtime(String cTime) {
		this.cTime = cTime;
	}

	public From getFrom() {
		return source;
	}

	/**
	 * Codes 0 to 3 map onto the enum; other codes leave source as it was, which is null on a new
	 * reply.
	 */
	public void setFrom(int from) {
		switch (from) {
		case 0:
			source = From.WEB;
			break;
		case 1: // 1是手机回复
			source = From.PHONE;
			break;
		case 2:
			source = From.ANDROID;
			break;
		case 3:
			source = From.IPHONE;
			break;
		}
	}

	public int getShowEduReplyId() {
		return showEduReplyId;
	}

	public void setShowEduReplyId(int showEduReplyId) {
		this.showEduReplyId = showEduReplyId;
	}

	public ArrayList<AttachPic> getAttachPics() {
		return attachPics;
	}

	public void setAttachPics(ArrayList<AttachPic> attachPics) {
		this.attachPics = attachPics;
	}

	public ArrayList<AttachFile> getAttacheFiles() {
		return attacheFiles;
	}

	public void setAttacheFiles(ArrayList<AttachFile> attacheFiles) {
		this.attacheFiles = attacheFiles;
	}

	public ArrayList<WeiboVideo> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<WeiboVideo> videos) {
		this.videos = videos;
	}

	public ArrayList<Video> getVideoMp4s() {
		return videoMp4s;
	}

	public void setVideoMp4s(ArrayList<Video> videoMp4s) {
		this.videoMp4s = videoMp4s;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	/**
	 * Only WEB, ANDROID and IPHONE have their own labels; PHONE and a null source get the
	 * unknown-source label.
	 */
	public String getFromString() {
		String fromString = "";
		if (source == From.WEB) {
			fromString = "来自网站";
		} else if (source == From.ANDROID) {
			fromString = "来自Android";
		} else if (source == From.IPHONE) {
			fromString = "来自iPhone";
		} else {
			fromString = "未知来源";
		}

		return fromString;
	}

}
