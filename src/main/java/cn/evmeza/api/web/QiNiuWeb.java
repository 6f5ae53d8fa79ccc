/*
 * Fetches upload tokens from the server: one action for ordinary uploads and one for public
 * uploads. Both send no parameters and read the reply with getAsString, so the response must be a
 * single JSON primitive.
 */
package cn.evmeza.api.web;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;

import com.google.gson.JsonElement;

public class QiNiuWeb extends BaseWeb {

    private static final String MODULE_QiNiu = "QiNiuApi";

    /**
     * 获取上传校验密钥
     *
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static String getUploadToken() throws BizFailure, ZYException {

        JsonElement data = BaseWeb.request(MODULE_QiNiu, "getUploadToken");
        return data.getAsString();
    }

    /**
     * 获取公共上传校验密钥
     *
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static String getUploadTokenAll() throws BizFailure, ZYException {

        JsonElement data = BaseWeb.request(MODULE_QiNiu, "getPublicUploadToken");
        return data.getAsString();
    }


}
