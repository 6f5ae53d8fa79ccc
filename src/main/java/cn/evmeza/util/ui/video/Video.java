/*
 * Carries one video between screens as a Parcelable. It is built from a media library row, a
 * picked file, or a JSON attachment item whose url becomes the path.
 */
package cn.evmeza.util.ui.video;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频（mp4）：本地选中的视频，或 type_data 中 type 为 "video" 的一项。
 * 键：name（文件名）、url（地址）、size（字节数）；服务器上的视频 path 即 url。
 */
public class Video implements Parcelable {

	/**
	 * This is what getPath returns: a local file for picked videos, the url for server items.
	 */
	private String path; // 本地路径或播放地址
	private long size; // 字节数
	private String mName; // 文件名
	private String mUrl; // 地址

	public Video() {
	}

	public Video(JSONObject jo) throws JSONException {
		mName = optString(jo, "name");
		mUrl = optString(jo, "url");
		// A missing size gives 0.
		size = jo.optLong("size");
		// Server items have no local file, so the url doubles as the path, e.g. url "u" gives
		// getPath() "u".
		path = mUrl;
	}

	private static String optString(JSONObject jo, String key) {
		// Missing keys and JSON null both give null, instead of the text optString would return
		// for them.
		if (!jo.has(key) || jo.isNull(key)) {
			return null;
		}
		return jo.optString(key);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writing here and reading in CREATOR both delegate to QuickSetParcelableUtil with this
		// class; changing one side alone would break reading.
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
		@Override
		public Video createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, Video.class);
		}

		@Override
		public Video[] newArray(int size) {
			return new Video[size];
		}
	};
}
