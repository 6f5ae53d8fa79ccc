/*
 * Stores and reads per-user settings, drafts, notice flags and a few cached numbers through
 * Android SharedPreferences, all behind static methods. Every call reopens the preference file
 * named after the current user's id, so values saved while one user is signed in are not seen
 * under another. Each save method opens an editor, puts one key and commits before returning, and
 * each getter names its own default for when the key was never written. A current user must be set
 * in the app session before any method runs, because the file name comes from it. cacheAppExtend
 * and loadAppExtend carry the care compare value between this store and App.AppExtend().
 */
package cn.evmeza.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import cn.evmeza.App;

/**
 * App本地缓存类，实现对 常用数据下载到本地的存储 服务的统一访问接口定义
 * 
 */
public class AppLocalCache {
	/**
	 * cache key token
	 */
	public static final String CACHE_KEY_TOKEN = "token";

	/**
	 * 新浪微博授权口令token
	 */
	public static final String SINA_TOKEN = "sina_token";
	/**
	 * 新浪微博授权口令是否过期
	 */
	public static final String SINA_AUTH_EXPIRED = "sina_auth_expired";
	/**
	 * 轮询间隔
	 */
	public static final String POLLING_INTERVAL = "polling_interval";
	/**
	 * 是否已阅读向导
	 */
	public static final String IS_GUIDE_READED = "is_guide_readed";
	/**
	 * 列表是否自动加载下一页
	 */
	public static final String LIST_AUTO_LOAD_MORE = "list_auto_load_more";
	/**
	 * 学校ID
	 */
	public static final String CURRENT_ORG_ID = "current_org_id";
	/**
	 * 学校CATEGORYID
	 */
	public static final String CURRENT_CATEGORY_ID = "current_category_id";
	/**
	 * 是否修改学校ID
	 */
	public static final String IS_CURRENT_ORG_ID_MODIFIED = "is_current_org_id_modified";
	/**
	 * 是否修改学校CATEGORYID
	 */
	public static final String IS_CURRENT_CATE_ID_MODIFIED = "is_current_org_cate_modified";
	/**
	 * 全局消息是否通知
	 */
	public static final String GLOBAL_MESSAGE_IF_NOTIFY = "global_message_if_notify";
	/**
	 * 全局消息是否通知声音
	 */
	public static final String GLOBAL_MESSAGE_IF_NOTIFY_SOUND = "global_message_if_notify_sound";
	/**
	 * 作业一问答草稿
	 */
	public static final String HOWEWORK_QUESTION_DRAFT = "howework_question_draft";
	/**
	 * 我晒一晒回复草稿
	 */
	public static final String SHOWEDU_REPLY_DRAFT = "showedu_reply_draft";
	/**
	 * 我晒一晒问答草稿
	 */
	public static final String SHOWEDU_DRAFT = "showedu_draft";

	/**
	 * 我晒一晒话题草稿
	 */
	public static final String SHOWEDU_TIPIC_DRAFT = "showedu_tipic_draft";

	/**
	 * 我晒一晒通知状态
	 */
	public static final String SHOWEDU_NOTICE_STATE = "showedu_notice_state";
	/**
	 * 首页通知状态
	 */
	public static final String HOME_NOTICE_STATE = "home_notice_state";

	/**
	 * 成长虫通知状态
	 */
	public static final String GROW_NOTICE_STATE = "grow_notice_state";
	/**
	 * 是否有我秀一秀
	 */
	public static final String is_have_showedu = "is_have_showedu";
	/**
	 * 是否有成长圈
	 */
	public static final String is_have_growup = "is_have_growup";

	/**
	 * 关爱草稿
	 */
	public static final String CARE_DRAFT = "care_draft";

	/**
	 * Key for an int that getBook_show reads back as -1 when nothing has been saved.
	 */
	public static final String BOOK_SHOW = "book_show";

	public static final String FIND_BOOK_SHOW = "find_book_show";
	/**
	 * Private key, used only by cacheAppExtend and loadAppExtend to persist the care compare value
	 * held by App.AppExtend().
	 */
	private static final String CARE_COMPARE_VALUE = "care_compare_value";

	/**
	 * 作业二回答草稿
	 */
	public static final String HOMEWORK_ANSWER_DRAFT = "homework_answer_draft";

	/**
	 * Key for an int that getimagesize reads back as -1 until saveimagesize writes it.
	 */
	public static final String IMAGE_SIZE = "image_size";

	/**
	 * Key for an int that getwidth reads back as -1 until savewidth writes it.
	 */
	public static final String SCREEN_WIDTH = "screen_width";

	/**
	 * 默认轮询间隔
	 */
	public static final int DEFAULT_POLLING_INTERVAL = 30000;

	/**
	 * Resolves the per-user preference file: a current user with id 42 gives the file "42" in
	 * private mode. Because every method calls this afresh, switching the session user switches
	 * the store with no other step. getCurrentUser() must return a user, or the getId() call
	 * throws a NullPointerException.
	 */
	private static SharedPreferences getSharedPreferences() {
		// The cast is needed because getAppSession() belongs to App, not to the plain Context that
		// getAppContext() returns.
		App app = (App) App.getAppContext();
		return app.getSharedPreferences(String.valueOf(app.getAppSession()
				.getCurrentUser().getId()), Context.MODE_PRIVATE);
	}

	// 读取和存储token
	public static void saveToken(String token) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putString(CACHE_KEY_TOKEN, token);
		// commit() writes to disk synchronously before returning; its boolean success result is
		// ignored here, as in every save method below.
		editor.commit();
	}

	public static String getToken() {

		// When no token was saved, this returns the string "nothing" rather than null, so callers
		// must compare against that value to detect a missing token.
		return getSharedPreferences().getString(CACHE_KEY_TOKEN, "nothing");
	}

	public static void saveSinaToken(String sinaToken) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putString(SINA_TOKEN, sinaToken);
		editor.commit();
	}

	public static String getSinaToken() {
		// Unlike getToken, a missing Sina token comes back as null.
		return getSharedPreferences().getString(SINA_TOKEN, null);
	}

	public static void saveSinaAuthExpires(boolean isSinaAuthExpired) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putBoolean(SINA_AUTH_EXPIRED, isSinaAuthExpired);
		editor.commit();
	}

	public static boolean isSinaAuthExpired() {
		// Reports not expired until saveSinaAuthExpires has stored true.
		return getSharedPreferences().getBoolean(SINA_AUTH_EXPIRED, false);
	}

	public static int getPollingInterval() {
		// Falls back to DEFAULT_POLLING_INTERVAL (30000) when no interval has been saved for this
		// user.
		return getSharedPreferences().getInt(POLLING_INTERVAL,
				DEFAULT_POLLING_INTERVAL);
	}

	public static void savePollingInterval(int interval) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putInt(POLLING_INTERVAL, interval);
		editor.commit();
	}

	public static boolean isGuideReaded() {
		// False until setGuideReaded(true) has been called under the current user, so each new
		// user id starts with the guide unread.
		return getSharedPreferences().getBoolean(IS_GUIDE_READED, false);
	}

	public static void setGuideReaded(boolean isGuideReaded) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putBoolean(IS_GUIDE_READED, isGuideReaded);
		editor.commit();
	}

	public static boolean isListAutoLoadMoreEnabled() {
		// Defaults to true, so auto-loading stays on until explicitly turned off.
		return getSharedPreferences().getBoolean(LIST_AUTO_LOAD_MORE, true);
	}

	public static void setListAutoLoadMoreEnable(boolean enabled) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putBoolean(LIST_AUTO_LOAD_MORE, enabled);
		editor.commit();
	}

	public static int getCurrentOrgId() {
		// Returns 1 when no org id was saved; getCurrentCategoryId uses the same default.
		return getSharedPreferences().getInt(CURRENT_ORG_ID, 1);
	}

	public static void saveCurrentOrgId(int currentOrgId) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putInt(CURRENT_ORG_ID, currentOrgId);
		editor.commit();
	}

	public static void saveCurrentCategoryId(int currentCategoryId) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putInt(CURRENT_CATEGORY_ID, currentCategoryId);
		editor.commit();
	}

	public static int getCurrentCategoryId() {
		return getSharedPreferences().getInt(CURRENT_CATEGORY_ID, 1);
	}

	/**
	 * Reads only the org flag; the category flag written by saveServerCateIdModified uses a
	 * separate key.
	 */
	public static boolean isServerOrgIdModified() {
		return getSharedPreferences()
				.getBoolean(IS_CURRENT_ORG_ID_MODIFIED, false);
	}

	public static void saveServerOrgIdModified(boolean isModified) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putBoolean(IS_CURRENT_ORG_ID_MODIFIED, isModified);
		editor.commit();
	}

	/**
	 * The key constant's string value is "is_current_org_cate_modified", distinct from the org
	 * flag's key, so the two flags never overwrite each other.
	 */
	public static void saveServerCateIdModified(boolean isModified) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putBoolean(IS_CURRENT_CATE_ID_MODIFIED, isModified);
		editor.commit();
	}

	public static boolean getGlobalMessageIfNotify() {
		// Notification and sound settings both default to true, so a new user receives
		// notifications with sound.
		return getSharedPreferences().getBoolean(GLOBAL_MESSAGE_IF_NOTIFY, true);
	}

	public static void saveGlobalMessageIfNotify(boolean ifNotify) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putBoolean(GLOBAL_MESSAGE_IF_NOTIFY, ifNotify);
		editor.commit();
	}

	public static boolean getGlobalMessageIfNotifySound() {
		return getSharedPreferences().getBoolean(GLOBAL_MESSAGE_IF_NOTIFY_SOUND, true);
	}

	public static void saveGlobalMessageIfNotifySound(boolean ifNotify) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putBoolean(GLOBAL_MESSAGE_IF_NOTIFY_SOUND, ifNotify);
		editor.commit();
	}

	/**
	 * The key is the group id as a decimal string, for example 7 gives "7", kept in the same file
	 * as the named keys; none of the named keys is all digits, so they cannot collide. Defaults to
	 * true for any group never saved.
	 */
	public static boolean getPlMessageIfNotify(int plGroupId) {
		return getSharedPreferences().getBoolean(String.valueOf(plGroupId), true);
	}

	/**
	 * Writes under the same numeric-string key that getPlMessageIfNotify reads, one entry per
	 * group id.
	 */
	public static void savePlMessageIfNotify(int plGroupId, boolean ifNotify) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putBoolean(String.valueOf(plGroupId), ifNotify);
		editor.commit();
	}

	public static void saveHomeWorkQuestionDraft(String strHomeWorkQuestionDraft) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putString(HOWEWORK_QUESTION_DRAFT, strHomeWorkQuestionDraft);
		editor.commit();
	}

	public static String getHomeWorkQuestionDraft() {
		// Every draft getter returns an empty string rather than null when no draft exists, so
		// callers can use the result directly.
		return getSharedPreferences().getString(HOWEWORK_QUESTION_DRAFT, "");
	}

	public static void saveShowEduDraft(String strShowEduQuestionDraft) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putString(SHOWEDU_DRAFT, strShowEduQuestionDraft);
		editor.commit();
	}
	public static String getShowEduDraft() {
		return getSharedPreferences().getString(SHOWEDU_DRAFT, "");
	}
	public static void saveShowEduReplyDraft(String strShowEduReplyDraft) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putString(SHOWEDU_REPLY_DRAFT, strShowEduReplyDraft);
		editor.commit();
	}
	public static String getShowEduReplyDraft() {
		return getSharedPreferences().getString(SHOWEDU_REPLY_DRAFT, "");
	}

	public static void saveShowEduTopicDraft(String strShowEduTopicDraft) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putString(SHOWEDU_TIPIC_DRAFT, strShowEduTopicDraft);
		editor.commit();
	}
	public static String getShowEduTopicDraft() {
		return getSharedPreferences().getString(SHOWEDU_TIPIC_DRAFT, "");
	}
	public static void saveCareDraft(String strCareDraft) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putString(CARE_DRAFT, strCareDraft);
		editor.commit();
	}
	public static String getCareDraft() {
		return getSharedPreferences().getString(CARE_DRAFT, "");
	}

	/**
	 * Snapshots the in-memory value from App.AppExtend() into the per-user file; loadAppExtend
	 * restores it.
	 */
	public static void cacheAppExtend() {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putInt(CARE_COMPARE_VALUE, App.AppExtend().getCareCompareValue());
		editor.commit();
	}

	public static void loadAppExtend() {
		// Pushes the stored value back into App.AppExtend(), using 0 when cacheAppExtend has never
		// run for this user.
		App.AppExtend().setCareCompareValue(getSharedPreferences().getInt(CARE_COMPARE_VALUE, 0));
	}

	public static void saveHomeWorkAnswerDraft(String strHomeWorkAnswerDraft) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putString(HOMEWORK_ANSWER_DRAFT, strHomeWorkAnswerDraft);
		editor.commit();
	}

	public static String getHomeWorkAnswerDraft() {
		return getSharedPreferences().getString(HOMEWORK_ANSWER_DRAFT, "");
	}

	public static void saveHomeNoticeState(boolean ifNotify) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putBoolean(HOME_NOTICE_STATE, ifNotify);
		editor.commit();
	}

	public static boolean getHomeNoticeState() {
		// The home, show-edu and grow-up notice states each default to true when unsaved.
		return getSharedPreferences().getBoolean(HOME_NOTICE_STATE, true);
	}

	public static void saveShowEduNoticeState(boolean ifNotify) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putBoolean(SHOWEDU_NOTICE_STATE, ifNotify);
		editor.commit();
	}

	public static boolean getShowEduNoticeState() {
		return getSharedPreferences().getBoolean(SHOWEDU_NOTICE_STATE, true);
	}

	public static void saveGrowUpNoticeState(boolean ifNotify) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putBoolean(GROW_NOTICE_STATE, ifNotify);
		editor.commit();
	}

	public static boolean getGrowUpNoticeState() {
		return getSharedPreferences().getBoolean(GROW_NOTICE_STATE, true);
	}
	
	public static void haveShowEdu(boolean ifHave) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putBoolean(is_have_showedu, ifHave);
		editor.commit();
	}

	public static boolean ifHaveShowEdu() {
		// Both feature-presence flags default to false until haveShowEdu or haveGrowUp stores
		// true.
		return getSharedPreferences().getBoolean(is_have_showedu, false);
	}
	public static void haveGrowUp(boolean ifHave) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putBoolean(is_have_growup, ifHave);
		editor.commit();
	}

	public static boolean ifHaveGrowUp() {
		return getSharedPreferences().getBoolean(is_have_growup, false);
	}
	
	
	public static int getBook_show() {
		// -1 signals that no value has been saved; getfindBook_show, getwidth and getimagesize use
		// the same sentinel.
		return getSharedPreferences().getInt(BOOK_SHOW, -1);
	}

	/**
	 * Whatever int is passed is stored under BOOK_SHOW, despite the parameter's name.
	 */
	public static void saveBook_show(int currentOrgId) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putInt(BOOK_SHOW, currentOrgId);
		editor.commit();
	}
	public static int getfindBook_show() {
		return getSharedPreferences().getInt(FIND_BOOK_SHOW, -1);
	}

	/**
	 * Stores the given int under FIND_BOOK_SHOW for getfindBook_show to read.
	 */
	public static void savefindBook_show(int currentOrgId) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putInt(FIND_BOOK_SHOW, currentOrgId);
		editor.commit();
	}
	
	public static int getwidth() {
		return getSharedPreferences().getInt(SCREEN_WIDTH, -1);
	}

	/**
	 * Stores the given int under SCREEN_WIDTH; being per-user, it must be saved again after a user
	 * switch or getwidth returns -1.
	 */
	public static void savewidth(int currentOrgId) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putInt(SCREEN_WIDTH, currentOrgId);
		editor.commit();
	}
	public static int getimagesize() {
		return getSharedPreferences().getInt(IMAGE_SIZE, -1);
	}

	/**
	 * Stores the given int under IMAGE_SIZE; like the others it is committed synchronously and
	 * scoped to the current user's file.
	 */
	public static void saveimagesize(int currentOrgId) {
		SharedPreferences pref = getSharedPreferences();
		Editor editor = pref.edit();
		editor.putInt(IMAGE_SIZE, currentOrgId);
		editor.commit();
	}

}
