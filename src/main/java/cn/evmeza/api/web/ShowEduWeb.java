/*
 * Client for the "BaskEduApi" module. It pages topics by category, publishes topics and replies,
 * reads a topic's detail, resets the new-activity marker, and deletes topics or comments. Reads
 * and publishes return the response as JSON text, and the state-changing calls read it as a
 * boolean.
 */
package cn.evmeza.api.web;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;

import com.google.gson.JsonElement;

public class ShowEduWeb extends BaseWeb {

    private static final String MODULE_SHOWEDU = "BaskEduApi";

    public static String retrieveShowEdus(int maxId, int count, String showEduCategoryId)
            throws BizFailure, ZYException {
        JsonElement json;
        // Same first-page rule as the school news list: a maxId of zero or less sends count, and
        // any larger value sends only max_id with the category.
        if (maxId <= 0) {
            json = request(MODULE_SHOWEDU, "GetTopicList", "category", showEduCategoryId, "count", count);
        } else {
            json = request(MODULE_SHOWEDU, "GetTopicList", "category", showEduCategoryId, "max_id", maxId);
        }

        return json.toString();
    }

    /**
     * orgIds is a single string sent as orgid; pic and voice take JSON strings built by the
     * caller.
     */
    public static String publishShowEdu(int userid, String orgIds, int category, String topic, String content, String picJson, String audioJson) throws BizFailure, ZYException {
        JsonElement json = request(MODULE_SHOWEDU, "PublishTopic",
                "userid", userid, "orgid", orgIds, "category", category, "topic", topic, "content", content, "pic", picJson, "voice", audioJson);
        // Any exception from toString, such as a NullPointerException on a null response, is
        // rethrown as a new ZYException, so callers only need to handle the declared exceptions.
        try {
            return json.toString();
        } catch (Exception e) {
            throw new ZYException();
        }
    }

    /**
     * Sends the same payload as publishShowEdu, plus topicid and without category or topic.
     */
    public static String PublishReply(int userId, String orgIds, String content, String picJson, String audioJson, int topicId) throws BizFailure, ZYException {

        JsonElement json = request(MODULE_SHOWEDU, "PublishReply",
                "userid", userId,
                "topicid", topicId,
                "orgid", orgIds,
                "content", content,
                "pic", picJson,
                "voice", audioJson);
        try {
            return json.toString();
        } catch (Exception e) {
            throw new ZYException();
        }

    }

    public static String retrieveShowEduReply(int showEduId) throws BizFailure, ZYException {
        // showEduId is sent under the key topicid.
        JsonElement json = request(MODULE_SHOWEDU, "GetTopicDetail", "topicid", showEduId);

        return json.toString();
    }

    /**
     * 已经查看就清空新动态图标
     * 
     * @param userId
     * @param strCategory
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static Boolean UpdateStatCountSign(int userId, String strCategory)
            throws BizFailure, ZYException {
        // category is a string here, while publishShowEdu sends it as an int.
        JsonElement json = request(MODULE_SHOWEDU, "UpdateStatCountSign", "userid", userId, "category", strCategory);
        return json.getAsBoolean();
    }

    public static boolean deleteShowEdu(int showEduId) throws BizFailure, ZYException {
        // Uses the lower-case action destroy, with the topic id under id.
        JsonElement json = request(MODULE_SHOWEDU, "destroy", "id", showEduId);
        return json.getAsBoolean();
    }

    public static boolean deleteComment(int commentId, int topicId) throws BizFailure, ZYException {
        // The key topicId is camel case here, unlike topicid elsewhere in this class.
        JsonElement json = request(MODULE_SHOWEDU, "commentDestroy", "id", commentId, "topicId",
                topicId);
        return json.getAsBoolean();
    }
}
