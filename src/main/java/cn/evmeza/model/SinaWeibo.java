/*
 * Models a post and its reposted original, parsed from an external JSON feed. A deleted key marks
 * the post deleted and skips all other parsing. Otherwise the constructor reads the text, creation
 * time, author screen name and picture URLs, deriving middle and large picture URLs from each
 * thumbnail URL. It parses retweeted_status recursively into another instance. Parse errors are
 * logged, not thrown, so an object may be left partly filled.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.java.utils.DatetimeUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.util.BuildModelDebugUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SinaWeibo extends BaseModel implements Parcelable {
	
	private boolean isDel;
	private String content;
	private ArrayList<AttachPic> attachPics = new ArrayList<AttachPic>();
	private String cTime;
	
	private String fromUname;
	
	private SinaWeibo transpondStatus;

	public SinaWeibo() {

	}

	public SinaWeibo(JSONObject jo) {
		if (jo.has("deleted"))
			isDel = true;

		if (!isDel) {
			try {
				cTime = jo.getString("created_at");
				content = jo.getString("text");

				// user is read as a string and parsed again into a JSONObject before screen_name
				// is taken.
				JSONObject user = new JSONObject(jo.getString("user"));				
				fromUname = user.getString("screen_name");
				
				if (jo.has("pic_urls")) {
					JSONArray ja = jo.getJSONArray("pic_urls");
					for (int i = 0; i < ja.length(); ++i) {						
						JSONObject joTemp = ja.getJSONObject(i);
						AttachPic attachPic = new AttachPic();
						String thumbPicUrl = joTemp.getString("thumbnail_pic");

						attachPic.setThumbUrl(thumbPicUrl);
						// Both derived URLs come from text replacement: a/thumbnail/x.jpg becomes
						// a/bmiddle/x.jpg and a/large/x.jpg.
						attachPic.setThumbMiddleUrl(genMiddlePicUrl(thumbPicUrl));						
						attachPic.setPicUrl(genLargePicUrl(thumbPicUrl));
						
						attachPics.add(attachPic);
					}
				}
				
				if(jo.has("retweeted_status")){
					JSONObject joSinaWeibo = new JSONObject(jo.getString("retweeted_status"));
					// Recursion depth follows the nesting of retweeted_status in the input.
					transpondStatus = new SinaWeibo(joSinaWeibo);
				}				
				
				

			} catch (JSONException e) {
				// Fields read before the failing key keep their values; later fields stay unset.
				BuildModelDebugUtil.Debug(getClass(), jo, e);
			}

		}
	}
	
	
	
	/**
	 * String.replace changes every occurrence of thumbnail in the URL, not only the path segment.
	 */
	private String genMiddlePicUrl(String thumbnailUrl){		
		return thumbnailUrl.replace("thumbnail", "bmiddle");
	}
	
	private String genLargePicUrl(String thumbnailUrl){
		return thumbnailUrl.replace("thumbnail", "large");
	}
	
	
	

	public ArrayList<AttachPic> getAttachPics() {
		return attachPics;
	}

	public void setAttachPics(ArrayList<AttachPic> attachPics) {
		this.attachPics = attachPics;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);

	}

	public static final Parcelable.Creator<SinaWeibo> CREATOR = new Parcelable.Creator<SinaWeibo>() {
		@Override
		public SinaWeibo createFromParcel(Parcel source) {

			SinaWeibo sinaWeibo = (SinaWeibo) QuickSetParcelableUtil.read(source, SinaWeibo.class);

			return sinaWeibo;
		}

		@Override
		public SinaWeibo[] newArray(int size) {
			return new SinaWeibo[size];
		}
	};

	public String getcTime() {
		// cTime is stored raw; each call parses it with Date.parse into epoch milliseconds and
		// returns what DatetimeUtil.convertDateTime makes of them.
		return DatetimeUtil.convertDateTime(Date.parse(cTime));
	}

	public void setcTime(String cTime) {
		this.cTime = cTime;
	}

	public String getFromUname() {
		return fromUname;
	}

	public void setFromUname(String fromUname) {
		this.fromUname = fromUname;
	}
	
	

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public SinaWeibo getTranspondStatus() {
		return transpondStatus;
	}

	public void setTranspondStatus(SinaWeibo transpondStatus) {
		this.transpondStatus = transpondStatus;
	}

	public boolean isDel() {
		return isDel;
	}

	public void setDel(boolean isDel) {
		this.isDel = isDel;
	}


}
