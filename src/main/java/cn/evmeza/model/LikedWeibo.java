/*
 * Holds one like on a weibo post, parsed from a JSON object. The liker's id, name, face,
 * organisation and the like time are required keys. An optional status key carries the liked post,
 * which is parsed into a Weibo.
 */
package cn.evmeza.model;

import cn.allrun.model.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class LikedWeibo extends BaseModel {

    private int id;
    private int uid;
    private int weiboId;
    private String uname;
    private String uface;
    private int ctime;
    private int orgId;
    private int isRead;
    private String orgName;
    private Weibo weibo;

    public LikedWeibo() {

    }

    /**
     * Every key read before status is required, and a missing one throws JSONException out of the
     * constructor uncaught. Note that the JSON key company_id fills orgId.
     */
    public LikedWeibo(JSONObject likedWeiboObject) throws JSONException {

        id = likedWeiboObject.getInt("id");

        // 点赞用户 id
        uid = likedWeiboObject.getInt("uid");

        // 被点赞的微博 id
        weiboId = likedWeiboObject.getInt("weibo_id");

        // 点赞时间
        ctime = likedWeiboObject.getInt("ctime");

        // 点赞用户头像
        uface = likedWeiboObject.getString("userface");

        // 点赞用户名
        uname = likedWeiboObject.getString("uname");

        // 点赞用户所在组织 id
        orgId = likedWeiboObject.getInt("company_id");

        // 点赞用户所在机构名
        orgName = likedWeiboObject.getString("org_name");

        // When status holds the text "false" or "null", weibo stays null. Any other value must be
        // a JSON object, or getJSONObject throws.
        if (likedWeiboObject.has("status")) {

            String status = likedWeiboObject.getString("status");
            if (status != null && !status.equals("false") && !status.equals("null")) {
                weibo = new Weibo(likedWeiboObject.getJSONObject("status"));

            }
        }

    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getWeiboId() {
        return weiboId;
    }

    public void setWeiboId(int weiboId) {
        this.weiboId = weiboId;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getUface() {
        return uface;
    }

    public void setUface(String uface) {
        this.uface = uface;
    }

    public int getCtime() {
        return ctime;
    }

    public void setCtime(int ctime) {
        this.ctime = ctime;
    }

    /**
     * Returns the same uface field as getUface.
     */
    public String getUserface() {
        return uface;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public Weibo getWeibo() {
        return weibo;
    }

    public void setWeibo(Weibo weibo) {
        this.weibo = weibo;
    }

    /**
     * Any positive value counts as read, while 0 and negative values count as unread.
     */
    public boolean isRead() {
        return isRead > 0;
    }

}
