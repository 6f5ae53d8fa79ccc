/*
 * Models one post as an Android Parcelable, created either empty for later setter calls or from a
 * server JSON object. The JSON constructor reads the required keys with getInt and getString, and
 * copies optional keys only when they are present. It then sorts the type_data array into
 * pictures, files, sound clips, videos and a shared-source link, and takes the topic image from
 * topic_img. If any read fails, the input is logged and the JSONException rethrown; on success the
 * raw JSON text is kept for toJsonString.
 */
package cn.evmeza.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.util.BuildModelDebugUtil;
import cn.evmeza.util.ui.video.Video;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 微博 */

@SuppressLint("UseSparseArrays")
public class ShowEdu extends BaseModel implements Parcelable {

	/**
	 * Client the post came from, set from the integer source code by setFrom.
	 */
	public enum From {
		WEB, IPHONE, ANDROID, PHONE;
	}

	/**
	 * Local cache key; equals falls back to it when the compared object's value is negative.
	 */
	private int cacheId;

	private int showEduId;

	private int uid;

	private String username;

	private int orgId;

	private String orgName;

	private String content;

	private String type;

	private int category;
	/**
	 * Reply count; the JSON constructor stores 0 when replys is JSON null and leaves the default 0
	 * when the key is absent.
	 */
	private int showEduReplyCount;
	
	
	/**
	 * Set only from a type_data item of type share, using its relevancy and reltype values; stays
	 * null otherwise.
	 */
	private SharedSource sharedSource;
	private String cTime;
	private boolean isDel;
	private String userface;
	private From source;
	
	private int timestamp;
	
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public int getCacheId() {
		return cacheId;
	}

	public void setCacheId(int cacheId) {
		this.cacheId = cacheId;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public ArrayList<AttachFile> getAttacheFiles() {
		return attacheFiles;
	}

	public void setAttacheFiles(ArrayList<AttachFile> attacheFiles) {
		this.attacheFiles = attacheFiles;
	}

	/**
	 * Maps codes 0 to 3 onto the enum; any other code leaves source unchanged, which is null on a
	 * new object. Example: 2 gives ANDROID, while 7 keeps the previous value.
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

	/**
	 * Only WEB, ANDROID and IPHONE have their own labels; PHONE and a null source both fall
	 * through to the unknown-source label.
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

	/**
	 * These lists start empty, so getters return an empty list rather than null when type_data has
	 * no items of that kind.
	 */
	private ArrayList<AttachPic> attachPics = new ArrayList<AttachPic>();

	private ArrayList<AttachFile> attacheFiles = new ArrayList<AttachFile>();
	private ArrayList<WeiboVideo> videos = new ArrayList<WeiboVideo>();
	private ArrayList<Video> videoMp4s = new ArrayList<Video>();
	
	
	public ArrayList<AttachPic> getAttachPics() {
		return attachPics;
	}

	public void setAttachPics(ArrayList<AttachPic> attachPics) {
		this.attachPics = attachPics;
	}

	public ShowEdu() {

	}

	public ShowEdu(JSONObject showEduData) throws JSONException {

		// Keys read here with getInt or getString are required: a missing or mistyped one throws,
		// and the catch below logs and rethrows it.
		try {
			setShowEduId(showEduData.getInt("id"));
			setUid(showEduData.getInt("uid"));
			setCompanyId(showEduData.getInt("orgid"));
			setContent(showEduData.getString("content"));
			setFrom(showEduData.getInt("source"));
			setCtime(showEduData.getString("ctime"));
			if (showEduData.has("type"))
				setType(showEduData.getString("type"));
			if (showEduData.has("uname"))
				setUsername(showEduData.getString("uname"));
			if (showEduData.has("org_name"))
				setOrgName(showEduData.getString("org_name"));
			
			if (showEduData.has("face"))
				setUserface(showEduData.getString("face")); 
			// isdel is read as text; only the exact string 1 marks the post deleted.
			if (showEduData.has("isdel"))
				setDel(showEduData.getString("isdel"));
			if(showEduData.has("timestamp"))
				setTimestamp(showEduData.getInt("timestamp"));
			// replys may be present but JSON null; the isNull check handles that case before
			// getInt would throw.
			if(showEduData.has("replys"))
				if(showEduData.isNull("replys")) {
					setShowEduReplyCount(0);
				}else {
					setShowEduReplyCount(showEduData.getInt("replys"));
				}
				
			
			
			// type_data is required and compared as text, so the values null and false mean no
			// attachments; any other text must parse as a JSON array.
			String typeData = showEduData.getString("type_data");
			if (typeData != null && !typeData.equals("null") && !typeData.equals("false")) {
				JSONArray ja = new JSONArray(typeData);
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					// Items are dispatched on their type key and unknown types are skipped; if
					// several share items appear, the last one wins.
					if (jo.getString("type").equals("share")) {
						JSONObject value = jo.getJSONObject("value");
						sharedSource = new SharedSource(value.getInt("relevancy"), value.getInt("reltype"));
					} else if (jo.getString("type").equals("image")) {
						attachPics.add(new AttachPic(jo));
					} else if (jo.getString("type").equals("file")) {
						attacheFiles.add(new AttachFile(jo));
					} else if (jo.getString("type").equals("sound")) {
						// Sound items go into videos as WeiboVideo, while video items go into
						// videoMp4s.
						videos.add(new WeiboVideo(jo));
					} else if (jo.getString("type").equals("video")) {
						videoMp4s.add(new Video(jo));
					}
				}
			}
			
			// topic_img is also required, but here an empty string counts as no data; only image
			// items are used and each overwrites topicImg, so the last one is kept.
			String topicImg = showEduData.getString("topic_img");
			if (topicImg != null && !topicImg.equals("null") && !topicImg.equals("false") && topicImg.length()>0) {
				JSONArray ja = new JSONArray(topicImg);
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					if (jo.getString("type").equals("image")) {
						setTopicImg(new AttachPic(jo));
					} 
				}
			}
			
			if (showEduData.has("istopic"))
				setIsTopic(showEduData.getInt("istopic"));
			if(showEduData.has("topic"))
				setTopic(showEduData.getString("topic"));
			

			// Reached only when every read succeeded; objects made with the empty constructor
			// return null from toJsonString.
			jsonString = showEduData.toString();

		} catch (JSONException e) {
			// Logs the failing input with this class, then rethrows, so the caller never receives
			// a half-filled object.
			BuildModelDebugUtil.Debug(getClass(), showEduData, e);
			throw e;
		}

	}

	

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	/** 获取源微博 */
	public SharedSource getSharedSource() {
		return sharedSource;
	}

	/** 设置源微博 */
	public void setSharedSource(SharedSource sharedSource) {
		this.sharedSource = sharedSource;
	}

	/**
	 * Company id and orgId are the same field; the constructor fills it from the orgid key.
	 */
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

	public String getCtime() {
		return cTime;
	}

	public void setCtime(String cTime) {
		this.cTime = cTime;
	}

	public From getFrom() {
		return source;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Equal when the ids match; otherwise equal only when the argument's cacheId is negative and
	 * matches this one. Example: ids 0 and 5 with both cacheIds -3 are equal, but with both
	 * cacheIds 3 they are not.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null && o instanceof ShowEdu) {
			ShowEdu w = (ShowEdu) o;
			if (showEduId == w.showEduId) {
				result = true;
			} else if (w.cacheId < 0) {
				if (cacheId == w.cacheId) {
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
	 * Writing is delegated to QuickSetParcelableUtil, and CREATOR reads back through the same
	 * utility with ShowEdu.class, so the two stay paired.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);

	}

	public static final Parcelable.Creator<ShowEdu> CREATOR = new Parcelable.Creator<ShowEdu>() {
		@Override
		public ShowEdu createFromParcel(Parcel source) {

			ShowEdu weibo = (ShowEdu) QuickSetParcelableUtil.read(source, ShowEdu.class);

			return weibo;
		}

		@Override
		public ShowEdu[] newArray(int size) {
			return new ShowEdu[size];
		}
	};

	private String jsonString;

	public String toJsonString() {
		return jsonString;
	}

	public boolean isDel() {
		return isDel;
	}

	/**
	 * Only the exact string 1 gives true; 0, true or null all give false.
	 */
	public void setDel(String strIsDel) {
		isDel = "1".equals(strIsDel) ? true : false;

	}

	public String getUserface() {
		return userface;
	}

	public void setUserface(String userface) {
		this.userface = userface;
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

	public int getShowEduReplyCount() {
		return showEduReplyCount;
	}

	public void setShowEduReplyCount(int showEduReplyCount) {
		this.showEduReplyCount = showEduReplyCount;
	}
	
	
	private String topic;
	private boolean isTopic;
	private AttachPic topicImg;
	
	public String getTopic() {
		return topic;
	}
	public void setTopic(String topic) {
		this.topic = topic;
	}
	public boolean getIsTopic() {
		return isTopic;
	}
	/**
	 * Zero gives false; every other value, including negatives, gives true.
	 */
	public void setIsTopic(int isTopic) {
		if(isTopic == 0)
			this.isTopic = false;
		else
			this.isTopic = true;
	}

	public AttachPic getTopicImg() {
		return topicImg;
	}
	public void setTopicImg(AttachPic topicImg) {
		this.topicImg = topicImg;
	}
	public int getCategory() {
		return category;
	}
	public void setCategory(int category) {
		this.category = category;
	}
	
	
	
}
