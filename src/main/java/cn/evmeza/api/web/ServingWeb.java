/*
 * Client for the "ServiceApi" module covering service listing, following and unfollowing, posting
 * content and keywords, reading messages and uploading pictures. Every call except uploadPic goes
 * through BaseWeb.request with key/value pairs. uploadPic builds a multipart post carrying the
 * session token and passes the body to parseResponse. All methods return the JsonElement
 * unchanged, leaving its interpretation to callers.
 */
package cn.evmeza.api.web;

import cn.allrun.android.utils.Compress;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.api.biz.binary.FormFile;
import cn.evmeza.api.biz.binary.FormPost;

import com.google.gson.JsonElement;

import java.io.File;
import java.util.HashMap;

public class ServingWeb extends BaseWeb {
    /**
     * Public module name used by every call in this class.
     */
    public static final String MODULE_SERVING = "ServiceApi";
    
    /**
     * The two branches differ only in the all flag: true sends 1 and false sends 0. key is sent as
     * service_name, and the other values go as given.
     */
    public static JsonElement retrieveServings(int userId, int strProvince, int strCity, boolean all, int maxId, String key, int count) throws BizFailure, ZYException {
        return all ? request(MODULE_SERVING, "ReadServiceList", "user_id", userId, "strProvince", strProvince, "strCity", strCity, "all", 1, "max_id", maxId, "service_name", key, "count", count) : request(MODULE_SERVING, "ReadServiceList", "user_id", userId, "strProvince", strProvince, "strCity", strCity, "all", 0, "max_id", maxId, "service_name", key, "count", count);
    }
    
    public static JsonElement doFollow(int serviceId, int userId) throws BizFailure, ZYException {
        return request(MODULE_SERVING, "DoFollow", "service_id", serviceId, "user_id", userId);
    }
    
    public static JsonElement cancelFollow(int serviceId, int userId) throws BizFailure, ZYException {
        return request(MODULE_SERVING, "CancelFollow", "service_id", serviceId, "user_id", userId);
    }
    
    /**
     * serviceOrgId is sent as service_company_id, and pic takes a caller-built string.
     */
    public static JsonElement publishInfo(int serviceId, int serviceOrgId, String content, String pic) throws BizFailure, ZYException {
        JsonElement json = request(MODULE_SERVING, "PublishInfo", "service_id", serviceId, "service_company_id",
                serviceOrgId, "content", content, "pic", pic);
        return json;
    }
    
    public static JsonElement publishByKeyword(int serviceId, int serviceOrgId, String keyword) throws BizFailure, ZYException {
        // The keyword travels under the same content key that publishInfo uses, but with the
        // PublishKeyword action.
        JsonElement json = request(MODULE_SERVING, "PublishKeyword", "service_id", serviceId, "service_company_id",
                serviceOrgId, "content", keyword);
        return json;
    }
    
    public static JsonElement retrieveServingMessages(int serviceId, int maxId, int count) throws BizFailure, ZYException {
        JsonElement json;
        // Only -1 means the first page and omits max_id. Any other value, including 0, is sent as
        // max_id; for example, maxId 0 sends max_id=0 with count.
        if (maxId == -1) {
            json = request(MODULE_SERVING, "GetServiceMessage", "service_id",
                    serviceId, "count", count);    
        } else {
            json = request(MODULE_SERVING, "GetServiceMessage", "service_id",
                    serviceId, "max_id", maxId, "count", count);
        }

        return json;
    }
    
    public static JsonElement uploadPic(File file) throws ZYException, BizFailure {
        String url = buildRequestUrl(MODULE_SERVING, "upload");
        FormFile formFile = new FormFile(Compress.compressPic(file), file.getName(), "pic", "application/octet-stream");
        HashMap<String, String> param = new HashMap<String, String>();
        // Only the token and the fixed from value are posted; unlike the recruitment and
        // supply-demand uploads, no company_id is added.
        param.put("access_token", ((App) App.getAppContext()).getAppSession().getToken());
        param.put("from", "2");
        String result = FormPost.post(url, param, formFile);
        JsonElement element = parseResponse(result);
        return element;
    }
    
}
