/*
 * Wraps the message module used for private letters and group conversations keyed by list id. Many
 * actions come in parallel variants with the same parameters: names ending in ForLocalStorage,
 * names ending in _for_push, and plain names. Every call except uploadPic goes through
 * BaseWeb.request and hands back the JsonElement unchanged. uploadPic builds its own multipart
 * POST and parses the reply with BaseWeb.parseResponse.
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

public class PersonalLetterWeb extends BaseWeb {

    /**
     * Shared by every action here, including the upload URL built in uploadPic.
     */
    private static final String MODULE_PERSONAL_LETTER = "MessageApi";

    public static JsonElement unreadPersonalLettersForLocal(int listId) throws BizFailure, ZYException {
        return request(MODULE_PERSONAL_LETTER, "unreadMessageForLocalStorage", "list_id", listId);
    }

    /**
     * toUids is one string of recipient ids sent under to_uid; its format is not checked here.
     */
    public static JsonElement createForLocal(String toUids, int companyId, String content, String pic, String voice)
            throws BizFailure, ZYException {
        return request(MODULE_PERSONAL_LETTER, "createForLocalStorage",
                "to_uid", toUids, "company_id", companyId, "content", content, "pic", pic, "voice", voice);
    }

    public static JsonElement replyForLocal(int listId, String content, String pic, String voice)
            throws BizFailure, ZYException {
        return request(MODULE_PERSONAL_LETTER, "replyForLocalStorage",
                "list_id", listId, "content", content, "pic", pic, "voice", voice);
    }


    public static JsonElement unreadPLGroupsForLocal() throws BizFailure, ZYException {
        return request(MODULE_PERSONAL_LETTER, "unreadMessageListForLocalStorage");
    }

    /**
     * uids is a string of member ids passed through unchanged, along with the organization and
     * list.
     */
    public static JsonElement addMembersForLocal(int orgId, int listId, String uids) throws BizFailure, ZYException {
        return request(MODULE_PERSONAL_LETTER, "addMemberForLocalStorage",
                "company_id", orgId, "list_id", listId, "uids", uids);
    }

    public static JsonElement kickMemberForLocal(int listId, int uid) throws BizFailure, ZYException {
        return request(MODULE_PERSONAL_LETTER, "kickMemberForLocalStorage",
                "list_id", listId, "uid", uid);
    }


    public static JsonElement exitPLGroupForLocal(int listId) throws BizFailure, ZYException {
        return request(MODULE_PERSONAL_LETTER, "exitMessageGroupForLocalStorage", "list_id", listId);
    }


    public static JsonElement modifyPLGroupTitle(int listId, String title) throws BizFailure, ZYException {
        return request(MODULE_PERSONAL_LETTER, "modifyMessageListTitleForLocalStorage", "list_id", listId, "title", title);
    }


    /**
     * The single messageId is sent under the plural key list_ids.
     */
    public static JsonElement getPlMessageById(int messageId) throws BizFailure, ZYException {
        return request(MODULE_PERSONAL_LETTER, "get_lists", "list_ids", messageId);
    }

    public static JsonElement exitPLGroupForPush(int listId) throws BizFailure, ZYException {
        return request(MODULE_PERSONAL_LETTER, "exit_for_push", "list_id", listId);
    }

    public static JsonElement kickMemberForPush(int listId, int uId) throws BizFailure, ZYException {
        return request(MODULE_PERSONAL_LETTER, "kick_member_for_push", "list_id", listId, "uid", uId);
    }


    /**
     * Push variant of addMembersForLocal with the same keys and action shape.
     */
    public static JsonElement addMembersForPush(int orgId, int listId, String uids) throws BizFailure, ZYException {
        return request(MODULE_PERSONAL_LETTER, "add_member_for_push", "company_id", orgId, "list_id", listId, "uids", uids);
    }

    public static JsonElement modifyTitleForPush(int listId, String title) throws BizFailure, ZYException {
        return request(MODULE_PERSONAL_LETTER, "modify_title_for_push", "list_id", listId, "title", title);
    }

    public static JsonElement createForPush(String toUids, int companyId, String content, String pic, String voice)
            throws BizFailure, ZYException {
        return request(MODULE_PERSONAL_LETTER, "create_for_push",
                "to_uid", toUids, "company_id", companyId, "content", content, "pic", pic, "voice", voice);
    }

    public static JsonElement replyForPush(int listId, String content, String pic, String voice)
            throws BizFailure, ZYException {
        return request(MODULE_PERSONAL_LETTER, "reply_for_push",
                "list_id", listId, "content", content, "pic", pic, "voice", voice);
    }

    /**
     * The plain variant sends the list id under id, not list_id as the storage and push variants
     * do.
     */
    public static JsonElement addMembers(int listId, String uids) throws BizFailure, ZYException {
        return request(MODULE_PERSONAL_LETTER, "addMember", "id", listId, "uids", uids);
    }

    /**
     * This overload adds a type filter. The two-argument overload below omits the type key
     * entirely rather than sending a default.
     */
    public static JsonElement retrievePLMessages(int type, int maxId, int count) throws BizFailure, ZYException {
        return request(MODULE_PERSONAL_LETTER, "box", "type", type, "max_id", maxId, "count", count);
    }

    public static JsonElement retrievePLMessages(int maxId, int count) throws BizFailure, ZYException {
        return request(MODULE_PERSONAL_LETTER, "box", "max_id", maxId, "count", count);
    }

    /**
     * Reads one conversation by id with max_id/count paging.
     */
    public static JsonElement retrievePersonalLetters(int listId, int maxId, int count) throws BizFailure, ZYException {
        return request(MODULE_PERSONAL_LETTER, "show", "id", listId, "max_id", maxId, "count", count);
    }

    /**
     * Does not go through request. It builds the action URL itself and posts a multipart form, so
     * every form field it sends is set here.
     */
    public static JsonElement uploadPic(File uploadFile) throws ZYException, BizFailure {
        String url = BaseWeb.buildRequestUrl(MODULE_PERSONAL_LETTER, "upload");

        // The picture is compressed before upload but keeps the original file name. The part is
        // named pic and sent as application/octet-stream.
        FormFile formFile = new FormFile(Compress.compressPic(uploadFile), uploadFile.getName(),
                "pic", "application/octet-stream");
        HashMap<String, String> param = new HashMap<String, String>();
        // The access token is taken from the app session at call time; the cast expects the app
        // context to be an App.
        App app = (App) App.getAppContext();
        param.put("access_token", app.getAppSession().getToken());
        param.put("from","2");
        String result = FormPost.post(url, param, formFile);
        // The raw response text is turned into the result element by BaseWeb.parseResponse.
        JsonElement data = BaseWeb.parseResponse(result);
        return data;
    }

    public static JsonElement create(String toUids, int companyId, String content, String pic, String voice)
            throws BizFailure, ZYException {
        return request(MODULE_PERSONAL_LETTER, "create",
                "to_uid", toUids, "company_id", companyId, "content", content, "pic", pic, "voice", voice);
    }

    /**
     * The plain reply keys the conversation by id, while replyForLocal and replyForPush use
     * list_id.
     */
    public static JsonElement reply(int listId, String content, String pic, String voice)
            throws BizFailure, ZYException {
        return request(MODULE_PERSONAL_LETTER, "reply",
                "id", listId, "content", content, "pic", pic, "voice", voice);
    }

    /**
     * Sends deleteMessageByListId with only list_id; no member id is passed.
     */
    public static JsonElement deleteMember(int listId)throws BizFailure, ZYException{
        return request(MODULE_PERSONAL_LETTER, "deleteMessageByListId", "list_id", listId);
    }


    /**
     * 转发
     * @param to_uids
     * @param rel_type
     * @param rel
     * @param content
     * @param pic
     * @param file
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement share(String to_uids,int rel_type,int rel,String content,String pic,String file)
            throws BizFailure, ZYException {
        // Forwards content to the users in to_uids; pic and file are strings passed straight
        // through.
        return
                request(MODULE_PERSONAL_LETTER, "share",
                        "to_uids", to_uids,"reltype", rel_type,"relevancy", rel,
                        "content", content,"pic", pic,"file", file);
    }

    /**
     * 转发
     * @param to_uids
     * @param rel_type
     * @param rel
     * @param content
     * @param pic
     * @param file
     * @param addon_type_data
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static JsonElement share(String to_uids,int rel_type,int rel,String content,String pic,String file,String addon_type_data)
            throws BizFailure, ZYException {
        // Same as the six-argument share, with addon_type_data added as an extra string field.
        return
                request(MODULE_PERSONAL_LETTER, "share",
                        "to_uids", to_uids,"reltype", rel_type,"relevancy", rel,
                        "content", content,"pic", pic,"file", file,"addon_type_data",addon_type_data);
    }

}
