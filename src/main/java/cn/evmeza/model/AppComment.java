/*
 * Holds a comment record filled by Gson from the keys named on its fields. Keys such as "cTime",
 * "toId" and "to_uid" mix cases and must match the incoming JSON exactly, or Gson leaves the field
 * at its default. Beyond getters and setters it only defines its parcel form, which
 * QuickSetParcelableUtil writes and reads back reflectively.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class AppComment extends BaseModel implements Parcelable {
    @SerializedName("id")
    private int mId;
    @SerializedName("type")
    private int mType;
    @SerializedName("appid")
    private int mAppId;
    @SerializedName("appuid")
    private int mAppUId;
    @SerializedName("uid")
    private int mUId;
    @SerializedName("uname")
    private String mUname;
    @SerializedName("uface")
    private String mUface;
    @SerializedName("comment")
    private String mComment;
    /**
     * Stored as the int that arrives; no conversion to a date happens here.
     */
    @SerializedName("cTime")
    private int mCtime;
    @SerializedName("toId")
    private int mToId;
    @SerializedName("status")
    private int mStatus;
    /**
     * Kept as the raw int the server sends; no code here reads it as a flag.
     */
    @SerializedName("quietly")
    private int mQuietly;
    @SerializedName("to_uid")
    private int mToUId;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getAppId() {
        return mAppId;
    }

    public void setAppId(int appId) {
        mAppId = appId;
    }

    public int getAppUId() {
        return mAppUId;
    }

    public void setAppUId(int appUId) {
        mAppUId = appUId;
    }

    public int getUId() {
        return mUId;
    }

    public void setUId(int uid) {
        mUId = uid;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public int getCtime() {
        return mCtime;
    }

    public void setCtime(int ctime) {
        mCtime = ctime;
    }

    public int getToId() {
        return mToId;
    }

    public void setToId(int toId) {
        mToId = toId;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getQuietly() {
        return mQuietly;
    }

    public void setQuietly(int quietly) {
        mQuietly = quietly;
    }

    public int getToUId() {
        return mToUId;
    }

    public void setToUId(int toUId) {
        mToUId = toUId;
    }

    public String getUname() {
        return mUname;
    }

    public void setUname(String uname) {
        this.mUname = uname;
    }

    public String getUface() {
        return mUface;
    }

    public void setUface(String uface) {
        this.mUface = uface;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The whole object is written by the reflective utility. The parcel layout is whatever that
     * utility produces, so CREATOR must read it back with the same utility and nothing else may be
     * appended here alone.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        QuickSetParcelableUtil.write(dest, this, Parcelable.Creator.class, JsonElement.class);
    }

    /**
     * Android looks up this static CREATOR field to rebuild the object from a parcel.
     */
    public static final Parcelable.Creator<AppComment> CREATOR = new Parcelable.Creator<AppComment>() {
        public AppComment createFromParcel(Parcel source) {
            AppComment appComment = (AppComment) QuickSetParcelableUtil.read(source, AppComment.class);
            return appComment;
        }

        public AppComment[] newArray(int size) {
            return new AppComment[size];
        }
    };
}
