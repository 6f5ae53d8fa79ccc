/*
 * Models one supply or demand post filled by Gson, with type and category held as enums whose
 * numeric codes come from getVal, and passed between components as a Parcelable. The parcel first
 * holds the helper-written fields of this class, then the inherited attachment lists, organization
 * id and organization name, which are read back in the same order. Equality and hashing use mId
 * only, and getSummary returns the content text.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * 供给或需求信息，由 GsonFactory.getSupplyDemandGson() 填充（type、category 按 getVal() 的数值转换）。
 * 机构id、机构名和 type_data 在 AppBaseModel 中。
 */
public class SupplyDemand extends AppBaseModel implements Parcelable {

	/**
	 * 类型：供给 1、需求 2
	 */
	public static enum SupplyDemandType {
		/**
		 * Each constant carries the number returned by getVal, so the codes do not depend on
		 * declaration order.
		 */
		SUPPLY(1), DEMAND(2);

		private final int val;

		private SupplyDemandType(int val) {
			this.val = val;
		}

		public int getVal() {
			return val;
		}
	}

	/**
	 * 分类：0 表示全部
	 */
	public static enum SupplyDemandCategory {
		/**
		 * The codes run 0 to 3 in declaration order here, but lookups go through val, not ordinal.
		 */
		ALL(0), PRODUCT(1), SERVICE(2), OTHER(3);

		private final int val;

		private SupplyDemandCategory(int val) {
			this.val = val;
		}

		public int getVal() {
			return val;
		}
	}

	@SerializedName("id")
	private int mId;
	@SerializedName("creator")
	private int mCreator;
	@SerializedName("content")
	private String mContent;
	@SerializedName("type")
	private SupplyDemandType mType;
	@SerializedName("category")
	private SupplyDemandCategory mCategory;
	@SerializedName("ctime")
	private int mCtime;

	public SupplyDemand() {
	}

	public int getId() {
		return mId;
	}

	public String getContent() {
		return mContent;
	}

	public SupplyDemandType getType() {
		return mType;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof SupplyDemand) && ((SupplyDemand) o).mId == mId;
	}

	@Override
	public int hashCode() {
		return mId;
	}

	@Override
	public String getSummary() {
		return mContent;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * 先写本类字段，再写父类的附件、机构id、机构名；CREATOR 按同样顺序读
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this, Parcelable.Creator.class, JsonElement.class);
		dest.writeList(attachFiles);
		dest.writeList(attachPics);
		dest.writeInt(mOrgId);
		dest.writeString(mOrgName);
	}

	public static final Parcelable.Creator<SupplyDemand> CREATOR = new Parcelable.Creator<SupplyDemand>() {
		@SuppressWarnings("unchecked")
		public SupplyDemand createFromParcel(Parcel source) {
			SupplyDemand sd = QuickSetParcelableUtil.read(source, SupplyDemand.class, Parcelable.Creator.class, JsonElement.class);
			sd.setAttachFiles(source.readArrayList(AttachFile.class.getClassLoader()));
			sd.setAttachPics(source.readArrayList(AttachPic.class.getClassLoader()));
			// The organization id and name are read after the two lists, in the order
			// writeToParcel wrote them.
			sd.setOrgId(source.readInt());
			sd.setOrgName(source.readString());
			return sd;
		}

		public SupplyDemand[] newArray(int size) {
			return new SupplyDemand[size];
		}
	};
}
