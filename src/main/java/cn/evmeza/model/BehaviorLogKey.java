package cn.evmeza.model;

/**
 * 行为日志的模块名（BehaviorLogBiz.behavi 的 module 参数）。
 */
public class BehaviorLogKey {
	/**
	 * Top-level pages use a single label. A sub-action appends a hyphen and the action name to its
	 * page's label.
	 */
	public static final String MESSAGE = "消息";
	public static final String HOMEWORK = "作业";
	public static final String FIND = "发现";
	public static final String MY = "我的";
	public static final String MY_HELP = "我的-帮助";
	public static final String NOTICE_REPLY = "通知-回复";
	public static final String ACTIVITY_LIKE = "活动-赞";
	public static final String ACTIVITY_REPLY = "活动-回复";
	public static final String HOMEWOEK_REPLY = "作业-回复";
	public static final String GOODHABIT = "好习惯";
	public static final String GOODHABIT_BUTTON = "好习惯-按钮";
	public static final String GOODHABIT_FIND = "好习惯-发现";
	public static final String GOODHABIT_MY_BUTTON = "好习惯-我的按钮";
	public static final String GROWUP_TREE = "成长树";
	public static final String GROWUP_REPLY = "成长-回复";
	public static final String GROWUP_ALBUM = "成长相册";
	public static final String GROWUP_ALBUM_BUTTON = "成长相册-按钮";
	public static final String READ_ADD_BOKENAME = "阅读-添加书名";
	public static final String READ_ADD_BOKEMESSAGE = "阅读-添加书评";
}
