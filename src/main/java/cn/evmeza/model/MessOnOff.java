/*
 * Four integer message-receiving switches. Gson fills them from the JSON keys named in the
 * SerializedName annotations, and the same fields are written to and read from a Parcel through
 * QuickSetParcelableUtil.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;

import com.google.gson.annotations.SerializedName;

/**
 * 接收消息设置
 */
public class MessOnOff extends BaseModel implements Parcelable {

    /**
     * Gson matches the annotation value, not the m-prefixed field name. Renaming a field keeps the
     * JSON mapping, but changing the annotation value breaks it. The other three fields follow the
     * same rule.
     */
    @SerializedName("slmessonoff")
    private int mslmessonoff;

    @SerializedName("hmessonoff")
    private int mhmessonoff;

    @SerializedName("gumessonoff")
    private int mgumessonoff;

    @SerializedName("semessonoff")
    private int msemessonoff;

    public int getMslmessonoff() {
        return mslmessonoff;
    }

    public void setMslmessonoff(int mslmessonoff) {
        this.mslmessonoff = mslmessonoff;
    }

    public int getMhmessonoff() {
        return mhmessonoff;
    }

    public void setMhmessonoff(int mhmessonoff) {
        this.mhmessonoff = mhmessonoff;
    }

    public int getMgumessonoff() {
        return mgumessonoff;
    }

    public void setMgumessonoff(int mgumessonoff) {
        this.mgumessonoff = mgumessonoff;
    }

    public int getMsemessonoff() {
        return msemessonoff;
    }

    public void setMsemessonoff(int msemessonoff) {
        this.msemessonoff = msemessonoff;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The whole object is written by QuickSetParcelableUtil and rebuilt by CREATOR through the
     * same utility.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        QuickSetParcelableUtil.write(dest, this);
    }

    public static final Parcelable.Creator<MessOnOff> CREATOR = new Parcelable.Creator<MessOnOff>() {
        @Override
        public MessOnOff createFromParcel(Parcel source) {
            return QuickSetParcelableUtil.read(source, MessOnOff.class);
        }

        @Override
        public MessOnOff[] newArray(int size) {
            return new MessOnOff[size];
        }
    };
}
