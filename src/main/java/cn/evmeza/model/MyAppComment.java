/*
 * Pairs an app comment with the app item it belongs to. Gson fills the comment and leaves the item
 * as raw JSON. genAppEntity must then be called to turn that JSON into a typed model chosen by the
 * comment type, and only after that do getAppEntity and getPromptContent see it.
 */
package cn.evmeza.model;

import cn.allrun.java.utils.StringUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.api.biz.GsonFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;

public class MyAppComment extends BaseModel {

    @SerializedName("app_comment")
    private AppComment mAppComment;

    /**
     * The item is kept as an untyped JsonElement, because its class depends on the comment type
     * and is chosen later in genAppEntity.
     */
    @SerializedName("app_status")
    private JsonElement mAppEntityJson;

    private AppBaseModel mAppEntity;

    public AppComment getAppComment() {
        return mAppComment;
    }

    public void setAppComment(AppComment appComment) {
        this.mAppComment = appComment;
    }

    /**
     * The raw element must be non-null, or toString throws. A JSON null prints as "null", so null,
     * false and empty values all leave the entity null.
     */
    public void genAppEntity() {
        String entityJson = mAppEntityJson.toString();
        if (StringUtil.isEmpty(entityJson) || entityJson.equals("false") || entityJson.equals("null")) {
            mAppEntity = null;
            return;
        }
        Gson gson = new GsonBuilder().serializeNulls().create();
        // Type 9 builds a Recruitment, types 10 and 11 a SupplyDemand, 12 an Activity and 13 a
        // Policy, and any other type gives null. A JSONException from genPicsAndFiles is
        // swallowed, and the entity is still kept.
        switch (mAppComment.getType()) {
            case 9:
                Recruitment r = gson.fromJson(mAppEntityJson, Recruitment.class);
                try {
                    r.genPicsAndFiles();
                } catch (JSONException e) {
                }
                mAppEntity = r;
                break;
            case 10:
            case 11:
                // Only SupplyDemand uses the Gson from GsonFactory. The other types use the
                // builder above, which keeps nulls.
                gson = GsonFactory.getSupplyDemandGson();
                SupplyDemand sd = gson.fromJson(mAppEntityJson, SupplyDemand.class);
                try {
                    sd.genPicsAndFiles();
                } catch (JSONException e) {
                }
                mAppEntity = sd;
                break;
            case 12:
                Activity act = gson.fromJson(mAppEntityJson, Activity.class);
                try {
                    act.genPicsAndFiles();
                } catch (JSONException e) {
                }
                mAppEntity = act;
                break;
            case 13:
                Policy p = gson.fromJson(mAppEntityJson, Policy.class);
                try {
                    p.genPicsAndFiles();
                } catch (JSONException e) {
                }
                mAppEntity = p;
                break;
            default:
                mAppEntity = null;
                break;
        }

    }

    /**
     * 提示用的简略文本
     */
    public String getPromptContent() {
        // The cast follows the same type switch as genAppEntity. For types 9 to 13 it needs a
        // non-null entity, so genAppEntity must have run on a non-empty item. Any other type
        // returns an empty string.
        String content;
        switch (mAppComment.getType()) {
            case 9:
                content = ((Recruitment) mAppEntity).getDescription();
                break;
            case 10:
            case 11:
                content = ((SupplyDemand) mAppEntity).getContent();
                break;
            case 12:
                content = ((Activity) mAppEntity).getContent();
                break;
            case 13:
                content = ((Policy) mAppEntity).getContent();
                break;
            default:
                content = "";
                break;
        }
        return content;
    }

    public AppBaseModel getAppEntity() {
        return mAppEntity;
    }
}
