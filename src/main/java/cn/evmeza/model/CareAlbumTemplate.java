/*
 * Reads an album template from JSON with every key optional, so a missing id, is_pay or price
 * becomes 0. It passes between components through Parcel via QuickSetParcelableUtil.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相册模板。
 * 键：id、cover（封面地址）、is_pay（1 已购买）、price（学豆，0 为免费）。都可缺省。
 */
public class CareAlbumTemplate extends BaseModel implements Parcelable {

	private int id;
	private String cover;
	private int isPay;
	private int price;

	// 供 Parcel 读取
	private CareAlbumTemplate() {
	}

	public CareAlbumTemplate(JSONObject jo) throws JSONException {
		id = jo.optInt("id");
		cover = AttachPic.optString(jo, "cover");
		// Kept as the raw integer with no boolean accessor, so callers compare it to 1 themselves.
		isPay = jo.optInt("is_pay");
		price = jo.optInt("price");
	}

	public int getId() {
		return id;
	}

	public String getCover() {
		return cover;
	}

	public int getIsPay() {
		return isPay;
	}

	public int getPrice() {
		return price;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<CareAlbumTemplate> CREATOR = new Parcelable.Creator<CareAlbumTemplate>() {
		@Override
		public CareAlbumTemplate createFromParcel(Parcel source) {
			// Rebuilds the object through QuickSetParcelableUtil from the class alone; it must
			// stay in step with writeToParcel, which writes through the same utility.
			return QuickSetParcelableUtil.read(source, CareAlbumTemplate.class);
		}

		@Override
		public CareAlbumTemplate[] newArray(int size) {
			return new CareAlbumTemplate[size];
		}
	};
}
