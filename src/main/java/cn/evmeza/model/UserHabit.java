/*
 * Builds a user's habit summary from a JSON object (name, avatar, habit total, finished count and
 * a list of habits) and passes it between Android components as a Parcelable. The JSON constructor
 * fills the fields through the setters. Parcel writing and reading both go through
 * QuickSetParcelableUtil, which reads the data back into a UserHabit by class.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.util.BuildModelDebugUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好习惯详情
 */
public class UserHabit extends BaseModel implements Parcelable {
    private String uname;
    private String face;
    private int habitCount;
    private int signInCount;
    private List<BaseModel> habit;

    /**
     * Starts with an empty list, so getHabit returns a list rather than null until setHabit
     * replaces it.
     */
    public UserHabit() {
        habit = new ArrayList<BaseModel>();
    }

    /**
     * The keys username and face are required, and a missing one throws JSONException. The counts
     * and the habit list are optional, so when they are absent the counts stay 0 and the list
     * stays empty.
     */
    public UserHabit(JSONObject habitData) throws JSONException {
        habit = new ArrayList<BaseModel>();
        try {
            setUname(habitData.getString("username"));
            setFace(habitData.getString("face"));
            if (habitData.has("habit_count")) {
                setHabitCount(habitData.getInt("habit_count"));
            }
            if (habitData.has("finish_habit_count")) {
                setSignInCount(habitData.getInt("finish_habit_count"));
            }
            if (habitData.has("habit")) {
                // The habit value is fetched as text and parsed again, so it is accepted whether
                // the server sends an array or the array's string form. A value that is not an
                // array throws JSONException.
                String json = habitData.getString("habit");
                JSONArray jsonArray = new JSONArray(json);
                if (jsonArray == null || jsonArray.equals("")) {
                    return;
                }
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(j);
                    // Each element becomes a GoodHabit and is kept in array order under the list's
                    // BaseModel element type.
                    habit.add(new GoodHabit(jsonObject));
                }
            }
        } catch (JSONException e) {
            // Logs the class and the raw input, then rethrows so that the caller still sees the
            // failure.
            BuildModelDebugUtil.Debug(this.getClass(), habitData, e);
            throw e;
        }
    }

    public static final Parcelable.Creator<UserHabit> CREATOR = new Parcelable.Creator<UserHabit>() {
        @Override
        public UserHabit createFromParcel(Parcel source) {
            UserHabit weibo = (UserHabit) QuickSetParcelableUtil.read(source, UserHabit.class);
            return weibo;
        }

        @Override
        public UserHabit[] newArray(int size) {
            return new UserHabit[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with CREATOR, because both directions rely on QuickSetParcelableUtil
        // handling the same fields.
        QuickSetParcelableUtil.write(dest, this);
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getFace() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public int getHabitCount() {
        return habitCount;
    }

    public void setHabitCount(int habitCount) {
        this.habitCount = habitCount;
    }

    public int getSignInCount() {
        return signInCount;
    }

    public void setSignInCount(int signInCount) {
        this.signInCount = signInCount;
    }

    public List<BaseModel> getHabit() {
        return habit;
    }

    public void setHabit(List<BaseModel> list) {
        this.habit = list;
    }
}
