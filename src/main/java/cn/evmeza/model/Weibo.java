/*
 * Represents one feed post parsed from a server JSON object: its counts, author, attachments and
 * an optional reposted post. It is Parcelable so it can be passed between Android components. The
 * JSON constructor is the main entry point. It reads required keys, optional keys, topic images, a
 * repost built recursively, and a type_data array that fills the attachment lists and the vote,
 * share, praise and "sina" fields. The raw JSON is kept for toJsonString. Equality uses the post
 * id, or a matching negative cache id, and update copies only the changing counters from a fresher
 * copy.
 */
package cn.evmeza.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import cn.allrun.android.utils.QuickSetParcelableUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.util.BuildModelDebugUtil;
import cn.evmeza.util.ui.video.Video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class Weibo extends BaseModel implements Parcelable {
    /**
     * Values of relType as the server sends them. isCommonWeibo treats only 0 and 8 as ordinary
     * posts.
     */
    public static final int REL_TYPE_DEFAULT = 0;
    public static final int REL_TYPE_GROUP = 8;
    public static final int REL_TYPE_RECRUITMENT = 9;
    public static final int REL_TYPE_SUPPLY = 10;
    public static final int REL_TYPE_DEMAND = 11;
    public static final int REL_TYPE_ACTIVITY = 12;
    public static final int REL_TYPE_POLICY = 13;

    /**
     * 某些分类类型所对应的string资源
     */
    public static final Map<Integer, Integer> TYPE_STRING_RES_MAP = new HashMap<Integer, Integer>();

    static {
        // Only the five business types get a label. REL_TYPE_DEFAULT and REL_TYPE_GROUP have no
        // entry, so looking them up returns null.
        TYPE_STRING_RES_MAP.put(REL_TYPE_RECRUITMENT, R.string.recruitment);
        TYPE_STRING_RES_MAP.put(REL_TYPE_SUPPLY, R.string.supply);
        TYPE_STRING_RES_MAP.put(REL_TYPE_DEMAND, R.string.demand);
        TYPE_STRING_RES_MAP.put(REL_TYPE_ACTIVITY, R.string.activity);
        TYPE_STRING_RES_MAP.put(REL_TYPE_POLICY, R.string.policy);
    }

    /**
     * A negative value marks a post held in the local cache, and equals relies on that sign.
     */
    private int cacheId;// 该微博在缓存表中的Id

    private int weiboId; // 微博id

    private int uid; // 用户id

    private int companyId;// 公司id

    private int timestamp;// 时间戳

    private String content; // 微博内容

    private String cTime; // 发布时间

    private String orgName; // 所属公司名称

    private boolean isDel; // 是不是已删除微博

    private int relevancy;// 该微博所反馈的id 比如招聘的id

    /**
     * 微博来源分类
     */
    private int relType;// 0：普通、8：群组、9：招聘、10：供给、11：需求、12：活动、13：政策法规

    /**
     * Stays null until setCommentList is called, because the JSON constructor never fills it.
     */
    private ArrayList<Comment> commentList;

    /**
     * 从web、ios、android获取信息
     */
    public static enum From {
        /**
         * setFrom maps server codes 0 to 3 onto WEB, PHONE, ANDROID and IPHONE in that order,
         * which is not the declaration order.
         */
        WEB, IPHONE, ANDROID, PHONE;
    }

    /**
     * 所有分类的字符串格式 如 "分类1,分类2,分类3"
     */

    private String allCategoryStr = "";// 存放所有分类的字符串变量

    /**
     * These lists start empty and are appended to, in array order, by the type_data loop in the
     * JSON constructor.
     */
    private ArrayList<AttachPic> attachPics = new ArrayList<AttachPic>(); // 附加照片

    private ArrayList<AttachFile> attacheFiles = new ArrayList<AttachFile>(); // 附加文件

    private ArrayList<WeiboVideo> videos = new ArrayList<WeiboVideo>(); // 附加视频

    //视频Mp4
    private ArrayList<Video> videoMp4s = new ArrayList<Video>(); // 附加视频

    private boolean favorited; // 是否被收藏

    private int likes; // 支持次数

    private boolean hasLike; // 是否支持过

    private boolean hasComment;  //是否已评论

    private boolean isVote; // 是否含有投票

    private String voteUrl; // 投票链接

    private int voteId; // 投票id

    /**
     * Set only as the last step of the JSON constructor, so it stays null after the no-arg
     * constructor.
     */
    private String jsonString;// 记录该对象所对应的json字符串

    private From from;// 从web、ios、android获取信息

    private int comment; // 评论数

    private int transpondCount;// 分享数

    private int transpondId;// 分享id

    /**
     * Built recursively from transpond_data, so a chain of reposts is parsed as deep as the server
     * nests it.
     */
    private Weibo transpond;// 分享话题

    private String type;// 类型

    private String userface;// 用户头像

    private String username;// 用户名

    private int collectId;

    private int dataType; // 数据类型

    private String subject; // 话题标题

    private AttachPic topicImage; // 话题图片

    private String url; //微博访问地址

    /**
     * Set when transpond_id is non-zero but transpond_data is the literal false. In that case
     * transpond stays null.
     */
    private boolean transWbHasDel;// 是否有被删除的转载对象
    /**
     * Filled only when a repost is handled. It holds the same text that jsonString receives later.
     */
    private String tempJsonString;// 含转发数据时记录的json字符串

    private int cateId;

    public int getCacheId() {
        return cacheId;
    }

    public void setCacheId(int cacheId) {
        this.cacheId = cacheId;
    }

    private String sinaWeiboJsonStr;//代表新浪微博的json字符串
    /**
     * Non-null only after a "sina" type_data entry is parsed. isCommonWeibo treats any non-null
     * value as not ordinary.
     */
    private String sinaWeiboUrl;//代表新浪微博的地址


    public String getSinaWeiboJsonStr() {
        return sinaWeiboJsonStr;
    }

    public void setSinaWeiboJsonStr(String sinaWeiboJsonStr) {
        this.sinaWeiboJsonStr = sinaWeiboJsonStr;
    }

    public String getSinaWeiboUrl() {
        return sinaWeiboUrl;
    }

    public void setSinaWeiboUrl(String sinaWeiboUrl) {
        this.sinaWeiboUrl = sinaWeiboUrl;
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

    /**
     * 获取时间戳
     */
    public int getTimestamp() {
        return timestamp;
    }

    /**
     * 获取该微博属于哪个分类
     */
    public int getRelType() {
        return relType;
    }

    public void setRelType(int relType) {
        this.relType = relType;
    }

    /**
     * 得到所反馈的id
     */
    public int getRevelancy() {
        return relevancy;
    }

    public void setRelevancy(int relevancy) {
        this.relevancy = relevancy;
    }

    /**
     * A code outside 0 to 3 leaves from unchanged, which is null on a new object. For example, 1
     * gives PHONE and 7 changes nothing.
     */
    public void setFrom(int i) {
        switch (i) {
            case 0:
                from = From.WEB;
                break;
            case 1:
                from = From.PHONE;
                break;
            case 2:
                from = From.ANDROID;
                break;
            case 3:
                from = From.IPHONE;
                break;
        }
    }

    /**
     * 获取from的相应中文名称
     */
    public String getFromString() {
        // Only WEB, ANDROID and IPHONE have labels of their own. PHONE and null both fall through
        // to the unknown-source text.
        return from == From.WEB ? "来自网站"
                : (from == From.ANDROID ? "来自Android" : from == From.IPHONE ? "来自iPhone"
                : "未知来源");
    }

    /**
     * 获取该微博是否属于普通或群组微博
     */
    public boolean isCommonWeibo() {
        // relType为这些 就属于普通或群组
        return ((relType == REL_TYPE_DEFAULT || relType == REL_TYPE_GROUP) && (sinaWeiboUrl == null));
    }

    public ArrayList<AttachFile> getAttacheFiles() {
        return attacheFiles;
    }

    public void setAttacheFiles(ArrayList<AttachFile> attacheFiles) {
        this.attacheFiles = attacheFiles;
    }

    private SharedSource sharedSource;

    public SharedSource getSharedSource() {
        return sharedSource;
    }

    public void setSharedSource(SharedSource sharedSource) {
        this.sharedSource = sharedSource;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getTempJsonString() {
        return tempJsonString;
    }

    public void setTempJsonString(String tempJsonString) {
        this.tempJsonString = tempJsonString;
    }

    public int getWeiboId() {
        return weiboId;
    }

    public void setWeiboId(int weiboId) {
        this.weiboId = weiboId;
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

    public void setCtime(String cTime) {
        this.cTime = cTime;
    }

    public From getFrom() {
        return from;
    }

    public int getComment() {
        return comment;
    }

    /**
     * Every path that sets the comment count, including the JSON constructor and update, passes
     * through here.
     */
    public void setComment(int comment) {
        this.comment = comment;
        // Negative counts are clamped to zero, so setComment(-3) stores 0.
        if (this.comment < 0) {
            this.comment = 0;
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserface(String userface) {
        this.userface = userface;
    }

    public Weibo getTranspond() {
        return transpond;
    }

    public void setTranspond(Weibo transpond) {
        this.transpond = transpond;
    }

    public int getTranspondCount() {
        return transpondCount;
    }

    public void setTranspondCount(int transpondCount) {
        this.transpondCount = transpondCount;
    }

    public int getTranspondId() {
        return transpondId;
    }

    public void setTranspondId(int transpondId) {
        this.transpondId = transpondId;
    }

    public boolean isFavorited() {
        return favorited;
    }

    public void setFavorited(boolean favorited) {
        this.favorited = favorited;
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

    public ArrayList<Comment> getCommentList() {
        return commentList;
    }

    public void setCommentList(ArrayList<Comment> commentList) {
        this.commentList = commentList;
    }

    public boolean isVote() {
        return isVote;
    }

    public void setVote(boolean isVote) {
        this.isVote = isVote;
    }

    public String getVoteUrl() {
        return voteUrl;
    }

    public void setVoteUrl(String voteUrl) {
        this.voteUrl = voteUrl;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public boolean hasLike() {
        return hasLike;
    }

    public void setHasLike(boolean hasLike) {
        this.hasLike = hasLike;
    }

    /**
     * Leaves the ids at 0, from and the text fields null, and the attachment lists empty.
     */
    public Weibo() {
    }

    /**
     * Each key read without a has check (comment, content, company_id, ctime, weibo_id, uid, from,
     * cateid, reltype, relevancy, transpond, transpond_id and type_data) is required. A missing
     * one throws JSONException, which the catch logs and rethrows.
     */
    public Weibo(JSONObject weiboData) throws JSONException {
        try {
            // 从json对象解析微博数据
            setComment(weiboData.getInt("comment"));
            setContent(weiboData.getString("content"));
            setCompanyId(weiboData.getInt("company_id"));
            setCtime(weiboData.getString("ctime"));
            setWeiboId(weiboData.getInt("weibo_id"));
            setUid(weiboData.getInt("uid"));
            setFrom(weiboData.getInt("from"));
            setCateId(weiboData.getInt("cateid"));
            setRelType(weiboData.getInt("reltype"));
            setRelevancy(weiboData.getInt("relevancy"));
            if (weiboData.has("collect_id"))
                setCollectId(weiboData.getInt("collect_id"));
            if (weiboData.has("subject"))
                setSubject(weiboData.getString("subject"));
            if (weiboData.has("data_type"))
                setDataType(weiboData.getInt("data_type"));
            // Must run after setWeiboId, because the address embeds the id read above. For
            // example, weibo_id 57 gives an address ending in /id/57.
            setUrl();
            if (weiboData.has("topic_img")) {
                // 话题信息
                String data = weiboData.getString("topic_img");
                // A JSON null, the literal false or empty text all skip parsing. Otherwise only
                // elements whose type is image are used, and a later one replaces an earlier one.
                if (data != null && !data.equals("null") && !data.equals("false")
                        && data.length() > 0) {
                    JSONArray ja = new JSONArray(data);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        if (jo.getString("type").equals("image"))
                            setTopicImage(new AttachPic(jo));
                    }
                }
            }
            if (weiboData.has("type"))
                setType(weiboData.getString("type"));

            setTranspondCount(weiboData.getInt("transpond"));
            setTranspondId(weiboData.getInt("transpond_id"));

            // Only 1 counts as true, so 0 or 2 both leave hasLike false.
            if (weiboData.has("haslike"))
                hasLike = (weiboData.getInt("haslike") == 1);

            if (weiboData.has("hascomment"))
                hasComment = (weiboData.getInt("hascomment") == 1);

            // likes is the length of the like array rather than a number the server sends, so an
            // array with three entries gives 3. A JSON null reads as the text null and is skipped.
            if (weiboData.has("like") && weiboData.getString("like") != null
                    && !weiboData.getString("like").equals("null"))
                likes = new JSONArray(weiboData.getString("like")).length();
            // The text length decides which reader is used. true or false are read as a boolean,
            // and a single character such as 0 or 1 is read as a number. A JSON null is skipped
            // and leaves favorited unchanged.
            if (weiboData.has("favorited")
                    && !weiboData.getString("favorited").equals("null"))
                if (weiboData.getString("favorited").length() > 1) {
                    // 长度大于1时按布尔值解析
                    setFavorited(weiboData.getBoolean("favorited"));
                } else {
                    // 否则按数字解析, 非0即已收藏
                    if (weiboData.getInt("favorited") != 0)
                        setFavorited(true);
                    else
                        setFavorited(false);
                }

            if (weiboData.has("face"))
                setUserface(weiboData.getString("face"));
            if (weiboData.has("uname"))
                setUsername(weiboData.getString("uname"));
            if (weiboData.has("timestamp"))
                setTimestamp(weiboData.getInt("timestamp"));
            if (weiboData.has("org_name"))
                setOrgName(weiboData.getString("org_name"));
            // transpond_data is looked at only when transpond_id is non-zero. The literal false
            // marks a deleted source. Any other value must be an object and is parsed as a nested
            // post.
            if (transpondId != 0 && weiboData.has("transpond_data")) {
                if (weiboData.getString("transpond_data").equals("false"))
                    transWbHasDel = true;
                else
                    transpond = new Weibo(
                            weiboData.getJSONObject("transpond_data"));
                tempJsonString = weiboData.toString();
            }
            // 解析type_data
            String typeData = weiboData.getString("type_data");
            // type_data itself is required, but a JSON null or false means there are no
            // attachments. Any other value must parse as an array.
            if (typeData != null && !typeData.equals("null")
                    && !typeData.equals("false")) {
                JSONArray ja = new JSONArray(typeData);
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    // Each element is handled by its type string. Unknown types are ignored, and
                    // repeated entries of a list type pile up in order.
                    if (jo.getString("type").equals("share")) {
                        JSONObject value = jo.getJSONObject("value");
                        // A later share entry replaces an earlier one, so only the last one
                        // survives.
                        sharedSource = new SharedSource(value
                                .getInt("relevancy"), value.getInt("reltype"));
                    } else if (jo.getString("type").equals("image")) {
                        getAttachPics().add(new AttachPic(jo));
                    } else if (jo.getString("type").equals("file")) {
                        getAttacheFiles().add(new AttachFile(jo));
                    } else if (jo.getString("type").equals("sound")) {
                        // sound entries become WeiboVideo items in videos, while video entries
                        // become Video items in videoMp4s.
                        videos.add(new WeiboVideo(jo));
                    } else if (jo.getString("type").equals("video")) {
                        videoMp4s.add(new Video(jo));
                    } else if (jo.getString("type").equals("vote")) { // 投票
                        isVote = true;
                        // The vote value is read as text and parsed again, so both an object and
                        // its string form are accepted. A later vote entry overwrites voteUrl and
                        // voteId.
                        JSONObject joVoteData = new JSONObject(jo
                                .getString("value"));
                        voteUrl = joVoteData.getString("url");
                        voteId = joVoteData.getInt("id");
                    } else if (jo.getString("type").equals("praise")) { // 表扬
                        String praiseContent = new JSONObject(jo
                                .getString("value")).getString("content")
                                .toString();
                        // content was already set from the required content key, so the praise
                        // text is appended. For example, content hello and praise well done give
                        // hello : well done, and each further praise entry appends again.
                        content += " : " + praiseContent; // 将表扬内容显示在后面
                    } else if (jo.getString("type").equals("sina")) { // 新浪微博
                        JSONObject joSina = jo.getJSONObject("value");
                        String weiboId = joSina.getString("idstr");
                        String userId = joSina.getJSONObject("user").getString("idstr");
                        // The path is the user idstr followed by the post idstr, so user 12 and
                        // post 34 give a path ending in /12/34.
                        sinaWeiboUrl = "http://m.weibo.cn/" + userId + "/" + weiboId;
                        sinaWeiboJsonStr = jo.toString();// 保存新浪微博对象的json字符串表示

                    }
                }
            }
            // Stored last, so it exists only when every required key parsed without error.
            jsonString = weiboData.toString();
        } catch (JSONException e) {
            // 记录json解析错误后继续抛出
            BuildModelDebugUtil.Debug(this.getClass(), weiboData, e);
            throw e;
        }
    }

    public boolean isBelongToThisCategory(String category_id_str) {
        // A plain substring test, so the argument 1 also matches inside 12 or 21, and an empty
        // argument always matches.
        return (allCategoryStr.indexOf(category_id_str) != -1);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Weibo))
            return false;
        Weibo w = ((Weibo) o);
        // A matching weiboId alone is enough. Otherwise the two match only when the other's
        // cacheId is negative and equal to this one's. Two objects built by the no-arg constructor
        // both have weiboId 0 and so compare equal.
        if (weiboId == w.weiboId)
            return true;
        else if (w.cacheId < 0 && this.cacheId == w.cacheId)// 缓存中的微博(cacheId小于0)按cacheId比较
            return true;
        return false;
    }

    /**
     * Rebuilds a post through QuickSetParcelableUtil by class, matching writeToParcel.
     */
    public static final Parcelable.Creator<Weibo> CREATOR = new Parcelable.Creator<Weibo>() {
        @Override
        public Weibo createFromParcel(Parcel source) {
            Weibo weibo = (Weibo) QuickSetParcelableUtil.read(source,
                    Weibo.class);
            return weibo;
        }

        @Override
        public Weibo[] newArray(int size) {
            return new Weibo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        QuickSetParcelableUtil.write(dest, this);
    }

    /**
     * Copies only the comment count, repost count, favorite flag, like count and hasLike from a
     * fresher copy. Content, attachments, ids and the stored JSON are left as they are, and the
     * comment count still passes through the clamp in setComment.
     */
    public void update(Weibo weibo) {
        // 修改微博的评论等信息
        setComment(weibo.getComment());
        setTranspondCount(weibo.getTranspondCount());
        setFavorited(weibo.isFavorited());
        setLikes(weibo.getLikes());
        setHasLike(weibo.hasLike());
    }

    public boolean isTransWbHasDel() {
        return transWbHasDel;
    }

    public void setTransWbHasDel(boolean transWbHasDel) {
        this.transWbHasDel = transWbHasDel;
    }

    /**
     * Returns the raw JSON text saved by the JSON constructor, which is null after the no-arg
     * constructor.
     */
    public String toJsonString() {
        return jsonString;
    }

    public int getVoteId() {
        return voteId;
    }

    public boolean isDel() {
        return isDel;
    }

    public void setDel(boolean isDel) {
        this.isDel = isDel;
    }

    public void setVoteId(int voteId) {
        this.voteId = voteId;
    }

    public String getUserface() {
        return userface;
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

    public int getCateId() {
        return cateId;
    }

    public void setCateId(int cateId) {
        this.cateId = cateId;
    }

    public int getCollectId() {
        return collectId;
    }

    public void setCollectId(int collectId) {
        this.collectId = collectId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public AttachPic getTopicImage() {
        return topicImage;
    }

    public void setTopicImage(AttachPic topicImage) {
        this.topicImage = topicImage;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl() {
        // Takes no argument and builds the address from the current weiboId, so calling it before
        // the id is set embeds 0.
        this.url = "http://load.schoolapp.example/schnews/index.php?s=/Index/view/id/" + this.weiboId;
    }

    public boolean hasComment() {
        return hasComment;
    }

    public void setHasComment(boolean hasComment) {
        this.hasComment = hasComment;
    }
}
