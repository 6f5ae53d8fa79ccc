package cn.evmeza.api.web;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.AppConfig;

import com.google.gson.JsonElement;

/**
 * Wrappers for the "GroupApi" module. Most calls return the JsonElement directly, and only the
 * weibo and topic detail calls return JSON text.
 */
public class GroupWeb extends BaseWeb{

    public static final String MODULE_GROUP = "GroupApi";

    /**
     * 创建群组
     * @param name
     *  群名
     * @param summary
     *  简介
     * @param logoUrl
     *  头像
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement createGroup(String name, String summary, String logoUrl) throws BizFailure, ZYException {
        // company_id is always AppConfig.OFFICIAL_ORG_ID, so every group created here belongs to
        // that organization whatever the caller's current one is.
        return request(MODULE_GROUP, "createGroup", "company_id", AppConfig.OFFICIAL_ORG_ID, "group_name", name, "remark", summary,
                "logo", logoUrl);
    }

    /**
     * 获取群组列表
     * @param orgId
     * @param uid
     * @param all
     *  1 (all) 代表所有,否则代表我的
     * @param max_id
     *  分页 第一次传0 第二次传上次count取出的内容里面的最大的那个id
     * @param name
     *  模糊查询
     * @param count
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement retrieveGroups(int orgId, int uid, boolean all, int max_id, String name, int count) throws BizFailure, ZYException {
        // The boolean is sent to the server as 1 or 0 under "all". The two branches are otherwise
        // identical, so any parameter change must be made in both.
        return all ?
                request(MODULE_GROUP, "ReadGroupList", "company_id", orgId, "user_id", uid, "all", 1, "max_id", max_id, "group_name", name, "count", count) :
                request(MODULE_GROUP, "ReadGroupList", "company_id", orgId, "user_id", uid, "all", 0, "max_id", max_id, "group_name", name, "count", count);
    }

    /**
     * 申请加入群组
     * @param groupId
     * @param remark
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement apply(int groupId, String remark) throws BizFailure, ZYException {
        return request(MODULE_GROUP, "AddApply", "group_id", groupId, "remark", remark);
    }

    /**
     * 批准申请
     * @param groupId
     * @param uid
     * @param orgid
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement agreeApplication(int groupId, int uid, int orgid) throws BizFailure, ZYException {
        return request(MODULE_GROUP, "AgreeApply", "group_id", groupId, "user_id", uid, "company_id", orgid);
    }

    /**
     * 拒绝申请
     * @param groupId
     * @param uid
     * @param orgid
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement disagreeApplication(int groupId, int uid, int orgid) throws BizFailure, ZYException {
        return request(MODULE_GROUP, "IgnoreApply", "group_id", groupId, "user_id", uid, "company_id", orgid);
    }

    /**
     * 获取群成员
     * @param groupId
     * @param all
     *  所有成员
     * @param max_id
     *  分页 第一次传0 第二次传上次count取出的内容里面的最大的那个id
     * @param count
     * 获取记录条数
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement retrieveGroupMembers(int groupId, boolean all, int max_id, int count) throws BizFailure, ZYException {
        // Here "all" is passed as a Java boolean rather than 1 or 0, so its encoding is whatever
        // request does with a Boolean. It may not match retrieveGroups.
        return request(MODULE_GROUP, "GetGroupMembers", "group_id", groupId, "all", all, "max_id", max_id, "count", count);
    }

    /**
     * 获取群微博
     * @param orgId
     *  只有官方组才需要输入，其余的所需要任意输入【0】就行
     * @param groupId
     * @param max_id
     *  分页的最后一个Id
     * @param count
     *  获取数量
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static String retrieveGroupWeibos(int orgId, int groupId, int max_id, int count) throws BizFailure, ZYException {
        // max_id is the last id of the previous page. For example, if the previous page ended at
        // id 120, pass 120 to fetch the next one.
        JsonElement data = request(MODULE_GROUP, "GetGroupWeibo", "company_id", orgId, "group_id", groupId, "max_id", max_id, "count", count);
        return data.toString();
    }

    /**
     * 获取群相关话题资源
     * @param orgId
     * @param groupId
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement retrievetGroupTopics(int orgId, int groupId ) throws BizFailure, ZYException {
        return request(MODULE_GROUP, "GetGroupTopics", "company_id", orgId, "group_id", groupId);
    }

    /**
     * 获取群话题详情
     * @param categoryId
     *  微博（0），作业（Homework）（1）,学校公告（SchoolNotice）（2），班级通知（ClassNotice）（3），资料（DataUploadApi）（4）分类枚举
     * @param orgId
     *  分类组织ID，官方组才需要填，普通组任填就行
     * @param groupId
     *  分类组ID，所有组都需要
     * @param max_id
     *  分页的最后一个Id
     * @param count
     *  获取数量
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static String retrieveGroupTopicDetail(String categoryId, int orgId, int groupId, int max_id, int count) throws BizFailure, ZYException {
        // categoryId is sent as a string under "topic", even though the codes listed above are
        // numbers 0 to 4.
        JsonElement data = request(MODULE_GROUP, "GetGroupTopicDetail", "topic", categoryId, "company_id", orgId, "group_id", groupId, "max_id", max_id, "count", count);
        return data.toString();
    }

    /**
     * 退群
     * @param groupid
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement exitGroup(int groupid) throws BizFailure, ZYException{
        // Action names are sent verbatim with their exact casing, for example "exitGroup" and
        // "deleteGroup".
        return  request(MODULE_GROUP, "exitGroup", "group_id", groupid);
    }

    /**
     * 解散群
     * @param groupid
     * @param orgid
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement disbandGroup(int groupid,int orgid)throws BizFailure, ZYException{
        return  request(MODULE_GROUP, "deleteGroup", "group_id", groupid,"company_id",orgid);
    }

    /**
     * 同意群邀请
     * @param messageId
     * @param groupid
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement agreeInvitation(int messageId,int groupid)throws BizFailure, ZYException{
        return  request(MODULE_GROUP, "AgreeInvite", "message_id", messageId,"group_id",groupid);
    }

    /**
     * 忽略群邀请
     * @param messageId
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement disagreeInvitation(int messageId)throws BizFailure, ZYException{
        return  request(MODULE_GROUP, "IgnorInvite", "message_id", messageId);
    }
    /**
     * 分享到组
     * @param group_ids
     * @param rel_type
     * @param rel
     * @param content
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement share(String group_ids,int rel_type,int rel,String content)
            throws BizFailure, ZYException {
        // group_ids is passed through as one string, and the server keys are "reltype" and
        // "relevancy", not the Java parameter names.
        return BaseWeb.request(MODULE_GROUP, "share","group_ids", group_ids,"reltype", rel_type,
                "relevancy", rel,"content", content);
    }
}
