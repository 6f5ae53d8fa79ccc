/*
 * Client for the "TrustApp" module, which handles accounts: registration variants, login,
 * verification codes, password reset, invitation codes and school info. Each method forwards its
 * arguments as key/value pairs through BaseWeb.request. Most methods return the JsonElement, and
 * the larger registration calls return its JSON text. The User-based calls read the phone number,
 * the MD5 password and the user name from the model, and many calls also send usertype "P".
 */
package cn.evmeza.api.web;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.model.User;

import com.google.gson.JsonElement;

/**
 * TrustAPP WEB API
 */
public class TrustAppWeb extends BaseWeb {
    
    /**
     * Public module name shared by every call in this class.
     */
    public static final String MODULE_TRUST_APP = "TrustApp";
    
    /**
     * Identical to register except for the action register_new. Both send the phone number as
     * identity, getMd5Pwd as password, and the fixed client_id and client_secret values.
     */
    public static JsonElement register2(User user, String verifCode) throws ZYException, BizFailure {
        return request(MODULE_TRUST_APP, "register_new",
                "identity", user.getPhoneNumber(),
                "password", user.getMd5Pwd(),
                "verify", verifCode,
                "user_name", user.getUserName(),
                "client_id", "YOUR_CLIENT_ID",
                "client_secret", "YOUR_CLIENT_SECRET");
    }
    
    public static JsonElement register(User user, String verifCode) throws ZYException, BizFailure {
        return request(MODULE_TRUST_APP, "register",
                "identity", user.getPhoneNumber(), 
                "password", user.getMd5Pwd(), 
                "verify", verifCode,
                "user_name", user.getUserName(),
                "client_id", "YOUR_CLIENT_ID",
                "client_secret", "YOUR_CLIENT_SECRET");
    }

    /**
     * Sends the same credentials as register, without verify or user_name.
     */
    public static JsonElement login(User user) throws ZYException, BizFailure {
        return request(MODULE_TRUST_APP, "login",
                "identity", user.getPhoneNumber(), 
                "password", user.getMd5Pwd(),
                "client_id", "YOUR_CLIENT_ID",
                "client_secret", "YOUR_CLIENT_SECRET");
    }

    /**
     * Sends the user's phone number as identity; the String overload below sends the same action
     * with any identity.
     */
    public static JsonElement sendMobileVerify(User user) throws ZYException, BizFailure {
        return request(MODULE_TRUST_APP, "sendMobileVerify", "identity",
                user.getPhoneNumber(), "usertype", "P");
    }

    /**
     * sendVerifyForPwd, checkVerifyForPwd and updatePassword all use the phone number as identity;
     * checkVerifyForPwd is the only one of the three that sends no usertype.
     */
    public static JsonElement sendVerifyForPwd(String phoneNumber) throws BizFailure, ZYException {
        return request(MODULE_TRUST_APP, "sendVerifyForPwd", "identity",
                phoneNumber, "usertype", "P");
    }

    public static JsonElement getStudentNameByInvite(String invitationCode) throws BizFailure, ZYException {
        // The invitation code is sent under the key invite.
        return request(MODULE_TRUST_APP, "getStudentNameByInvite", "invite",
                invitationCode);
    }

    public static JsonElement checkVerifyForPwd(String phoneNumber, String verifyCode) throws BizFailure, ZYException {
        return request(MODULE_TRUST_APP, "checkVerifyForPwd", "identity",
                phoneNumber, "verify", verifyCode);
    }

    /**
     * newPwd is sent exactly as passed, while register and login send getMd5Pwd, so the caller
     * chooses its form.
     */
    public static JsonElement updatePassword(String phoneNumber, String newPwd) throws BizFailure, ZYException {
        return request(MODULE_TRUST_APP, "updatePassword", "identity",
                phoneNumber, "password", newPwd, "usertype", "P");
    }

    public static JsonElement sendMobileVerify(String identity) throws BizFailure, ZYException {
        return request(MODULE_TRUST_APP, "sendMobileVerify", "identity", identity, "usertype", "P");
    }

    /**
     * Posts the school, class, student and parent fields to the same register action as the User
     * overload, but without password or client credentials, and returns the JSON text.
     */
    public static String register(String school_code, String school_id, String school_name, String class_code,
            String class_id, String class_name, String student_name, String parent_name, String mobile,
            int sex, String verify, int apply_type, String teacher_name, int student_sex, String studentidcard)
            throws BizFailure, ZYException {
        JsonElement json = request(MODULE_TRUST_APP, "register", "school_code",
                school_code, "school_id", school_id, "school_name", school_name,
                "class_code", class_code, "class_id", class_id, "class_name",
                class_name, "student_name", student_name, "parent_name",
                parent_name, "mobile", mobile, "sex", sex, "verify", verify, "apply_type", apply_type, "teacher_name", teacher_name, "student_sex", student_sex, "studentidcard", studentidcard, "usertype", "P");
        return json.toString();
    }

    public static String getSchoolInfo() throws BizFailure, ZYException {
        JsonElement json = request(MODULE_TRUST_APP, "getSchoolInfo");
        return json.toString();
    }

    /**
     * verify is an int here, while the other calls send it as a string.
     */
    public static JsonElement registerByInvite(String mobile, String name, int sex, int verify,
            String invite) throws BizFailure, ZYException {
        return request(MODULE_TRUST_APP, "registerByInvite", "mobile", mobile, "name", name, "sex",
                sex, "verify", verify, "invite", invite, "usertype", "P");
    }
    
    /**
     * Sends the action registerParentByInvite and, unlike registerByInvite, no usertype.
     */
    public static String registerByTeacherInvite(String studentName, String parentName,
            String mobile, int sex, int studentSex, String verify, String invite)
            throws BizFailure, ZYException {
        JsonElement json = request(MODULE_TRUST_APP, "registerParentByInvite", "student_name",
                studentName, "parent_name", parentName, "mobile", mobile, "sex", sex,
                "student_sex", studentSex, "verify", verify, "invite", invite);

        return json.toString();
    }


    public static JsonElement sendInvite(int uid, int student_id, int orgid) throws BizFailure,
            ZYException {
        // uid, student_id and orgid are forwarded unchanged.
        return request(MODULE_TRUST_APP, "sendInvite", "uid", uid, "student_id", student_id,
                "orgid", orgid);
    }

    public static JsonElement checkInvitationCode(String sender, String code) throws BizFailure,
            ZYException {
        // sender and code are sent with usertype P, with the code under the key invite.
        return request(MODULE_TRUST_APP, "checkInvite", "sender", sender, "usertype", "P", "invite",
                code);
    }
    

}
