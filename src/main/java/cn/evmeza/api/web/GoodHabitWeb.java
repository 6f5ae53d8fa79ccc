/*
 * Wraps the server's habit module as static calls. Each method sends one named action through
 * BaseWeb.request: the module name, then the action name, then alternating parameter names and
 * values. It then turns the JSON result into what its caller wants. Feed calls return the JSON as
 * text, list and detail calls return the JsonElement itself, and several write actions read the
 * result as a boolean or an int. No state is kept between calls, and failures surface as
 * BizFailure or ZYException.
 */
package cn.evmeza.api.web;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;

import com.google.gson.JsonElement;

public class GoodHabitWeb extends BaseWeb {

    /**
     * Module name sent with every request in this class, so each action name below is resolved
     * under it.
     */
    private static final String MODULE_HABIT = "HabitApi";

    /**
     * Paged feed bounded by since_id and max_id with a count. The result is returned as text via
     * toString, so the caller parses it again. The values are not checked here and reach the
     * server exactly as given.
     */
    public static String getHabitDynamic(int orgid, int since_id, int max_id,int count, int uid)
            throws BizFailure, ZYException {
        JsonElement data = BaseWeb.request(MODULE_HABIT, "GetHabitDynamic", "orgid", orgid, "since_id", since_id, "max_id",max_id,"count", count, "uid", uid);
        return data.toString();
    }


    /**
     * Takes the same paging parameters as getHabitDynamic plus habit_id, sent to the
     * GetHabitDynamicWithoutMe action.
     */
    public static String getHabitDynamicWithoutMe(int habitid,int orgid, int since_id, int max_id,int count, int uid)
            throws BizFailure, ZYException {
        JsonElement data = BaseWeb.request(MODULE_HABIT, "GetHabitDynamicWithoutMe", "habit_id", habitid, "orgid", orgid, "since_id", since_id, "max_id",max_id,"count", count, "uid", uid);
        return data.toString();
    }
    /**
     * Same parameter list as the previous method, with only the action name differing, so keep the
     * two in step when changing parameters.
     */
    public static String getMyHabitDynamic(int habitid,int orgid, int since_id, int max_id,int count, int uid)
            throws BizFailure, ZYException {
        JsonElement data = BaseWeb.request(MODULE_HABIT, "GetMyHabitDynamic", "habit_id", habitid, "orgid", orgid, "since_id", since_id, "max_id",max_id,"count", count, "uid", uid);
        return data.toString();
    }
    /**
     * Unlike the feed calls, this returns the parsed JsonElement. It sends the since_id/max_id
     * bounds and a page number in the same request.
     */
    public static JsonElement getHabitInfo(int orgid, int since_id, int max_id,int count,int habit_id, int page )
            throws BizFailure, ZYException {
        JsonElement data = BaseWeb.request(MODULE_HABIT, "GetHabitInfo", "orgid", orgid, "since_id", since_id, "max_id",max_id,"count", count,"habit_id", habit_id,"page", page);
        return data;
    }

    /**
     * The server key is uid even though the parameter is named userid.
     */
    public static String getHabitByUser(int userid)
            throws BizFailure, ZYException {
        JsonElement data = BaseWeb.request(MODULE_HABIT, "GetHabitByUid","uid",userid);
        return data.toString();
    }


    /**
     * The picture list goes through as a ready-made JSON string under pic. The result is read with
     * Gson's getAsBoolean, which parses a non-boolean primitive's text, so anything other than
     * "true" gives false.
     */
    public static boolean habitSignIn(int userid,int insitid,int orgid,String content,String picjson)
            throws BizFailure, ZYException {
        JsonElement data = BaseWeb.request(MODULE_HABIT, "SigninHabit","uid",userid,"habit_insist_id",insitid,"orgid",orgid,"content",content,"pic",picjson);
        return data.getAsBoolean();
    }

    /**
     * 点赞
     *
     * @param uid
     * @param detail_id
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static int LikeHabitDynamic(int uid,int detail_id)
            throws BizFailure, ZYException {
        JsonElement data = BaseWeb.request(MODULE_HABIT, "LikeHabitDynamic", "uid",
                uid, "habit_insist_detail_id", detail_id);
        // A null response yields -1 instead of a NullPointerException; any other value comes from
        // getAsInt.
        return data == null ? -1 : data.getAsInt();
    }

    /**
     * 取消点赞
     *
     * @param uid
     * @param detail_id
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static int UnLikeHabitDynamic(int uid, int detail_id)
            throws BizFailure, ZYException {
        // The result is read as an int with getAsInt, so a non-numeric primitive makes Gson throw
        // NumberFormatException.
        JsonElement data = BaseWeb.request(MODULE_HABIT, "UnLikeHabitDynamic", "uid",
                uid, "habit_insist_detail_id", detail_id);
        return data.getAsInt();
    }

    /**
     * 获取评论列表
     * @param detail_id
     * @param since_id
     * @param max_id
     * @param count
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static String GetComments(int detail_id, int since_id,int max_id, int count)
            throws BizFailure, ZYException {
        // Uses the same since_id/max_id/count paging as the feed calls, keyed by
        // habit_insist_detail_id, and is returned as JSON text.
        JsonElement data = BaseWeb.request(MODULE_HABIT, "GetComments", "habit_insist_detail_id", detail_id,
                "since_id", since_id, "max_id",max_id,"count", count);
        return data.toString();
    }

    /**
     * 获取赞列表
     * @param detail_id
     * @param max_id
     * @param count
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement GetLikes(int detail_id, int max_id, int count)
            throws BizFailure, ZYException {
        // Only a max_id bound is sent here, with no since_id, so this list pages in one direction
        // only.
        JsonElement data = BaseWeb.request(MODULE_HABIT, "GetLikes",
                "habit_insist_detail_id", detail_id, "max_id", max_id, "count", count);
        return data;
    }

    /**
     * 评论
     * @param uid
     * @param detail_id
     * @param reply_comment_id
     * @param comment_content
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement CommentHabitDynamic(int uid, int detail_id, int reply_comment_id, String comment_content)
            throws BizFailure, ZYException {
        // reply_comment_id is always sent, so a top-level comment still needs the caller to supply
        // some value for it.
        JsonElement data = BaseWeb.request(MODULE_HABIT, "CommentHabitDynamic", "uid",
                uid, "habit_insist_detail_id", detail_id, "reply_comment_id", reply_comment_id, "comment_content", comment_content);
        return data;
    }

    /**
     * 删除评论
     * @param id
     * @param uid
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement DeleteHabitDynamicComment(int id, int uid)
            throws BizFailure, ZYException {
        // Returns the raw JsonElement, so the caller decides how to read the outcome.
        JsonElement data = BaseWeb.request(MODULE_HABIT, "DeleteHabitDynamicComment", "uid",uid,
                "id", id);
        return data;
    }

    /**
     * 删除习惯养成动态
     * @param id
     * @param uid
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static boolean DeleteHabitDynamic(int id, int uid)
            throws BizFailure, ZYException {
        JsonElement data = BaseWeb.request(MODULE_HABIT, "DeleteHabitDynamic", "uid",uid,
                "bookshelf_id", id);
        return data.getAsBoolean();
    }
    //查找习惯
    public static JsonElement GetHabitFindInfoInit(int uid,int orgid,int count,int page)
            throws BizFailure, ZYException {
        // Sends the user id under userid rather than uid, and pages by page and count instead of
        // id bounds.
        JsonElement data = BaseWeb.request(MODULE_HABIT, "GetHabitFindInfoInit","userid",uid,"orgid", orgid, "count",
                count, "page",page);
        return data;
    }
    //根据分类查询习惯
    public static JsonElement GetHabitFindInfo(int uid,int orgid,String cate,int count,int page)
            throws BizFailure, ZYException {
        // Same as GetHabitFindInfoInit with an added habit_cate filter string.
        JsonElement data = BaseWeb.request(MODULE_HABIT, "GetHabitFindInfo","userid",uid,"orgid", orgid,"habit_cate",cate,"count",
                count, "page",page);
        return data;
    }
    //加入习惯
    public static boolean JoinHabit(int habit_id,int uid,int orgid,int scho_id)
            throws BizFailure, ZYException {
        // Sends the school id scho_id along with the organization. The result is read as a
        // boolean, so any primitive other than "true" means false.
        JsonElement data = BaseWeb.request(MODULE_HABIT, "JoinHabit","uid",uid,"habit_id", habit_id,"orgid",orgid,"scho_id",scho_id);
        return data.getAsBoolean();
    }

    /**
     * 放弃习惯
     * @param habit_insist_id
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static boolean giveUpHabit(int habit_insist_id)
            throws BizFailure, ZYException {
        // Only habit_insist_id is sent; no user or organization id goes with it.
        JsonElement data = BaseWeb.request(MODULE_HABIT, "GiveUpHabit","habit_insist_id",habit_insist_id);
        return data.getAsBoolean();
    }
}
