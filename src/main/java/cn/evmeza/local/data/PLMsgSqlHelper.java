/*
 * Stores private messages in t_pl per current user. insertOrUpdatePersonlLetter looks up a message
 * by group, key and user, then either updates it or inserts it as unread.
 */
package cn.evmeza.local.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.evmeza.App;
import cn.evmeza.model.PersonalLetter;
import cn.evmeza.model.User;

/**
 * 私信缓存（t_pl），按当前用户（my_id）区分。
 */
public class PLMsgSqlHelper extends BaseSqlHelper {

	private static PLMsgSqlHelper instance;

	private PLMsgSqlHelper(Context context) {
		super(context);
	}

	public synchronized static PLMsgSqlHelper getInstance(Context context) {
		if (instance == null) {
			instance = new PLMsgSqlHelper(context);
		}
		return instance;
	}

	/**
	 * 保存一条私信：已有同一条（服务器 id，没有 id 时按缓存 id）则更新，否则插入为未读
	 */
	public synchronized void insertOrUpdatePersonlLetter(PersonalLetter pl) {
		User user = App.getCurrentUser();
		if (user == null || pl == null) {
			return;
		}
		SQLiteDatabase database = openDb();
		// Once a server id is assigned it is the key; before that the cache id is used. Example:
		// id 0 with cache id 7 matches rows whose cache-id column is 7.
		String keyColumn = pl.getId() != 0 ? SqlHelper.PL_ID : SqlHelper.PL_CACHE_ID;
		int key = pl.getId() != 0 ? pl.getId() : pl.getCacheId();
		String where = SqlHelper.PL_GROUP_ID + "=? and " + keyColumn + "=? and " + SqlHelper.MY_ID + "=?";
		String[] args = new String[] { String.valueOf(pl.getListId()), String.valueOf(key), String.valueOf(user.getId()) };

		ContentValues map = new ContentValues();
		map.put(SqlHelper.PL_GROUP_ID, pl.getListId());
		map.put(SqlHelper.PL_ID, pl.getId());
		map.put(SqlHelper.PL_CACHE_ID, pl.getCacheId());
		map.put(SqlHelper.PL_JSON, pl.toJsonString());
		map.put(SqlHelper.MTIME, pl.getMtime());
		map.put(SqlHelper.MY_ID, user.getId());

		boolean exists;
		// A separate query chooses between update and insert so that only new rows get PL_READ 0.
		// An update leaves the stored read flag as it is.
		Cursor cursor = database.query(SqlHelper.T_PL, new String[] { SqlHelper.PL_GROUP_ID }, where, args, null, null, null, "1");
		try {
			exists = cursor.moveToFirst();
		} finally {
			cursor.close();
		}
		if (exists) {
			database.update(SqlHelper.T_PL, map, where, args);
		} else {
			map.put(SqlHelper.PL_READ, 0);
			database.insert(SqlHelper.T_PL, null, map);
		}
	}
}
