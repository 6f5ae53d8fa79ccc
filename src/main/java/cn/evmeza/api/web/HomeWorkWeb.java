/*
 * Wraps the homework question-and-answer module. It covers listing questions, publishing questions
 * and answers, reading one question's detail, closing a question, accepting an answer and clearing
 * an unread count. Each call goes through BaseWeb.request with the module name, an action and
 * key/value pairs. List and publish calls return JSON text, while state changes read the result as
 * a Boolean.
 */
package cn.evmeza.api.web;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;

import com.google.gson.JsonElement;

public class HomeWorkWeb extends BaseWeb {

    private static final String MODULE_HOMEWORK = "HomeWorkApi";

    public static String retrieveHomeWorks(int uId, int maxId, int count, String typecode)
            throws BizFailure, ZYException {
        JsonElement data;
        // A maxId of zero or below means the first page: count is sent and max_id is left out. A
        // positive maxId sends max_id but drops count. So (maxId 0, count 20) asks for 20 items,
        // while (maxId 57, count 20) sends no count at all.
        if (maxId <= 0) {
            data = BaseWeb.request(MODULE_HOMEWORK, "GetQuestionList", "type", typecode, "uid", uId, "count", count);
        } else {
            data = BaseWeb.request(MODULE_HOMEWORK, "GetQuestionList", "type", typecode, "uid", uId, "max_id", maxId);
        }
        return data.toString();
    }

    public static String publishHomeWork(String companyId, String content, String pic, String voice)
            throws BizFailure, ZYException {
        JsonElement data = BaseWeb.request(MODULE_HOMEWORK, "PublishQuestion", "company_id", companyId, "content", content, "pic", pic, "voice",
                voice);
        // Any exception while converting the result, including a NullPointerException on a null
        // response, is replaced by a plain no-argument ZYException with no cause.
        try {
            return data.toString();
        } catch (Exception e) {
            throw new ZYException();
        }
    }

    public static String PublishAnswer(String companyId, String content, String pic, String voice,int qustid)
            throws BizFailure, ZYException {
        JsonElement data = BaseWeb.request(MODULE_HOMEWORK, "PublishAnswer", "qustid",qustid,"company_id", companyId, "content", content, "pic", pic, "voice",
                voice);
        try {
            return data.toString();
        } catch (Exception e) {
            throw new ZYException();
        }
    }

    public static String retrieveAnwser(int homeworkId) throws BizFailure, ZYException {
        JsonElement data = BaseWeb.request(MODULE_HOMEWORK, "GetQuestionDetail", "qustid", homeworkId);
        return data.toString();
    }
    /**
     * 关闭问题
     * int questionId 问题ID
     */
    public static Boolean closeQuestion(int questionId) throws BizFailure, ZYException {
        JsonElement data = BaseWeb.request(MODULE_HOMEWORK, "CloseQuestion", "qustid", questionId);
        return data.getAsBoolean();
    }
    /**
     * 采纳答案
     * int questionId 问题ID
     * int answerId 答案ID
     */
    public static Boolean AcceptAnswer(int questionId,int answerId) throws BizFailure, ZYException {
        JsonElement data = BaseWeb.request(MODULE_HOMEWORK, "AcceptAnswer", "qustid", questionId,"answerid",answerId);
        return data.getAsBoolean();
    }
    /**
     * 清空提问的未读数
     * int userid 用户ID
     */
    public static Boolean UpdateStatCountSign(int userid) throws BizFailure, ZYException {
        JsonElement data = BaseWeb.request(MODULE_HOMEWORK, "UpdateStatCountSign", "userid", userid);
        return data.getAsBoolean();
    }
}
