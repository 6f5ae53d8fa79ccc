/*
 * Area entry with an id, a name and an optional list of City objects, built from the JSONObject
 * keys "pkey", "pname" and "city". Any JSONException during parsing is logged through
 * BuildModelDebugUtil together with the raw data and then rethrown, so callers still see the
 * failure. Parceling is done reflectively by QuickSetParcelableUtil.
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

public class AreaInfo extends BaseModel implements Parcelable {

    private int pId;
    private String pName;
    private List<City> city;

    public AreaInfo() {
    }

    public AreaInfo(JSONObject areaInfoData) throws JSONException {
        try {
            setpId(areaInfoData.getInt("pkey"));
            setpName(areaInfoData.getString("pname"));
            // Without a "city" key, city stays null rather than an empty list.
            if (areaInfoData.has("city")) {
                // "city" is read as text and parsed again, and each element is converted back to
                // text before City builds from it. The array can therefore arrive either inline or
                // as a JSON string.
                JSONArray tempJSA = new JSONArray(areaInfoData.getString("city"));
                city = new ArrayList<City>();
                for (int i = 0; i < tempJSA.length(); i++) {
                    JSONObject tempJSO = new JSONObject(tempJSA.get(i).toString());
                    city.add(new City(tempJSO));
                }
            }
        } catch (JSONException e) {
            BuildModelDebugUtil.Debug(getClass(), areaInfoData, e);
            throw e;
        }
    }

    public int getpId() {
        return pId;
    }

    public void setpId(int pId) {
        this.pId = pId;
    }

    public String getpName() {
        return pName;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public List<City> getCity() {
        return city;
    }

    public void setCity(List<City> city) {
        this.city = city;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        QuickSetParcelableUtil.write(dest, this);
    }

    public static final Parcelable.Creator<AreaInfo> CREATOR = new Parcelable.Creator<AreaInfo>() {
        public AreaInfo createFromParcel(Parcel source) {
            AreaInfo area = (AreaInfo) QuickSetParcelableUtil.read(source, AreaInfo.class);
            return area;
        }

        public AreaInfo[] newArray(int size) {
            return new AreaInfo[size];
        }
    };

}
