/*
 * Holds the app's whole local SQLite schema in one shared SQLiteOpenHelper: public string
 * constants name every table and column, onCreate builds the tables and seeds them, and onUpgrade
 * migrates older databases step by step. On first open every table is created, three default
 * message rows are inserted and area rows are loaded from SQL files in the assets. onUpgrade runs
 * a falling-through switch from the target version down toward the installed one, adding columns,
 * recreating tables, reloading area rows and, at one step, starting an async task that fetches
 * contacts and stores them through ContactSqlHelper. The four-argument getInstance must run once
 * before the no-argument overload returns anything but null.
 */
package cn.evmeza.local.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.WeiboBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.BaseMessage;
import cn.evmeza.model.OrgStructNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SqlHelper extends SQLiteOpenHelper {
    /**
     * The single shared helper; stays null until the four-argument getInstance runs, and closeDb
     * never resets it.
     */
    private static SqlHelper instance = null;
    /**
     * Kept from construction to open asset files in readAreaSql and to read the string resources
     * used for default message rows and area names.
     */
    private Context context;
    /**
     * Holds the task most recently started by retrieveFollowedUsers; each call replaces it with a
     * new task.
     */
    private BizDataAsyncTask<List<OrgStructNode>> updateContactsTask;

    public static final String USER_ID = "uid";

    /**
     * Column names are shared across tables: the same string sits under several constants, and one
     * create statement may mix names from different groups, so changing a value renames the column
     * in every table that uses it.
     */
    public static final String ORG_ID = "org_id";
    public static final String CATE_ID = "cate_id";
    public static final String WEIBO_JSON = "weibo_json";
    public static final String COMMENT_COUNT = "comment_count";
    public static final String TRANSPOND_COUNT = "transpond_count";

    public static final String T_HOME_WEIBO = "t_home_weibo";
    public static final String WEIBO_ID = "weibo_id";

    /**
     * The prefixed constants repeat the unprefixed strings, e.g. INFORMATION_WEIBO_ID and WEIBO_ID
     * are both weibo_id, so either reaches the same column.
     */
    public static final String T_INFORMATION_WEIBO = "t_information_weibo";
    public static final String INFORMATION_WEIBO_ID = "weibo_id";
    public static final String INFORMATION_WEIBO_JSON = "weibo_json";
    public static final String INFORMATION_COMMENT_COUNT = "comment_count";
    public static final String INFORMATION_TRANSPOND_COUNT = "transpond_count";
    public static final String INFORMATION_LIKE_COUNT = "like_count";
    public static final String INFORMATION_CARE_COUNT = "care_count";
    public static final String INFORMATION_HAS_LIKE = "has_like";
    public static final String INFORMATION_HAS_COMMENT = "has_comment";
    public static final String INFORMATION_EXTRA_ATTR = "extra_attr";
    public static final String INFORMATION_TYPE = "type";
    public static final String INFORMATION_COLLECT_ID = "collect_id";
    public static final String INFORMATION_SUBJECT = "subject";
    public static final String INFORMATION_URL = "url";
    public static final String INFORMATION_DATATYPE = "data_type";

    public static final String T_NOTICE_WEIBO = "t_notice_weibo";
    public static final String NOTICE_WEIBO_ID = "weibo_id";
    public static final String NOTICE_WEIBO_JSON = "weibo_json";
    public static final String NOTICE_COMMENT_COUNT = "comment_count";
    public static final String NOTICE_TRANSPOND_COUNT = "transpond_count";
    public static final String NOTICE_LIKE_COUNT = "like_count";
    public static final String NOTICE_CARE_COUNT = "care_count";
    public static final String NOTICE_HAS_LIKE = "has_like";
    public static final String NOTICE_HAS_COMMENT = "has_comment";
    public static final String NOTICE_EXTRA_ATTR = "extra_attr";
    public static final String NOTICE_TYPE = "type";
    public static final String NOTICE_COLLECT_ID = "collect_id";
    public static final String NOTICE_SUBJECT = "subject";
    public static final String NOTICE_URL = "url";
    public static final String NOTICE_DATATYPE = "data_type";

    public static final String T_HOMEWORK_WEIBO = "t_homework_weibo";
    public static final String HOMEWORK_WEIBO_ID = "weibo_id";
    public static final String HOMEWORK_WEIBO_JSON = "weibo_json";
    public static final String HOMEWORK_COMMENT_COUNT = "comment_count";
    public static final String HOMEWORK_TRANSPOND_COUNT = "transpond_count";
    public static final String HOMEWORK_LIKE_COUNT = "like_count";
    public static final String HOMEWORK_CARE_COUNT = "care_count";
    public static final String HOMEWORK_HAS_LIKE = "has_like";
    public static final String HOMEWORK_HAS_COMMENT = "has_comment";
    public static final String HOMEWORK_EXTRA_ATTR = "extra_attr";
    public static final String HOMEWORK_TYPE = "type";
    public static final String HOMEWORK_COLLECT_ID = "collect_id";
    public static final String HOMEWORK_SUBJECT = "subject";
    public static final String HOMEWORK_URL = "url";
    public static final String HOMEWORK_DATATYPE = "data_type";

    public static final String T_ACTIVITY_WEIBO = "t_activity_weibo";
    public static final String ACTIVITY_WEIBO_ID = "weibo_id";
    public static final String ACTIVITY_WEIBO_JSON = "weibo_json";
    public static final String ACTIVITY_COMMENT_COUNT = "comment_count";
    public static final String ACTIVITY_TRANSPOND_COUNT = "transpond_count";
    public static final String ACTIVITY_LIKE_COUNT = "like_count";
    public static final String ACTIVITY_CARE_COUNT = "care_count";
    public static final String ACTIVITY_HAS_LIKE = "has_like";
    public static final String ACTIVITY_HAS_COMMENT = "has_comment";
    public static final String ACTIVITY_EXTRA_ATTR = "extra_attr";
    public static final String ACTIVITY_TYPE = "type";
    public static final String ACTIVITY_COLLECT_ID = "collect_id";
    public static final String ACTIVITY_SUBJECT = "subject";
    public static final String ACTIVITY_URL = "url";
    public static final String ACTIVITY_DATATYPE = "data_type";

    public static final String LIKE_COUNT = "like_count";
    public static final String HAS_LIKE = "has_like";

    public static final String EXTRA_ATTR = "extra_attr";
    public static final String TYPE = "type";

    public static final String T_USER = "t_user";
    public static final String USER_NAME = "user_name";
    public static final String EMAIL = "email";
    public static final String MOBILE = "mobile";
    public static final String SEX = "sex";
    public static final String FACE = "face";
    public static final String USER_NAME_PY = "user_name_py";
    public static final String ACCOUNT_CODE = "accountcode";
    public static final String USER_CODE = "usercode";
    public static final String USER_TYPE = "usertype";
    public static final String USER_SHOWPHONE = "show_phone";

    public static final String PROVINCE = "province";
    public static final String CITY = "city";
    public static final String LOCATION = "location";
    public static final String FANS_COUNT = "followers_count";
    public static final String GROWUP_ISONOFF = "growup_isonoff";
    public static final String FOLLOWED_COUNT = "followed_count";
    public static final String BIRTHDAY = "birthday";
    public static final String SIGNATURE = "signature";
    public static final String USER_JSON = "user_json";

    public static final String T_FOLLOWED_USER = "t_followed_user";
    public static final String DEPT_NAME = "dept_name";
    public static final String DEPT_ID = "dept_id";

    public static final String T_EMPLOYEE = "t_employee";

    public static final String T_DEPT = "t_dept";
    public static final String PARENT_ID = "parent_id";

    public static final String T_GROUP_MEMBER = "t_group_member";
    public static final String GROUP_ID = "group_id";

    /**
     * updateAreaName writes this table's name and its id and pid columns out literally, so these
     * values and that SQL must change together.
     */
    public static final String T_AREA = "area";
    public static final String AREA_ID = "id";
    public static final String AREA_NAME = "name";
    public static final String AREA_PARENT_ID = "pid";

    public static final String PASSWORD = "password";

    public static final String T_PL = "t_pl";
    public static final String PL_GROUP_ID = "pl_group_id";
    public static final String PL_ID = "pl_id";
    public static final String PL_JSON = "pl_json";
    public static final String PL_READ = "pl_read";
    public static final String PL_TEMP_JSON = "pl_temp_json";
    public static final String PL_SEND_STATUS = "pl_send_status";

    public static final String T_PL_GROUP = "t_pl_group";
    public static final String PL_GROUP_TYPE = "pl_group_type";
    public static final String PL_GROUP_MEMBERS = "pl_group_members";
    public static final String PL_GROUP_JSON = "pl_group_json";
    public static final String PL_UNREAD_COUNT = "pl_unread_count";
    public static final String MTIME = "mtime";
    public static final String PL_CACHE_ID = "pl_cache_id";
    public static final String PL_GROUP_CACHE_ID = "pl_group_cache_id";

    /**
     * MY_ID is the last column of most tables created here; t_user, t_group_member, area and
     * t_base_message do not have it.
     */
    public static final String MY_ID = "my_id";

    public static final String T_BASE_MESSAGE = "t_base_message";
    public static final String MESSAGE_TOPIC = "topic";
    public static final String MESSAGE_LEVEL = "level";
    public static final String MESSAGE_CONTENT = "content";
    public static final String MESSAGE_CTIME = "ctime";
    public static final String MESSAGE_UNREAD_COUNT = "unread_count";
    /**
     * MESSAGE_ID and MESSAGE_UID hold the plain id and uid names; createBaseMessageTable uses FACE
     * and TYPE, which hold the same strings as MESSAGE_FACE and MESSAGE_TYPE.
     */
    public static final String MESSAGE_ID = "id";
    public static final String MESSAGE_UID = "uid";
    public static final String MESSAGE_FACE = "face";
    public static final String MESSAGE_TYPE = "type";

    public static final String MESSAGE_JSON = "message_json";

    /**
     * Private, so getInstance is the only way to build one; keeps the context for asset and
     * resource access.
     */
    private SqlHelper(Context context, String name, CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * Creates the helper on the first call only; later calls return that helper and ignore their
     * arguments, so the name, factory and version passed first stay in force. synchronized keeps
     * two threads from each building a helper.
     */
    public static synchronized SqlHelper getInstance(Context context, String name, CursorFactory factory, int version) {
        if (null == instance) {
            instance = new SqlHelper(context, name, factory, version);
        }

        return instance;
    }

    /**
     * Returns null until the four-argument overload has run once.
     */
    public static synchronized SqlHelper getInstance() {
        return instance;
    }

    /**
     * Closes the helper's database but keeps the helper, so getInstance still returns it
     * afterwards; does nothing when no helper was made.
     */
    public static synchronized void closeDb() {
        if (instance != null) {
            instance.close();
        }
    }

    /**
     * Runs when the database has no schema yet. Every create call comes before initArea, which
     * inserts into the area table; createBaseMessageTable also seeds its default rows, so a fresh
     * database starts with three message rows.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建表
        createDeptTable(db);
        createEmployeeTable(db);
        createFollowedUserTable(db);
        createGroupUserTable(db);
        createHomeWeiboTable(db);
        createPLGroupTable(db);
        createPLTable(db);
        createUserTable(db);
        createAreaTable(db);
        createInformationWeiboTable(db);
        createNoticeWeiboTable(db);
        createHomeworkWeiboTable(db);
        createActivityWeiboTable(db);
        createBaseMessageTable(db);
        initArea(db);

    }

    /**
     * The area table has no key; its rows come from the asset SQL files, and only updateAreaName
     * changes them afterwards.
     */
    private void createAreaTable(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + T_AREA + " ( " + AREA_ID + " integer, " + AREA_PARENT_ID + " integer, " + AREA_NAME + " varchar)");
    }

    /**
     * Loads area0.sql through area6.sql in order, each through its own insertAreaTable call. A
     * missing or unreadable file raises IOException and ends the loop there, e.g. if area3.sql is
     * absent only area0 to area2 are loaded, and those stay loaded. The elapsed milliseconds are
     * logged at error level.
     */
    private void initArea(SQLiteDatabase db) {
        long start = System.currentTimeMillis();
        for (int i = 0; i < 7; i++) {
            try {
                String filename = "area" + i + ".sql";
                String sql = readAreaSql(filename);
                insertAreaTable(db, sql);
            } catch (IOException e) {
                break;
            }
        }

        long end = System.currentTimeMillis();
        App.Logger.e("insert duration", (end - start) + "");
    }

    /**
     * Same load as initArea over area1.sql to area7.sql instead; a missing file likewise stops the
     * loop at that index.
     */
    protected void initAreaTable(SQLiteDatabase db) {
        long start = System.currentTimeMillis();
        for (int i = 1; i < 8; i++) {
            try {
                String filename = "area" + i + ".sql";
                String sql = readAreaSql(filename);
                insertAreaTable(db, sql);
            } catch (IOException e) {
                break;
            }
        }
        long end = System.currentTimeMillis();
        App.Logger.e("insert area sql file duration", (end - start) + "");
    }

    /**
     * Runs the whole text of one file through a single execSQL call. The statement commits only
     * because setTransactionSuccessful comes before endTransaction; without it endTransaction
     * rolls it back. Called from onCreate or onUpgrade, which SQLiteOpenHelper already runs inside
     * a transaction, this begins a nested one.
     */
    private void insertAreaTable(SQLiteDatabase db, String sql) {
        App.Logger.e("db is open", db.isOpen() + "");
        db.beginTransaction();
        db.execSQL(sql);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Reads the whole asset into memory in 4096-byte chunks and decodes it with the platform
     * default charset. The finally block closes the stream after success or a read error; an
     * IOException from open goes to the caller's loop, which treats it as the end of the files.
     */
    private String readAreaSql(String filename) throws IOException {
        InputStream is = context.getAssets().open(filename,
                AssetManager.ACCESS_UNKNOWN);
        try {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;

            // read returns -1 at the end of the stream, which ends the loop.
            while ((length = is.read(buffer)) > 0) {
                result.write(buffer, 0, length);
            }

            return new String(result.toByteArray());
        } finally {
            is.close();
        }
    }


    /**
     * user_name is the only not-null column, so an insert without it fails. Databases upgraded by
     * ALTER TABLE have usercode, accountcode and growup_isonoff appended at the end rather than in
     * this order, so columns must be read by name.
     */
    private void createUserTable(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + T_USER + " ( " + USER_ID + " integer,"
                + USER_CODE + " varchar ,"
                + ACCOUNT_CODE + " varchar ,"
                + USER_NAME + " varchar not null," + PASSWORD + " varchar," + PROVINCE + " integer,"
                + CITY + " integer," + LOCATION + " varchar," + FACE + " varchar," + MOBILE
                + " varchar," + SEX + " varchar," + FANS_COUNT + " integer ,"  + GROWUP_ISONOFF + " integer ," + FOLLOWED_COUNT + " integer ,"
                + BIRTHDAY + " integer ," + SIGNATURE + " text ," + ORG_ID
                + " integer," + CATE_ID + " integer,"+ USER_JSON +" text)");
    }

    /**
     * Drops a table named User, which differs from T_USER; it and the other private drop helpers
     * with literal names are called only from the version 7 step of onUpgrade.
     */
    private void dropUserTable(SQLiteDatabase db) {
        db.execSQL("drop table if exists User");
    }

    private void createFollowedUserTable(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + T_FOLLOWED_USER + " (" + USER_ID + " integer,"
                + USER_NAME + " text," + EMAIL + " text," + MOBILE + " text,"
                + SEX + " integer," + FACE + " text," + USER_NAME_PY + " text,"
                + DEPT_NAME + " text," + DEPT_ID + " integer,"+ ORG_ID + " integer,"+ MY_ID + " integer)");
    }

    private void dropFollowedUserTable(SQLiteDatabase db) {
        db.execSQL("drop table if exists followed_user");
    }

    /**
     * Fresh databases get show_phone here; older ones get it from updateEmployeeTable in the
     * version 8 step.
     */
    private void createEmployeeTable(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + T_EMPLOYEE + " (" + USER_ID + " integer,"
                + USER_NAME + " text," + EMAIL + " text," + MOBILE + " text,"
                + SEX + " integer," + USER_TYPE+" varchar," + FACE + " text," + USER_NAME_PY + " text,"
                + DEPT_NAME + " text," + DEPT_ID + " integer,"+ ORG_ID + " integer,"+  MY_ID + " integer," + EXTRA_ATTR + " text,"+ USER_SHOWPHONE+" integer)");
    }
    /**
     * ADD COLUMN fails when the column already exists, so onUpgrade must call this at most once
     * per database.
     */
    private void updateEmployeeTable(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE  " + SqlHelper.T_EMPLOYEE + "  ADD COLUMN "+USER_SHOWPHONE+" integer");

    }

    /**
     * Adds growup_isonoff to t_user; run by the version 10 step.
     */
    private void  updateUserTable(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE  " + SqlHelper.T_USER + "  ADD COLUMN "+GROWUP_ISONOFF+" integer");
    }
    /**
     * Run by the version 13 step; both columns are already in createUserTable, so a database built
     * by onCreate never needs it.
     */
    private void  updateUserTableForCode(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE  " + SqlHelper.T_USER + "  ADD COLUMN "+USER_CODE+" varchar");
        db.execSQL("ALTER TABLE  " + SqlHelper.T_USER + "  ADD COLUMN "+ACCOUNT_CODE+" varchar");
    }

    /**
     * Adds collect_id, subject, url and data_type to each of the four weibo tables made in the
     * version 9 step; run by the version 11 step. Each ALTER fails on a column that already
     * exists.
     */
    private void  updateClassesTable(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE  " + SqlHelper.T_INFORMATION_WEIBO + "  ADD COLUMN " + INFORMATION_COLLECT_ID + " integer");
        db.execSQL("ALTER TABLE  " + SqlHelper.T_INFORMATION_WEIBO + "  ADD COLUMN " + INFORMATION_SUBJECT + " text");
        db.execSQL("ALTER TABLE  " + SqlHelper.T_INFORMATION_WEIBO + "  ADD COLUMN " + INFORMATION_URL + " text");
        db.execSQL("ALTER TABLE  " + SqlHelper.T_INFORMATION_WEIBO + "  ADD COLUMN " + INFORMATION_DATATYPE + " integer");
        db.execSQL("ALTER TABLE  " + SqlHelper.T_NOTICE_WEIBO + "  ADD COLUMN " + NOTICE_COLLECT_ID + " integer");
        db.execSQL("ALTER TABLE  " + SqlHelper.T_NOTICE_WEIBO + "  ADD COLUMN " + NOTICE_SUBJECT + " text");
        db.execSQL("ALTER TABLE  " + SqlHelper.T_NOTICE_WEIBO + "  ADD COLUMN " + NOTICE_URL + " text");
        db.execSQL("ALTER TABLE  " + SqlHelper.T_NOTICE_WEIBO + "  ADD COLUMN " + NOTICE_DATATYPE + " integer");
        db.execSQL("ALTER TABLE  " + SqlHelper.T_ACTIVITY_WEIBO + "  ADD COLUMN " + ACTIVITY_COLLECT_ID + " integer");
        db.execSQL("ALTER TABLE  " + SqlHelper.T_ACTIVITY_WEIBO + "  ADD COLUMN " + ACTIVITY_SUBJECT + " text");
        db.execSQL("ALTER TABLE  " + SqlHelper.T_ACTIVITY_WEIBO + "  ADD COLUMN " + ACTIVITY_URL + " text");
        db.execSQL("ALTER TABLE  " + SqlHelper.T_ACTIVITY_WEIBO + "  ADD COLUMN " + ACTIVITY_DATATYPE + " integer");
        db.execSQL("ALTER TABLE  " + SqlHelper.T_HOMEWORK_WEIBO + "  ADD COLUMN " + HOMEWORK_COLLECT_ID + " integer");
        db.execSQL("ALTER TABLE  " + SqlHelper.T_HOMEWORK_WEIBO + "  ADD COLUMN " + HOMEWORK_SUBJECT + " text");
        db.execSQL("ALTER TABLE  " + SqlHelper.T_HOMEWORK_WEIBO + "  ADD COLUMN " + HOMEWORK_URL + " text");
        db.execSQL("ALTER TABLE  " + SqlHelper.T_HOMEWORK_WEIBO + "  ADD COLUMN " + HOMEWORK_DATATYPE + " integer");
    }
    /**
     * Adds has_comment to the same four tables; run by the version 12 step, which the fall-through
     * reaches before the version 11 step.
     */
    private void  updateClassesTables(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE  " + SqlHelper.T_INFORMATION_WEIBO + "  ADD COLUMN " + INFORMATION_HAS_COMMENT + " integer");
        db.execSQL("ALTER TABLE  " + SqlHelper.T_NOTICE_WEIBO + "  ADD COLUMN " + NOTICE_HAS_COMMENT + " integer");
        db.execSQL("ALTER TABLE  " + SqlHelper.T_ACTIVITY_WEIBO + "  ADD COLUMN " + ACTIVITY_HAS_COMMENT + " integer");
        db.execSQL("ALTER TABLE  " + SqlHelper.T_HOMEWORK_WEIBO + "  ADD COLUMN " + HOMEWORK_HAS_COMMENT + " integer");
    }
    /**
     * Drops user_emp, a different name from T_EMPLOYEE.
     */
    private void dropEmployeeTable(SQLiteDatabase db) {
        db.execSQL("drop table if exists user_emp");
    }

    private void createDeptTable(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + T_DEPT + " (" + DEPT_ID + " integer,"
                + DEPT_NAME + " text,"+ PARENT_ID + " integer,"+ ORG_ID + " integer,"+  MY_ID + " integer)");
    }

    /**
     * Drops user_dept, a different name from T_DEPT.
     */
    private void dropDeptTable(SQLiteDatabase db) {
        db.execSQL("drop table if exists user_dept");
    }

    private void createGroupUserTable(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + T_GROUP_MEMBER
                + " ( " + USER_ID + " integer," + USER_NAME + " varchar not null," + USER_NAME_PY
                + " text," + FACE + " varchar," + EMAIL + " text,"
                + MOBILE + " varchar," + SEX + " varchar," + GROUP_ID + " integer)");
    }

    /**
     * Drops GROUP_USER_TABLE, a different name from T_GROUP_MEMBER.
     */
    private void dropGroupUserTable(SQLiteDatabase db) {
        db.execSQL("drop table if exists GROUP_USER_TABLE");
    }

    // ////////////////////////// Home Weibo Table ////////////////////////////
    private void createHomeWeiboTable(SQLiteDatabase db) {
        // No column here or in the other weibo tables is a key or unique, so inserting the same
        // weibo_id twice keeps both rows.
        db.execSQL("create table if not exists " + T_HOME_WEIBO + " (" + WEIBO_ID
                + " integer," + USER_ID + " integer," + ORG_ID + " integer," + CATE_ID + " integer,"
                + COMMENT_COUNT + " integer," + TRANSPOND_COUNT + " integer,"
                + LIKE_COUNT + " integer," + HAS_LIKE + " integer,"
                + WEIBO_JSON + " text,"+ MY_ID + " integer)");
    }

    private void dropHomeWeiboTable(SQLiteDatabase db) {
        db.execSQL("drop table if exists " + T_HOME_WEIBO);
    }

    // ////////////////////////// Information Weibo Table ////////////////////////////
    private void createInformationWeiboTable(SQLiteDatabase db) {
        // Databases upgraded from version 9 or later received has_comment, collect_id, subject,
        // url and data_type through ALTER TABLE, which appends them, so column positions differ
        // from this statement and reads must go by name.
        db.execSQL("create table if not exists " + T_INFORMATION_WEIBO + " (" + WEIBO_ID
                + " integer," + USER_ID + " integer," + ORG_ID + " integer," + CATE_ID + " integer,"
                + COMMENT_COUNT + " integer," + TRANSPOND_COUNT + " integer,"
                + LIKE_COUNT + " integer," + HAS_LIKE + " integer,"
                + INFORMATION_HAS_COMMENT + " integer,"+ WEIBO_JSON + " text,"+ INFORMATION_COLLECT_ID + " integer,"+ INFORMATION_SUBJECT + " text,"+ INFORMATION_URL + " text,"+ INFORMATION_DATATYPE + " integer,"+ MY_ID + " integer)");
    }

    private void dropInformationWeiboTable(SQLiteDatabase db) {
        db.execSQL("drop table if exists " + T_INFORMATION_WEIBO);
    }

    // ////////////////////////// Notice Weibo Table ////////////////////////////
    private void createNoticeWeiboTable(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + T_NOTICE_WEIBO + " (" + WEIBO_ID
                + " integer," + USER_ID + " integer," + ORG_ID + " integer," + CATE_ID + " integer,"
                + COMMENT_COUNT + " integer," + TRANSPOND_COUNT + " integer,"
                + LIKE_COUNT + " integer," + HAS_LIKE + " integer,"
                + WEIBO_JSON + " text,"+ NOTICE_COLLECT_ID + " integer,"+ NOTICE_SUBJECT + " text,"+ NOTICE_URL + " text,"+ NOTICE_DATATYPE + " integer," + NOTICE_HAS_COMMENT + " integer,"+ MY_ID + " integer)");
    }

    private void dropNoticeWeiboTable(SQLiteDatabase db) {
        db.execSQL("drop table if exists " + T_NOTICE_WEIBO);
    }

    // ////////////////////////// Homework Weibo Table ////////////////////////////
    private void createHomeworkWeiboTable(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + T_HOMEWORK_WEIBO + " (" + WEIBO_ID
                + " integer," + USER_ID + " integer," + ORG_ID + " integer," + CATE_ID + " integer,"
                + COMMENT_COUNT + " integer," + TRANSPOND_COUNT + " integer,"
                + LIKE_COUNT + " integer," + HAS_LIKE + " integer,"
                + WEIBO_JSON + " text,"+ HOMEWORK_COLLECT_ID + " integer," + HOMEWORK_SUBJECT + " text," + HOMEWORK_HAS_COMMENT + " integer,"+ HOMEWORK_URL + " text,"+ HOMEWORK_DATATYPE + " integer,"+ MY_ID + " integer)");
    }

    private void dropHomeworkWeiboTable(SQLiteDatabase db) {
        db.execSQL("drop table if exists " + T_HOMEWORK_WEIBO);
    }

    // ////////////////////////// Activity Weibo Table ////////////////////////////
    private void createActivityWeiboTable(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + T_ACTIVITY_WEIBO + " (" + WEIBO_ID
                + " integer," + USER_ID + " integer," + ORG_ID + " integer," + CATE_ID + " integer,"
                + COMMENT_COUNT + " integer," + TRANSPOND_COUNT + " integer,"
                + LIKE_COUNT + " integer," + HAS_LIKE + " integer,"
                + WEIBO_JSON + " text,"+ ACTIVITY_COLLECT_ID + " integer,"+ ACTIVITY_SUBJECT + " text,"+ ACTIVITY_URL + " text,"+ ACTIVITY_DATATYPE + " integer," + ACTIVITY_HAS_COMMENT + " integer,"+ MY_ID + " integer)");
    }

    private void dropActivityWeiboTable(SQLiteDatabase db) {
        db.execSQL("drop table if exists " + T_ACTIVITY_WEIBO);
    }

    // ////////////////////////// PL Group Table ////////////////////////////
    private void createPLGroupTable(SQLiteDatabase db) {
        // mtime and pl_unread_count have no default, so they stay null until written.
        db.execSQL("create table if not exists " + T_PL_GROUP + " (" + PL_GROUP_ID
                + " integer," + PL_GROUP_CACHE_ID + " integer," + PL_GROUP_TYPE + " integer,"
                + PL_GROUP_MEMBERS + " text,"+ ORG_ID + " integer,"+ MTIME + " integer,"+ PL_UNREAD_COUNT + " integer,"
                + PL_GROUP_JSON + " text,"+ MY_ID + " integer)");
    }

    private void dropPLGroupTable(SQLiteDatabase db) {
        db.execSQL("drop table if exists " + T_PL_GROUP);
    }

    // ////////////////////////// PL Table ////////////////////////////
    private void createPLTable(SQLiteDatabase db) {
        // pl_cache_id, pl_read and pl_send_status take 0 when an insert leaves them out; the other
        // columns take null.
        db.execSQL("create table if not exists " + T_PL + " (" + PL_GROUP_ID + " integer,"
                + PL_ID + " integer," + PL_CACHE_ID + " integer DEFAULT 0,"
                + PL_JSON + " text,"+ PL_TEMP_JSON + " text,"
                + PL_READ + " integer DEFAULT 0,"+ PL_SEND_STATUS + " integer DEFAULT 0,"
                + MTIME + " integer,"+ MY_ID + " integer)");
    }

    private void dropPLTable(SQLiteDatabase db) {
        db.execSQL("drop table if exists " + T_PL);
    }

    // ////////////////////////// Serving Table ////////////////////////////
    private void dropServingTable(SQLiteDatabase db) {
        db.execSQL("drop table if exists SERVING");
    }

    // ////////////////////////// Group Table ////////////////////////////
    private void dropGroupTable(SQLiteDatabase db) {
        db.execSQL("drop table if exists GROUP_TABLE");
    }

    private void createBaseMessageTable(SQLiteDatabase db) {
        // 'if not exists' skips only the create: addDefaultData still runs, so calling this when
        // the table is already present adds three more default rows.
        db.execSQL("create table if not exists "+ T_BASE_MESSAGE + "(" + MESSAGE_ID + " integer," + MESSAGE_UID + " integer," + ORG_ID + " integer," +MESSAGE_TOPIC + " text, " + FACE + " text, " + MESSAGE_CONTENT + " text," +
                MESSAGE_CTIME + " integer," + SqlHelper.TYPE + " integer," + MESSAGE_UNREAD_COUNT + " integer,"+ MESSAGE_JSON +" text,"+ MESSAGE_LEVEL +" integer)");
        addDefaultData(db);
    }

    /**
     * Removes rows whose type is 4, 5 or 6, binding each type as a string argument. The level
     * column must be added before addDefaultData, since its insert names that column and would
     * fail without it.
     */
    private void addColumnBaseMessage(SQLiteDatabase db){
        db.delete(SqlHelper.T_BASE_MESSAGE, SqlHelper.TYPE + "=?", new String[]{"4"});
        db.delete(SqlHelper.T_BASE_MESSAGE, SqlHelper.TYPE + "=?", new String[]{"5"});
        db.delete(SqlHelper.T_BASE_MESSAGE, SqlHelper.TYPE + "=?", new String[]{"6"});
        db.execSQL("ALTER TABLE t_base_message ADD COLUMN "+ MESSAGE_LEVEL +" integer");
        addDefaultData(db);
    }

    /**
     * Inserts one row each with topic text from the tab_schoolnews, notification and activity
     * string resources, the matching BaseMessage type and level, an unread count of 0 and the
     * no_new_message text as content. Values are bound as arguments, so the resource text needs no
     * quoting; id, uid, org_id and the other columns stay null.
     */
    private void addDefaultData(SQLiteDatabase db) {
        db.execSQL("insert into " + T_BASE_MESSAGE + "(" + MESSAGE_TOPIC + "," + SqlHelper.TYPE + "," + MESSAGE_UNREAD_COUNT + "," + MESSAGE_LEVEL + "," + MESSAGE_CONTENT + ") values (?,?,?,?,?)",
                new Object[]{context.getString(R.string.tab_schoolnews), BaseMessage.Type.SCHOOLMSG, 0, BaseMessage.Level.SCHOOLMSG_LEVEL, context.getString(R.string.no_new_message)});
        db.execSQL("insert into " + T_BASE_MESSAGE + "(" + MESSAGE_TOPIC + "," + SqlHelper.TYPE + "," + MESSAGE_UNREAD_COUNT + "," + MESSAGE_LEVEL + "," + MESSAGE_CONTENT + ") values (?,?,?,?,?)",
                new Object[]{context.getString(R.string.notification), BaseMessage.Type.NOTICE, 0, BaseMessage.Level.NOTICE_LEVEL, context.getString(R.string.no_new_message)});
        db.execSQL("insert into " + T_BASE_MESSAGE + "(" + MESSAGE_TOPIC + "," + SqlHelper.TYPE + "," + MESSAGE_UNREAD_COUNT + "," + MESSAGE_LEVEL + "," + MESSAGE_CONTENT + ") values (?,?,?,?,?)",
                new Object[]{context.getString(R.string.activity), BaseMessage.Type.ACTIVITY, 0, BaseMessage.Level.ACTIVITY_LEVEL, context.getString(R.string.no_new_message)});
    }

    /**
     * Renames two rows matched by both id and pid. The resource text is placed between single
     * quotes in the SQL, so it must not itself contain a single quote.
     */
    private void updateAreaName(SQLiteDatabase db){
        db.execSQL("update area set name = '"+context.getString(R.string.area_name_xinchengqu)+"' where id =3129 and pid =3126");
        db.execSQL("update area set name = '"+context.getString(R.string.area_name_toutunhequ)+"' where id =3131 and pid =3126");
    }

    /**
     * Each case applies the change that reached that version; a case breaks once the step just
     * above oldVersion is done. E.g. 16 to 18: updateAreaName, then addColumnBaseMessage because
     * oldVersion is 16, then break. 13 to 18: updateAreaName, createBaseMessageTable, the area
     * reload in case 15 and again in case 14, then break. A newVersion with no case label changes
     * nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Starts at the step for newVersion and falls through to older steps until oldVersion is reached
        switch (newVersion) {
            case 18:
                updateAreaName(db);
                if (oldVersion == 17) {
                    break;
                }
            case 17:
                // Below 16 the table is created by the step for 16, already with the level column.
                if (oldVersion >= 16) {
                    addColumnBaseMessage(db);
                }
                if (oldVersion == 16) {
                    break;
                }
            case 16:
                createBaseMessageTable(db);
                if (oldVersion == 15) {
                    break;
                }
            case 15:
                // Clears the area rows first because the table has no key and initArea would
                // otherwise add every row a second time.
                db.execSQL("delete from "+ T_AREA);
                initArea(db);
                if (oldVersion == 14) {
                    break;
                }
            case 14:
                // Same clear and reload as case 15; an upgrade that passes through both runs it
                // twice.
                db.execSQL("delete from "+ T_AREA);
                initArea(db);
                if (oldVersion == 13) {
                    break;
                }
            case 13:
                // Below 7 the version 7 step, reached later in this fall-through, creates t_user
                // through createUserTable, which already has both columns.
                if (oldVersion >= 7) {
                    updateUserTableForCode(db);
                }
                if (oldVersion == 12) {
                    break;
                }
            case 12:
                // Below 9 the version 9 step, reached later, creates the four weibo tables with
                // has_comment already included.
                if (oldVersion >= 9) {
                    updateClassesTables(db);
                }
                if (oldVersion == 11) {
                    break;
                }
            case 11:
                // Below 9 the version 9 step creates these tables with the four columns already in
                // them.
                if (oldVersion >= 9) {
                    updateClassesTable(db);
                }
                if (oldVersion == 10) {
                    break;
                }
            case 10:
                // Below 7 the version 7 step creates t_user with growup_isonoff already included.
                if (oldVersion >= 7) {
                    updateUserTable(db);
                }
                if (oldVersion == 9) {
                    break;
                }
            case 9:
                // Creates the four weibo tables with their full current column set; 'if not
                // exists' leaves any table already present unchanged.
                createInformationWeiboTable(db);
                createNoticeWeiboTable(db);
                createHomeworkWeiboTable(db);
                createActivityWeiboTable(db);
                if (oldVersion == 8) {
                    break;
                }
            case 8:
                // Below 7 the version 7 step, reached next, creates t_employee with show_phone
                // already included.
                if (oldVersion >= 7) {
                    updateEmployeeTable(db);
                }
                // Starts the contacts fetch on every upgrade that reaches this step, that is any
                // oldVersion of 7 or below with a labelled newVersion of 8 or above.
                retrieveFollowedUsers();
                if (oldVersion == 7) {
                    break;
                }
            case 7:
                // Drops tables under older names such as User and user_emp and under current names
                // such as t_home_weibo, t_pl_group and t_pl, then creates the current user, home
                // weibo, group member, followed user, dept, employee and PL tables. Since create
                // uses 'if not exists', a current-named table that was not dropped keeps its
                // columns.
                dropUserTable(db);
                dropFollowedUserTable(db);
                dropEmployeeTable(db);
                dropDeptTable(db);
                dropGroupUserTable(db);
                dropHomeWeiboTable(db);
                dropServingTable(db);
                dropGroupTable(db);
                dropPLGroupTable(db);
                dropPLTable(db);

                createUserTable(db);
                createHomeWeiboTable(db);
                createGroupUserTable(db);
                createFollowedUserTable(db);
                createDeptTable(db);
                createEmployeeTable(db);
                createPLGroupTable(db);
                createPLTable(db);
                // No case exists for 4, 5 or 6, so those versions continue into the steps for 3
                // and 2, which only create tables that are missing.
                if (oldVersion == 3) {
                    break;
                }
            case 3:
                createGroupUserTable(db);
                if (oldVersion == 2) {
                    break;
                }
            case 2:
                createFollowedUserTable(db);
                // Every path ends here at the latest; for oldVersion 1 both case 3 and case 2 run.
                break;
        }
    }
    /**
     * Builds a task whose doExecute reads the current user's id and default org id from App,
     * fetches that org's contact tree with WeiboBiz.retrieveContacts and stores it through
     * ContactSqlHelper.updateContactsCache under that uid and org. onExecuteSucceeded is empty, so
     * the cache write is the task's only lasting effect.
     */
    private void retrieveFollowedUsers(){
        updateContactsTask = new BizDataAsyncTask<List<OrgStructNode>>() {
            @Override
            protected void onPreExecute(){
                super.onPreExecute();
            }
            @Override
            protected List<OrgStructNode> doExecute() throws ZYException,
                BizFailure {
                int uid = App.getCurrentUser().getId();
                int orgId = App.getCurrentUser().getDefaultOrgId();
                ContactSqlHelper contactSqlHelper = ContactSqlHelper.getInstance(App.getAppContext());
                List<OrgStructNode> contacts = WeiboBiz.retrieveContacts(orgId);
                contactSqlHelper.updateContactsCache(contacts, uid, orgId);
                return contacts;
            }
            @Override
            protected void onExecuteSucceeded(List<OrgStructNode> contacts) {

            }
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
            }
        };
        // Starts the task; onUpgrade continues without reading its result.
        updateContactsTask.execute();
    }
}
