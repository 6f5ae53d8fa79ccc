/*
 * Holds the origin of a shared item as a source id and a source type. It travels between
 * components as a Parcelable whose layout is left to QuickSetParcelableUtil on both the write and
 * the read side.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;

/**
 * 分享来源：type_data 中 type 为 "share" 的一项，value 里的 relevancy（来源id）和 reltype（来源类型，取值同 Weibo.relType）。
 */
public class SharedSource implements Parcelable {

	private int sourceId; // 来源id
	private int sourceType; // 来源类型

	public SharedSource() {
	}

	/**
	 * The parameters keep the JSON names: relevancy becomes sourceId and reltype becomes
	 * sourceType.
	 */
	public SharedSource(int relevancy, int reltype) {
		this.sourceId = relevancy;
		this.sourceType = reltype;
	}

	public int getSourceId() {
		return sourceId;
	}

	public int getSourceType() {
		return sourceType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<SharedSource> CREATOR = new Parcelable.Creator<SharedSource>() {
		@Override
		public SharedSource createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, SharedSource.class);
		}

		@Override
		public SharedSource[] newArray(int size) {
			return new SharedSource[size];
		}
	};
}
