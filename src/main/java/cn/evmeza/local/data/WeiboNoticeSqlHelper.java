/*
 * Keeps a local SQLite cache of Weibo notice items for the signed-in user in table t_notice_weibo,
 * using one shared, synchronized instance. Reading and deleting are scoped by user plus the
 * default organization or its school, with no category or data_type filter. getMaxWeiboID instead
 * filters on the default organization and a given category. updateWeiboCache deletes that scope
 * and then inserts the new list. getWeiBoList rebuilds up to twenty items from stored JSON and
 * applies the counter columns that updateOneWeibo keeps current.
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

public class WeiboNoticeSqlHelper extends BaseSqlHelper {

	public static final int DEFAUT_COUNT = 20;
	private static WeiboNoticeSqlHelper instance;

	private WeiboNoticeSqlHelper(Context context) {
		super(context);
	}

	/**
	 * Creates the instance on the first call only, so later context arguments are ignored.
	 */
	public static synchronized WeiboNoticeSqlHelper getInstance(Context context) {
		if (instance == null) {
			instance = new WeiboNoticeSqlHelper(context);
		}
		return instance;
	}

	/**
	 * 获得最大的collect_id
	 * 
	 * @param cateID
	 * @return
	 */
	public synchronized int getMaxWeiboID(int cateID) {
		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		int result = 0;
		Cursor cursor = null;
		try {
			String[] strs = { "max(collect_id)" };
			cursor = db.query("t_notice_weibo", strs,
					"org_id = " + App.getCurrentUser().getDefaultOrgId()+ " and cate_id = " + cateID+ " and my_id = "
							+ App.getCurrentUser().getId(), null, null, null,
					null);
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
		// Delete runs before add so the new rows are not removed. Rows are removed for the default
		// org, its school and current user across all categories.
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

			values.put("has_like", sData.hasLike() ? 1 : 0);
			values.put("has_comment", sData.hasComment() ? 1 : 0);
			values.put("my_id", App.getCurrentUser().getId());
			values.put("weibo_json", sData.toJsonString());
			values.put("collect_id", sData.getCollectId());
			db.insert("t_notice_weibo", null, values);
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
		db.insert("t_notice_weibo", null, values);
	}

	/**
	 * 当前下载数据
	 * 
	 * @return weibo list
	 */
	public synchronized List<BaseModel> getWeiBoList() {
		int myUId=((App)App.getAppContext()).getAppSession() .getCurrentUser().getId();
		int orgId=((App)App.getAppContext()).getAppSession() .getCurrentUser().getDefaultOrgId();
		int  schoolId = App.getCurrentUser().getDefaultOrganization().getSchoolId();
		List<BaseModel> arrayList = new ArrayList<BaseModel>();
		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		String strWhere = "my_id="
				+ myUId + " and ((org_id=" + orgId +") or (org_id="+schoolId+"))";
	
		Cursor c = db
				.query("t_notice_weibo", null, strWhere, null, null, null,
						"collect_id DESC", String.valueOf(DEFAUT_COUNT));
	
		try {
			while (c.moveToNext()) {
				// A row whose JSON fails to parse is skipped.
				try {
					JSONObject json = new JSONObject(c.getString(c
							.getColumnIndex("weibo_json")));
					Weibo data = new Weibo(json);
					data.setComment(c.getInt(c
							.getColumnIndex("comment_count")));
					data.setTranspondCount(c.getInt(c
							.getColumnIndex("transpond_count")));
					data.setLikes(c.getInt(c.getColumnIndex("like_count")));
					// The has_comment column is not read back here, so that flag is whatever the
					// Weibo(JSONObject) constructor sets from the stored JSON.
					data.setHasLike(c.getInt(c.getColumnIndex("has_like")) == 1);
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
	 * 删除当前机构的缓存数据
	 */
	public synchronized void deleteWeibo() {
		int myUid = App.getCurrentUser().getId();
		int companyId = App.getCurrentUser().getDefaultOrgId();
		int schoolId = App.getCurrentUser().getDefaultOrganization().getSchoolId();
		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
	
		String whereStr = " where ((org_id =" + companyId + ") or (org_id=" + schoolId + ")) and my_id=" + myUid;
		String sql = "delete from t_notice_weibo" + whereStr;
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
	
		String sql = "delete from t_notice_weibo where my_id="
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
		String sql = "delete from t_notice_weibo where weibo_id=" + weiboID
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
		db.update("t_notice_weibo", values, "weibo_id="+sData.getWeiboId()+" and my_id=" + App.getCurrentUser().getId(), null);
	}

}
