package cn.evmeza.model;

/**
 * 友盟统计的事件 id。
 */
public class UmengEventKey {
	public static final String MESSAGE_TAB = "message_tab";
	public static final String HOMEWORK_TAB = "homework_tab";
	public static final String FIND_TAB = "find_tab";
	public static final String MY_TAB = "my_tab";
	public static final String NOTICE = "notice";
	public static final String NOTICE_LIKE = "notice_like";
	public static final String NOTICE_REPLY = "notice_reply";
	public static final String ACTIVITY = "activity";
	public static final String ACTIVITY_LIKE = "activity_like";
	public static final String ACTIVITY_REPLY = "activity_reply";
	public static final String HOMEWORK_LIKE = "homework_like";
	public static final String HOMEWORK_REPLY = "homework_reply";
	public static final String CONTACTS = "contacts";
	public static final String PCONTACTS = "pcontacts";
	public static final String TCONTACTS = "tcontacts";
	public static final String GROUP_CHAT = "group_chat";
	public static final String GROWUP = "growup";
	public static final String GROWUP_SEND = "growup_send";
	public static final String GROWUP_ALBUM = "growup_album";
	public static final String CREATE_ALBUM = "create_album";
	public static final String GOODHABIT = "goodhabit";
	public static final String READ = "read";
	public static final String SHOWEDU = "showedu";
	public static final String SPACE = "space";
	public static final String SERVICE = "service";
	public static final String SELECTC = "selectc";
	public static final String TWO_CODE = "two_code";
	public static final String USER_INFO = "user_info";
	public static final String SETTING = "setting";
	public static final String PASSWORD_RESET = "password_reset";
	public static final String WALLET = "wallet";
}
