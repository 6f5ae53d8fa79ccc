/*
 * Client for the "SquareApi" module. It covers an initial find call, paged activity and policy
 * lists with detail lookups, comments on those items, and a version check. List calls return the
 * JsonElement, while detail and comment-list calls return its JSON text; company_id, max_id and
 * count are passed through unchanged.
 */
package cn.evmeza.api.web;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;

import com.google.gson.JsonElement;

public class SquareWeb extends BaseWeb {

    public static final String MODULE_SQUARE = "SquareApi";

    /**
     * Sends the action InitFind with no arguments.
     */
    public static JsonElement retrieveSG() throws BizFailure, ZYException {
        return request(MODULE_SQUARE, "InitFind");
    }

    public static JsonElement retrieveActivities(int orgId, int maxId, int count) throws BizFailure, ZYException {
        return request(MODULE_SQUARE, "getActivities", "company_id", orgId, "max_id", maxId, "count", count);
    }

    /**
     * count is sent with the detail request alongside the activity id.
     */
    public static String retrieveActivityInfo(int activityId, int count) throws BizFailure, ZYException {
        JsonElement json = request(MODULE_SQUARE, "getActivityInfo", "activity_id", activityId, "count", count);

        return json.toString();
    }

    public static JsonElement retrievePolicies(int orgId, int maxId, int count) throws BizFailure, ZYException {
        return request(MODULE_SQUARE, "getPolicy", "company_id", orgId, "max_id", maxId, "count", count);
    }

    /**
     * Mirrors retrieveActivityInfo, keyed by policy_id.
     */
    public static String retrievePolicyInfo(int policyId, int count) throws BizFailure, ZYException {
        JsonElement json = request(MODULE_SQUARE, "getPolicyInfo", "policy_id", policyId, "count", count);

        return json.toString();
    }

    /**
     * Sends type, appid, appuid, comment and toid unchanged, and returns the raw response.
     */
    public static JsonElement comment(int type, int appid, int appuid, String comment, int toid) throws BizFailure, ZYException {
        return request(MODULE_SQUARE, "doAddComment", "type", type, "appid", appid, "appuid", appuid, "comment", comment, "toid", toid);
    }
    
    public static String retrieveComments(int appId, int type, int maxId, int count) throws BizFailure, ZYException {
        // Uses the same type and appid keys as comment, plus max_id and count for paging.
        JsonElement json =  request(MODULE_SQUARE, "getAppComment", "type", type, "appid", appId, "max_id", maxId, "count", count);
        return json.toString();
    }

    public static JsonElement deleteComment(int commentId) throws BizFailure, ZYException {
        return request(MODULE_SQUARE, "deleteComment", "comment_id", commentId);
    }

    /**
     * 最新版本的版本号和说明
     */
    public static JsonElement detectNewVersion() throws BizFailure, ZYException {
        // Takes no arguments; the response element is returned unread.
        return request(MODULE_SQUARE, "detectNewVersion");
    }
}
