/*
 * Walks the area hierarchy one level at a time. showLevel queries the children of a parent in a
 * background task and lists them. Tapping an item calls showLevel again for it. An item that has
 * no children is treated as the zone. path stacks the parents whose children are on screen, and
 * onBackPressed pops it to go back up. queryAreas is a static helper that reads the local area
 * table and builds items through an AreaMaker.
 */
package cn.evmeza.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.local.data.SqlHelper;
import cn.evmeza.local.data.UserSqlHelper;
import cn.evmeza.model.City;

import java.util.ArrayList;
import java.util.List;

/**
 * 逐级选择 省 → 市 → 区，选中区后记下市、区名称，进入该区的学校选择（SelectSchoolAct）。
 * 地区数据来自本地 area 表（SqlHelper 从 area*.sql 导入），区的 id 即学校列表中的 zoneId。
 */
public class SelectProvinceAct extends BaseReceiverAct implements View.OnClickListener {

	private ListView listViewSelectProvince;
	/** 当前所在层级的父节点（第 0 个为 null，即顶层） */
	private List<City> path = new ArrayList<City>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_select_provice);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		listViewSelectProvince = (ListView) findViewById(R.id.listViewSelectProvince);
		View btnBack = findViewById(R.id.btn_back);
		if (null != btnBack) {
			btnBack.setOnClickListener(this);
		}
		// null means the top level, so the first screen lists provinces.
		showLevel(null);
	}

	/** 显示 parent 的下级地区；parent 为 null 时显示省 */
	private void showLevel(final City parent) {
		if (null != waitingView) {
			waitingView.show();
		}
		new EasyLocalTask<Void, List<BaseModel>>() {
			@Override
			protected List<BaseModel> doInBackground(Void... params) {
				return queryAreas(parent);
			}

			@Override
			protected void onPostExecute(List<BaseModel> result) {
				super.onPostExecute(result);
				if (null != waitingView) {
					waitingView.hide();
				}
				// An empty result at the top level means the table is missing or empty. Below the
				// top level it means the tapped area is a leaf, which is taken as the zone.
				if (null == result || result.size() == 0) {
					if (null == parent) {
						App.Logger.t(SelectProvinceAct.this, "获取信息失败，请重试");
					} else {
						// 没有下级，即为区
						onZoneSelect(parent);
					}
					return;
				}
				// The parent is pushed only once it has children to show, so the last entry in
				// path is always the parent of the list on screen. A leaf never enters path.
				if (null != parent) {
					path.add(parent);
				}
				listViewSelectProvince.setAdapter(new SelectSchoolAdapter(result, SelectProvinceAct.this) {
					@Override
					void onCitySelect(View view) {
						showLevel((City) view.getTag());
					}
				});
			}
		}.execute();
	}

	private List<BaseModel> queryAreas(City parent) {
		// The numeric key becomes the string bound to the "?" in the child query.
		return queryAreas(null == parent ? null : String.valueOf(parent.getcKey()), new AreaMaker<BaseModel>() {
			@Override
			public BaseModel make(int id, String name) {
				City c = new City();
				c.setcKey(id);
				c.setcName(name);
				return c;
			}
		});
	}

	/** 把 area 表的一行（id、名称）做成列表项 */
	public interface AreaMaker<T> {
		T make(int id, String name);
	}

	/**
	 * 本地 area 表中 parentId 的下级地区（按 id 排序）；parentId 为 null 时为省（上级不在表中的地区）。
	 * 数据库还没有时返回空列表。选择省市的界面（ChooseProvinceAct）也用。
	 */
	public static <T> List<T> queryAreas(String parentId, AreaMaker<T> maker) {
		List<T> areas = new ArrayList<T>();
		SqlHelper helper = SqlHelper.getInstance();
		// If no SqlHelper exists yet, getting UserSqlHelper is relied on to create it. The list
		// stays empty when it still doesn't exist.
		if (null == helper) {
			// 由 UserSqlHelper 初始化数据库
			UserSqlHelper.getInstance(App.getAppContext());
			helper = SqlHelper.getInstance();
		}
		if (null == helper) {
			return areas;
		}
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor;
		// Top-level rows are those whose parent id matches no area id in the table, so the query
		// does not depend on any fixed root value.
		if (null == parentId) {
			cursor = db.rawQuery("select " + SqlHelper.AREA_ID + ", " + SqlHelper.AREA_NAME + " from "
					+ SqlHelper.T_AREA + " where " + SqlHelper.AREA_PARENT_ID + " not in (select "
					+ SqlHelper.AREA_ID + " from " + SqlHelper.T_AREA + ") order by " + SqlHelper.AREA_ID, null);
		} else {
			cursor = db.rawQuery("select " + SqlHelper.AREA_ID + ", " + SqlHelper.AREA_NAME + " from "
					+ SqlHelper.T_AREA + " where " + SqlHelper.AREA_PARENT_ID + " = ? order by " + SqlHelper.AREA_ID,
					new String[] { parentId });
		}
		try {
			while (cursor.moveToNext()) {
				areas.add(maker.make(cursor.getInt(0), cursor.getString(1)));
			}
		} finally {
			cursor.close();
		}
		return areas;
	}

	private void onZoneSelect(City zone) {
		// The city name is the last entry in path, which is the zone's parent. If a top-level area
		// has no children, path is empty and the zone's own name is used.
		String cityName = path.size() > 0 ? path.get(path.size() - 1).getcName() : zone.getcName();
		AppConfig.setCityName(cityName);
		AppConfig.setZoneName(zone.getcName());
		Intent intent = new Intent(this, SelectSchoolAct.class);
		intent.putExtra("zoneId", zone.getcKey());
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Example: path [province, city] is showing districts. Back removes city, then pops
		// province and shows its cities; showLevel pushes province again, so path becomes
		// [province]. From [province], both pops leave path empty and provinces are shown.
		if (path.size() > 0) {
			// 返回上一级
			path.remove(path.size() - 1);
			City parent = path.size() > 0 ? path.remove(path.size() - 1) : null;
			showLevel(parent);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			onBackPressed();
		}
	}
}
