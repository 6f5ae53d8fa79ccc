/*
 * Collects shared constants: broadcast action strings in BaseReceiverAction, plain key names for
 * extras, numeric edit codes and numeric app type codes. Each action string is one common prefix
 * followed by a dotted or underscored suffix. Every field is a public static final String or int,
 * so the class keeps no state and has no methods. A sender and a receiver that both use the same
 * constant cannot drift apart in spelling.
 */
package cn.evmeza.ui;

import android.annotation.SuppressLint;

/**
 * This only silences the Android lint check that suggests SparseArray over Integer-keyed HashMap;
 * it changes nothing at runtime.
 */
@SuppressLint("UseSparseArrays")
public class ExtraConfig {
	/**
	 * Each value is a constant expression built from ACTION_PREFIX and a literal, so the compiler
	 * inlines the final string into every class that uses it. After changing the prefix or a
	 * suffix, those classes must be recompiled as well, or they keep the old string.
	 */
	public static class BaseReceiverAction {

		/**
		 * Changing this renames every action below at once. For example, ACTION_LOGOUT becomes
		 * "evmeza.action.logout".
		 */
		public static final String ACTION_PREFIX = "evmeza.action.";
		
		/**
		 * The constant name and its value are spelled differently. The value is
		 * "evmeza.action.upload.qiniu", and only the value matters to receivers.
		 */
		public static final String ACTION_UPLOUD_QINIU = ACTION_PREFIX + "upload.qiniu";
		/**
		 * Its value is "evmeza.action.upload.qiniu.ng", which begins with the success value. Only
		 * an exact equals comparison tells the two apart; startsWith would match both.
		 */
		public static final String ACTION_UPLOUD_QINIU_NG = ACTION_PREFIX + "upload.qiniu.ng";
		public static final String ACTION_TOKEN_EXCEPTION = ACTION_PREFIX + "token.exception";

		public static final String ACTION_LOGOUT = ACTION_PREFIX + "logout";
		/**
		 * These names say MODIFIED, but the values use underscores and "update", for example
		 * "evmeza.action.update_current_org". Receivers match on the value, not the name.
		 */
		public static final String ACTION_CURRENT_ORG_MODIFIED = ACTION_PREFIX + "update_current_org";
		public static final String ACTION_CURRENT_USER_MODIFIED = ACTION_PREFIX + "update_current_user";

		public static final String ACTION_PLMESSAGE_HAS_CHANGED = ACTION_PREFIX + "plmessage.has.changed";
		/**
		 * This is one of three separate values for a personal letter, ending in sending, send_ok
		 * and send_ng, for example "evmeza.action.personal_letter_send_ok".
		 */
		public static final String ACTION_PERSONAL_LETTER_SENDING = ACTION_PREFIX + "personal_letter_sending";
		public static final String ACTION_PERSONAL_LETTER_SEND_OK = ACTION_PREFIX + "personal_letter_send_ok";
		public static final String ACTION_PERSONAL_LETTER_SEND_NG = ACTION_PREFIX + "personal_letter_send_ng";
		public static final String ACTION_REGISTER_OK = ACTION_PREFIX + "register.ok";
		public static final String ACTION_RESET_PASSWORD_OK = ACTION_PREFIX + "reset.password.ok";
		public static final String ACTION_AUTH_SINA_OK = ACTION_PREFIX + "auth.sina.ok";
		
		public static final String ACTION_APPLY_ORG_OK = ACTION_PREFIX + "apply.org.ok";

		public static final String ACTION_CREATE_ORG_OK = ACTION_PREFIX + "create.org.ok";
		public static final String ACTION_APPLY_GROUP = ACTION_PREFIX + "apply.group";

		/**
		 * The value "evmeza.action.apply.org.without.approve.ok" is a different string from
		 * ACTION_APPLY_ORG_OK, even though both end in ".ok".
		 */
		public static final String ACTION_APPLY_ORG_WITHOUT_APPROVE_OK = ACTION_PREFIX + "apply.org.without.approve.ok"; 
		public static final String ACTION_CREATE_GROUP_OK = ACTION_PREFIX + "create.group.ok";
		
		public static final String ACTION_CHOOSE_AREA_OK = ACTION_PREFIX + "choose.area.ok";

		public static final String ACTION_TRANSPOND_OR_COMMENT_SUCCESS = ACTION_PREFIX + "transpond.or.comment.success";

		public static final String ACTION_CREATE_GROUP_WEIBO_OK = ACTION_PREFIX + "create.group.weibo.ok";

		public static final String ACTION_CREATE_GROUP_WEIBO_NG = ACTION_PREFIX + "create.group.weibo.ng";
		
		public static final String ACTION_CREATE_COMMON_WEIBO_OK = ACTION_PREFIX + "create.common.weibo.ok";

		public static final String ACTION_CREATE_COMMON_WEIBO_NG = ACTION_PREFIX + "create.common.weibo.ng";

		public static final String ACTION_SENDING_COMMON_WEIBO = ACTION_PREFIX + "sending.common.weibo";
		
		public static final String ACTION_CREATE_COMMON_CARE_OK = ACTION_PREFIX + "create.common.care.ok";

		public static final String ACTION_CREATE_COMMON_CARE_NG = ACTION_PREFIX + "create.common.care.ng";
		/**
		 * The value keeps the "create.common.care." stem shared with the OK and NG actions, giving
		 * "evmeza.action.create.common.care.del".
		 */
		public static final String ACTION_CREATE_COMMON_CARE_DEL = ACTION_PREFIX + "create.common.care.del";
		
		public static final String ACTION_SENDING_COMMON_HOMEWORK = ACTION_PREFIX + "sending.common.homework";
		
		public static final String ACTION_CREATE_COMMON_HOMEWORK_OK = ACTION_PREFIX + "create.common.homework.ok";

		public static final String ACTION_CREATE_COMMON_HOMEWORK_NG = ACTION_PREFIX + "create.common.homework.ng";

		public static final String ACTION_SENDING_COMMON_CARE = ACTION_PREFIX + "sending.common.care";

		public static final String ACTION_SENDING_COMMON_ANSWER = ACTION_PREFIX + "sending.common.answer";
		
		public static final String ACTION_CREATE_COMMON_ANSWER_OK = ACTION_PREFIX + "create.common.answer.ok";
		public static final String ACTION_CREATE_COMMON_ANSWER_NG = ACTION_PREFIX + "create.common.answer.ng";

		public static final String ACTION_SHOW_MESSAGE_WINDOW = ACTION_PREFIX + "show.message.window";

		public static final String ACTION_SUBSCRIBE_ONE_SERVING = ACTION_PREFIX + "subscribe.one.serving";
		public static final String ACTION_UNSUBSCRIBE_ONE_SERVING = ACTION_PREFIX + "unsubscribe.one.serving";

		public static final String ACTION_UPDATED_ONE_WEIBO = ACTION_PREFIX + "updated.one.weibo";
		

		public static final String ACTION_PUSHED_ONE_GROUP_APPLY = ACTION_PREFIX + "pushed.one.group.apply";
		public static final String ACTION_PUSHED_ONE_ORG_APPLY = ACTION_PREFIX + "pushed.one.org.apply";
		/**
		 * These four values put camelCase inside the dotted form, for example
		 * "evmeza.action.updateItemSize.one.serving". Action strings compare case-sensitively, so
		 * the case must match exactly.
		 */
		public static final String ACTION_UPDATE_ITEM_SIZE_ONE_SERVING = ACTION_PREFIX + "updateItemSize.one.serving";
		
		public static final String ACTION_UPDATE_ITEM_SIZE_ONE_SCHOOL_NEWS = ACTION_PREFIX + "updateItemSize.one.schoolnews";
		public static final String ACTION_UPDATE_ITEM_SIZE_ONE_BASK_EDU = ACTION_PREFIX + "updateItemSize.one.baskedu";
		public static final String ACTION_UPDATE_ITEM_SIZE_ONE_ASKFOR = ACTION_PREFIX + "updateItemSize.one.askfor";
		
		public static final String ACTION_SENDING_COMMON_SHOWEDU = ACTION_PREFIX + "sending.common.showedu";
		public static final String ACTION_CREATE_COMMON_SHOWEDU_OK = ACTION_PREFIX + "create.common.showedu.ok";
		public static final String ACTION_CREATE_COMMON_SHOWEDU_NG = ACTION_PREFIX + "create.common.showedu.ng";
		public static final String ACTION_SENDING_COMMON_SHOWEDUREPLY = ACTION_PREFIX + "sending.common.showedureply";
		public static final String ACTION_CREATE_COMMON_SHOWEDUREPLY_OK = ACTION_PREFIX + "create.common.showedureply.ok";
		public static final String ACTION_CREATE_COMMON_SHOWEDUREPLY_NG = ACTION_PREFIX + "create.common.showedureply.ng";

		public static final String ACTION_CLEAR_PLS_IN_SOME_PL_GROUP = ACTION_PREFIX + "clear.pls.in.some.pl.group";
		public static final String ACTION_EXIT_PL_GROUP = ACTION_PREFIX + "exit.pl.group";
		public static final String ACTION_EXIT_GROUP = ACTION_PREFIX + "exit.group";
		public static final String ACTION_EXIT_SOME_ORG = ACTION_PREFIX + "exit.some.org";

		public static final String ACTION_DETECT_VERSION = ACTION_PREFIX + "detect.version";
		
		public static final String ACTION_ADDED_MEMBER_TO_DUAL_PL_GROUP = ACTION_PREFIX + "added.member.to.dual.pl.group";

		public static final String ACTION_ADDED_MEMBER_TO_MULTIPLE_PL_GROUP = ACTION_PREFIX + "added.member.to.multiple.pl.group";
		public static final String ACTION_KICKED_MEMBER_FROM_PL_GROUP = ACTION_PREFIX + "kicked.member.from.pl.group";
		public static final String ACTION_MODIFIED_PL_GROUP_TITLE = ACTION_PREFIX + "modified.pl.group.title";
		public static final String ACTION_PUSHED_ONE_PERSONAL_LETTER = ACTION_PREFIX + "pushed.one.personal.letter";
		public static final String ACTION_PL_GROUP_UPDATE_NEW_COUNT = ACTION_PREFIX + "pl.group.update.new.count";
		/**
		 * The name spells WEHEN, but the value uses "when":
		 * "evmeza.action.pl.group.update.new.count.when.pushed.one.pl".
		 */
		public static final String ACTION_PL_GROUP_UPDATE_NEW_COUNT_WEHEN_PUSHED_ONE_PL = ACTION_PREFIX + "pl.group.update.new.count.when.pushed.one.pl";
		public static final String ACTION_PL_GROUP_NOTIFY_ON_OFF = ACTION_PREFIX + "pl.group.notify.on.off";
		public static final String ACTION_UNREAD_PLGROUPS_RETRIEVED = ACTION_PREFIX + "unread.plgroups.retrieved";

		/**
		 * The name lacks ACTION_, yet the value still gets the common prefix:
		 * "evmeza.action.message.count.changed". It is distinct from "new.message.count.changed"
		 * on the next line.
		 */
		public static final String MESSAGE_COUNT_CHANGED = ACTION_PREFIX + "message.count.changed"; 
		public static final String ACTION_NEW_MESSAGE_COUNT_CHANGED = ACTION_PREFIX + "new.message.count.changed"; 

		/**
		 * "evmeza.action.select.area.ok" is a different string from ACTION_CHOOSE_AREA_OK's
		 * "evmeza.action.choose.area.ok". A receiver registered for one does not get the other.
		 */
		public static final String SELECT_AREA_OK = ACTION_PREFIX + "select.area.ok";
		
		public static final String ADDRESS_CHANGE_ORG = ACTION_PREFIX + "address.change.org";  
		public static final String CHANGE_CLASS_ORG = ACTION_PREFIX + "change.class.org"; 

		public static final String REFRESH_CARE_LIST = ACTION_PREFIX + "refresh.carelist";

		public static final String REFRESH_DYNAMIC = ACTION_PREFIX + "refresh.dynamic"; 

		public static final String REFRESH_BOOK_LIST = ACTION_PREFIX + "refresh.booklist";
		
		public static final String REFRESH_DYNAMIC_DETAIL = ACTION_PREFIX + "refresh.dynamicdetail";
		
		public static final String WX_PAY_OK = ACTION_PREFIX + "wx.pay.ok";

		public static final String WX_PAY_FAL = ACTION_PREFIX + "wx.pay.fal";
		
		public static final String WX_PAY_USER = ACTION_PREFIX + "wx.pay.user";
		
		public static final String REFRESH_MESSAGE_LIST = ACTION_PREFIX + "refresh.message.list";
		
		/**
		 * SENDNG and SENDING are separate actions: "refresh.dynamic.sendng" here and
		 * "refresh.dynamic.sending" further down. Mixing them up still compiles, but the broadcast
		 * reaches only receivers of the other string. The same holds for the habitsignin pair.
		 */
		public static final String REFRESH_DYNAMIC_SENDNG = ACTION_PREFIX + "refresh.dynamic.sendng";
		public static final String REFRESH_DYNAMIC_SENDOK = ACTION_PREFIX + "refresh.dynamic.sendok";
		public static final String REFRESH_HABIT_DYNAMIC = ACTION_PREFIX + "refresh.habit.dynamic";
		
		public static final String REFRESH_HABITSIGNIN_SENDNG = ACTION_PREFIX + "refresh.habitsignin.sendng";
		public static final String REFRESH_HABITSIGNIN_SENDOK = ACTION_PREFIX + "refresh.habitsignin.sendok";
		
		public static final String REGISTER_OK_SET_PHONENUMBER = ACTION_PREFIX + "register.ok.set.phonenumber";
		
		/**
		 * "evmeza.action.refresh.classlist.success" is distinct from REFRESH_CLASS, whose value is
		 * "evmeza.action.refresh.classlist".
		 */
		public static final String REFRESH_CLASS_SUCCESS = ACTION_PREFIX + "refresh.classlist.success";

		public static final String REFRESH_DYNAMIC_SENDING = ACTION_PREFIX + "refresh.dynamic.sending";
		public static final String REFRESH_HABITSIGNIN_SENDING = ACTION_PREFIX + "refresh.habitsignin.sending";
		
		public static final String REFRESH_PERSONAL = ACTION_PREFIX + "refresh.personal";
		public static final String GIVE_UP_HABIT = ACTION_PREFIX + "give.up.habit";        
		public static final String REFRESH_CLASS = ACTION_PREFIX + "refresh.classlist";
		
		public static final String REFRESH_ALBUM_LIST = ACTION_PREFIX + "refresh.album.list";
		public static final String ACTION_ADD_CTRESULT = ACTION_PREFIX + "add.ctresult";
		
		public static final String ACTION_UPDATE_CTRESULT = ACTION_PREFIX + "update.ctresult";
		public static final String ACTION_REMOVE_CTRESULT = ACTION_PREFIX + "remove.ctresult";
		
		public static final String CHANGE_JS_METHOD = ACTION_PREFIX + "change.js.method";
		
		public static final String ACTION_SENDING_GROUP_WEIBO = ACTION_PREFIX + "sending.group.weibo";
		
		/**
		 * These keys carry no prefix, so KEY_ID is just "id".
		 */
		public static final String KEY_ID = "id";
		public static final String KEY_NAME = "name";
		public static final String KEY_MODEL = "model";
		/**
		 * Lookups must use the exact value "model_collenction"; reading with any other spelling
		 * finds no extra.
		 */
		public static final String KEY_MODEL_COLLENCTION = "model_collenction";
	}
	
	/**
	 * These are six consecutive ints, 1001 to 1006, one per edit target. A new entry needs an
	 * unused value so that the codes stay unique.
	 */
	public static class MyInfoRequestCode {
		public static final int EDIT_EMAIL = 1001;
		public static final int EDIT_SIGNATURE = 1002;
		public static final int EDIT_BIRTHDAY = 1003;
		public static final int EDIT_LOCATION = 1004;
		public static final int EDIT_SEX = 1005;
		public static final int EDIT_NAME = 1006;
	}

	
	/**
	 * This shares the value "id" with BaseReceiverAction.KEY_ID. Putting both into one Intent or
	 * Bundle makes the second put overwrite the first.
	 */
	public static final String KEY_CHANCE_RELEVANCY = "id";
	public static final String KEY_CHANCE_FROM = "from";
	public static final String KEY_ORG_ID = "org_id";
	
	/**
	 * These are five distinct consecutive codes, 1 to 5; 0 is not among them.
	 */
	public static final int APP_RECRUIT = 1;
	public static final int APP_SUPPLY = 2;
	public static final int APP_DEMAND = 3;
	public static final int APP_ACTIVITY = 4;
	public static final int APP_POLICY = 5;
	
	/**
	 * The values are short and unprefixed, such as "pl_group", so no other extra in the same
	 * Intent may reuse them.
	 */
	public static class IntentExtraKey {
		public static final String PERSONAL_LETTER_OBJ = "personal_letter";
		public static final String PERSONAL_LETTER_GROUP_OBJ = "pl_group";
		public static final String ORGANIZATION_OBJ = "organization";
	}	
}
