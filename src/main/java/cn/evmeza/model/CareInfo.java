/*
 * Wraps the server reply after a growth record is posted: the new Care when present, plus the
 * refreshed growth values. Each value defaults to 0 when its key is absent. The no-argument
 * constructor and setters let a CareInfo be built without JSON. Parcel support comes from
 * QuickSetParcelableUtil.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布一条成长记录的结果：新记录和更新后的成长值。
 * 键：care（对象）、compare_value、parents_value、teacher_value、parents_scale_value、teacher_scale_value、max_compare_value。
 */
public class CareInfo extends BaseModel implements Parcelable {

	/**
	 * Never read from JSON; it is set only through setCacheId and has no getter here.
	 */
	private int cacheId; // 缓存id
	private Care care;
	private int compareValue; // 综合成长值
	private int parentsValue; // 家长值
	private int teacherValue; // 教师值
	private int parentsScaleValue; // 家长刻度
	private int teacherScaleValue; // 教师刻度
	private int maxCompareValue; // 最大成长值

	public CareInfo() {
	}

	public CareInfo(JSONObject jo) throws JSONException {
		// optJSONObject returns null both when care is missing and when it is not an object. In
		// either case care stays null, so callers of getCare must check for null.
		if (jo.optJSONObject("care") != null) {
			care = new Care(jo.getJSONObject("care"));
		}
		compareValue = jo.optInt("compare_value");
		parentsValue = jo.optInt("parents_value");
		teacherValue = jo.optInt("teacher_value");
		parentsScaleValue = jo.optInt("parents_scale_value");
		teacherScaleValue = jo.optInt("teacher_scale_value");
		maxCompareValue = jo.optInt("max_compare_value");
	}

	public void setCacheId(int cacheId) {
		this.cacheId = cacheId;
	}

	public Care getCare() {
		return care;
	}

	public void setCare(Care care) {
		this.care = care;
	}

	public int getCompareValue() {
		return compareValue;
	}

	public int getParentsValue() {
		return parentsValue;
	}

	public int getTeacherValue() {
		return teacherValue;
	}

	public int getParentsScaleValue() {
		return parentsScaleValue;
	}

	public int getTeacherScaleValue() {
		return teacherScaleValue;
	}

	public int getMaxCompareValue() {
		return maxCompareValue;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<CareInfo> CREATOR = new Parcelable.Creator<CareInfo>() {
		@Override
		public CareInfo createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, CareInfo.class);
		}

		@Override
		public CareInfo[] newArray(int size) {
			return new CareInfo[size];
		}
	};
}
