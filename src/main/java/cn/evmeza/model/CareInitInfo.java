/*
 * Parses the growth-tree payload into three lists (dates, parent records and teacher records) plus
 * a set of growth values. Dates become CareDate objects, and both record arrays go through
 * readCares, which makes a Care from each element. The lists start empty and are never null, so a
 * missing array just leaves its list empty. Setters let most growth values change after parsing,
 * and the object moves between components through Parcel.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成长树的数据：日期列表、家长和老师的成长记录，以及成长值。
 * 键：dates（[{timestamp, date}]）、parents、teachers（Care 数组，两组按下标一一对应，没有记录的一方用 is_empty=1 占位）、
 * compare_value、parents_value、teacher_value、parents_scale_value、teacher_scale_value、max_compare_value。都可缺省。
 */
public class CareInitInfo extends BaseModel implements Parcelable {

	private ArrayList<CareDate> careDates = new ArrayList<CareDate>();
	/**
	 * Typed as BaseModel even though readCares only adds Care, so an element must be cast to reach
	 * data specific to Care.
	 */
	private ArrayList<BaseModel> careParents = new ArrayList<BaseModel>();
	private ArrayList<BaseModel> careTeachers = new ArrayList<BaseModel>();
	private int compareValue; // 综合成长值
	private int parentsValue; // 家长值
	private int teacherValue; // 教师值
	private int parentsScaleValue; // 家长刻度
	private int teacherScaleValue; // 教师刻度
	private int maxCompareValue; // 最大成长值

	// 供 Parcel 读取
	private CareInitInfo() {
	}

	public CareInitInfo(JSONObject jo) throws JSONException {
		JSONArray dates = jo.optJSONArray("dates");
		if (dates != null) {
			// getJSONObject throws when an element is not an object, which stops the whole parse.
			// A missing date key gives "" and a missing timestamp gives 0.
			for (int i = 0; i < dates.length(); i++) {
				JSONObject d = dates.getJSONObject(i);
				careDates.add(new CareDate(d.optInt("timestamp"), d.optString("date", "")));
			}
		}
		// Parents and teachers are read separately and no length check is made, so the two lists
		// differ in size whenever the two arrays do.
		readCares(jo.optJSONArray("parents"), careParents);
		readCares(jo.optJSONArray("teachers"), careTeachers);
		compareValue = jo.optInt("compare_value");
		parentsValue = jo.optInt("parents_value");
		teacherValue = jo.optInt("teacher_value");
		parentsScaleValue = jo.optInt("parents_scale_value");
		teacherScaleValue = jo.optInt("teacher_scale_value");
		maxCompareValue = jo.optInt("max_compare_value");
	}

	/**
	 * Appends to the caller's list instead of returning a new one. A null array, from a missing
	 * key or one that is not an array, adds nothing.
	 */
	private static void readCares(JSONArray ja, List<BaseModel> list) throws JSONException {
		if (ja == null) {
			return;
		}
		for (int i = 0; i < ja.length(); i++) {
			list.add(new Care(ja.getJSONObject(i)));
		}
	}

	public List<CareDate> getCareDates() {
		return careDates;
	}

	public List<BaseModel> getCareParents() {
		return careParents;
	}

	public List<BaseModel> getCareTeachers() {
		return careTeachers;
	}

	public int getCompareValue() {
		return compareValue;
	}

	public void setCompareValue(int compareValue) {
		this.compareValue = compareValue;
	}

	public int getParentsValue() {
		return parentsValue;
	}

	public void setParentsValue(int parentsValue) {
		this.parentsValue = parentsValue;
	}

	public void setTeacherValue(int teacherValue) {
		this.teacherValue = teacherValue;
	}

	public int getParentsScaleValue() {
		return parentsScaleValue;
	}

	public void setParentsScaleValue(int parentsScaleValue) {
		this.parentsScaleValue = parentsScaleValue;
	}

	public int getTeacherScaleValue() {
		return teacherScaleValue;
	}

	public void setTeacherScaleValue(int teacherScaleValue) {
		this.teacherScaleValue = teacherScaleValue;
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

	public static final Parcelable.Creator<CareInitInfo> CREATOR = new Parcelable.Creator<CareInitInfo>() {
		@Override
		public CareInitInfo createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, CareInitInfo.class);
		}

		@Override
		public CareInitInfo[] newArray(int size) {
			return new CareInitInfo[size];
		}
	};
}
