/*
 * Maps one wallet record from a JSON object into typed fields and makes it Parcelable so it can be
 * passed between Android components. The JSON constructor requires only id. Every other key is
 * read only when present, so a missing amount, type, time or state stays 0 and a missing text
 * field stays null. Parcel writing and reading are both handed to QuickSetParcelableUtil.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.util.BuildModelDebugUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletInfo extends BaseModel implements Parcelable {

    private String id;
    /**
     * time, type, inmoney, outmoney and state are read with getInt. A numeric string is converted,
     * and any other non-number throws JSONException.
     */
    private int time;
    private String otherparty;
    private int type;
    private int inmoney;
    private int outmoney;
    private int state;
    private String remark;

    /**
     * Leaves every field at its default, which is null for the strings and 0 for the ints.
     */
    public WalletInfo() {
    }

    /**
     * id is required, and getString throws when it is missing. A numeric id such as 42 is accepted
     * and stored as the text "42".
     */
    public WalletInfo(JSONObject walletInfo) throws JSONException {
        try {
            setId(walletInfo.getString("id"));
            // Each optional key is checked with has first, so an absent key leaves the field
            // untouched instead of failing the whole record.
            if(walletInfo.has("time")) {
                setTime(walletInfo.getInt("time"));
            }
            if(walletInfo.has("type")) {
                setType(walletInfo.getInt("type"));
            }
            if(walletInfo.has("inmoney")) {
                setInmoney(walletInfo.getInt("inmoney"));
            }
            if(walletInfo.has("outmoney")) {
                setOutmoney(walletInfo.getInt("outmoney"));
            }
            if(walletInfo.has("otherparty")) {
                setOtherparty(walletInfo.getString("otherparty"));
            }
            if(walletInfo.has("remark")) {
                setRemark(walletInfo.getString("remark"));
            }
            if(walletInfo.has("state")) {
                setState(walletInfo.getInt("state"));
            }
        } catch (JSONException e) {
            // Records the class and the raw JSON, then rethrows, so construction fails and no
            // partly filled object is returned.
            BuildModelDebugUtil.Debug(this.getClass(), walletInfo, e);
            throw e;
        }
    }

    /**
     * Rebuilds instances through QuickSetParcelableUtil by class, matching what writeToParcel
     * writes.
     */
    public static final Parcelable.Creator<WalletInfo> CREATOR = new Parcelable.Creator<WalletInfo>() {
        @Override
        public WalletInfo createFromParcel(Parcel source) {
            WalletInfo area = (WalletInfo) QuickSetParcelableUtil.read(source, WalletInfo.class);
            return area;
        }

        @Override
        public WalletInfo[] newArray(int size) {
            return new WalletInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror CREATOR, because both rely on the same utility to choose and order the
        // fields.
        QuickSetParcelableUtil.write(dest,this);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getOtherparty() {
        return otherparty;
    }

    public void setOtherparty(String otherparty) {
        this.otherparty = otherparty;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getInmoney() {
        return inmoney;
    }

    public void setInmoney(int inmoney) {
        this.inmoney = inmoney;
    }

    public int getOutmoney() {
        return outmoney;
    }

    public void setOutmoney(int outmoney) {
        this.outmoney = outmoney;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
