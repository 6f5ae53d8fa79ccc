/*
 * Holds two lists of models, special topics and normal topics, so they can be passed together as
 * one Parcelable. Both lists stay null until their setters are called.
 */
package cn.evmeza.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;

import java.util.List;

/**
 * TIP 专门用来封装对自定义对象进行传输
 */
@SuppressLint("UseSparseArrays")
public class ShowEduInfo extends BaseModel implements Parcelable {

	private List<BaseModel> listSpecialTopic;
	private List<BaseModel> listNormalTopic;

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Delegates writing to QuickSetParcelableUtil, which must match the read call in CREATOR.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	/**
	 * Rebuilds the object by casting what QuickSetParcelableUtil.read returns for this class.
	 */
	public static final Parcelable.Creator<ShowEduInfo> CREATOR = new Parcelable.Creator<ShowEduInfo>() {
		@Override
		public ShowEduInfo createFromParcel(Parcel source) {

			ShowEduInfo weibo = (ShowEduInfo) QuickSetParcelableUtil.read(source, ShowEduInfo.class);

			return weibo;
		}

		@Override
		public ShowEduInfo[] newArray(int size) {
			return new ShowEduInfo[size];
		}
	};

	public List<BaseModel> getListSpecialTopic() {
		return listSpecialTopic;
	}

	public void setListSpecialTopic(List<BaseModel> listSpecialTopic) {
		this.listSpecialTopic = listSpecialTopic;
	}

	public List<BaseModel> getListNormalTopic() {
		return listNormalTopic;
	}

	public void setListNormalTopic(List<BaseModel> listNormalTopic) {
		this.listNormalTopic = listNormalTopic;
	}

}
