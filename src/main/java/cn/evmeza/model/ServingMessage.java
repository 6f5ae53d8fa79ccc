/*
 * Models one message in a service-account conversation, filled by Gson and passed between
 * components as a Parcelable. The parcel holds the helper-written fields of this class, followed
 * by the inherited attachment lists, organization id and organization name. createFromParcel reads
 * them back in that same order through the inherited setters. getSummary exposes the message text
 * as the summary.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * 服务号的一条消息（用户发出的或服务号回复的），由 Gson 填充；图片和文件由 genPicsAndFiles() 生成。
 */
public class ServingMessage extends AppBaseModel implements Parcelable {
	@SerializedName("id")
	private int mId;
	@SerializedName("uid")
	private int mUid;
	@SerializedName("uname")
	private String mUname;
	@SerializedName("uface")
	private String mUface;
	@SerializedName("content")
	private String mContent;
	@SerializedName("ctime")
	private int mCtime;

	public ServingMessage() {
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
		// Files come before pictures, then the id and the name; reordering any of these four
		// writes without changing the reads would hand each read the wrong data.
		dest.writeList(attachFiles);
		dest.writeList(attachPics);
		dest.writeInt(mOrgId);
		dest.writeString(mOrgName);
	}

	public static final Parcelable.Creator<ServingMessage> CREATOR = new Parcelable.Creator<ServingMessage>() {
		@SuppressWarnings("unchecked")
		public ServingMessage createFromParcel(Parcel source) {
			ServingMessage m = QuickSetParcelableUtil.read(source, ServingMessage.class, Parcelable.Creator.class, JsonElement.class);
			m.setAttachFiles(source.readArrayList(AttachFile.class.getClassLoader()));
			m.setAttachPics(source.readArrayList(AttachPic.class.getClassLoader()));
			m.setOrgId(source.readInt());
			m.setOrgName(source.readString());
			return m;
		}

		public ServingMessage[] newArray(int size) {
			return new ServingMessage[size];
		}
	};
}
