/*
 * Wraps the user actions of the "UserApi" module as static calls that each return the parsed JSON
 * reply. Most methods pass the module name, an action name and alternating key/value arguments to
 * the inherited request helper. getUserInfo instead hands its token to requestWithTokenMaunally
 * directly. The three face uploads take a separate multipart path: they build the action URL, wrap
 * the compressed image in a FormFile, fill a string map with the session's access token and extra
 * fields, post it with FormPost and parse the returned text. They read the token and user from the
 * App object, so they depend on its session state.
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

public class UserWeb extends BaseWeb {
	/**
	 * Module name sent with every call in this class; it picks the server-side API group for each
	 * action string.
	 */
	public static final String MODULE_USER = "UserApi";
	
	/**
	 * The token is passed as an argument rather than read from the session, so this call can run
	 * before a session token is stored.
	 */
	public static JsonElement getUserInfo(String token) throws BizFailure, ZYException {
		JsonElement json = requestWithTokenMaunally(MODULE_USER, "user_info", token);
		return json;
	}
	
	public static JsonElement bindClientForPush(String clientId, int version) throws BizFailure, ZYException {
		JsonElement json = request(MODULE_USER, "bindClient", "client_id", clientId, "version", version);
		return json;
	}
	
	/**
	 * Each since_id argument is sent as given under its own key, one per counter, together with
	 * the company and school ids.
	 */
	public static JsonElement countNew(int companyId, int countNewRollCall, int countNewService, int countNewBack, int countNewWorks, int schoolId) throws ZYException, BizFailure {
		JsonElement json = request(MODULE_USER, "countNew", "company_id", companyId, "since_id1", countNewRollCall, "since_id2", countNewService, "since_id3", countNewBack, "since_id4", countNewWorks, "schoolid", schoolId);
		return json;
	}

	/**
	 * Chooses among three request shapes. With userId 0 and a null username, no lookup key is
	 * sent. A nonzero userId wins even when a username is also given: detail_new(5, "abc") sends
	 * only user_id=5. detail_new(0, "abc") sends only username=abc.
	 */
	public static JsonElement detail_new(int userId, String username) throws ZYException, BizFailure {
		JsonElement json = null;
		if (userId == 0 && username == null) {
			json = request(MODULE_USER, "detail_new");
		} else if (userId != 0) {
			json = request(MODULE_USER, "detail_new", "user_id", userId);
		} else {
			json = request(MODULE_USER, "detail_new", "username", username);
		}
		return json;
	}

	/**
	 * Same selection as detail_new, but against the "detail" action: userId takes priority,
	 * username is used only when userId is 0, and neither is sent when both are empty.
	 */
	public static JsonElement detail(int userId, String username) throws ZYException, BizFailure {
		JsonElement json = null;
		if (userId == 0 && username == null) {
			json = request(MODULE_USER, "detail");
		} else if (userId != 0) {
			json = request(MODULE_USER, "detail", "user_id", userId);
		} else {
			json = request(MODULE_USER, "detail", "username", username);
		}
		return json;
	}

	/**
	 * All three identifiers are always sent, including a zero userId or a null username.
	 */
	public static JsonElement show(int companyId, int userId, String username) throws ZYException, BizFailure {
		JsonElement json = request(MODULE_USER, "show", "company_id", companyId, "user_id", userId, "user_name", username);
		return json;
	}

	/**
	 * Null strings are replaced with "" so that every key is present in the request. Numeric
	 * fields are sent as given.
	 */
	public static JsonElement update(String user_name, String email, int sex, int province_id, int city_id, String mood, int birthday) throws BizFailure, ZYException {
		JsonElement json = request(MODULE_USER, "update", "user_name", user_name == null ? "" : user_name, "email", email == null ? "" : email, "sex", sex, "province_id", province_id, "city_id",
				city_id, "mood", mood == null ? "" : mood, "birthday", birthday);
		return json;
	}
	
	public static JsonElement updateFace(File face) throws ZYException, BizFailure {
		String requestUrl = buildRequestUrl(MODULE_USER, "updateFace");
		
		// The image is compressed before upload; "Filedata" is the multipart field name the
		// updateFace action reads.
		FormFile file = new FormFile(Compress.compressPic(face), face.getName(), "Filedata", "application/octet-stream");
		
		HashMap<String, String> params = new HashMap<String, String>();
		App app = (App)App.getAppContext();
		params.put("access_token", app.getAppSession().getToken());
		// Marks the request source with the fixed value "2", as the other uploads in this package
		// do.
		params.put("from", "2");
		String result = FormPost.post(requestUrl, params, file);
		JsonElement json = parseResponse(result);
		return json;
	}
	
	/**
	 * 修改学生头像
	 * 
	 * @param studentId
	 * @param face
	 * @return
	 * @throws ZYException
	 * @throws BizFailure
	 */
	public static JsonElement updateStudentFace(Integer studentId , File face) throws ZYException, BizFailure {
		// Same multipart flow as updateFace, but targets the updateStudentFace action and adds the
		// student id as "uid". studentId must be non-null, because toString is called on it.
		String requestUrl = buildRequestUrl(MODULE_USER, "updateStudentFace");
		
		FormFile file = new FormFile(Compress.compressPic(face), face.getName(), "Filedata", "application/octet-stream");
		
		HashMap<String, String> params = new HashMap<String, String>();
		App app = (App)App.getAppContext();
		params.put("access_token", app.getAppSession().getToken());
		params.put("from", "2");
		params.put("uid", studentId.toString());
		String result = FormPost.post(requestUrl, params, file);
		JsonElement json = parseResponse(result);
		return json;
	};
	
	/**
	 * 修改家长头像，通过key参数区分
	 * 
	 * @param parentId
	 * @param studentId
	 * @param face
	 * @param key
	 * @return
	 * @throws ZYException
	 * @throws BizFailure
	 */
	public static JsonElement updateParentFace(Integer parentId,Integer studentId , File face , String key) throws ZYException, BizFailure {
		// Posts to the same updateFace action as updateFace, but sends no "from" field. It adds
		// usercode, usertype "P", key, uid and studentid, so the server can tell this request
		// apart from a self update. parentId and studentId must be non-null.
		String requestUrl = buildRequestUrl(MODULE_USER, "updateFace");
		FormFile file = new FormFile(Compress.compressPic(face), face.getName(), "Filedata", "application/octet-stream");
		
		HashMap<String, String> params = new HashMap<String, String>();
		App app = (App)App.getAppContext();
		// Reads the usercode through App.getCurrentUser(), not through the session object used for
		// the token.
		String usercode = App.getCurrentUser().getUsercode();
		params.put("access_token", app.getAppSession().getToken());
		params.put("usercode", usercode);
		params.put("usertype", "P");
		params.put("key", key);
		params.put("uid", parentId.toString());
		params.put("studentid", studentId.toString());
		
		String result = FormPost.post(requestUrl, params, file);
		return parseResponse(result);
	}

	/**
	 * Sends companyId under "uid" and isClose under "isOnOff", along with the module and type
	 * strings that select which setting to change.
	 */
	public static JsonElement setMessOnOff(int companyId, int isClose, String module, String type) throws ZYException, BizFailure {
		JsonElement json = request(MODULE_USER, "SetMessOnOff", "uid", companyId, "isOnOff", isClose, "module", module, "type", type);
		return json;
	}

	public static JsonElement getMessOnOff(int companyId) throws ZYException, BizFailure {
		JsonElement json = request(MODULE_USER, "GetMessOnOff", "uid", companyId);
		return json;
	}

	/**
	 * An overload with the same name that calls a different action, "countRoll", sending only the
	 * uid and school id.
	 */
	public static JsonElement countNew(int companyId, int schoolId) throws BizFailure, ZYException {
		JsonElement json = request(MODULE_USER, "countRoll", "uid", companyId, "schoolid", schoolId);
		return json;
	}

	public static JsonElement clearMessageCount(int dataType, int parentId, int schoolId) throws BizFailure, ZYException {
		JsonElement json = request(MODULE_USER, "ClearNewMessageRecordNotReadCount", "uid", dataType, "data_type", parentId, "orgid", schoolId);
		return json;
	}

	/**
	 * Sends the data id and uid, so the server can clear the unread count for that single item.
	 */
	public static JsonElement clearNoReadService(int dataId, int uid) throws BizFailure, ZYException {
		JsonElement json = request(MODULE_USER, "delNewServiceMessageRecordNotReadCount", "data_id", dataId, "uid", uid);
		return json;
	}
	public static JsonElement getInitConfig() throws BizFailure, ZYException {
		JsonElement json = request(MODULE_USER, "getInitConfig");
		return json;
	}
}
