/*
 * Keeps a local SQLite cache of Weibo items for the signed-in user in table t_information_weibo,
 * limited to one category and organization scope at a time. One shared instance comes from
 * getInstance, and every method is synchronized on it. Each method reopens the db field inherited
 * from BaseSqlHelper through dbHelper when it is null or closed, except addOneWeibo.
 * updateWeiboCache replaces the current category's rows by deleting and then inserting.
 * getWeiBoList reads the rows back, rebuilding each item from its stored JSON and then applying
 * the counter columns, which updateOneWeibo changes in place.
 */
package cn.evmeza.local.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.model.Weibo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboInformationSqlHelper extends BaseSqlHelper {

	/**
	 * Row limit for getWeiBoList, passed to the query as the string "20".
	 */
	public static final int DEFAUT_COUNT = 20;
	private static WeiboInformationSqlHelper instance;

	private WeiboInformationSqlHelper(Context context) {
		super(context);
	}

	/**
	 * Creates the instance on the first call only, so the context from that first call is the one
	 * passed to BaseSqlHelper and later context arguments are ignored.
	 */
	public static synchronized WeiboInformationSqlHelper getInstance(Context context) {
		if (instance == null) {
			instance = new WeiboInformationSqlHelper(context);
		}
		return instance;
	}

	/**
	 * Returns the largest collect_id cached for this user in category cateID, using the same org
	 * scope as getWeiBoList. If the cursor yields no row, the result stays 0.
	 */
	public synchronized int getMaxWeiboID(int cateID) {
		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		int result = 0;
		Cursor cursor = null;
		int myUId=((App)App.getAppContext()).getAppSession()
		.getCurrentUser().getId();
		int schoolId = App.getCurrentUser().getDefaultOrganization().getSchoolId();
		int orgId = App.getCurrentUser().getDefaultOrgId();
		try {
			// Scope rule: rows of the default organization with any data_type, plus rows of the
			// school with data_type 1 only. Example: orgId=5 and schoolId=3 match org_id 5 with
			// any data_type, and org_id 3 only where data_type=1.
			String strWhere = "my_id=" +myUId+ " and cate_id=" + cateID+" and ((org_id=" + orgId+ ") or (org_id="+ schoolId+ " and data_type=1))";
			String[] strs = { "max(collect_id)" };
			cursor = db.query("t_information_weibo", strs, strWhere, null,
					null, null, null);
			// The aggregate query gives at most one row, so this loop returns on its first pass.
			while (cursor != null && cursor.moveToNext()) {
				result = cursor.getInt(0);
				cursor.close();
				return result;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * 更新缓存
	 * 
	 * @param datas
	 */
	public synchronized void updateWeiboCache(List<BaseModel> datas) {
		deleteWeibo();
		addWeibo(datas);
	}

	/**
	 * 添加微博到数据表
	 * 
	 * @param datas
	 */
	private synchronized void addWeibo(List<BaseModel> datas) {
		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		for (BaseModel strItem : datas) {
			Weibo sData = (Weibo) strItem;
			ContentValues values = new ContentValues();
			values.put("weibo_id", sData.getWeiboId());
			values.put("org_id", sData.getCompanyId());
			values.put("cate_id", sData.getCateId());
			values.put("comment_count", sData.getComment());
			values.put("transpond_count", sData.getTranspondCount());
			values.put("like_count", sData.getLikes());

			// Booleans are stored as 1/0, and getWeiBoList reads them back by comparing with 1.
			values.put("has_like", sData.hasLike() ? 1 : 0);
			values.put("has_comment", sData.hasComment() ? 1 : 0);
			values.put("my_id", App.getCurrentUser().getId());
			values.put("weibo_json", sData.toJsonString());
			values.put("collect_id", sData.getCollectId());
			values.put("subject", sData.getSubject());
			values.put("url", sData.getUrl());
			values.put("data_type", sData.getDataType());
			db.insert("t_information_weibo", null, values);
		}

	}

	/**
	 * 添加一条微博
	 * 
	 * @param sData
	 */
	public synchronized void addOneWeibo(Weibo sData) {
		ContentValues values = new ContentValues();
		values.put("weibo_id", sData.getWeiboId());
		values.put("org_id", sData.getCompanyId());
		values.put("cate_id", sData.getCateId());
		values.put("comment_count", sData.getComment());
		values.put("transpond_count", sData.getTranspondCount());
		values.put("like_count", sData.getLikes());
		values.put("has_like", sData.hasLike() ? 1 : 0);
		values.put("has_comment", sData.hasComment() ? 1 : 0);
		values.put("my_id", App.getCurrentUser().getId());
		values.put("weibo_json", sData.toJsonString());
		values.put("collect_id", sData.getCollectId());
		values.put("data_type", sData.getDataType());
		db.insert("t_information_weibo", null, values);
	}

	/**
	 * 当前下载数据
	 * 
	 * @return weibo list
	 */
	public synchronized List<BaseModel> getWeiBoList() {
		int myUId=((App)App.getAppContext()).getAppSession() .getCurrentUser().getId();
		int orgId=((App)App.getAppContext()).getAppSession() .getCurrentUser().getDefaultOrgId();
		int schoolId = App.getCurrentUser().getDefaultOrganization().getSchoolId();
		int cateId = AppLocalCache.getCurrentCategoryId();
		List<BaseModel> arrayList = new ArrayList<BaseModel>();
		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		String strWhere = "my_id="
				+ myUId + " and cate_id=" + cateId+" and ((org_id=" + orgId +") or (org_id="+schoolId+" and data_type=1))";

		Cursor c = db
				.query("t_information_weibo", null, strWhere, null, null, null,
						"collect_id DESC", String.valueOf(DEFAUT_COUNT));

		try {
			while (c.moveToNext()) {
				// A row whose weibo_json fails to parse is skipped, so the list can hold fewer
				// items than the rows that matched.
				try {
					JSONObject json = new JSONObject(c.getString(c
							.getColumnIndex("weibo_json")));
					Weibo data = new Weibo(json);
					// Counter columns override the values parsed from JSON, because updateOneWeibo
					// changes only these columns and leaves weibo_json as first stored.
					data.setComment(c.getInt(c
							.getColumnIndex("comment_count")));
					data.setTranspondCount(c.getInt(c
							.getColumnIndex("transpond_count")));
					data.setLikes(c.getInt(c.getColumnIndex("like_count")));
					data.setHasLike(c.getInt(c.getColumnIndex("has_like")) == 1);
					data.setHasComment(c.getInt(c
							.getColumnIndex("has_comment")) == 1);
					arrayList.add(data);
				} catch (JSONException e) {
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return arrayList;
	}

	/**
	 * 删除当前分类的缓存数据
	 */
	public synchronized void deleteWeibo() {
		int myUid = App.getCurrentUser().getId();
		int companyId = App.getCurrentUser().getDefaultOrgId();
		int cateId = AppLocalCache.getCurrentCategoryId();
		int schoolId = App.getCurrentUser().getDefaultOrganization().getSchoolId();
		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		String whereStr = " where my_id=" + myUid
				+ " and cate_id=" + cateId
				+" and ((org_id=" + companyId+    ") or (org_id="+schoolId+" and data_type=1))";
		String sql = "delete from t_information_weibo" + whereStr;
		db.execSQL(sql);
	}

	/**
	 * 
	 * 删除当前用户的所有微博缓存
	 */
	public synchronized void clearWeibo() {
		int myUid = App.getCurrentUser().getId();
		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		String sql = "delete from t_information_weibo where my_id="
				+ myUid;
		db.execSQL(sql);
	}

	/**
	 * 删除一条微博信息
	 * 
	 * @param weiboID
	 * @return
	 */
	public synchronized boolean deleteOneWeibo(int weiboID) {
		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		String sql = "delete from t_information_weibo where weibo_id=" + weiboID
				+ " and my_id=" + App.getCurrentUser().getId();
		db.execSQL(sql);
		return false;
	}

	/**
	 * 更新一条微博信息
	 * 
	 * @param sData
	 */
	public synchronized void updateOneWeibo(Weibo sData) {
		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		ContentValues values = new ContentValues();
		values.put("comment_count", sData.getComment());
		values.put("transpond_count", sData.getTranspondCount());
		values.put("like_count", sData.getLikes());
		values.put("has_like", sData.hasLike() ? 1 : 0);
		values.put("has_comment", sData.hasComment() ? 1 : 0);
		db.update("t_information_weibo", values, "weibo_id="+sData.getWeiboId()+" and my_id=" + App.getCurrentUser().getId(), null);
	}
}
