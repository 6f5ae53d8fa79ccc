/*
 * Caches the logged-in user's profile in the t_user table, reached through the inherited dbHelper.
 * addUser inserts a row, updateUser and updateUserGrowup rewrite the row whose uid matches the
 * user's id, clearUser empties the table, and getLoginedUser rebuilds a User from the first row.
 * The helper is a process-wide singleton. Each method opens a writable database into the inherited
 * db field before it runs, so calls still work after close().
 */
package cn.evmeza.local.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.evmeza.App;
import cn.evmeza.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSqlHelper extends BaseSqlHelper {

	private static UserSqlHelper instance;

	private UserSqlHelper(Context context) {
		super(context);
	}

	/**
	 * The context is used only on the first call, which builds the single instance, and later
	 * contexts are ignored. Because the method is static synchronized, two threads cannot both
	 * create an instance.
	 */
	public synchronized static UserSqlHelper getInstance(Context context) {
		if (instance == null) {
			instance = new UserSqlHelper(context);
		}
		return instance;
	}

	/**
	 * Inserts a new row without removing older ones, while getLoginedUser reads only the first
	 * row, so a caller wanting a single cached user calls clearUser first. The whole user is also
	 * stored as JSON in user_json, next to the separate columns.
	 */
	public synchronized void addUser(User user) {
		db = dbHelper.getWritableDatabase();

		ContentValues map = new ContentValues();
		map.put("uid", user.getId());
		map.put("user_name", user.getUserName());
		map.put("usercode", user.getUsercode());
		map.put("accountcode", user.getAccountcode());
		map.put("org_id", user.getDefaultOrgId());
		map.put("province", user.getProvince());
		map.put("password", user.getPassword());
		map.put("city", user.getCity());
		map.put("location", user.getLocation());
		map.put("face", user.getFace());
		map.put("sex", user.getSex());
		map.put("mobile", user.getPhoneNumber());
		map.put("followers_count", user.getFollowerCount());
		map.put("followed_count", user.getFollowingCount());
		map.put("birthday", user.getBirthday());
		map.put("signature", user.getMood());
		map.put("user_json", user.toJsonString());
		map.put("growup_isonoff", user.getGrowup_isonoff());
		App.Logger.d("create cache:user json", user.toJsonString());
		db.insert("t_user", null, map);
	}

	/**
	 * Returns null when the table is empty or the stored JSON does not parse. The User is built
	 * from user_json, and then the separately stored org_id, password and growup_isonoff columns
	 * are applied to it.
	 */
	public User getLoginedUser() {

		User user = null;

		db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("t_user", null, null, null, null, null, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					try {
						JSONObject userJson = new JSONObject(cursor.getString(cursor.getColumnIndex("user_json")));
						user = new User(userJson, true);
						user.loadData(cursor.getInt(cursor.getColumnIndex("org_id")));
						user.setPassword(cursor.getString(cursor.getColumnIndex("password")));
						user.setDefaultOrganization();
						user.setGrowup_isonoff(cursor.getInt(cursor.getColumnIndex("growup_isonoff")));
					} catch (JSONException e) {
						user = null;
					}
				}
			} finally {
				cursor.close();
			}
		}

		return user;
	}

	public void close() {
		this.dbHelper.close();
	}

	/**
	 * Rewrites every cached column except uid and province on rows whose uid equals the user's id.
	 * If no row matches, nothing is written and no row is added.
	 */
	public synchronized void updateUser(User user) {
		db = dbHelper.getWritableDatabase();

		ContentValues map = new ContentValues();
		map.put("user_name", user.getUserName());
		map.put("usercode", user.getUsercode());
		map.put("accountcode", user.getAccountcode());
		map.put("org_id", user.getDefaultOrgId());
		map.put("city", user.getCity());
		map.put("location", user.getLocation());
		map.put("face", user.getFace());
		map.put("password", user.getPassword());
		map.put("sex", user.getSex());
		map.put("followers_count", user.getFollowerCount());
		map.put("followed_count", user.getFollowingCount());
		map.put("birthday", user.getBirthday());
		map.put("signature", user.getMood());
		map.put("user_json", user.toJsonString());
		map.put("growup_isonoff", user.getGrowup_isonoff());
		App.Logger.d("update cache:user json", user.toJsonString());
		db.update("t_user", map, "uid=" + user.getId(), null);
	}

	public synchronized void updateUserGrowup(User user) {
		db = dbHelper.getWritableDatabase();

		ContentValues map = new ContentValues();
		map.put("growup_isonoff", user.getGrowup_isonoff());
		App.Logger.d("update cache:user json", user.toJsonString());
		db.update("t_user", map, "uid=" + user.getId(), null);
	}
	/**
	 * Deletes every row, not only the current user's, so getLoginedUser returns null until addUser
	 * runs again.
	 */
	public synchronized void clearUser() {
		db = dbHelper.getWritableDatabase();
		db.delete("t_user", null, null);
	}
}
