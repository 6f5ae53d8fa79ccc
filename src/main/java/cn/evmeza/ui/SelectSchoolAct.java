/*
 * Lets the user pick a school inside the zone passed in the launching intent. onCreate checks the
 * zoneId extra, then init wires the views and getSchoolList downloads every entry from
 * AppConfig.SCHOOL_HEADER_URL on a background task. Its onPostExecute parses the JSON into
 * areaInfoList and calls getZoneSchool, which keeps the entries of this zone in schooles and binds
 * them to the list. Typing in the search box refilters schooles into resultSchooles. Tapping a row
 * stores the school id in AppConfig, broadcasts the chosen area name and closes the screen.
 */
package cn.evmeza.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.java.utils.PinYinUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.model.City;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectSchoolAct extends BaseReceiverAct implements
		android.view.View.OnClickListener {
	private EditText editSearch;
	private Button btnBack;
	private ListView listViewSelectSchool;
	private SelectSchoolAdapter selectSchoolAdapter;

	private List<BaseModel> schooles;
	private List<BaseModel> resultSchooles;
	/**
	 * Every City parsed from the last download, across all zones; it is replaced on each fetch and
	 * stays null until the first fetch finishes.
	 */
	private List<City> areaInfoList;
	private TextView tvRefresh;
	private String areaName;
	/**
	 * Zone whose schools are shown; 0 is treated as a missing extra and closes the screen in
	 * onCreate.
	 */
	private int zoneId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_select_city);
		zoneId = getIntent().getIntExtra("zoneId", 0);
		if (zoneId != 0) {
			init();
			getSchoolList();
		} else {
			App.Logger.t(this, "获取信息失败，请重试");
			finish();
		}
	}

	/**
	 * Runs again on every tap of the refresh text, replacing areaInfoList and the adapter; the
	 * inherited waitingView is shown here and hidden in onPostExecute.
	 */
	private void getSchoolList() {
		waitingView.show();
		new EasyLocalTask<Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String tempResult = "";
				HttpGet httpGet = new HttpGet(
						AppConfig.SCHOOL_HEADER_URL);
				try {
					HttpResponse httpResponses = new DefaultHttpClient()
							.execute(httpGet);
					// Any status other than 200, or an IO failure, leaves tempResult empty, which
					// onPostExecute turns into an empty list and getZoneSchool then reports as a
					// failed fetch.
					if (httpResponses.getStatusLine().getStatusCode() == 200) {
						InputStream is = httpResponses.getEntity().getContent();
						BufferedReader buReader = new BufferedReader(
								new InputStreamReader(is));
						String s = buReader.readLine();
						while (s != null) {
							Log.e("LoginAct java ", "the result is : " + s);
							tempResult = tempResult + s;
							s = buReader.readLine();
						}
						is.close();
						return tempResult;
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return tempResult;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				waitingView.hide();
				areaInfoList = new ArrayList<City>();
				if (result != null) {
					try {
						if (!result.trim().equals("")) {
							JSONArray tempJSA = new JSONArray(result.toString());
							// A JSONException partway through, such as an element that is not an
							// object, keeps the entries added before it.
							for (int i = 0; i < tempJSA.length(); i++) {
								JSONObject tempJSO = new JSONObject(tempJSA
										.get(i).toString());
								areaInfoList.add(new City(tempJSO));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Called even when parsing failed, so the empty-list case is reported from
				// getZoneSchool.
				getZoneSchool();
			}
		}.execute();
	}

	private void init() {
		waitingView = (WaitingView) findViewById(WaitingView.WAITING_VIEW_ID);
		editSearch = (EditText) findViewById(R.id.edt_search);
		editSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Refilters on every keystroke, using the trimmed text.
				searchSchool(s.toString().trim());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		tvRefresh = (TextView) findViewById(R.id.tv_refresh);
		tvRefresh.setOnClickListener(this);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		listViewSelectSchool = (ListView) findViewById(R.id.listViewSelectSchool);
		// Built once from the AppConfig city and zone names, e.g. city A and zone B give "A-B";
		// onSchoolSelect appends the school name to give "A-B-C".
		areaName = AppConfig.getCityName() + "-" + AppConfig.getZoneName();
	}

	private void getZoneSchool() {

		if (areaInfoList == null || areaInfoList.size() == 0) {
			App.Logger.t(this, "获取学校信息失败，请重试！");
			return;
		}
		schooles = new ArrayList<BaseModel>();
		for (City c : areaInfoList) {
			// Only entries whose cKey equals zoneId are kept; e.g. with zoneId 5, a download
			// holding cKeys 3, 5 and 5 leaves two schools.
			if (c.getcKey() == zoneId) {
				schooles.add(c);
			}
		}
		if (schooles.size() == 0) {
			App.Logger.t(this, "此区域下没有学校信息，请重新选择");
			return;
		}
		// The anonymous subclass routes row taps to onSchoolSelect; searchSchool builds the same
		// kind of adapter over its filtered list.
		selectSchoolAdapter = new SelectSchoolAdapter(schooles, this) {

			@Override
			void onCitySelect(View view) {
				onSchoolSelect(view);
			}
		};
		listViewSelectSchool.setAdapter(selectSchoolAdapter);
		selectSchoolAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			break;
		case R.id.tv_refresh:
			getSchoolList();
			break;
		default:
			break;
		}
	}

	private void searchSchool(String name) {
		if (areaInfoList == null || areaInfoList.size() == 0) {
			App.Logger.t(this, "获取学校信息失败，请重试！");
			return;
		}
		// schooles is assigned by getZoneSchool whenever areaInfoList is non-empty, so it is set
		// once the check above passes.
		if(schooles.size() == 0){
			App.Logger.t(this, "此区域下没有学校信息，请重新选择");
			return;
		}
		// An empty search string matches every school because contains("") is true, so clearing
		// the box restores the whole zone list.
		resultSchooles = new ArrayList<BaseModel>();
		for (BaseModel s : schooles) {
			String schoolName = ((City) s).getcName().toString();

			// Both PinYinUtil forms are recomputed for every school on every keystroke.
			String pinYinSchoolName = PinYinUtil.getPinYin(schoolName);
			String schoolNamePinYinHeader = PinYinUtil
					.getPinYinHeadChar(schoolName);

			// match by name, full pinyin or pinyin initials
			if (schoolName.contains(name)
					|| pinYinSchoolName.contains(name)
					|| schoolNamePinYinHeader.contains(name)) {
				resultSchooles.add(s);
			}
		}
		selectSchoolAdapter = new SelectSchoolAdapter(resultSchooles, this) {

			@Override
			void onCitySelect(View view) {
				onSchoolSelect(view);
			}
		};
		listViewSelectSchool.setAdapter(selectSchoolAdapter);
		selectSchoolAdapter.notifyDataSetChanged();
	}

	private void onSchoolSelect(View view) {

		// The tapped TextView carries its City as tag, set in SelectSchoolAdapter.getView, which
		// supplies both sch_id and the name.
		City tempC = (City) view.getTag();
		AppConfig.setSch_id(tempC.getSch_id());
		Intent i = new Intent("evmeza.action.select.area.ok");
		i.putExtra("areaName", areaName + "-" + tempC.getcName());
		App.getAppContext().sendBroadcast(i);
		finish();
	}
}
