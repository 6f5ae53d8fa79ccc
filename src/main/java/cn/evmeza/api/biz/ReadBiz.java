/*
 * Business layer for the reading area. Each method reads the current user's ids from App, passes
 * them with paging bounds to the matching ReadWeb call, and turns the reply into models. The list
 * parsers share one pattern. Blank text or the literal text null gives an empty list. A malformed
 * top-level array becomes a ZYException. A single item that fails to parse is dropped so the rest
 * still load. Some calls key on the user id and others on the default student's id, so keep each
 * call's id source when changing it.
 */
package cn.evmeza.api.biz;

import android.annotation.SuppressLint;
import android.util.Log;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.api.web.ReadWeb;
import cn.evmeza.model.BookInfo;
import cn.evmeza.model.Comment;
import cn.evmeza.model.ReadBank;
import cn.evmeza.model.ReadDynamic;
import cn.evmeza.model.WeiboLikedUser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadBiz extends BaseBiz {

	/**
	 * 获得 读书吧 好友动态
	 */
	public static List<BaseModel> getReadDynamic(int since_id, int max_id)
			throws BizFailure, ZYException {
		// The friends feed is scoped by the default organisation and the caller's own user id, and
		// the page size is fixed at 10.
		int orgId = App.getCurrentUser().getDefaultOrgId();
		int userid = App.getCurrentUser().getId(); // 自己的 uid

		String result = ReadWeb.getReadDynamic(orgId, since_id, max_id, 10,
				userid);
		return constructReadDynamicList(result);
	}

	/**
	 * 获取个人书架
	 */
	public static String getBookShelf(int since_id, int max_id)
			throws BizFailure, ZYException {
		// Unlike the feed, the shelf is keyed by the default student's id rather than the user id.
		// The raw reply text is returned for the caller to parse.
		int userid = App.getCurrentUser().getDefaultStudent().getStudentId();// uid
		int orgId = App.getCurrentUser().getDefaultOrgId();

		return ReadWeb.getBookShelf(userid, orgId, since_id, max_id, 10);
	}


	public static ReadBank getReadingBank(int since_id, int max_id)
			throws BizFailure, ZYException, JSONException {
		
		int orgId = App.getCurrentUser().getDefaultOrgId();
		int userid = App.getCurrentUser().getDefaultStudent().getStudentId();
		String result = ReadWeb.getReadingBank(orgId, userid, since_id, max_id, 10);
		// A reply that is not a JSON object, including blank text, surfaces to the caller as
		// JSONException rather than ZYException.
		JSONObject readBanObject  = new JSONObject(result);
		
		return new ReadBank(readBanObject);

	}
	
	/**
	 * 获取书籍类别
	 */
	@SuppressLint("UseSparseArrays")
	public static Map<Integer,String> getBookCategory()
			throws BizFailure, ZYException {
		
		String result = ReadWeb.getBookCategory();
		try {
			Map<Integer,String> bookCa = new HashMap<Integer, String>();
			// Blank text or the literal text null counts as no categories and gives an empty map,
			// not an error.
			if (result.trim().equals("") || result.trim().equals("null")) {
				return bookCa;
			}
			JSONArray ja = new JSONArray(result);

			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				try {
					// Entries missing key or value are skipped, and a key that is not an int is
					// skipped through the inner catch. A duplicate key keeps the later value.
					if(jo.has("key") && jo.has("value"))
						bookCa.put(jo.getInt("key"), jo.getString("value"));
				} catch (JSONException e) {
				}
			}
			return bookCa;
		} catch (JSONException e) {
			// Only a malformed outer array fails the whole call.
			throw new ZYException();
		}

	}

	/*
	 * 处理读书吧内容
	 */
	private static List<BaseModel> constructReadPersonalList(
			String strReadDynamicJsonArray) throws ZYException {
		// Builds BookInfo items for getBookBarList. Example: a three-item array whose second item
		// throws gives two books plus one log line.
		try {
			List<BaseModel> readPersonal = new ArrayList<BaseModel>();
			if (strReadDynamicJsonArray.trim().equals("")
					|| strReadDynamicJsonArray.trim().equals("null")) {
				return readPersonal;
			}
			JSONArray ja = new JSONArray(strReadDynamicJsonArray);

			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				try {
					readPersonal.add(new BookInfo(jo));
				} catch (JSONException e) {
					Log.e("======= ReadBiz =======", "转换数据出错！！！");
				}
			}
			return readPersonal;
		} catch (JSONException e) {
			throw new ZYException();
		}
	}

	/**
	 * Same shape as constructReadPersonalList, but it builds ReadDynamic items and drops bad ones
	 * without logging.
	 */
	private static List<BaseModel> constructReadDynamicList(
			String strReadDynamicJsonArray) throws ZYException {
		try {
			List<BaseModel> readDynamic = new ArrayList<BaseModel>();
			if (strReadDynamicJsonArray.trim().equals("")
					|| strReadDynamicJsonArray.trim().equals("null")) {
				return readDynamic;
			}
			JSONArray ja = new JSONArray(strReadDynamicJsonArray);

			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				try {
					readDynamic.add(new ReadDynamic(jo));
				} catch (JSONException e) {

				}
			}
			return readDynamic;
		} catch (JSONException e) {
			throw new ZYException();
		}
	}

	/**
	 * 添加书籍到 个人书架
	 */
	public static boolean AddBook(int userid, int defaultOrgId,
			String bookName, String wordNumber, int category, String corverJson)
			throws BizFailure, ZYException {
		boolean result = ReadWeb.AddBook(userid, defaultOrgId, bookName,
				wordNumber, category, corverJson);
		return result;
	}

	/**
	 * 添加 读后感
	 */
	public static boolean AddBookReviews(int defaultOrgId,
			int bookid, String reviews, String reviews_image, String mind_map)
			throws BizFailure, ZYException {
		boolean result = ReadWeb.AddBookReviews(defaultOrgId, bookid, reviews,
				reviews_image, mind_map);
		return result;
	}

	/**
	 * 书籍详情
	 */
	public static BookInfo getBookInfo(int bookId) throws BizFailure,
			ZYException, JSONException {
		// The detail reply must be a JSON object; otherwise JSONException reaches the caller.
		BookInfo book = null;
		String result = ReadWeb.getBookDetail(bookId);
		JSONObject jsonObject = new JSONObject(result);
		book = new BookInfo(jsonObject);
		return book;
	}

	/**
	 * 添加到书架
	 */
	public static boolean addToBookShelf(int bookId, int bookType) {
		// Web failures are printed and swallowed, so false means either the server refused or the
		// call threw.
		boolean addFlag = false;
		int orgId = App.getCurrentUser().getDefaultOrgId();
		// This uses the user id, while DeleteBookShelf and getBookShelf use the default student's
		// id.
		int userId = App.getCurrentUser().getId();
		try {
			addFlag = ReadWeb.addToBookShelf(bookId, orgId, userId, bookType);
		} catch (BizFailure e) {
			e.printStackTrace();
		} catch (ZYException e) {
			e.printStackTrace();
		}

		return addFlag;
	}

	/**
	 * 获取读书吧数据
	 */
	public static List<BaseModel> getBookBarList(int sinceId, int maxId,
			int category, int page) throws BizFailure, ZYException,
			JSONException {
		List<BaseModel> bookList = new ArrayList<BaseModel>();
		int userId = App.getCurrentUser().getId();
		int orgId = App.getCurrentUser().getDefaultOrgId();
		String result = ReadWeb.getBookBarList(userId, orgId, category,
				sinceId, maxId, 10, page);
		// The null check matters because the parser calls trim without one. Example: a reply of
		// "null" returns the empty list built above.
		if (result != null && !result.equals("") && !result.equals("null")) {
			bookList = constructReadPersonalList(result);
		}
		return bookList;
	}

	/**
	 * 喜欢 读书分享
	 */
	public static int LikeReadDynamic(int bookshelf_id) throws BizFailure,
			ZYException {
		int uid = App.getCurrentUser().getId();
		// The server's int result is returned unchanged.
		int result = ReadWeb.LikeReadDynamic(uid, bookshelf_id);
		return result;
	}

	/**
	 * 取消喜欢 读书分享
	 */
	public static int UnLikeReadDynamic(int bookshelf_id) throws BizFailure,
			ZYException {
		int uid = App.getCurrentUser().getId();
		int result = ReadWeb.UnLikeReadDynamic(uid, bookshelf_id);
		return result;
	}

	/**
	 * 获取评论
	 */
	public static List<BaseModel> GetComments(int bookshelf_id, int since_id,
			int max_id) throws BizFailure, ZYException {
		// There is no blank check here, so an empty or "null" reply makes JSONArray throw and
		// becomes ZYException.
		String result = ReadWeb.GetComments(bookshelf_id, since_id, max_id, 10);
		try {
			List<BaseModel> comments = new ArrayList<BaseModel>();

			JSONArray ja = new JSONArray(result);

			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				try {
					comments.add(new Comment(jo));
				} catch (JSONException e) {

				}
			}
			return comments;
		} catch (JSONException e) {

			throw new ZYException();
		}

	}

	/**
	 * 获取喜欢列表
	 */
	public static List<BaseModel> GetLikes(int bookshelf_id, int maxId, int count)
			throws BizFailure, ZYException {
		List<BaseModel> userList = new ArrayList<BaseModel>();
		JsonElement element = ReadWeb.GetLikes(bookshelf_id, maxId, count);
		Gson gson = new GsonBuilder().serializeNulls().create();
		List<WeiboLikedUser> users = gson.fromJson(element,
				new TypeToken<List<WeiboLikedUser>>() {
				}.getType());
		// The Gson list is copied into a BaseModel list so callers get the common list type.
		userList.addAll(users);
		return userList;
	}

	/** 读书吧回帖 */
	public static Comment CommentReadDynamic(int bookshelf_id,
			int reply_comment_id, String comment_content) throws BizFailure,
			ZYException {
		int uid = App.getCurrentUser().getId();

		JsonElement element = ReadWeb.CommentReadDynamic(uid, bookshelf_id,
				reply_comment_id, comment_content);
		Comment comment = null;
		try {
			// The Gson element is re-read as org.json text. The nested comment is fetched with
			// getString and parsed again, which accepts either an embedded object or an encoded
			// string.
			JSONObject tempJSO = new JSONObject(element.toString());
			if(tempJSO.has("comment")){
				comment = new Comment(
						new JSONObject(tempJSO.getString("comment")));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			// A reply without a comment key, or one that fails to parse, gives null.
			comment = null;
		}
		return comment;

	}
	
	/**
	 * 删除读书吧评论
	 */
	public static int DeleteReadDynamicComment(int id) throws BizFailure, ZYException {
		int uid = App.getCurrentUser().getId();
		ReadWeb.DeleteReadDynamicComment(id, uid);
		// The delete result is ignored; the method returns 0 whenever the web call does not throw.
		return 0;
	}
	
	/**
	 * 删除个人书架的书籍
	 */
	public static boolean  DeleteBookShelf(int id) throws BizFailure, ZYException {
		// The shelf is keyed by the default student's id.
		int uid = App.getCurrentUser().getDefaultStudent().getStudentId();
		return ReadWeb.DeleteBookShelf(id, uid);
	}
	
	/**
	 * 修改个人书籍
	 */
	public static boolean  UpdateBookList(int bookid, String bookname, int word_number) throws BizFailure, ZYException {
		return ReadWeb.UpdateBookList(bookid, bookname, word_number);
	}
	/**
	 * 删除广场里面的读书分享
	 */
	public static boolean  DeleteReadDynamic(int id) throws BizFailure, ZYException {
		// The default student's id is sent as the owner for deleting a shared reading post.
		int uid = App.getCurrentUser().getDefaultStudent().getStudentId();
		return ReadWeb.DeleteReadDynamic(id, uid);
	}
	

}
