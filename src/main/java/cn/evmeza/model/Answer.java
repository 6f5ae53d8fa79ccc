/*
 * Represents an answer to a homework item, built from a server JSONObject or rebuilt from a
 * parcel. The constructor reads the required keys and then the optional keys guarded by has(). It
 * then sorts the "type_data" entries into four attachment lists by type. setFrom, setDel and
 * setClose turn server codes into the From enum and booleans. Equality matches on the server id
 * or, failing that, on a shared negative cache id. Parceling relies entirely on
 * QuickSetParcelableUtil.
 */
package cn.evmeza.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.util.ui.video.Video;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Answer extends BaseModel implements Parcelable {

    protected int answerId;
    protected int homeWorkId;
    protected int uid;
    private String content;
    protected String uname;

    protected String face;
    private int timestamp;
    protected String orgName;
    protected int cacheId;

    protected HomeWork homeWork;

    /**
     * Posting sources. setFrom maps server codes onto these values in an order that differs from
     * their declaration order.
     */
    public static enum From {
        WEB, IPHONE, ANDROID, PHONE
    }

    public static enum Accept {
        PROCESSING, NOTACCEPT, HAVEACCEPT
    }

    private From source;
    private int orgId;
    /**
     * Raw accept value from the server. A JSON null is stored as 0.
     */
    private int accept;
    private boolean isClose;
    private boolean isDel;
    private String cTime;
    protected String answerJson;

    /**
     * All four lists start empty, so an answer without attachments still returns non-null lists
     * from its getters.
     */
    private ArrayList<AttachPic> attachPics = new ArrayList<AttachPic>();
    private ArrayList<AttachFile> attacheFiles = new ArrayList<AttachFile>();
    private ArrayList<WeiboVideo> videos = new ArrayList<WeiboVideo>();
    private ArrayList<Video> videoMp4s = new ArrayList<Video>();

    public Answer() {
    }

    /**
     * "qustid" is stored as homeWorkId and "orgid" as the company id. These keys, and the others
     * read without has(), are required and throw JSONException when missing.
     */
    public Answer(JSONObject data) throws JSONException {
        setAnswerId(data.getInt("id"));
        setHomeWorkId(data.getInt("qustid"));
        setUid(data.getInt("uid"));
        setCompanyId(data.getInt("orgid"));
        setContent(data.getString("content"));
        setUname(data.getString("uname"));
        setCtime(data.getString("ctime"));
        setTimestamp(data.getInt("timestamp"));
        setFrom(data.getInt("source"));
        setOrgName(data.getString("orgname"));

        if (data.has("face")) {
            face = data.getString("face");
        }
        // isclose and isdel are optional. When absent, the flags keep their default of false.
        if (data.has("isclose")) {
            setClose(data.getString("isclose"));
        }
        if (data.has("isdel")) {
            setDel(data.getString("isdel"));
        }
        if (data.has("timestamp")) {
            setTimestamp(data.getInt("timestamp"));
        }
        if (data.has("accept")) {

            // A JSON null accept is checked first because getInt would throw on it; it becomes 0.
            if (data.isNull("accept")) {
                setAccept(0);
            } else {
                setAccept(data.getInt("accept"));
            }
        }

        // Unlike the guarded keys, type_data must be present. The texts "null" and "false" mean no
        // attachments, and the lists then stay empty.
        String typeData = data.getString("type_data");
        if (typeData == null || typeData.equals("null")
                || typeData.equals("false")) {
            return;
        }
        JSONArray ja = new JSONArray(typeData);

        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            if (jo.getString("type").equals("image")) {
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

    public String getAnswerJson() {
        return answerJson;
    }

    public void setAnswerJson(String answerJson) {
        this.answerJson = answerJson;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public HomeWork getHomeWork() {
        return homeWork;
    }

    public void setHomeWork(HomeWork homeWork) {
        this.homeWork = homeWork;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean checkValid() {

        return true;
    }

    /**
     * getWeiboId and setWeiboId read and write the same homeWorkId field as getHomeWorkId and
     * setHomeWorkId.
     */
    public int getWeiboId() {
        return homeWorkId;
    }

    public void setWeiboId(int homeWorkId) {
        this.homeWorkId = homeWorkId;
    }

    public String getUserface() {
        return face;
    }

    public void setUserface(String face) {
        this.face = face;
    }

    public int getTimestamp() {
        return timestamp;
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

    /**
     * Answers match on equal answerId. Failing that, they match when both carry the same negative
     * cacheId. For example, answerIds 5 and 7 with cacheId -3 on both are equal, while the same
     * ids with cacheId 4 on both are not.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Answer)) {
            return false;
        }
        Answer answer = (Answer) o;
        if (answer.answerId == answerId) {
            return true;
        } else if (answer.cacheId < 0 && answer.cacheId == cacheId) {
            return true;
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        QuickSetParcelableUtil.write(dest, this);
    }

    public static final Parcelable.Creator<Answer> CREATOR = new Parcelable.Creator<Answer>() {
        public Answer createFromParcel(Parcel source) {
            Answer comment = (Answer) QuickSetParcelableUtil.read(source, Answer.class);
            return comment;
        }

        public Answer[] newArray(int size) {
            return new Answer[size];
        }
    };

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

    public void setHomeWorkId(int homeWorkId) {
        this.homeWorkId = homeWorkId;
    }

    public String getCtime() {
        return cTime;
    }

    public void setCtime(String cTime) {
        this.cTime = cTime;
    }

    public From getFrom() {
        return source;
    }

    /**
     * Codes map as 0 WEB, 1 PHONE, 2 ANDROID and 3 IPHONE. Any other code leaves source unchanged,
     * which is null on a new object.
     */
    public void setFrom(int from) {
        switch (from) {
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

    public boolean isDel() {
        return isDel;
    }

    /**
     * Only the exact string "1" counts as true; "0", "true" or null all give false.
     */
    public void setDel(String strIsDel) {
        isDel = "1".equals(strIsDel);
    }

    public boolean isClose() {
        return isClose;
    }

    public void setClose(String strIsClose) {
        isClose = "1".equals(strIsClose);
    }

    public int getAnswerId() {
        return answerId;
    }

    public void setAnswerId(int answerId) {
        this.answerId = answerId;
    }

    public ArrayList<AttachPic> getAttachPics() {
        return attachPics;
    }

    public void setAttachPics(ArrayList<AttachPic> attachPics) {
        this.attachPics = attachPics;
    }

    public ArrayList<AttachFile> getAttacheFiles() {
        return attacheFiles;
    }

    public void setAttacheFiles(ArrayList<AttachFile> attacheFiles) {
        this.attacheFiles = attacheFiles;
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

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    /**
     * Returns the web, Android or iPhone label. PHONE and a null source both fall through to the
     * unknown-source text.
     */
    public String getFromString() {
        return source == From.WEB ? "来自网站" : (source == From.ANDROID ? "来自Android"
                : (source == From.IPHONE ? "来自iPhone" : "未知来源"));
    }
}
