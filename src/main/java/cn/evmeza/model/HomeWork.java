/*
 * Holds one homework post parsed from a server JSON object. The JSONObject constructor fills the
 * scalar fields through the setters. It then splits the type_data array into a shared source and
 * lists of pictures, files, sound items and videos. Last, it keeps the whole object's text for
 * toJsonString. Integer source codes become From values through setFrom, and string flags become
 * booleans through setDel and setClose. Instances are written to and read from a Parcel through
 * QuickSetParcelableUtil, and are compared by post id or by a negative cache id.
 */
package cn.evmeza.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.util.BuildModelDebugUtil;
import cn.evmeza.util.ui.video.Video;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class HomeWork extends BaseModel implements Parcelable {

    private int homeWorkId;
    private int uid;
    private int orgId;
    private String content;
    private String cTime;
    private From source;
    private String type;
    /**
     * Only setCacheId assigns this; the JSON constructor leaves it 0. equals consults it only when
     * the other object's value is negative.
     */
    private int cacheId;
    private String username;
    private String orgName;
    private int timestamp;
    private ArrayList<AttachPic> attachPics = new ArrayList<AttachPic>();
    private ArrayList<AttachFile> attacheFiles = new ArrayList<AttachFile>();
    private int accept;
    private SharedSource sharedSource;
    private String userface;
    private boolean isDel;
    private boolean isClose;
    private int answerCount;

    /**
     * 原始jsonString
     */
    private String jsonString;

    /**
     * Filled from type_data entries whose type is "sound"; entries whose type is "video" go to
     * videoMp4s instead.
     */
    private ArrayList<WeiboVideo> videos = new ArrayList<WeiboVideo>();
    private ArrayList<Video> videoMp4s = new ArrayList<Video>();

    public HomeWork() {
    }

    /**
     * The keys id, uid, orgid, content, source, ctime and type_data are required, and a missing
     * one makes getInt or getString throw. The catch passes the object and the exception to
     * BuildModelDebugUtil.Debug and then rethrows, so the caller still sees the failure and
     * jsonString stays unset. Every other key is checked with has before it is read.
     */
    public HomeWork(JSONObject ob) throws JSONException {
        try {
            this.setHomeWorkId(ob.getInt("id"));
            this.setUid(ob.getInt("uid"));
            // The orgid key is stored in orgId, so getCompanyId returns it.
            this.setCompanyId(ob.getInt("orgid"));
            this.setContent(ob.getString("content"));
            this.setFrom(ob.getInt("source"));
            this.setCtime(ob.getString("ctime"));
            if (ob.has("type"))
                this.setType(ob.getString("type"));
            if (ob.has("uname"))
                this.setUsername(ob.getString("uname"));
            if (ob.has("org_name"))
                this.setOrgName(ob.getString("org_name"));
            if (ob.has("face"))
                this.setUserface(ob.getString("face"));
            if (ob.has("isclose"))
                this.setClose(ob.getString("isclose"));
            if (ob.has("isdel"))
                this.setDel(ob.getString("isdel"));
            if (ob.has("timestamp"))
                this.setTimestamp(ob.getInt("timestamp"));
            // getInt throws on a JSON null, so an explicit null is mapped to 0. An absent key also
            // leaves the default 0.
            if (ob.has("accept")) {
                if (ob.isNull("accept")) {
                    this.setAccept(0);
                } else {
                    this.setAccept(ob.getInt("accept"));
                }
            }
            if (ob.has("answer_count")) {
                if (ob.isNull("answer_count")) {
                    this.setAnswerCount(0);
                } else {
                    this.setAnswerCount(ob.getInt("answer_count"));
                }
            }

            // type_data is read as a string and parsed again as an array. org.json turns a JSON
            // null into the text "null", so both "null" and "false" mean there are no attachments.
            String typedata = ob.getString("type_data");
            if (typedata != null && !typedata.equals("null") && !typedata.equals("false")) {
                JSONArray ja = new JSONArray(typedata);
                JSONObject jo;
                // Each element is routed by its type value, and unknown types are dropped. Within
                // each list the items keep array order.
                for (int index = 0; index < ja.length(); index++) {
                    jo = ja.getJSONObject(index);
                    if (jo.getString("type").equals("share")) {
                        JSONObject valueob = jo.getJSONObject("value");
                        // Several share entries overwrite each other, so only the last one is
                        // kept.
                        this.sharedSource = new SharedSource(valueob.getInt("relevancy"),
                                valueob.getInt("reltype"));
                    } else if (jo.getString("type").equals("image")) {
                        attachPics.add(new AttachPic(jo));
                    } else if (jo.getString("type").equals("file")) {
                        attacheFiles.add(new AttachFile(jo));
                    } else if (jo.getString("type").equals("sound")) {
                        videos.add(new WeiboVideo(jo));
                    } else if (jo.getString("type").equals("video")) {
                        videoMp4s.add(new Video(jo));
                    }

                }
            }

            // This is assigned last, so it is set only when every step above succeeded.
            jsonString = ob.toString();
        } catch (JSONException e) {
            BuildModelDebugUtil.Debug(getClass(), ob, e);
            throw e;
        }
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getCacheId() {
        return cacheId;
    }

    public void setCacheId(int cacheId) {
        this.cacheId = cacheId;
    }

    public int getTimestamp() {
        return timestamp;
    }

    /**
     * Codes 0 to 3 map to WEB, PHONE, ANDROID and IPHONE. Any other code leaves source unchanged,
     * which is null on a new object.
     */
    public void setFrom(int status) {
        switch (status) {
            case 0:
                this.source = From.WEB;
                break;
            case 1:
                this.source = From.PHONE;
                break;
            case 2:
                this.source = From.ANDROID;
                break;
            case 3:
                this.source = From.IPHONE;
                break;
        }
    }

    /**
     * WEB, ANDROID and IPHONE each get their own text. PHONE and a null source both fall through
     * to the final fallback text.
     */
    public String getFromString() {
        return source == From.WEB ? "来自网站" : source == HomeWork.From.ANDROID ? "来自Android"
                : source == HomeWork.From.IPHONE ? "来自iPhone" : "未知来源";
    }

    public enum From {
        WEB, IPHONE, ANDROID, PHONE
    }

    public ArrayList<AttachFile> getAttacheFiles() {
        return attacheFiles;
    }

    public void setAttacheFiles(ArrayList<AttachFile> attacheFiles) {
        this.attacheFiles = attacheFiles;
    }

    public SharedSource getSharedSource() {
        return sharedSource;
    }

    public void setSharedSource(SharedSource sharedSource) {
        this.sharedSource = sharedSource;
    }

    public int getCompanyId() {
        return orgId;
    }

    public void setCompanyId(int companyId) {
        this.orgId = companyId;
    }

    public int getAccept() {
        return accept;
    }

    public void setAccept(int accept) {
        this.accept = accept;
    }

    public int getHomeWorkId() {
        return homeWorkId;
    }

    public void setHomeWorkId(int hwid) {
        this.homeWorkId = hwid;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCtime() {
        return cTime;
    }

    public void setCtime(String ctime) {
        this.cTime = ctime;
    }

    public HomeWork.From getFrom() {
        return source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public ArrayList<AttachPic> getAttachPics() {
        return attachPics;
    }

    public void setAttachPics(ArrayList<AttachPic> attachPics) {
        this.attachPics = attachPics;
    }

    /**
     * Two posts are equal when their homeWorkId values match. Failing that, they are equal when
     * the other's cacheId is negative and the same as this one's. Example: ids 5 and 7 with both
     * cacheIds -3 gives true, while both cacheIds 3 gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof HomeWork) {
            HomeWork w = (HomeWork) o;
            int id = w.homeWorkId;
            if (this.homeWorkId == id) {
                return true;
            } else {
                if (w.cacheId < 0) {
                    if (cacheId == w.cacheId)
                        return true;
                }
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Serialization is delegated to QuickSetParcelableUtil. Android looks up the public static
     * CREATOR field by name when unmarshalling, so it must keep that name.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        QuickSetParcelableUtil.write(dest, this);
    }

    public static final Parcelable.Creator<HomeWork> CREATOR = new Parcelable.Creator<HomeWork>() {

        @Override
        public HomeWork createFromParcel(Parcel source) {
            return QuickSetParcelableUtil.read(source, HomeWork.class);
        }

        @Override
        public HomeWork[] newArray(int size) {
            return new HomeWork[size];
        }
    };

    /**
     * Returns the raw server JSON text. Among the methods here, only the JSON constructor sets it.
     */
    public String toJsonString() {
        return jsonString;
    }

    public boolean isDel() {
        return isDel;
    }

    /**
     * Only the exact string "1" gives true; "0", "true" and null all give false. setClose follows
     * the same rule.
     */
    public void setDel(String strIsDel) {
        this.isDel = "1".equals(strIsDel);
    }

    public boolean isClose() {
        return isClose;
    }

    public void setClose(String strIsClose) {
        this.isClose = "1".equals(strIsClose);
    }

    public String getUserface() {
        return userface;
    }

    public void setUserface(String userface) {
        this.userface = userface;
    }

    public ArrayList<WeiboVideo> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<WeiboVideo> videos) {
        this.videos = videos;
    }

    public ArrayList<Video> getVideoMp4s() {
        return videoMp4s;
    }

    public void setVideoMp4s(ArrayList<Video> videoMp4s) {
        this.videoMp4s = videoMp4s;
    }

    public int getAnswerCount() {
        return answerCount;
    }

    public void setAnswerCount(int answerCount) {
        this.answerCount = answerCount;
    }


}
