/*
 * Talks to the server's "Api" module in two ways. uploadVoice builds its own multipart POST
 * through FormPost and then hands the reply to parseResponse. webSSO goes through the shared
 * BaseWeb.request path.
 */
package cn.evmeza.api.web;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.api.biz.binary.FormFile;
import cn.evmeza.api.biz.binary.FormPost;

import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class ApiWeb extends BaseWeb {
    public static final String MODULE_API = "Api";

    public static JsonElement uploadVoice(File file)
            throws ZYException, BizFailure {
        String requestUrl = buildRequestUrl(MODULE_API, "uploadVoice");
        FormFile formFile;
        try {
            // The file is sent as a form part named "voice". A missing file becomes a ZYException
            // that carries no cause.
            formFile = new FormFile(new FileInputStream(file), file.getName(),
                    "voice", "application/octet-stream");
        } catch (FileNotFoundException e) {
            throw new ZYException();
        }
        HashMap<String, String> param = new HashMap<String, String>();
        // This path skips request(), so it gets no network check, and the token and from=2 must be
        // added here by hand.
        param.put("access_token", ((App) App.getAppContext()).getAppSession().getToken());
        param.put("from", "2");
        String jsonString = FormPost.post(requestUrl, param, formFile);
        JsonElement json = parseResponse(jsonString);
        return json;
    }

    public static JsonElement webSSO()throws BizFailure, ZYException {
        return request(MODULE_API, "WebSSO");
    }


}
