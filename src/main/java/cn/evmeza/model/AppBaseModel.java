/*
 * Abstract base for app models that carry an organisation id and name plus image and file
 * attachment lists. Gson fills type_data, orgid and orgname through the serialized names.
 * genPicsAndFiles turns the raw type_data into the two lists, and each subclass supplies its own
 * summary text through getSummary.
 */
package cn.evmeza.model;

import android.os.Parcelable;

import cn.allrun.model.BaseModel;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppBaseModel extends BaseModel implements Parcelable {
    /**
     * Raw attachment data as Gson leaves it. It is only read by genPicsAndFiles.
     */
    @SerializedName("type_data")
    private JsonElement mTypeData;

    @SerializedName("orgid")
    protected int mOrgId;
    @SerializedName("orgname")
    protected String mOrgName;

    /**
     * Neither list has an initial value, so both stay null until a subclass constructor,
     * genPicsAndFiles or a setter assigns them.
     */
    protected ArrayList<AttachPic> attachPics;
    protected ArrayList<AttachFile> attachFiles;

    public int getOrgId() {
        return mOrgId;
    }

    public void setOrgId(int orgId) {
        mOrgId = orgId;
    }

    public String getOrgName() {
        return mOrgName;
    }

    public void setOrgName(String orgName) {
        this.mOrgName = orgName;
    }

    public ArrayList<AttachPic> getAttachPics() {
        return attachPics;
    }

    public void setAttachPics(ArrayList<AttachPic> attachPics) {
        this.attachPics = attachPics;
    }

    public ArrayList<AttachFile> getAttachFiles() {
        return attachFiles;
    }

    public void setAttachFiles(ArrayList<AttachFile> attacheFiles) {
        this.attachFiles = attacheFiles;
    }

    /**
     * Each call replaces both lists with new ones, dropping earlier contents. mTypeData must be a
     * non-null element whose JSON text is an array, otherwise the call throws.
     */
    public void genPicsAndFiles() throws JSONException {
        attachFiles = new ArrayList<AttachFile>();
        attachPics = new ArrayList<AttachPic>();
        JSONArray ja = new JSONArray(mTypeData.toString());
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            // Only "image" and "file" entries are kept; other types are skipped.
            if (jo.getString("type").equals("image")) {
                attachPics.add(new AttachPic(jo));
            } else if (jo.getString("type").equals("file")) {
                attachFiles.add(new AttachFile(jo));
            }
        }
    }

    public abstract String getSummary();
}
