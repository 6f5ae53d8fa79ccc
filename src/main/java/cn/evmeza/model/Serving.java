/*
 * Models a service account that is filled by Gson and passed between components as a Parcelable
 * through QuickSetParcelableUtil, with CREATOR reading through the same helper. Equality and
 * hashing use mId only, so a refreshed copy of the same account matches the old one in
 * collections.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;

import com.google.gson.annotations.SerializedName;

/**
 * 服务号，由 Gson 填充。is_follow 为 1 表示当前用户已关注。
 */
public class Serving extends BaseModel implements Parcelable {
	@SerializedName("id")
	private int mId;
	@SerializedName("orgid")
	private int mOrgId;
	@SerializedName("name")
	private String mName;
	@SerializedName("logo")
	private String mLogo;
	@SerializedName("description")
	private String mDescription;
	@SerializedName("is_follow")
	private int mIsFollow;

	public Serving() {
	}

	public int getId() {
		return mId;
	}

	public int getOrgId() {
		return mOrgId;
	}

	public String getName() {
		return mName;
	}

	public String getLogo() {
		return mLogo;
	}

	public boolean isSubscribed() {
		// Only the exact value 1 counts as followed; 0, a missing key or any other number gives
		// false.
		return mIsFollow == 1;
	}

	/**
	 * id 相同即为同一服务号
	 */
	@Override
	public boolean equals(Object o) {
		return (o instanceof Serving) && ((Serving) o).mId == mId;
	}

	@Override
	public int hashCode() {
		// Returning mId keeps hashCode consistent with equals.
		return mId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<Serving> CREATOR = new Parcelable.Creator<Serving>() {
		@Override
		public Serving createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, Serving.class);
		}

		@Override
		public Serving[] newArray(int size) {
			return new Serving[size];
		}
	};
}
