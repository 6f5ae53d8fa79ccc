/*
 * Base model for message groups that carries an unread count, filled by Gson from the JSON key
 * "new". The model can be passed in a Parcel through QuickSetParcelableUtil.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.BaseModel;

import com.google.gson.annotations.SerializedName;

public class MessageGroup extends BaseModel implements Parcelable {

    /**
     * The field is protected, so subclasses read and write the same count.
     */
    @SerializedName("new")
    protected int unreadCount;

    /**
     * @return the unreadCount
     */
    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * @param count the unreadCount to set
     */
    public void setUnreadCount(int count) {
        this.unreadCount = count;
    }


    /**
     * The display text is produced entirely by StringUtil.genNewMsgCountString from the current
     * unread count.
     */
    public String getNewMsgCountString() {
        return StringUtil.genNewMsgCountString(unreadCount);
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
     * Unmarshalling goes through QuickSetParcelableUtil using PLMessage as the class to read.
     */
    public static final Parcelable.Creator<MessageGroup> CREATOR = new Parcelable.Creator<MessageGroup>() {

        @Override
        public MessageGroup createFromParcel(Parcel source) {
            MessageGroup msgGroup = QuickSetParcelableUtil.read(source, PLMessage.class);
            return msgGroup;

        }

        @Override
        public MessageGroup[] newArray(int size) {
            return new MessageGroup[size];
        }
    };
}
