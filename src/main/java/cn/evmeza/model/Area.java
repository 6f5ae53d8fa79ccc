/*
 * Parcelable area holding an id and a name. QuickSetParcelableUtil both writes it to a Parcel and
 * rebuilds it from one.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;

/**
 * 地区（省或市）：id 和名称。无参构造的空地区表示不限（id 为 0，名称为空）。
 */
public class Area implements Parcelable {

	private int id;
	/**
	 * Defaults to empty, so a no-arg Area has no name instead of null. The two-argument
	 * constructor can still set null.
	 */
	private String name = "";

	public Area() {
	}

	public Area(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<Area> CREATOR = new Parcelable.Creator<Area>() {
		@Override
		public Area createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, Area.class);
		}

		@Override
		public Area[] newArray(int size) {
			return new Area[size];
		}
	};
}
