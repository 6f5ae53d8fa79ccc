/*
 * Holds a habit category with a text id, a name and an optional org number, built from a JSON
 * object or restored from a Parcel. The JSON constructor logs any JSONException through
 * BuildModelDebugUtil and rethrows it. Parcelling is delegated to QuickSetParcelableUtil in both
 * directions.
 */
package cn.evmeza.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.util.BuildModelDebugUtil;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "UseSparseArrays", "ParcelCreator" })
public class HabitCategory extends BaseModel implements
        Parcelable {
    private String id;
    private String cate_name;
    private int orgid;

    public HabitCategory() {
        super();
    }

    public HabitCategory(JSONObject jsonObject) throws JSONException {
        try {
            // "id" is read as text and is required, as is "cate_name" below. If either is missing,
            // a JSONException is thrown.
            this.setId(jsonObject.getString("id"));
            // orgid is optional; when the key is absent it stays 0.
            if(jsonObject.has("orgid")){
                this.setOrgid(jsonObject.getInt("orgid"));
            }
			this.setCate_name(jsonObject.getString("cate_name"));
        } catch (JSONException e) {
            // Logs the JSON that failed to parse before rethrowing, so the caller still gets the
            // exception.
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

    public static final Parcelable.Creator<HabitCategory> CREATOR = new Creator<HabitCategory>() {

        @Override
        public HabitCategory[] newArray(int size) {
            return new HabitCategory[size];
        }

        @Override
        public HabitCategory createFromParcel(Parcel source) {
            // Reads back what writeToParcel wrote with QuickSetParcelableUtil, cast to this type.
            HabitCategory habitCategory = (HabitCategory) QuickSetParcelableUtil
                    .read(source, HabitCategory.class);
            return habitCategory;
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCate_name() {
        return cate_name;
    }

    public void setCate_name(String cate_name) {
        this.cate_name = cate_name;
    }

	public int getOrgid() {
		return orgid;
	}

	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}
}
