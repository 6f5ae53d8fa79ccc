/*
 * Parcelable image attachment with three URL sizes, parsed from a type_data item. Its
 * package-private optString is also the null-keeping string reader used by AttachFile, BookInfo
 * and Care.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附加图片：type_data 中 type 为 "image" 的一项，含小图、中图和大图地址。
 * 键：thumburl、thumbmiddleurl、picurl，缺省为 null。
 */
public class AttachPic implements Parcelable {

	private String thumbUrl; // 小图
	private String thumbMiddleUrl; // 中图
	private String picUrl; // 大图

	public AttachPic() {
	}

	public AttachPic(String thumbUrl, String thumbMiddleUrl, String picUrl) {
		this.thumbUrl = thumbUrl;
		this.thumbMiddleUrl = thumbMiddleUrl;
		this.picUrl = picUrl;
	}

	/**
	 * Keys missing from the item stay null. Nothing here throws, despite the declared exception.
	 */
	public AttachPic(JSONObject jo) throws JSONException {
		thumbUrl = optString(jo, "thumburl");
		thumbMiddleUrl = optString(jo, "thumbmiddleurl");
		picUrl = optString(jo, "picurl");
	}

	/**
	 * 键缺省或为 JSON null 时返回 null
	 */
	static String optString(JSONObject jo, String key) {
		// JSONObject.optString turns a missing key into an empty string and a JSON null into the
		// text null. This check keeps both as a real null.
		if (!jo.has(key) || jo.isNull(key)) {
			return null;
		}
		// Non-string values come back as text; for example, the number 12 is returned as the
		// string 12.
		return jo.optString(key);
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getThumbMiddleUrl() {
		return thumbMiddleUrl;
	}

	public void setThumbMiddleUrl(String thumbMiddleUrl) {
		this.thumbMiddleUrl = thumbMiddleUrl;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<AttachPic> CREATOR = new Parcelable.Creator<AttachPic>() {
		@Override
		public AttachPic createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, AttachPic.class);
		}

		@Override
		public AttachPic[] newArray(int size) {
			return new AttachPic[size];
		}
	};
}
