/*
 * Client for the "SupplyDemandApi" module covering lists, details, publishing and file upload.
 * Category and type enums are turned into wire values with getVal before sending, while the detail
 * call takes type as a plain int. upload builds a multipart post carrying the session token, the
 * current user's default organization and the type, then parses the body with parseResponse.
 */
package cn.evmeza.api.web;

import cn.allrun.android.utils.Compress;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.api.biz.binary.FormFile;
import cn.evmeza.api.biz.binary.FormPost;
import cn.evmeza.model.SupplyDemand;

import com.google.gson.JsonElement;

import java.io.File;
import java.util.HashMap;

public class SupplyDemandWeb extends BaseWeb {

    private static final String MODULE_SUPPLY_DEMAND = "SupplyDemandApi";

    /**
     * category and type must be non-null, because getVal is called on each while the request
     * arguments are built.
     */
    public static JsonElement retrieveSupplyDemands(int orgId, SupplyDemand.SupplyDemandCategory category,
            SupplyDemand.SupplyDemandType type, int maxId, int count) throws BizFailure, ZYException {
        return request(MODULE_SUPPLY_DEMAND, "getSupplyOrDemand", "company_id", orgId, "type",
                type.getVal(), "category", category.getVal(), "max_id", maxId, "count", count);
    }

    public static String retrieveSupplyDemandInfo(int supplyDemandId, int type, int count)
            throws BizFailure, ZYException {
        JsonElement json = request(MODULE_SUPPLY_DEMAND, "getSupplyOrDemandInfo",
                "supplyordemand_id", supplyDemandId, "type", type, "count", count);

        return json.toString();
    }

    public static JsonElement publish(int orgId, SupplyDemand.SupplyDemandCategory category,
            SupplyDemand.SupplyDemandType type,
            String content, String picJson, String fileJson) throws BizFailure, ZYException {
        // pic and file hold JSON strings built by the caller, and content is sent as given.
        return request(MODULE_SUPPLY_DEMAND, "publish", "company_id", orgId, "content", content,
                "type", type.getVal(), "category", category.getVal(), "pic", picJson, "file", fileJson);
    }

    public static JsonElement upload(File file, int type) throws ZYException, BizFailure {
        String url = buildRequestUrl(MODULE_SUPPLY_DEMAND, "upload");
        // The file always goes through Compress.compressPic and is posted under the field pic with
        // an octet-stream content type.
        FormFile formFile = new FormFile(Compress.compressPic(file), file.getName(), "pic", "application/octet-stream");
        HashMap<String, String> param = new HashMap<String, String>();
        App app = ((App) App.getAppContext());
        param.put("access_token", app.getAppSession().getToken());
        param.put("company_id", String.valueOf(app.getAppSession().getCurrentUser().getDefaultOrgId()));
        param.put("from", "2");
        // type is posted as a decimal string, since every form value in this map is a string; for
        // example, 3 becomes "3".
        param.put("type", String.valueOf(type));
        String result = FormPost.post(url, param, formFile);
        JsonElement element = parseResponse(result);
        return element;
    }

}
