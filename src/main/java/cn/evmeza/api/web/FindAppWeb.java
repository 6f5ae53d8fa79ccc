/*
 * Retrieves the app list for one user from FindApi GetAppInfos, forwarding identity, school, class
 * and login fields as eight name/value pairs.
 */
package cn.evmeza.api.web;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;

import com.google.gson.JsonElement;

public class FindAppWeb extends BaseWeb {
    public static final String MODULE_API = "FindApi";

    public static JsonElement getAllApps(int uid, String usercode,
                                         int schoolid, String schoolCode, int classid, String mobile,
                                         String password, String strUserType) throws ZYException,
            BizFailure {
        // mobile and password travel as ordinary form fields through request, next to the session
        // token.
        return request(MODULE_API, "GetAppInfos", "uid", uid, "usercode", usercode, "schoolid", schoolid,
                "schoolcode", schoolCode, "classid", classid, "mobile", mobile, "password", password, "usertype", strUserType);
    }
}
