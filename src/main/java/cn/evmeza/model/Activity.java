/*
 * Holds an activity record, filled either by Gson through the serialized names on its fields or by
 * the JSONObject constructor, which reads each key by hand. The constructor also splits the
 * "type_data" attachment array into the image and file lists held in AppBaseModel. getLogoUrl
 * prefixes the stored logo path with the configured upload URL, so callers get a full address
 * rather than the raw value. Parceling first writes the annotated fields through
 * QuickSetParcelableUtil. It then appends the attachment lists and the organisation id and name in
 * a fixed order, and CREATOR reads them back in that same order.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.evmeza.AppConfig;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity extends AppBaseModel implements Parcelable {
    @SerializedName("id")
    private int mId;
    @SerializedName("creator")
    private int mCreator;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("content")
    private String mContent;
    @SerializedName("address")
    private String mAddress;
    @SerializedName("mode")
    private String mMode;
    @SerializedName("ctime")
    private int mCtime;
    @SerializedName("htime")
    private int mHtime;
    @SerializedName("orglogo")
    private String mLogoUrl;
    @SerializedName("comment")
    private int mCommentCount;

    public Activity() {
    }

    /**
     * Every key read here is required: org.json getInt and getString throw JSONException when a
     * key is missing or not convertible, so one absent key aborts the whole construction.
     */
    public Activity(JSONObject ChanceData) throws JSONException {
        setId(ChanceData.getInt("id"));
        setOrgId(ChanceData.getInt("orgid"));
        setCreator(ChanceData.getInt("creator"));
        setTitle(ChanceData.getString("title"));
        setAddress(ChanceData.getString("address"));
        setContent(ChanceData.getString("content"));
        setMode(ChanceData.getString("mode"));
        setCtime(ChanceData.getInt("ctime"));
        setHtime(ChanceData.getInt("htime"));
        setOrgName(ChanceData.getString("orgname"));
        setLogoUrl(ChanceData.getString("orglogo"));
        setCommentCount(ChanceData.getInt("comment"));

        // type_data arrives as text. A value of "null" or "false" means there are no attachments,
        // and the early return leaves attachPics and attachFiles unassigned, so the getters return
        // null rather than empty lists.
        String typeData = ChanceData.getString("type_data");
        if (typeData == null || typeData.equals("null") || typeData.equals("false")) {
            return;
        }

        // The lists are created only once attachments are known to exist, and the text is then
        // parsed as a JSON array.
        attachPics = new ArrayList<>();
        attachFiles = new ArrayList<>();
        JSONArray ja = new JSONArray(typeData);
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);

            // Entries whose "type" is neither "image" nor "file" are skipped without error.
            if (jo.getString("type").equals("image")) {
                attachPics.add(new AttachPic(jo));
            } else if (jo.getString("type").equals("file")) {
                attachFiles.add(new AttachFile(jo));
            }
        }
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getCreator() {
        return mCreator;
    }

    public void setCreator(int creator) {
        mCreator = creator;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getMode() {
        return mMode;
    }

    public void setMode(String mode) {
        mMode = mode;
    }

    public int getCtime() {
        return mCtime;
    }

    public void setCtime(int ctime) {
        mCtime = ctime;
    }

    public int getHtime() {
        return mHtime;
    }

    public void setHtime(int htime) {
        mHtime = htime;
    }

    /**
     * The stored path is concatenated as it is, so a null path gives the upload URL followed by
     * the text "null".
     */
    public String getLogoUrl() {
        return AppConfig.SERVER_STORAGE_UPLOAD_URL + mLogoUrl;
    }

    public void setLogoUrl(String orgLogo) {
        mLogoUrl = orgLogo;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public void setCommentCount(int commentCount) {
        mCommentCount = commentCount;
    }

    /**
     * Two activities are equal when their ids match, whatever their other fields hold; null or any
     * other type gives false.
     */
    @Override
    public boolean equals(Object o) {
        if ((o instanceof Activity)) {
            Activity ac = (Activity) o;
            if (ac.getId() == mId) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order after the reflective write (files, pictures, org id, org name) must match the
     * reads in createFromParcel exactly. A field added on one side without the same change on the
     * other would shift every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        QuickSetParcelableUtil.write(dest, this, Parcelable.Creator.class, JsonElement.class);
        dest.writeList(attachFiles);
        dest.writeList(attachPics);
        dest.writeInt(mOrgId);
        dest.writeString(mOrgName);
    }

    public static final Parcelable.Creator<Activity> CREATOR = new Parcelable.Creator<Activity>() {
        public Activity createFromParcel(Parcel source) {
            // The reflective read comes first because writeToParcel wrote those fields first. It
            // passes the same two classes as the write, and the extra values follow it in write
            // order.
            Activity activity = (Activity) QuickSetParcelableUtil.read(source, Activity.class, Parcelable.Creator.class, JsonElement.class);
            activity.setAttachFiles(source.readArrayList(AttachFile.class.getClassLoader()));
            activity.setAttachPics(source.readArrayList(AttachPic.class.getClassLoader()));
            activity.setOrgId(source.readInt());
            activity.setOrgName(source.readString());

            return activity;
        }

        public Activity[] newArray(int size) {
            return new Activity[size];
        }
    };

    /**
     * The summary shown for an activity is simply its content text.
     */
    @Override
    public String getSummary() {
        return mContent;
    }
}
