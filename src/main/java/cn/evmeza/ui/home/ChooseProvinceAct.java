/*
 * Two-level province and city picker built on the local area table. onCreate calls showLevel(null)
 * to list provinces, and tapping a province calls showLevel with that province, which queries its
 * children off the UI thread. A province with cities switches the list to them, while a province
 * without any finishes at once. The province field records which level is on screen and is set
 * only after a non-empty child list arrives, so onItemClick and onBackPressed both branch on it.
 * Every completed pick ends in chooseOk.
 */
package cn.evmeza.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.allrun.android.widget.WaitingView;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.model.Area;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.SelectProvinceAct;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择省、市（choose_province）。地区来自本地 area 表。选中市后（或所选省没有下级时）
 * 广播 choose.area.ok，extra province、city（Area；没有市时为空 Area），然后关闭。
 */
public class ChooseProvinceAct extends BaseReceiverAct implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	public static final String ACTION_CHOOSE_AREA_OK = "evmeza.action.choose.area.ok";

	private ListView lvArea;
	private TextView tvTitle;
	private ArrayAdapter<String> adapter;
	/**
	 * Filled from the same query result as the adapter's names and in the same order, so a clicked
	 * list position indexes straight into it.
	 */
	private List<Area> areas = new ArrayList<Area>();
	/** 已选的省；为 null 时列表显示省 */
	private Area province;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_province);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		lvArea = (ListView) findViewById(R.id.listViewSelectProvince);
		findViewById(R.id.btn_back).setOnClickListener(this);
		adapter = new ArrayAdapter<String>(this, R.layout.area_item, R.id.textViewProvinceName, new ArrayList<String>());
		lvArea.setAdapter(adapter);
		lvArea.setOnItemClickListener(this);
		showLevel(null);
	}

	/** parent 为 null 时显示省，否则显示 parent 下的市 */
	private void showLevel(final Area parent) {
		if (null != waitingView) {
			waitingView.show();
		}
		new EasyLocalTask<Void, List<Area>>() {
			@Override
			protected List<Area> doInBackground(Void... params) {
				return queryAreas(parent);
			}

			@Override
			protected void onPostExecute(List<Area> result) {
				super.onPostExecute(result);
				if (null != waitingView) {
					waitingView.hide();
				}
				// An empty province list only shows a toast and leaves the screen unchanged, while
				// an empty city list counts as a finished choice.
				if (null == parent && result.size() == 0) {
					App.Logger.t(ChooseProvinceAct.this, R.string.msg_area_empty);
					return;
				}
				if (null != parent && result.size() == 0) {
					// 没有下级的省，直接返回
					chooseOk(parent, new Area());
					return;
				}
				// Assigned only after results arrive, so a tap made while the query runs still
				// acts on the level currently shown.
				province = parent;
				if (null != tvTitle) {
					tvTitle.setText(null == parent ? R.string.select_province : R.string.select_city);
				}
				areas = result;
				adapter.clear();
				for (Area a : result) {
					adapter.add(a.getName());
				}
				adapter.notifyDataSetChanged();
				// The same ListView serves both levels, so it scrolls back to the top after each
				// switch.
				lvArea.setSelection(0);
			}
		}.execute();
	}

	private List<Area> queryAreas(Area parent) {
		// A null parent asks for top-level areas; otherwise the parent's id is passed as a string,
		// and AreaMaker turns each returned id and name into an Area.
		return SelectProvinceAct.queryAreas(null == parent ? null : String.valueOf(parent.getId()),
				new SelectProvinceAct.AreaMaker<Area>() {
					@Override
					public Area make(int id, String name) {
						return new Area(id, name);
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Area area = areas.get(position);
		if (null == province) {
			showLevel(area);
		} else {
			chooseOk(province, area);
		}
	}

	private void chooseOk(Area province, Area city) {
		// Receivers always get both extras, and city is an empty Area when the province has no
		// cities.
		Intent intent = new Intent(ACTION_CHOOSE_AREA_OK);
		intent.putExtra("province", province);
		intent.putExtra("city", city);
		sendBroadcast(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back from the city level reloads provinces instead of closing; only from the province
		// level does it close the screen.
		if (null != province) {
			// 回到省列表
			showLevel(null);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			// The on-screen back button takes the same two-step path as the hardware back key.
			onBackPressed();
		}
	}
}
