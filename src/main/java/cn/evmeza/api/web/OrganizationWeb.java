package cn.evmeza.api.web;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;

import com.google.gson.JsonElement;

/**
 * Wrappers for the "OrganizationApi" module. Organization ids are always sent under "company_id",
 * and every call returns the JsonElement unchanged.
 */
public class OrganizationWeb extends BaseWeb {

    private static final String MODULE_ORGANIZATION = "OrganizationApi";

    public static JsonElement retrieveOrganizations() throws BizFailure, ZYException {
        // This action takes no parameters beyond the module and action name.
        return request(MODULE_ORGANIZATION, "getOrgList");
    }

    /**
     * @param orgId          加入组织Id
     * @param username       申请用户真实姓名
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement joinOrganization(int orgId,String username) throws BizFailure, ZYException {
        return request(MODULE_ORGANIZATION, "DoJoinCompany", "company_id", orgId,"user_name", username);
    }

    public static JsonElement exitOrganization(int orgId) throws BizFailure, ZYException {
        return request(MODULE_ORGANIZATION, "exitCompany", "company_id", orgId);
    }


    /**
     * 搜索组织
     * @param name
     * @param maxId
     * @param count
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement searchOrganization(String name, int maxId,int count) throws BizFailure, ZYException {
        // Paging is by id. max_id carries the last id already shown, and count is the page size.
        return request(MODULE_ORGANIZATION, "SearchCompany", "company_name", name, "max_id", maxId, "count", count);
    }

    /**
     * 创建组织
     * @param companyName
     * @param shortName
     * @param username
     * @param needApply
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement createOrganization(String companyName, String shortName,String username, boolean needApply) throws BizFailure, ZYException {
        // needApply is sent as 1 or 0 under "check_apply", not as a boolean.
        return request(MODULE_ORGANIZATION, "CreateCompany", "company_name", companyName,"short_name", shortName,
                "user_name",username ,"check_apply", needApply ? 1 : 0);
    }


    /**
     * @param orgId          查看组织Id
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement retrieveOrganizationDetail(int orgId) throws BizFailure, ZYException {
        return request(MODULE_ORGANIZATION, "GetOrganizeInfo", "company_id",orgId);
    }

    /**
     *
     * 设置默认组织
     * @param orgId
     */
    public static JsonElement setCurrentOrgForMobile(int orgId) throws BizFailure, ZYException {
        return request(MODULE_ORGANIZATION, "SetDefaultOrgForMobile", "company_id", orgId);
    }


    /**
     * 同意学生加入组织
     */
    public static JsonElement agreeFreshman(int orgId,int uid)throws BizFailure, ZYException{
        return request(MODULE_ORGANIZATION, "agreeFreshman", "company_id", orgId, "user_id", uid);
    }

    /**
     * 忽略学生加入
     */
    public static JsonElement disagreeFreshman(int orgId,int uid)throws BizFailure, ZYException{
        // The action name is "ignorFreshman", which the Java method name does not match, so keep
        // the string as it is.
        return request(MODULE_ORGANIZATION, "ignorFreshman", "company_id", orgId, "user_id", uid);
    }


    /**
     * 分享到组织树
     * @param company_ids
     * @param rel_type
     * @param rel
     * @param content
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement share(String company_ids,int rel_type,int rel,String content)
            throws BizFailure, ZYException {
        // Same shape as GroupWeb.share, but the ids go under "company_ids" and the module is
        // "OrganizationApi".
        return BaseWeb.request(MODULE_ORGANIZATION, "share","company_ids", company_ids,"reltype", rel_type,
                "relevancy", rel,"content", content);
    }
}
