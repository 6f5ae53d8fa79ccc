/*
 * Follows, unfollows and lists followings and followers through the server's FriendshipsApi
 * module. Every call pins company_id to AppConfig.OFFICIAL_ORG_ID rather than taking an
 * organization from the caller. All calls go through BaseWeb.request, which adds the token and
 * handles the envelope.
 */
package cn.evmeza.api.web;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.AppConfig;

import com.google.gson.JsonElement;

public class FriendsWeb extends BaseWeb {
    private static final String MODULE_FRIENDSHIPS = "FriendshipsApi";

    /**
     * 关注
     *
     * @param userId 被关注者ID
     */
    public static JsonElement follow(int userId) throws BizFailure, ZYException {
        return request(MODULE_FRIENDSHIPS, "create", "user_id", userId, "company_id", AppConfig.OFFICIAL_ORG_ID);
    }

    /**
     * 取消关注
     *
     * @param userId 被取消关注者ID
     */
    public static JsonElement unfollow(int userId) throws BizFailure, ZYException {
        return request(MODULE_FRIENDSHIPS, "destroy", "user_id", userId, "company_id", AppConfig.OFFICIAL_ORG_ID);
    }

    /**
     * 获取关注列表
     *
     * @param count  -1查询所有
     */
    public static JsonElement retrieveFollowings(int userId, int maxId, int count) throws BizFailure, ZYException {
        // A count of -1 drops the count pair entirely, leaving three pairs. Any other value, 0
        // included, is posted as given, and max_id is always sent.
        return count == -1
                ? request(MODULE_FRIENDSHIPS, "following", "company_id", AppConfig.OFFICIAL_ORG_ID, "user_id", userId, "max_id", maxId)
                : request(MODULE_FRIENDSHIPS, "following", "company_id", AppConfig.OFFICIAL_ORG_ID, "user_id", userId, "max_id", maxId, "count", count);
    }

    /**
     * 获取粉丝列表
     *
     * @param count  -1查询所有
     */
    public static JsonElement retrieveFollowers(int userId, int maxId, int count) throws BizFailure, ZYException {
        // Same count rule as retrieveFollowings, applied to the followers method.
        return count == -1
                ? request(MODULE_FRIENDSHIPS, "followers", "company_id", AppConfig.OFFICIAL_ORG_ID, "user_id", userId, "max_id", maxId)
                : request(MODULE_FRIENDSHIPS, "followers", "company_id", AppConfig.OFFICIAL_ORG_ID, "user_id", userId, "max_id", maxId, "count", count);
    }
}
