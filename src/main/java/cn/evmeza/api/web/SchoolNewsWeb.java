/*
 * Calls the "SchoolNewsApi" module to page through an organization's subject list and to reset its
 * new-activity marker, returning JSON text or a boolean.
 */
package cn.evmeza.api.web;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;

import com.google.gson.JsonElement;

public class SchoolNewsWeb extends BaseWeb {

    private static final String MODULE_SCHOOLNEWS = "SchoolNewsApi";

    public static String retrieveSchoolNewss(int maxId, int count, int schoolId) throws BizFailure, ZYException {
        JsonElement json;
        // A maxId of zero or less asks for the first page and sends count. Any other value sends
        // only max_id and drops count. For example, maxId 0 with count 20 sends orgid and count,
        // while maxId 512 sends orgid and max_id.
        if (maxId <= 0) {
            json = request(MODULE_SCHOOLNEWS, "GetSubjectList", "orgid", schoolId, "count", count);
        } else {
            json = request(MODULE_SCHOOLNEWS, "GetSubjectList", "orgid",
                    schoolId, "max_id", maxId);
        }

        return json.toString();
    }

    /**
     * 已经查看就清空新动态图标
     * @param userId
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static Boolean UpdateStatCountSign(int userId)
            throws BizFailure, ZYException {
        JsonElement json;
        // Sends only the user id; the response is read as a boolean.
        json = request(MODULE_SCHOOLNEWS, "UpdateStatCountSign", "userid", userId);
        return json.getAsBoolean();
    }

}
