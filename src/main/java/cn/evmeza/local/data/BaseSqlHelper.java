/*
 * Base for the table helpers. Each one gets the shared SqlHelper for a single database name and
 * version, and opens the writable database lazily through openDb, which also reopens it once it
 * has been closed.
 */
package cn.evmeza.local.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 各表操作类的基类：共用一个 SqlHelper（数据库 evmeza.db，版本 18），db 由子类按需打开。
 */
public abstract class BaseSqlHelper {

	public static final String DB_NAME = "evmeza.db";
	public static final int DB_VERSION = 18;

	protected SQLiteDatabase db;
	protected SqlHelper dbHelper;

	public BaseSqlHelper(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		dbHelper = SqlHelper.getInstance(appContext, DB_NAME, null, DB_VERSION);
	}

	/**
	 * 打开（或重新打开，SqlHelper.closeDb 之后）可写数据库
	 */
	protected SQLiteDatabase openDb() {
		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		return db;
	}
}
