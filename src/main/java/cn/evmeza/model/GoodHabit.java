/*
 * Holds one habit record, built from a JSON object or restored from a Parcel, with plain getters
 * and setters for the rest of the app. The JSON constructor fills fields from snake_case keys.
 * Only the habit name is required; every other key is optional. A parse failure is logged through
 * BuildModelDebugUtil together with the source object, then rethrown. Parcel writing and reading
 * both go through QuickSetParcelableUtil, so writeToParcel and CREATOR work as a matched pair.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.util.BuildModelDebugUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodHabit extends BaseModel implements Parcelable {

	private int id;
	private String habitName;
	private int signInDays;
	private int totalDays;
	private int insistId;
	private String beatPercent;
	private int isSignin;
	private int insist_count;
	private int hasinsist;
	private int beginTime;

	public GoodHabit() {

	}

	public GoodHabit(JSONObject jsonObject) throws JSONException {
		try {
			// The "habit_id" key wins over "id" when both are present, e.g. {habit_id: 7, id: 3}
			// gives id 7. With neither key, id stays 0.
			if (jsonObject.has("habit_id")) {
				this.setId(jsonObject.getInt("habit_id"));
			} else if (jsonObject.has("id")) {
				this.setId(jsonObject.getInt("id"));
			}
			// This is the only unconditional read, so a missing "habit_name" throws JSONException
			// and no object is built.
			this.setHabitName(jsonObject.getString("habit_name"));
			// Optional keys that are left out keep Java defaults: 0 for the ints and null for
			// beatPercent. A key that is present with a value that cannot be read as the requested
			// type still throws.
			if (jsonObject.has("signin_days")) {
				this.setSignInDays(jsonObject.getInt("signin_days"));
			}
			if (jsonObject.has("total_days")) {
				this.setTotalDays(jsonObject.getInt("total_days"));
			}
			if (jsonObject.has("beat_percent")) {
				this.setBeatPercent(jsonObject.getString("beat_percent"));
			}
			if (jsonObject.has("habit_insist_id")) {
				this.setInsistId(jsonObject.getInt("habit_insist_id"));
			}
			if (jsonObject.has("begin_time")) {
				this.setBeginTime(jsonObject.getInt("begin_time"));
			}
			if (jsonObject.has("is_signin")) {
				this.setIsSignin(jsonObject.getInt("is_signin"));
			}
			if (jsonObject.has("insist_count")) {
				this.setInsist_count(jsonObject.getInt("insist_count"));
			}
			if (jsonObject.has("hasinsist")) {
				this.setHasinsist(jsonObject.getInt("hasinsist"));
			}
		} catch (JSONException e) {
			// Logs the object that failed to parse and the exception, then rethrows so the caller
			// still receives the same JSONException.
			BuildModelDebugUtil.Debug(this.getClass(), jsonObject, e);
			throw e;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		QuickSetParcelableUtil.write(dest, this);
	}

	/**
	 * Restores an instance through QuickSetParcelableUtil.read, the counterpart of the write call
	 * in writeToParcel, and casts the result to this type.
	 */
	public static final Parcelable.Creator<GoodHabit> CREATOR = new Parcelable.Creator<GoodHabit>() {
		public GoodHabit createFromParcel(Parcel in) {
			GoodHabit goodHabit = (GoodHabit) QuickSetParcelableUtil.read(in, GoodHabit.class);
			return goodHabit;
		}

		public GoodHabit[] newArray(int size) {
			return new GoodHabit[size];
		}
	};

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getHabitName() {
		return habitName;
	}

	public void setHabitName(String habitName) {
		this.habitName = habitName;
	}

	public int getSignInDays() {
		return signInDays;
	}

	public void setSignInDays(int signInDays) {
		this.signInDays = signInDays;
	}

	public int getTotalDays() {
		return totalDays;
	}

	public void setTotalDays(int totalDays) {
		this.totalDays = totalDays;
	}

	public int getInsistId() {
		return insistId;
	}

	public void setInsistId(int insistId) {
		this.insistId = insistId;
	}

	public String getBeatPercent() {
		return beatPercent;
	}

	public void setBeatPercent(String beatPercent) {
		this.beatPercent = beatPercent;
	}

	public int getIsSignin() {
		return isSignin;
	}

	public void setIsSignin(int isSignin) {
		this.isSignin = isSignin;
	}

	public int getInsist_count() {
		return insist_count;
	}

	public void setInsist_count(int insist_count) {
		this.insist_count = insist_count;
	}

	public int getHasinsist() {
		return hasinsist;
	}

	public void setHasinsist(int hasinsist) {
		this.hasinsist = hasinsist;
	}

	public int getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(int beginTime) {
		this.beginTime = beginTime;
	}
}
