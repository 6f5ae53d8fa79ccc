/*
 * Client for two server modules. CareApi publishes, lists, deletes and handles likes and comments
 * on care posts; CareAlbumApi builds and queries albums from those posts. Every method forwards
 * its arguments as name/value pairs through BaseWeb.request, which adds the session token and
 * unwraps the envelope. Results come back in the shape each caller needs: JSON text from toString,
 * a raw JsonElement, or a primitive via getAsInt or getAsBoolean, which throw if the server sends
 * a different shape.
 */
package cn.evmeza.api.web;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.model.CareAlbum;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

public class CareWeb extends BaseWeb {

	/**
	 * 数据接口
	 */
	private final static String MODULE_CARE = "CareApi";
	/**
	 * 相册服务接口
	 */
	private final static String MODULE_ALBUM = "CareAlbumApi";

	/***
	 * 发布关爱
	 * 
	 * @param orgIds
	 *            学校ID
	 * @param content
	 *            发表的内容
	 * @param nSenderCate
	 *            内容所属分类
	 * @param nReceiver
	 *            受关爱的家长ID
	 * @param type
	 *            关爱形式,文字-0,含有文字的图片-1,不含文字的图片-2,语音-3,视频-4
	 * @param picArrJson
	 *            该条发表的图片json数据
	 * @param voiceArrJson
	 *            该条发表的语音json数据
	 * @param videoArrJson
	 *            该条发表的视频json数据
	 * @param careCategory
	 *            该条发表的所属分类
	 */
	public static String publishCare(String orgIds, String content,
			int nSenderCate, int nReceiver, int type, String picArrJson,
			String voiceArrJson, String videoArrJson, String careCategory)
			throws BizFailure, ZYException {
		// orgIds is a String and goes out as company_id. The three media arrays are passed as
		// ready-made JSON strings and are not parsed here.
		JsonElement json = request(MODULE_CARE, "PublishCare", "company_id",
				orgIds, "content", content, "sender_cate", nSenderCate,
				"receiver", nReceiver, "type", type, "pic", picArrJson,
				"voice", voiceArrJson, "video", videoArrJson, "care_cate",
				careCategory);
		try {
			return json.toString();
		} catch (Exception e) {
			throw new ZYException();
		}
	}

	/***
	 * 获取老师关爱内容
	 * 
	 * @param careid
	 *            老师关爱Id
	 * @return json字串
	 */
	public static String GetCareDetail(int careid) throws BizFailure,
			ZYException {
		// Requests one post by its id and returns it as JSON text.
		JsonElement json = request(MODULE_CARE, "GetCareDetail", "careid",
				careid);
		return json.toString();
	}

	/***
	 * 获取一个月老师发布的关爱
	 * 
	 * @param year
	 *            年
	 * @param month
	 *            月
	 * @param orgid
	 *            学校Id
	 * @param studentid
	 *            学生Id
	 */
	public static String GetCareInfoList(String year, String month,
			String orgid, int studentid) throws BizFailure, ZYException {
		// Month view without paging bounds; the overload below calls the same server method with
		// since_id and max_id added.
		JsonElement json = request(MODULE_CARE, "GetCareInfoList", "orgid",
				orgid, "year", year, "month", month, "studentid", studentid);
		return json.toString();
	}

	/***
	 * 获取一个月老师发布的关爱
	 * 
	 * @param year
	 *            年
	 * @param month
	 *            月
	 * @param orgid
	 *            学校Id
	 * @param studentid
	 *            学生Id
	 */
	public static String GetCareInfoList(String year, String month,
			String orgid, int studentid, int since_id, int max_id)
			throws BizFailure, ZYException {
		// Both paging bounds are always sent, whatever their values, along with the month filters
		// of the overload above.
		JsonElement json = request(MODULE_CARE, "GetCareInfoList", "orgid",
				orgid, "year", year, "month", month, "studentid", studentid,
				"since_id", since_id, "max_id", max_id);
		return json.toString();
	}

	/***
	 * 获取时间轴关爱
	 * 
	 * @param orgid
	 *            学校Id
	 * @param studentid
	 *            学生Id
	 */
	public static String GetInitCareInfoList(String orgid, int studentid)
			throws BizFailure, ZYException {
		// No date or paging values are sent; only the school and the student select the timeline.
		JsonElement json = request(MODULE_CARE, "GetInitCareInfoList", "orgid",
				orgid, "studentid", studentid);
		return json.toString();
	}

	/***
	 * 获得关爱值排行
	 */
	public static String GetCareRank(String orgid, int studentid)
			throws BizFailure, ZYException {
		// The server method is GetCareValueParent, although the Java name says rank.
		JsonElement json = request(MODULE_CARE, "GetCareValueParent", "orgid",
				orgid, "studentid", studentid);
		return json.toString();
	}

	/***
	 * 发布提示
	 */
	public static JsonArray GetNotPublishPrompt(String orgid, int uid)
			throws BizFailure, ZYException {
		// array
		JsonElement json = request(MODULE_CARE, "GetNotPublishPrompt", "orgid",
				orgid, "uid", uid);
		// getAsJsonArray throws IllegalStateException if the result is not an array.
		return json.getAsJsonArray();
	}

	/***
	 * 删除关爱
	 * 
	 * @param id
	 *            关爱ID
	 */
	public static void deleteCare(int id, int orgid, int studentID)
			throws BizFailure, ZYException {
		// The server's result is discarded; success is simply that request throws no exception.
		request(MODULE_CARE, "DeleteCareRefresh", "id", id,
				"orgid", orgid, "studentid", studentID);
	}

	/***
	 * 推送关注成长点赞评论开关
	 */
	public static boolean SetGrowUpOnOff(int uid, int isOnOff)
			throws BizFailure, ZYException {
		// isOnOff is sent as an int, and the result is read back as a boolean primitive.
		JsonElement json = request(MODULE_CARE, "SetGrowUpOnOff", "uid", uid,
				"isOnOff", isOnOff);
		return json.getAsBoolean();
	}

	// 关爱社交功能
	/***
	 * 查询关爱动态
	 */
	public static String GetCareInfoDynamic(int uid, int orgid, int since_id,
			int max_id, int count) throws BizFailure, ZYException {
		// since_id and max_id bound the page and count sets its size; all three are sent exactly
		// as given.
		JsonElement json = request(MODULE_CARE, "GetCareInfoDynamic", "uid",
				uid, "orgid", orgid, "since_id", since_id, "max_id", max_id,
				"count", count);
		return json.toString();
	}

	/***
	 * 喜欢关爱动态
	 */
	public static int LikeCareDynamic(int uid, int care_id) throws BizFailure,
			ZYException {
		JsonElement json = request(MODULE_CARE, "LikeCareDynamic", "uid", uid,
				"care_id", care_id);
		// The result must be a number, because getAsInt throws on an object or an array;
		// UnLikeCareDynamic reads its result the same way.
		return json.getAsInt();
	}

	/***
	 * 取消喜欢关爱动态
	 */
	public static int UnLikeCareDynamic(int uid, int care_id)
			throws BizFailure, ZYException {
		JsonElement json = request(MODULE_CARE, "UnLikeCareDynamic", "uid", uid,
				"care_id", care_id);
		return json.getAsInt();
	}

	/***
	 * 查询某个动态的评论列表
	 */
	public static String GetComments(int care_id, int since_id, int max_id,
			int count) throws BizFailure, ZYException {
		// Pages a post's comments with the same since_id, max_id and count scheme as
		// GetCareInfoDynamic.
		JsonElement json = request(MODULE_CARE, "GetComments", "care_id",
				care_id, "since_id", since_id, "max_id", max_id, "count", count);
		return json.toString();
	}
	
	/**
	 * Unlike the other list calls, only max_id is sent as a bound, and the raw element is returned
	 * unchanged.
	 */
	public static JsonElement GetLikes(int care_id, int maxId, int count)throws BizFailure, ZYException {
		JsonElement json = request( MODULE_CARE, "GetLikes", "care_id", care_id, "max_id", maxId, "count", count);
		return json;
	}

	/***
	 * 评论关爱动态
	 */
	public static JsonElement CommentCareDynamic(int uid, int care_id,
			int reply_comment_id, String comment_content) throws BizFailure,
			ZYException {
		// Returns the raw result element and leaves its shape to the caller.
		JsonElement json = request(MODULE_CARE, "CommentCareDynamic", "uid",
				uid, "care_id", care_id, "reply_comment_id", reply_comment_id,
				"comment_content", comment_content);
		return json;
	}

	/***
	 * 删除关爱中某个评论
	 */
	public static JsonElement DeleteCareDynamicComment(int id, int uid)
			throws BizFailure, ZYException {
		// The pairs go out as uid then id, the reverse of the method's parameter order.
		JsonElement json = request(MODULE_CARE, "DeleteCareDynamicComment",
				"uid", uid, "id", id);
		return json;
	}

	// 关爱相册

	/***
	 * 获取指定用户的电子杂志
	 */
	public static String getCareAlbumByUid(int uid, int orgid)
			throws BizFailure, ZYException {
		JsonElement json = request(MODULE_ALBUM, "GetCareAlbumByUid", "uid",
				uid, "orgid", orgid);
		return json.toString();
	}

	/***
	 * 根据电子杂志ID获取 关爱ID列表
	 * 
	 * @param id
	 *            电子杂志ID
	 */
	public static String getAlbumInfoById(int id) throws BizFailure,
			ZYException {
		JsonElement json = request(MODULE_ALBUM, "GetCareAlbumByAlbumId",
				"albumId", id);
		return json.toString();
	}

	/**
	 * 保存模板电子相册
	 */
	public static String saveCareAlbum(int templateId, int albumId, int uid,
			int studentId, int orgid, String name, String wishWord,
			String cover, String careIds) throws BizFailure, ZYException {
		// Unlike createCareAlbum, this sends the existing albumId and no album_type; both methods
		// fix usertype to "P".
		JsonElement json = request(MODULE_ALBUM, "SaveCareAlbum",
				"template_id", templateId, "albumId", albumId, "uid", uid,
				"student_id", studentId, "orgid", orgid, "name", name,
				"wish_word", wishWord, "cover", cover, "care_ids", careIds,
				"usertype", "P");
		return json.toString();
	}

	/***
	 * 创建电子相册
	 */
	public static String createCareAlbum(int templateId, int uid,
			int studentId, int orgid, String name, String wishWord,
			String cover, String careIds) throws BizFailure, ZYException {
		// album_type is fixed to CareAlbum.type_care, and careIds is passed through as the caller
		// built it.
		JsonElement json = request(MODULE_ALBUM, "CreateCareAlbum",
				"template_id", templateId, "uid", uid, "student_id", studentId,
				"orgid", orgid, "name", name, "wish_word", wishWord, "cover",
				cover, "care_ids", careIds, "album_type",
				CareAlbum.type_care, "usertype", "P");
		return json.toString();
	}

	/***
	 * 获取模板 最新
	 */
	public static String getAlbumTemplate(int uid) throws BizFailure,
			ZYException {
		JsonElement json = request(MODULE_ALBUM, "GetAlbumTemplate", "uid", uid);
		return json.toString();
	}

	/***
	 * 取支付连接
	 */
	public static String GetPayUrl(int uid, String account, int templateId)
			throws BizFailure, ZYException {
		// account is sent as accountcode alongside uid and template_id, and the link comes back as
		// JSON text.
		JsonElement json = request(MODULE_ALBUM, "GetPayUrl", "uid", uid,
				"accountcode", account, "template_id", templateId);
		return json.toString();
	}

	/***
	 * 检查是否可以分享
	 */
	public static Integer CheckIsCanShare(int uid, int templateId)
			throws BizFailure, ZYException {
		JsonElement json = request(MODULE_ALBUM, "CheckIsCanShare", "uid", uid,
				"template_id", templateId);
		// The getAsInt value is boxed to Integer; a non-numeric result throws rather than
		// returning null.
		return json.getAsInt();
	}
}
