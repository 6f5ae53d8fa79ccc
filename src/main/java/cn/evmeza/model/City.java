/*
 * Parses a region or school entry from JSON and passes it between components through Parcel. ckey
 * and cname are required and sch_id is optional. A failed required read is reported to
 * BuildModelDebugUtil with the raw JSON and then rethrown.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.util.BuildModelDebugUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 城市（区县）或其下的学校：ckey 为区域 id，cname 为名称，sch_id 为学校 id（城市条目没有）。
 */
public class City extends BaseModel implements Parcelable {

	private int cKey;
	private String cName;
	private int sch_id;

	public City() {
	}

	/**
	 * ckey 与 cname 必须有；sch_id 缺省为 0。
	 */
	public City(JSONObject cityData) throws JSONException {
		try {
			// getInt throws when ckey is missing or cannot be read as an int, and that exception
			// lands in the catch below.
			cKey = cityData.getInt("ckey");
			cName = cityData.getString("cname");
			// A city entry, which has no sch_id, reads as 0 here.
			sch_id = cityData.optInt("sch_id");
		} catch (JSONException e) {
			BuildModelDebugUtil.Debug(getClass(), cityData, e);
			throw e;
		}
	}

	public int getcKey() {
		return cKey;
	}

	public void setcKey(int cKey) {
		this.cKey = cKey;
	}

	public String getcName() {
		return cName;
	}

	public void setcName(String cName) {
		this.cName = cName;
	}

	public int getSch_id() {
		return sch_id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {
		@Override
		public City createFromParcel(Parcel source) {
			return QuickSetParcelableUtil.read(source, City.class);
		}

		@Override
		public City[] newArray(int size) {
			return new City[size];
		}
	};
}
