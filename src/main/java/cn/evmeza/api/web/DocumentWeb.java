/*
 * Wraps the server's FileApi document calls, each scoped to an organization sent as company_id.
 * The retrieve methods differ only in which server method they name. Save and remove take the
 * document id as a String under "id". Every method returns the unwrapped result element from
 * BaseWeb.request.
 */
package cn.evmeza.api.web;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;

import com.google.gson.JsonElement;

public class DocumentWeb extends BaseWeb {
	public static final String MODULE_DOCUMENT = "FileApi";

	/**
	 * 获取所有文档
	 */
	public static JsonElement retrieveAllDocs(int orgId) throws BizFailure,
			ZYException {
		return request(MODULE_DOCUMENT, "getAll", "company_id", orgId);
	}

	/**
	 * 存到到我的文档当中
	 * 
	 * @param docId
	 *            文档ID
	 */
	public static JsonElement saveToMyDoc(String docId, int orgId)
			throws BizFailure, ZYException {
		return request(MODULE_DOCUMENT, "saveToMyFile", "id", docId,
				"company_id", orgId);
	}

	/**
	 * Calls removeFromMyFile, so the document is removed only from the user's own list; the id is
	 * a String, as in saveToMyDoc.
	 */
	public static JsonElement deleteDoc(String docId, int orgId)
			throws BizFailure, ZYException {
		return request(MODULE_DOCUMENT, "removeFromMyFile", "id", docId,
				"company_id", orgId);
	}

	/**
	 * 取我的文档
	 */
	public static JsonElement retrieveMyDocs(int orgId) throws BizFailure,
			ZYException {
		return request(MODULE_DOCUMENT, "myFile", "company_id", orgId);
	}

	/**
	 * 取指给我的文档
	 */
	public static JsonElement retrievePersonalDocs(int orgId)
			throws BizFailure, ZYException {
		return request(MODULE_DOCUMENT, "messageFile", "company_id", orgId);
	}

	/**
	 * 取@我的文档
	 */
	public static JsonElement retrieveAtMeDocs(int orgId) throws BizFailure,
			ZYException {
		return request(MODULE_DOCUMENT, "atmeFile", "company_id", orgId);
	}

	/**
	 * 取公共文档
	 */
	public static JsonElement retrievePublicDocs(int orgId) throws BizFailure,
			ZYException {
		return request(MODULE_DOCUMENT, "publicFile", "company_id", orgId);
	}
}
