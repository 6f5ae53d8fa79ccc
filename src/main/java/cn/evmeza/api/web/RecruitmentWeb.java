/*
 * Wraps the "LookPersonApi" module. Publish, list and detail calls go through BaseWeb.request,
 * while uploadPic builds a multipart post by hand. The organization id is sent under the key
 * company_id throughout. uploadPic reads that id and the access token from the app session instead
 * of taking them as arguments, so it needs a session with a current user.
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

public class RecruitmentWeb extends BaseWeb {

    private static final String MODULE_RECRUITMENT = "LookPersonApi";
    /**
     * orgId is sent as company_id, and picJson is sent under pic.
     */
    public static JsonElement publish(int orgId, int job, String remark, String position, String email, String picJson) throws BizFailure, ZYException {
        return request(MODULE_RECRUITMENT, "publish", "company_id", orgId, "job", job, "remark", remark, "position", position, "email", email, "pic", picJson);
    }

    public static JsonElement retrieveJobCategories() throws BizFailure, ZYException {
        return request(MODULE_RECRUITMENT, "getJobTypes");
    }
    
    public static JsonElement retrieveRecruitments(int orgId, int jobCategoryId, int maxId, int count) throws BizFailure, ZYException {
        // jobCategoryId is sent under the key type, with max_id and count for paging.
        return request(MODULE_RECRUITMENT, "getLookPerson", "company_id", orgId, "type", jobCategoryId, "max_id", maxId, "count", count);
    }
    
    public static String retrieveRecruitmentInfo(int lookPersonId, int count) throws BizFailure, ZYException {
        JsonElement json = request(MODULE_RECRUITMENT, "getLookPersonInfo", "lookperson_id", lookPersonId, "count", count);

        return json.toString();
    }
    
    public static JsonElement uploadPic(File file) throws ZYException, BizFailure {
        // Upload path: the URL comes from the module and action, the file is compressed and posted
        // as form field pic, and the raw body is passed to parseResponse.
        String url = buildRequestUrl(MODULE_RECRUITMENT, "upload");
        FormFile formFile = new FormFile(Compress.compressPic(file), file.getName(), "pic", "application/octet-stream");
        HashMap<String, String> param = new HashMap<String, String>();
        App app = ((App) App.getAppContext());
        // Because this path bypasses request, the token and company id are added by hand from the
        // session; from is always sent as 2.
        param.put("access_token", app.getAppSession().getToken());
        param.put("company_id", String.valueOf(app.getAppSession().getCurrentUser().getDefaultOrgId()));
        param.put("from", "2");
        String result = FormPost.post(url, param, formFile);
        JsonElement element = parseResponse(result);
        return element;
    }
}
