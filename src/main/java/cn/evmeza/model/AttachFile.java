/*
 * Parcelable file attachment parsed from one type_data item. Its id, name and url are read with
 * AttachPic.optString, so missing or JSON-null keys stay null.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附加文件：type_data 中 type 为 "file" 的一项。
 * 键：id（附件id，下载时用）、name（文件名）、url，缺省为 null。
 */
public class AttachFile implements Parcelable {

	private String id; // 附件id
	private String name; // 文件名
	private String url; // 文件地址

	public AttachFile() {
	}

	/**
	 * Declares JSONException but uses only optional lookups, so a malformed item yields null
	 * fields instead of an error.
	 */
	public AttachFile(JSONObject jo) throws JSONException {
		id = AttachPic.optString(jo, "id");
		name = AttachPic.optString(jo, "name");
		url = AttachPic.optString(jo, "url");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<AttachFile> CREATOR = new Parcelable.Creator<AttachFile>() {
		@Override
		public AttachFile createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, AttachFile.class);
		}

		@Override
		public AttachFile[] newArray(int size) {
			return new AttachFile[size];
		}
	};
}
