// Stand-in for the maker's shared library (cn.allrun): written from this app's callers.
package cn.allrun.model;

import android.os.Parcel;
import android.os.Parcelable;

/** 选中的本地图片：原图路径和压缩后的路径 */
public class ImageInFolder extends BaseModel implements Parcelable {

	private String path;
	private String compresspath;

	public ImageInFolder(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public String getCompresspath() {
		return compresspath;
	}

	public void setCompresspath(String compresspath) {
		this.compresspath = compresspath;
	}

	// 同一路径视为同一张图片（列表 remove 时用到）
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ImageInFolder)) {
			return false;
		}
		String p = ((ImageInFolder) o).path;
		return path == null ? p == null : path.equals(p);
	}

	@Override
	public int hashCode() {
		return path == null ? 0 : path.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(path);
		dest.writeString(compresspath);
	}

	public static final Parcelable.Creator<ImageInFolder> CREATOR = new Parcelable.Creator<ImageInFolder>() {

		@Override
		public ImageInFolder createFromParcel(Parcel source) {
			ImageInFolder image = new ImageInFolder(source.readString());
			image.setCompresspath(source.readString());
			return image;
		}

		@Override
		public ImageInFolder[] newArray(int size) {
			return new ImageInFolder[size];
		}
	};
}
