/*
 * Holds one recruitment post filled by Gson and passed between components as a Parcelable. Its
 * parcel form has two parts: first the fields the helper writes for this class, then the inherited
 * attachment lists, organization id and organization name, written by hand. Equality and hashing
 * use mId only, and getSummary supplies the description as the summary text.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * 招聘信息，由 Gson 按 SerializedName 填充；机构id、机构名和 type_data 在 AppBaseModel 中，
 * 图片和文件由 genPicsAndFiles() 生成。
 */
public class Recruitment extends AppBaseModel implements Parcelable {
	@SerializedName("id")
	private int mId;
	@SerializedName("creator")
	private int mCreator;
	@SerializedName("title")
	private String mTitle;
	@SerializedName("description")
	private String mDescription;
	@SerializedName("ctime")
	private int mCtime;

	public Recruitment() {
	}

	public int getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public int getCtime() {
		return mCtime;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Recruitment) && ((Recruitment) o).mId == mId;
	}

	@Override
	public int hashCode() {
		return mId;
	}

	@Override
	public String getSummary() {
		return mDescription;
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
		// The Parcelable.Creator and JsonElement types are passed identically to the write here
		// and the read in CREATOR; the two calls must keep the same arguments so both sides agree.
		QuickSetParcelableUtil.write(dest, this, Parcelable.Creator.class, JsonElement.class);
		dest.writeList(attachFiles);
		dest.writeList(attachPics);
		dest.writeInt(mOrgId);
		dest.writeString(mOrgName);
	}

	public static final Parcelable.Creator<Recruitment> CREATOR = new Parcelable.Creator<Recruitment>() {
		@SuppressWarnings("unchecked")
		public Recruitment createFromParcel(Parcel source) {
			Recruitment r = QuickSetParcelableUtil.read(source, Recruitment.class, Parcelable.Creator.class, JsonElement.class);
			// readArrayList needs the element class loader to rebuild the AttachFile and AttachPic
			// objects; the unchecked warning comes from assigning its raw list.
			r.setAttachFiles(source.readArrayList(AttachFile.class.getClassLoader()));
			r.setAttachPics(source.readArrayList(AttachPic.class.getClassLoader()));
			r.setOrgId(source.readInt());
			r.setOrgName(source.readString());
			return r;
		}

		public Recruitment[] newArray(int size) {
			return new Recruitment[size];
		}
	};
}
