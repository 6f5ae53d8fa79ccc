/*
 * Static wrappers for the "ReadApi" module. Each method sends one named action and its arguments,
 * as alternating key/value pairs, through BaseWeb.request, then converts the returned JsonElement.
 * List and detail calls hand back the raw JSON text via toString for the caller to parse. Most
 * write calls read the response as a boolean, and LikeReadDynamic maps it to a status code. The
 * class keeps no state between calls, so the methods can be called in any order; paging lists pass
 * since_id, max_id and count through unchanged.
 */
package cn.evmeza.api.web;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;

import com.google.gson.JsonElement;

public class ReadWeb extends BaseWeb {

    /**
     * Module name passed first to every request in this class.
     */
    private static final String MODULE_READ = "ReadApi";

    /**
     * Returns the reading feed for an organization as JSON text; uid is sent alongside orgid, and
     * the paging values are forwarded as given.
     */
    public static String getReadDynamic(int orgId, int since_id, int max_id, int count, int uid)
            throws BizFailure, ZYException {
        JsonElement json = request(MODULE_READ, "GetReadDynamic", "orgid", orgId,
                "since_id", since_id, "max_id", max_id, "count", count, "uid", uid);

        return json.toString();
    }

    /**
     * Uses the same paging keys as getReadDynamic, but sends both userid and orgid.
     */
    public static String getBookShelf(int userid, int orgId, int since_id, int max_id, int count)
            throws BizFailure, ZYException {
        JsonElement json = request(MODULE_READ, "GetBookShelf", "userid", userid, "orgid", orgId,
                "since_id", since_id, "max_id", max_id, "count", count);

        return json.toString();
    }

    /**
     * Sends the action GetReadingBankInit rather than a name matching the method, so any change to
     * that action name must be made here.
     */
    public static String getReadingBank(int orgid, int userid, int since_id, int max_id, int count)
            throws BizFailure, ZYException {
        JsonElement json = request(MODULE_READ, "GetReadingBankInit", "orgid", orgid, "userid",
                userid, "since_id", since_id, "max_id", max_id, "count", count);
        return json.toString();
    }

    public static String getBookCategory() throws BizFailure, ZYException {
        JsonElement json = request(MODULE_READ, "GetBookCategory");
        return json.toString();
    }

    /**
     * The cover JSON goes under the key cover and wordNumber goes as a string under word_number.
     * If the response is a JSON object, Gson's getAsBoolean throws an unchecked exception rather
     * than BizFailure or ZYException.
     */
    public static boolean AddBook(int userid, int defaultOrgId, String bookName,
            String wordNumber, int category, String corverJson) throws BizFailure, ZYException {
        JsonElement json = request(MODULE_READ, "AddBook", "userid", userid, "orgid",
                defaultOrgId, "bookname", bookName, "word_number", wordNumber, "category",
                category, "cover", corverJson);
        boolean result = json.getAsBoolean();
        return result;

    }

    /**
     * reviews, reviews_image and mind_map are forwarded as the caller built them, and the response
     * is read as a boolean.
     */
    public static boolean AddBookReviews(int defaultOrgId, int bookid, String reviews,
            String reviews_image, String mind_map) throws BizFailure, ZYException {
        JsonElement json = request(MODULE_READ, "AddBookReviews", "orgid", defaultOrgId, "bookid",
                bookid, "reviews", reviews, "reviews_image", reviews_image, "mind_map", mind_map);
        return json.getAsBoolean();
    }

    public static String getBookDetail(int bookId) throws BizFailure, ZYException {
        JsonElement json = request(MODULE_READ, "GetBookDetail", "bookid", bookId);

        return json.toString();
    }

    /**
     * bookType is sent under the key book_type; the response is read as a boolean.
     */
    public static boolean addToBookShelf(int bookId, int orgId, int userId, int bookType)
            throws BizFailure, ZYException {

        JsonElement json = request(MODULE_READ, "AddToBookShelf", "bookid", bookId, "orgid",
                orgId, "userid", userId, "book_type", bookType);
        return json.getAsBoolean();
    }

    /**
     * Sends since_id and max_id together with a page number and a category filter, so the caller
     * supplies every paging value.
     */
    public static String getBookBarList(int userId, int orgId, int category, int sinceId,
            int maxId, int count, int page) throws BizFailure, ZYException {
        JsonElement json = request(MODULE_READ, "GetBookBarList", "userid", userId, "orgid", orgId,
                "category", category,
                "since_id", sinceId, "max_id", maxId, "count", count, "page", page);
        return json.toString();
    }

    /**
     * Unlike the other write calls, this one turns the response into a status code instead of
     * reading its value.
     */
    public static int LikeReadDynamic(int uid, int bookshelf_id) throws BizFailure, ZYException {
        JsonElement json = request(MODULE_READ, "LikeReadDynamic", "uid", uid, "bookshelf_id",
                bookshelf_id);
        // Stays 0 only when the element's text trims to empty; a null response gives -1 and any
        // other text gives 1. For example, a response of true becomes 1, and so does false,
        // because its text "false" is not empty.
        int resultCode = 0;
        if (json == null) {
            resultCode = -1;
        } else if (!json.toString().trim().equals("")) {
            resultCode = 1;
        }
        return resultCode;

    }

    /**
     * Reads the response as an int, so callers get the server's number directly rather than
     * LikeReadDynamic's -1/0/1 codes.
     */
    public static int UnLikeReadDynamic(int uid, int bookshelf_id) throws BizFailure, ZYException {
        JsonElement json = request(MODULE_READ, "UnLikeReadDynamic", "uid", uid, "bookshelf_id",
                bookshelf_id);
        return json.getAsInt();

    }

    /**
     * Returns one page of comments as JSON text, paged by since_id, max_id and count.
     */
    public static String GetComments(int bookshelf_id, int since_id, int max_id, int count)
            throws BizFailure, ZYException {
        JsonElement json = request(MODULE_READ, "GetComments", "bookshelf_id", bookshelf_id,
                "since_id", since_id, "max_id", max_id, "count", count);
        return json.toString();
    }

    /**
     * Returns the JsonElement itself rather than its text, unlike GetComments.
     */
    public static JsonElement GetLikes(int bookshelf_id, int maxId, int count) throws BizFailure,
            ZYException {
        JsonElement json = request(MODULE_READ, "GetLikes", "bookshelf_id", bookshelf_id, "max_id",
                maxId, "count", count);
        return json;
    }

    /**
     * 评论书架
     * 
     * @param uid
     * @param bookshelf_id
     * @param reply_comment_id
     * @param comment_content
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement CommentReadDynamic(int uid, int bookshelf_id, int reply_comment_id,
            String comment_content) throws BizFailure, ZYException {
        // All four arguments are forwarded unchanged, and the raw response element is returned
        // without interpretation.
        JsonElement json = request(MODULE_READ, "CommentReadDynamic", "uid", uid, "bookshelf_id",
                bookshelf_id, "reply_comment_id", reply_comment_id, "comment_content",
                comment_content);
        return json;
    }

    /**
     * 删除评论
     * 
     * @param id
     * @param uid
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement DeleteReadDynamicComment(int id, int uid) throws BizFailure,
            ZYException {
        // The response element is returned as is; callers decide how to read it.
        JsonElement json = request(MODULE_READ, "DeleteReadDynamicComment", "uid", uid, "id", id);
        return json;
    }

    /**
     * 删除书架
     * 
     * @param id
     * @param uid
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static boolean DeleteBookShelf(int id, int uid) throws BizFailure, ZYException {

        // The id argument is sent under the key bookshelf_id.
        JsonElement json = request(MODULE_READ, "DeleteBookShelf", "uid", uid, "bookshelf_id", id);
        return json.getAsBoolean();

    }

    /**
     * 修改书籍信息
     * 
     * @param bookid
     * @param bookname
     * @param word_number
     * @return true 成功，false 不成功
     * @throws BizFailure
     * @throws ZYException
     */
    public static boolean UpdateBookList(int bookid, String bookname, int word_number)
            throws BizFailure, ZYException {
        // word_number is sent as an int here, while AddBook sends it as a string.
        JsonElement json = request(MODULE_READ, "UpdateBookList", "bookid", bookid, "bookname",
                bookname, "word_number", word_number);
        boolean bSuccess = json.getAsBoolean();
        return bSuccess;
    }

    /**
     * 删除书架动态行为
     * 
     * @param id
     * @param uid
     * @return true 成功，false 不成功
     * @throws BizFailure
     * @throws ZYException
     */
    public static boolean DeleteReadDynamic(int id, int uid) throws BizFailure, ZYException {
        // Same request shape as DeleteBookShelf, with id under bookshelf_id; only the action name
        // DeleteReadDynamic differs.
        JsonElement json = request(MODULE_READ, "DeleteReadDynamic", "uid", uid, "bookshelf_id", id);
        return json.getAsBoolean();
    }

}
