/*
 * Pairs a timestamp in seconds with its formatted date text. CareInitInfo builds one for each
 * entry of its dates array. It survives Parcel round trips through QuickSetParcelableUtil, which
 * uses the private no-argument constructor.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;

/**
 * 成长记录的一个日期分组：时间戳（秒）和显示用的日期文字（如 2015-03-08）。
 */
public class CareDate extends BaseModel implements Parcelable {

	/**
	 * This is in seconds, not milliseconds, so multiply by 1000 before building a java.util.Date.
	 */
	private int timestamp;
	private String formatDate;

	// 供 Parcel 读取
	private CareDate() {
	}

	public CareDate(int timestamp, String formatDate) {
		this.timestamp = timestamp;
		this.formatDate = formatDate;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public String getFormatDate() {
		return formatDate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<CareDate> CREATOR = new Parcelable.Creator<CareDate>() {
		@Override
		public CareDate createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, CareDate.class);
		}

		@Override
		public CareDate[] newArray(int size) {
			return new CareDate[size];
		}
	};
}
