/*
 * Stores private-message groups in t_pl_group, one row per group and current user. Each row holds
 * the group as JSON plus separate columns for id, members, org, mtime and unread count. Every
 * method reads the current user from App and, when there is none, does nothing or returns an empty
 * list or null. Reads rebuild PLMessage from the JSON and then overwrite its unread count with the
 * column value, so resetUnreadCount takes effect without rewriting the JSON.
 */
package cn.evmeza.local.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.evmeza.App;
import cn.evmeza.model.PLMessage;
import cn.evmeza.model.User;
import cn.evmeza.service.PlMsgMemCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私信组缓存（t_pl_group），按当前用户（my_id）区分。
 */
public class PLMsgGroupSqlHelper extends BaseSqlHelper {

	private static PLMsgGroupSqlHelper instance;

	private PLMsgGroupSqlHelper(Context context) {
		super(context);
	}

	public synchronized static PLMsgGroupSqlHelper getInstance(Context context) {
		if (instance == null) {
			instance = new PLMsgGroupSqlHelper(context);
		}
		return instance;
	}

	/**
	 * 本地已有的全部私信组 id（推送服务据此判断私信组是否需要从服务器获取）
	 */
	public synchronized List<PlMsgMemCache> getAllPlMsgMemCache() {
		List<PlMsgMemCache> list = new ArrayList<PlMsgMemCache>();
		User user = App.getCurrentUser();
		if (user == null) {
			return list;
		}
		SQLiteDatabase database = openDb();
		Cursor cursor = database.query(SqlHelper.T_PL_GROUP, new String[] { SqlHelper.PL_GROUP_ID },
				SqlHelper.MY_ID + "=?", new String[] { String.valueOf(user.getId()) }, null, null, null);
		try {
			while (cursor.moveToNext()) {
				// Only the id column is read, and each id becomes one PlMsgMemCache.
				list.add(new PlMsgMemCache(cursor.getInt(0)));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * 把某个私信组的未读数清零
	 */
	public synchronized void resetUnreadCount(int listId) {
		User user = App.getCurrentUser();
		if (user == null) {
			return;
		}
		SQLiteDatabase database = openDb();
		ContentValues map = new ContentValues();
		map.put(SqlHelper.PL_UNREAD_COUNT, 0);
		// When no row matches, nothing changes. The JSON column keeps its old count, but reads
		// ignore it.
		database.update(SqlHelper.T_PL_GROUP, map, SqlHelper.PL_GROUP_ID + "=? and " + SqlHelper.MY_ID + "=?",
				new String[] { String.valueOf(listId), String.valueOf(user.getId()) });
	}

	/**
	 * 本地缓存的私信组，未读数取 pl_unread_count 列；没有时返回 null
	 */
	public synchronized PLMessage getPlMsgByGroupId(int groupId) {
		User user = App.getCurrentUser();
		if (user == null) {
			return null;
		}
		SQLiteDatabase database = openDb();
		// The limit of 1 returns a single row even if the pair has duplicates.
		Cursor cursor = database.query(SqlHelper.T_PL_GROUP,
				new String[] { SqlHelper.PL_GROUP_JSON, SqlHelper.PL_UNREAD_COUNT },
				SqlHelper.PL_GROUP_ID + "=? and " + SqlHelper.MY_ID + "=?",
				new String[] { String.valueOf(groupId), String.valueOf(user.getId()) }, null, null, null, "1");
		try {
			if (cursor.moveToFirst()) {
				String json = cursor.getString(0);
				// A row with null JSON is treated as absent.
				if (json == null) {
					return null;
				}
				try {
					PLMessage plMessage = new PLMessage(new JSONObject(json));
					plMessage.setUnreadCount(cursor.getInt(1));
					return plMessage;
				} catch (JSONException e) {
					// JSON that fails to parse is logged, and the method falls through to return
					// null.
					App.Logger.e("getPlMsgByGroupId", "bad pl_group_json", e);
				}
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * 保存私信组：已有则更新，否则插入；未读数取组的未读数
	 */
	public synchronized void insertOrUpdatePlMsgGroup(PLMessage group) {
		User user = App.getCurrentUser();
		if (user == null || group == null) {
			return;
		}
		SQLiteDatabase database = openDb();
		ContentValues map = new ContentValues();
		map.put(SqlHelper.PL_GROUP_ID, group.getGroupId());
		map.put(SqlHelper.PL_GROUP_CACHE_ID, group.getCacheId());
		map.put(SqlHelper.PL_GROUP_MEMBERS, group.getMemberIds());
		map.put(SqlHelper.ORG_ID, group.getOrgId());
		map.put(SqlHelper.MTIME, group.getMtime());
		map.put(SqlHelper.PL_UNREAD_COUNT, group.getUnreadCount());
		map.put(SqlHelper.PL_GROUP_JSON, group.toJsonString());
		map.put(SqlHelper.MY_ID, user.getId());
		String where = SqlHelper.PL_GROUP_ID + "=? and " + SqlHelper.MY_ID + "=?";
		String[] args = new String[] { String.valueOf(group.getGroupId()), String.valueOf(user.getId()) };
		// Update runs first, and a row is inserted only when no row matched, so repeated saves
		// keep one row per group and user. The synchronized method serialises callers of this
		// instance between the two steps.
		if (database.update(SqlHelper.T_PL_GROUP, map, where, args) == 0) {
			database.insert(SqlHelper.T_PL_GROUP, null, map);
		}
	}

	/**
	 * 本地的全部私信组，最近有消息的在前
	 */
	public synchronized List<PLMessage> getPlMsgGroups() {
		List<PLMessage> list = new ArrayList<PLMessage>();
		User user = App.getCurrentUser();
		if (user == null) {
			return list;
		}
		// Sorted by the mtime column, largest first, so the most recently changed groups come
		// first.
		Cursor cursor = openDb().query(SqlHelper.T_PL_GROUP,
				new String[] { SqlHelper.PL_GROUP_JSON, SqlHelper.PL_UNREAD_COUNT }, SqlHelper.MY_ID + "=?",
				new String[] { String.valueOf(user.getId()) }, null, null, SqlHelper.MTIME + " desc");
		try {
			while (cursor.moveToNext()) {
				try {
					// Any exception is caught here, so a row that fails for any reason is logged
					// and skipped rather than ending the whole list.
					PLMessage plMessage = new PLMessage(new JSONObject(cursor.getString(0)));
					plMessage.setUnreadCount(cursor.getInt(1));
					list.add(plMessage);
				} catch (Exception e) {
					App.Logger.e("getPlMsgGroups", "bad pl_group_json", e);
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}
}
