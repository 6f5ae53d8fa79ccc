/*
 * Caches homework posts in t_homework_weibo, in the same layout as the activity cache. Rows are
 * scoped to the viewing user by my_id and to an organization by org_id, and each post is held as
 * JSON next to counter columns. updateWeiboCache replaces the current user's rows for the default
 * org, getWeiBoList reads up to DEFAUT_COUNT of them, and single posts are updated or deleted by
 * weibo_id. Methods take the current user from App when they run and share the inherited db field,
 * reopening it when it is null or closed.
 */
package cn.evmeza.local.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.model.Weibo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboHomeworkSqlHelper extends BaseSqlHelper {

	private static WeiboHomeworkSqlHelper	instance;
	public static final int					DEFAUT_COUNT	= 20;

	private WeiboHomeworkSqlHelper(Context context) {
		super(context);
	}

	/**
	 * Only the first call's context is used to build the instance; later contexts are ignored.
	 */
	public synchronized static WeiboHomeworkSqlHelper getInstance(Context context) {
		if (instance == null) {
			instance = new WeiboHomeworkSqlHelper(context);
		}
		return instance;
	}
	
	/**
	 * Returns the highest collect_id for the current user, default org and cateID. max() over no
	 * rows gives NULL in the single result row, which getInt reads as 0.
	 */
	public synchronized int getMaxWeiboID(int cateID){
		if(db == null || !db.isOpen()){
			db = dbHelper.getWritableDatabase();
		}
		Cursor cursor = null;
		int id = 0;

		try {
			String[] columns = { "max(collect_id)" };
			cursor = db.query("t_homework_weibo", columns,
					"org_id = " + App.getCurrentUser().getDefaultOrgId() + " and cate_id = "
							+ cateID + " and my_id = " + App.getCurrentUser().getId(), null, null,
					null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					id = cursor.getInt(0);
					cursor.close();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
		
	}

	/**
	 * Deletes before inserting so that the list replaces the cache. The delete covers all
	 * categories of the current org, not only those in the list.
	 */
	public synchronized void updateWeiboCache(List<BaseModel> weiboDatas) {
		deleteWeibo();
		addWeibo(weiboDatas);
	}

	/**
	 * Elements that are not Weibo make the cast throw. Rows are inserted one by one, so rows
	 * inserted before a failure remain.
	 */
	private synchronized void addWeibo(List<BaseModel> weiboDatas) {
		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		Weibo weibo = null;
		for (BaseModel sociaxItem : weiboDatas) {
			weibo = (Weibo) sociaxItem;
			ContentValues map = new ContentValues();
			map.put("weibo_id", weibo.getWeiboId());
			map.put("org_id", weibo.getCompanyId());
			map.put("cate_id", weibo.getCateId());
			map.put("comment_count", weibo.getComment());
			map.put("transpond_count", weibo.getTranspondCount());
			map.put("like_count", weibo.getLikes());
			map.put("has_like", weibo.hasLike() ? 1 : 0);
			map.put("has_comment", weibo.hasComment() ? 1 : 0);
			map.put("my_id", App.getCurrentUser().getId());
			map.put("weibo_json", weibo.toJsonString());
			map.put("collect_id", weibo.getCollectId());
			db.insert("t_homework_weibo", null, map);
		}

	}
	
	/**
	 * Uses the db field without opening it, so another method on this helper must have opened it
	 * first.
	 */
	public synchronized void addOneWeibo(Weibo weibo) {
		ContentValues map = new ContentValues();
			map.put("weibo_id", weibo.getWeiboId());
			map.put("org_id", weibo.getCompanyId());
			map.put("cate_id", weibo.getCateId());
			map.put("comment_count", weibo.getComment());
			map.put("transpond_count", weibo.getTranspondCount());
			map.put("like_count", weibo.getLikes());
			map.put("has_like", weibo.hasLike() ? 1 : 0);
			map.put("has_comment", weibo.hasComment() ? 1 : 0);
			map.put("my_id", App.getCurrentUser().getId());
			map.put("weibo_json", weibo.toJsonString());
			map.put("collect_id", weibo.getCollectId());
			db.insert("t_homework_weibo", null, map);

	}
	
	/**
	 * Unlike the activity cache, no category filter is applied, so posts of every category for
	 * this user and org compete for the 20 rows with the highest weibo_id. Counter columns are
	 * applied after parsing because updateOneWeibo updates only them, not weibo_json. Rows with
	 * unparsable JSON are skipped.
	 */
	public synchronized List<BaseModel> getWeiBoList(){
		int myUId = ((App)App.getAppContext()).getAppSession().getCurrentUser().getId();
		int orgId = ((App)App.getAppContext()).getAppSession().getCurrentUser().getDefaultOrgId();
		List<BaseModel> weiboDatas = new ArrayList<BaseModel>();
		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		String strWhere = "my_id=" + myUId + " and org_id=" + orgId;
		Cursor cursor = db.query("t_homework_weibo", null, strWhere, null, null,
				null, "weibo_id DESC", String.valueOf(DEFAUT_COUNT));
		try {
			while (cursor.moveToNext()) {
				Weibo weibo = null;
				try {
					weibo = new Weibo(
							new JSONObject(
									cursor.getString(cursor
											.getColumnIndex("weibo_json"))));
					weibo.setComment(
							cursor.getInt(cursor
									.getColumnIndex("comment_count")));
					weibo.setTranspondCount(
							cursor.getInt(cursor
									.getColumnIndex("transpond_count")));
					weibo.setLikes(
							cursor.getInt(cursor
									.getColumnIndex("like_count")));
					weibo.setHasLike(
							(cursor.getInt(cursor
									.getColumnIndex("has_like"))) == 1);
					weibo.setHasComment(
							(cursor.getInt(cursor
									.getColumnIndex("has_comment"))) == 1);
					weiboDatas.add(weibo);
				} catch (JSONException e) {
					continue;
				}
			}
		} finally {
			cursor.close();
		}
		return weiboDatas;

	}

	public synchronized void deleteWeibo() {
		int myUid = App.getCurrentUser().getId();
		int companyId = App.getCurrentUser().getDefaultOrgId();
		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		// The leading space separates the where clause from the table name it is appended to.
		String strWhere = " where org_id =" + companyId + " and my_id=" + myUid;
		db.execSQL("delete from t_homework_weibo" + strWhere);

	}
	
	/**
	 * Covers every organization for this user, whereas deleteWeibo covers only the default one.
	 */
	public synchronized void clearWeibo() {
		int myUid = App.getCurrentUser().getId();
		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		db.execSQL("delete from t_homework_weibo where my_id=" + myUid);
	}

	/**
	 * The my_id condition leaves other users' cached copies of the same post in place.
	 */
	public synchronized boolean deleteOneWeibo(int weiboId) {
		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		db.execSQL("delete from t_homework_weibo where weibo_id=" + weiboId
				+ " and my_id=" + App.getCurrentUser().getId());
		return false;
	}

	/**
	 * Only the counters and flags are rewritten, and weibo_json is left as it was, so readers must
	 * take these columns over the JSON.
	 */
	public synchronized void updateOneWeibo(Weibo weibo) {
		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		ContentValues map = new ContentValues();
		map.put("comment_count", weibo.getComment());
		map.put("transpond_count", weibo.getTranspondCount());
		map.put("like_count", weibo.getLikes());
		map.put("has_like", weibo.hasLike() ? 1 : 0);
		map.put("has_comment", weibo.hasComment() ? 1 : 0);
		db.update("t_homework_weibo", map, "weibo_id=" + weibo.getWeiboId()
				+ " and my_id=" + App.getCurrentUser().getId(), null);
	}

}
