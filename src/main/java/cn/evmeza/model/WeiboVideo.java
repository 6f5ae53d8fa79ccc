package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附加语音：type_data 中 type 为 "sound" 的一项（amr 录音）。
 * 键：name（文件名）、url（服务器上的地址）、path，缺省为 null。
 */
public class WeiboVideo implements Parcelable {

	private String mName; // 文件名
	private String mUrl; // 地址
	private String path; // 路径

	public WeiboVideo() {
	}

	public WeiboVideo(JSONObject jo) throws JSONException {
		mName = AttachPic.optString(jo, "name");
		mUrl = AttachPic.optString(jo, "url");
		path = AttachPic.optString(jo, "path");
		if (path == null) {
			path = mUrl;
		}
	}

	public String getmName() {
		return mName;
	}

	public String getmUrl() {
		return mUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<WeiboVideo> CREATOR = new Parcelable.Creator<WeiboVideo>() {
		@Override
		public WeiboVideo createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, WeiboVideo.class);
		}

		@Override
		public WeiboVideo[] newArray(int size) {
			return new WeiboVideo[size];
		}
	};
}
