/*
 * Exposes the timeline, publishing, liking, commenting, upload and notification actions of the
 * "StatusesApi" module as static calls. Query and publish methods pass alternating key/value
 * arguments to the inherited request helper. They return the JsonElement itself, its JSON text, or
 * a scalar read from it with Gson's getAsInt or getAsBoolean. The three uploads share the "upload"
 * action and differ only in the multipart field name and whether the file is compressed. Each
 * posts a FormFile with the session token and the current user's default organisation id, then
 * parses the reply. Several list calls page with a max_id cursor and a count.
 */
package cn.evmeza.api.web;

import cn.allrun.android.utils.Compress;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.api.biz.binary.FormFile;
import cn.evmeza.api.biz.binary.FormPost;
import cn.evmeza.model.Comment;
import cn.evmeza.model.Weibo;

import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;

public class WeiboWeb extends BaseWeb {
	private static final String MODULE_WEIBO = "StatusesApi";

	/**
	 * Chooses paging by maxId. With maxId <= 0 (first page) it sends count and no cursor. With
	 * maxId = 120 it sends max_id=120 and no count, so the server decides the page size for later
	 * pages. cateid takes the relevancy argument.
	 */
	public static String retrieveWeibos(int orgId, int maxId, int count, int relevancy, int schoolid) throws BizFailure, ZYException {
		JsonElement je = null;
		if (maxId <= 0) {
			je = request(MODULE_WEIBO, "public_timeline_new", "company_id", orgId, "count", count, "cateid", relevancy, "school_id", schoolid);
		} else {
			je = request(MODULE_WEIBO, "public_timeline_new", "company_id", orgId, "max_id", maxId, "cateid", relevancy, "school_id", schoolid);
		}
		return je.toString();
	}

	/**
	 * Returns the reply as JSON text, so callers parse it themselves.
	 */
	public static String retrieveTranspondWeibos(int sinceId, int maxId, int count) throws BizFailure, ZYException {
		JsonElement je = request(MODULE_WEIBO, "weibo_transpond", "id", sinceId, "max_id", maxId, "count", count);
		return je.toString();
	}

	/**
	 * Audio ids go under "voice" and video ids under "file". The relType argument is sent as
	 * "reltype" and cateid as the category.
	 */
	public static String publishWeibo(String orgIds, String content, String picIds, String mp3Ids, String mp4Ids, int relType, int cateid) throws BizFailure, ZYException {
		JsonElement je = request(MODULE_WEIBO, "publish", "company_id", orgIds, "content", content, "reltype", relType, "pic", picIds, "file", mp4Ids, "voice", mp3Ids, "cateid", cateid);
		// If request returned null, toString would throw a NullPointerException. This catch turns
		// that, or any other runtime exception, into a ZYException, so callers handle one checked
		// type.
		try {
			return je.toString();
		} catch (Exception e) {
			throw new ZYException();
		}
	}

	/**
	 * 
	 * @param orgIds
	 * @param content
	 * @param picIds
	 * @param mp3Ids
	 * @param mp4Ids
	 * @param relType
	 * @param addon_type_data
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static String publishWeiboWithSina(String orgIds, String content, String picIds, String mp3Ids, String mp4Ids, int relType, String addon_type_data) throws BizFailure, ZYException {
		// Same "publish" action and field mapping as publishWeibo, but it sends addon_type_data
		// instead of cateid.
		JsonElement je = request(MODULE_WEIBO, "publish", "company_id", orgIds, "content", content, "reltype", relType, "pic", picIds, "file", mp4Ids, "voice", mp3Ids, "addon_type_data", addon_type_data);
		try {
			return je.toString();
		} catch (Exception e) {
			throw new ZYException();
		}
	}

	/**
	 * 
	 * @param orgId
	 * @param content
	 * @param picIds
	 * @param mp4Ids
	 * @param srcId
	 * @param relevancy
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static String publishSync(String orgId, String content, String picIds, String mp4Ids, int srcId, int relevancy) throws BizFailure, ZYException {
		// relevancy -1 acts as a marker for "omit the relevancy key". Any other value, including
		// 0, is sent. srcId is sent under "reltype".
		JsonElement je = null;
		if (relevancy != -1) {
			je = request(MODULE_WEIBO, "publish_sync", "company_id", orgId, "content", content, "reltype", srcId, "pic", picIds, "file", mp4Ids, "relevancy", relevancy);
		} else {
			je = request(MODULE_WEIBO, "publish_sync", "company_id", orgId, "content", content, "reltype", srcId, "pic", picIds, "file", mp4Ids);
		}

		try {
			return je.toString();
		} catch (Exception e) {
			throw new ZYException();
		}
	}

	/**
	 * 集团微博
	 * 
	 * @param orgIds
	 * @param content
	 * @param picIds
	 * @param mp4Ids
	 * @param relType
	 * @param relevancy
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static String publishWeibo(String orgIds, String content, String picIds, String mp4Ids, int relType, String relevancy) throws BizFailure, ZYException {
		// This overload always sends relprivacy=1 and passes relevancy as a string. It sends no
		// voice ids.
		JsonElement je = request(MODULE_WEIBO, "publish", "company_id", orgIds, "content", content, "reltype", relType, "relevancy", relevancy, "relprivacy", 1, "pic", picIds, "file",
				mp4Ids);
		try {
			return je.toString();
		} catch (Exception e) {
			throw new ZYException();
		}
	}

	/**
	 * 集团微博
	 * 
	 * @param orgIds
	 * @param content
	 * @param picIds
	 * @param mp4Ids
	 * @param relType
	 * @param relevancy
	 * @param addon_type_data
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static String publishGroupWeiboWithSina(String orgIds, String content, String picIds, String mp4Ids, int relType, String relevancy, String addon_type_data) throws BizFailure,
			ZYException {
		// Group publish with the extra addon_type_data field. relprivacy is fixed at 1, as in the
		// group publishWeibo overload.
		JsonElement je = request(MODULE_WEIBO, "publish", "company_id", orgIds, "content", content, "reltype", relType, "relevancy", relevancy, "relprivacy", 1, "pic", picIds, "file", mp4Ids,
				"addon_type_data", addon_type_data);
		try {
			return je.toString();
		} catch (Exception e) {
			throw new ZYException();
		}
	}

	public static String retrieveWeiboDetail(int weiboId) throws BizFailure, ZYException {
		JsonElement je = request(MODULE_WEIBO, "show", "id", weiboId);
		return je.toString();
	}

	/**
	 * The reply must be a JSON number. Gson's getAsInt throws on an object, an array or a
	 * non-numeric string.
	 */
	public static int likeWeibo(int orgId, int weiboId) throws BizFailure, ZYException {
		JsonElement je = request(MODULE_WEIBO, "weibo_like", "company_id", orgId, "id", weiboId);
		return je.getAsInt();
	}

	public static JsonElement getWeibo(int orgId, int weiboId) throws BizFailure, ZYException {
		JsonElement je = request(MODULE_WEIBO, "show", "company_id", orgId, "id", weiboId);
		return je;
	}

	/**
	 * Unlike likeWeibo, this sends no company id, only the weibo id.
	 */
	public static int unlikeWeibo(int weiboId) throws BizFailure, ZYException {
		JsonElement je = request(MODULE_WEIBO, "weibo_unlike", "id", weiboId);
		return je.getAsInt();
	}

	/**
	 * The reply must be a JSON value that Gson can read as a boolean.
	 */
	public static boolean deleteWeibo(int weiboId) throws BizFailure, ZYException {
		JsonElement je = request(MODULE_WEIBO, "destroy", "id", weiboId);
		return je.getAsBoolean();
	}

	public static String retrieveContacts(int orgId) throws BizFailure, ZYException {
		return request(MODULE_WEIBO, "getContacts", "company_id", orgId).toString();
	}

	public static JsonElement uploadPic(File file) throws ZYException, BizFailure {
		String requestUrl = buildRequestUrl(MODULE_WEIBO, "upload");

		// Images are compressed before upload; the field name "pic" tells the shared upload action
		// what kind of file this is.
		FormFile formFile = new FormFile(Compress.compressPic(file), file.getName(), "pic", "application/octet-stream");

		HashMap<String, String> params = new HashMap<String, String>();
		App app = (App) App.getAppContext();
		params.put("access_token", app.getAppSession().getToken());
		// The company id comes from the current user's default organisation, not from an argument.
		params.put("company_id", String.valueOf(app.getAppSession().getCurrentUser().getDefaultOrgId()));
		params.put("from", "2");
		String result = FormPost.post(requestUrl, params, formFile);
		JsonElement json = parseResponse(result);
		return json;
	}

	public static JsonElement uploadVoice(File file) throws ZYException, BizFailure, FileNotFoundException {
		String requestUrl = buildRequestUrl(MODULE_WEIBO, "upload");
		// Voice files are streamed uncompressed. A missing file throws FileNotFoundException here,
		// before any request is sent.
		FormFile formFile = new FormFile(new FileInputStream(file), file.getName(), "voice", "application/octet-stream");

		HashMap<String, String> params = new HashMap<String, String>();
		App app = (App) App.getAppContext();
		params.put("access_token", app.getAppSession().getToken());
		params.put("company_id", String.valueOf(app.getAppSession().getCurrentUser().getDefaultOrgId()));
		params.put("from", "2");
		String result = FormPost.post(requestUrl, params, formFile);
		JsonElement json = parseResponse(result);
		return json;
	}

	public static JsonElement uploadVoiceMp4(File file) throws ZYException, BizFailure, FileNotFoundException {
		String requestUrl = buildRequestUrl(MODULE_WEIBO, "upload");
		// Same as uploadVoice, except that the multipart field name is "video".
		FormFile formFile = new FormFile(new FileInputStream(file), file.getName(), "video", "application/octet-stream");

		HashMap<String, String> params = new HashMap<String, String>();
		App app = (App) App.getAppContext();
		params.put("access_token", app.getAppSession().getToken());
		params.put("company_id", String.valueOf(app.getAppSession().getCurrentUser().getDefaultOrgId()));
		params.put("from", "2");
		String result = FormPost.post(requestUrl, params, formFile);
		JsonElement json = parseResponse(result);
		return json;
	}

	public static String retrieveTopics(int orgId, int count) throws BizFailure, ZYException {
		JsonElement je = request(MODULE_WEIBO, "topics", "company_id", orgId, "count", count);
		return je.toString();
	}

	/**
	 * max_id is always sent here, including 0, unlike the timeline methods that drop it when it is
	 * not positive.
	 */
	public static String retrieveComments(int weiboId, int maxId) throws BizFailure, ZYException {
		JsonElement je = request(MODULE_WEIBO, "comments", "id", weiboId, "max_id", maxId);
		return je.toString();
	}

	/**
	 * 评论和回复
	 * 
	 * @param orgId
	 * @param comment
	 * @param student_id
	 * @param picIds
	 * @param voiceIds
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static JsonElement comment(int orgId, Comment comment, int student_id, String picIds, String voiceIds) throws BizFailure, ZYException {
		// "transpond" carries the ordinal of the comment's type enum, so reordering that enum's
		// constants changes the value sent. comment.getWeibo() must be non-null. A
		// reply_comment_id links the comment as a reply.
		JsonElement je = request(MODULE_WEIBO, "comment", "weibo_id", comment.getWeibo().getWeiboId(), "transpond", comment.getType().ordinal(), "comment_content", comment.getContent(),
				"reply_comment_id", comment.getReplyCommentId(), "company_id", orgId, "student_id", student_id, "pic", picIds, "voice", voiceIds);
		return je;
	}

	public static int deleteComment(int orgId, int commentId) throws BizFailure, ZYException {
		JsonElement je = request(MODULE_WEIBO, "commentDestroy", "company_id", orgId, "id", commentId);
		return je.getAsInt();
	}

	/**
	 * weibo.getTranspond() must be non-null. When isComment is true, the same transpond weibo id
	 * is also sent as reply_data, so the repost is recorded as a comment too.
	 */
	public static JsonElement forward(int orgId, Weibo weibo, boolean isComment) throws BizFailure, ZYException {
		JsonElement obj = null;
		if (isComment == false) {
			obj = request(MODULE_WEIBO, "repost_new", "content", weibo.getContent(), "company_id", orgId, "transpond_id", weibo.getTranspond().getWeiboId());
		} else {
			obj = request(MODULE_WEIBO, "repost_new", "content", weibo.getContent(), "company_id", orgId, "transpond_id", weibo.getTranspond().getWeiboId(), "reply_data", weibo
					.getTranspond().getWeiboId());
		}
		return obj;
	}

	/**
	 * Sends max_id only when maxId > 0, but sends count on both paths. For example, maxId 0 with
	 * count 20 asks for the first 20 entries.
	 */
	public static String retrieveWeibosOfUser(int orgId, int userId, int maxId, int count) throws BizFailure, ZYException {
		JsonElement je = null;
		if (maxId > 0) {
			je = request(MODULE_WEIBO, "user_timeline", "company_id", orgId, "user_id", userId, "max_id", maxId, "count", count);
		} else {
			je = request(MODULE_WEIBO, "user_timeline", "company_id", orgId, "user_id", userId, "count", count);
		}
		return je.toString();
	}

	/**
	 * Uses the same paging rule as retrieveWeibosOfUser. The sinceId argument is sent under the
	 * "company_id" key, and the topic is sent as the search "key".
	 */
	public static String retrieveWeibosOfTopic(String topic, int sinceId, int maxId, int count) throws BizFailure, ZYException {
		JsonElement je = null;
		if (maxId > 0) {
			je = request(MODULE_WEIBO, "search", "company_id", sinceId, "key", topic, "max_id", maxId, "count", count);
		} else {
			je = request(MODULE_WEIBO, "search", "company_id", sinceId, "key", topic, "count", count);
		}
		return je.toString();
	}

	public static InputStream download(int companyId, String attachmentId) throws BizFailure, ZYException {
		// Calls the inherited download helper with the same key/value form as request. It returns
		// the response body as a stream instead of parsed JSON.
		InputStream is = download(MODULE_WEIBO, "downloadFile", "company_id", companyId, "id", attachmentId);
		return is;
	}

	/**
	 * 提到
	 * 
	 * @param maxId
	 * @param count
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static JsonElement retrieveMentions(int maxId, int count) throws BizFailure, ZYException {
		// Pages the mention list with a max_id cursor, which is always sent.
		JsonElement je = request(MODULE_WEIBO, "mentions", "max_id", maxId, "count", count);
		return je;
	}

	/**
	 * 获取点赞列表
	 * 
	 * @param maxId
	 * @param count
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static JsonElement retrieveLikedWeibos(int maxId, int count) throws BizFailure, ZYException {
		JsonElement je = request(MODULE_WEIBO, "notify_like", "max_id", maxId, "count", count);
		return je;
	}

	/**
	 * 官方评论列表
	 * 
	 * @param maxId
	 * @param count
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static JsonElement retrieveMyAppComments(int maxId, int count) throws BizFailure, ZYException {
		JsonElement je = request(MODULE_WEIBO, "comments_receive_global", "max_id", maxId, "count", count);
		return je;
	}

	/**
	 * 评论列表
	 * 
	 * @param maxId
	 * @param count
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static JsonElement retrieveMyWeiboComments(int maxId, int count) throws BizFailure, ZYException {
		JsonElement je = request(MODULE_WEIBO, "comments_receive_weibo", "max_id", maxId, "count", count);
		return je;
	}

	/**
	 * 获取通知
	 * 
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static JsonElement retrieveNotices() throws BizFailure, ZYException {
		JsonElement je = request(MODULE_WEIBO, "notify_notice");
		return je;
	}

	/**
	 * 获取点赞人的名单
	 * 
	 * @param maxId
	 * @param weiboId
	 * @param count
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static JsonElement getWeiboLikePersons(int maxId, int weiboId, int count) throws BizFailure, ZYException {
		// The first argument is sent under "id" and the second under "max_id", in that order.
		JsonElement je = request(MODULE_WEIBO, "weibo_like_person", "id", maxId, "max_id", weiboId, "count", count);
		return je;
	}

	/**
	 * 获取微博类型
	 * 
	 * @param orgId
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static JsonElement getWeiboCategory(int orgId) throws BizFailure, ZYException {
		// The organisation is sent under "orgid", not "company_id" as in most other calls here.
		JsonElement je = request(MODULE_WEIBO, "weibo_category", "orgid", orgId);
		return je;
	}

	/**
	 * 获取分类列表
	 * 
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static JsonElement retrieveCategorys() throws BizFailure, ZYException {
		// Takes no parameters; the reply is returned unparsed as a JsonElement.
		JsonElement je = request(MODULE_WEIBO, "getCategoryList");
		return je;
	}

}
