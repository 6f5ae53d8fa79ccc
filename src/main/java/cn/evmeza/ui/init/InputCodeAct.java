/*
 * Takes an invitation code and routes by its first character. A code starting with "1" is verified
 * as a teacher code, one starting with "2" is upper-cased and used to look up a student's name, an
 * empty code opens plain registration, and anything else shows an error. On create the activity
 * also downloads a JSON array from AppConfig.SCHOOL_HEADER_URL into schoolList as City objects.
 * Each successful lookup opens its registration screen through startActivityForResult, passing the
 * code as "invitationCode". The activity closes itself when onFeedback receives the phone-number
 * registration action.
 */
package cn.evmeza.ui.init;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.TrustAppBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.model.City;
import cn.evmeza.ui.BaseReceiverAct;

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

@SuppressLint("DefaultLocale")
public class InputCodeAct extends BaseReceiverAct implements View.OnClickListener {

	private EditText editCode;
	private Button btnBack;
	private Button btnNext;
	/**
	 * Filled in getSchoolInfo's onPostExecute with one City per array element; it stays empty if
	 * the download or parsing fails.
	 */
	private List<City> schoolList;
	/**
	 * Set only when the lookup returns a usable name, then forwarded as the "studentName" extra.
	 */
	private String studentName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_code_act);
		init();
		// init must run first, because getSchoolInfo shows waitingView and appends to the
		// schoolList that init creates.
		getSchoolInfo();
	}

	private void init() {
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(this);
		schoolList = new ArrayList<>();
		editCode = (EditText) findViewById(R.id.editTextCode);
	}

	private void getSchoolInfo() {
		waitingView.show();
		/** 请求网络上的文件信息 */
		new EasyLocalTask<Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				{
					// Starts empty and is returned unchanged on a non-200 status or an exception,
					// which onPostExecute reports as a failure.
					String tempResult = "";
					/** 实现httpget请求 */
					String url = AppConfig.SCHOOL_HEADER_URL;
					HttpGet httpRequest = new HttpGet(url);
					try {
						/** 网络连接 */
						HttpResponse response = new DefaultHttpClient()
								.execute(httpRequest);
						if (response.getStatusLine().getStatusCode() == 200) {
							InputStream is = response.getEntity().getContent();
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(is));
							// readLine strips line terminators, so the lines are joined without
							// newlines; this does not matter for JSON whitespace between tokens.
							String s = reader.readLine();
							while (s != null) {
								tempResult += s;
								s = reader.readLine();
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
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				waitingView.hide();
				// Whitespace-only content is treated as a failed download, just like an empty
				// string.
				if (result != null && !result.trim().equals("")) {
					try {
						JSONArray jsonArray = new JSONArray(result);
						for (int i = 0; i < jsonArray.length(); i++) {
							// Each element is reparsed from its string form. A JSONException stops
							// the loop but keeps the cities already added.
							JSONObject jsonObject = new JSONObject(jsonArray
									.get(i).toString());
							schoolList.add(new City(jsonObject));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					App.Logger.t(InputCodeAct.this, "获取学校信息失败，请返回重试");
				}
			}
		}.execute();

	}

	/**
	 * 根据邀请码内容分别决定跳转到不同的界面，即区分输入的是教师邀请码还是家长申请码
	 */
	@SuppressLint("DefaultLocale")
	public void openActivityByDifferentCode() {
		/** 去除空白符后获取里面的实际内容 */
		String code = editCode.getText().toString().trim();

		/**
		 * 邀请码为空时跳转到注册界面
		 */
		if (code != null && !code.equals("")) {
			// For example, "1ab" is checked as typed, "2ab" becomes "2AB" for the name lookup, and
			// "3ab" only shows the error message.
			if (code.startsWith("1")) {
				checkCode(code);
			} else if (code.startsWith("2")) {
				requestChildName(code.toUpperCase());
			} else
				App.Logger.t(this, "请输入正确的教师邀请码或亲属码");

		} else {
			Intent intent = new Intent(this, RegisterActNew.class);
			startActivityForResult(intent, 0);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_back: {
			finishWithAnim();
			break;
		}
		case R.id.btn_next: {
			openActivityByDifferentCode();
			break;
		}
		}
	}
	
	/**
	 * Holds the latest student-name lookup; a new task is created on each "2" code.
	 */
	BizDataAsyncTask<String> requestChildNameTask = null;
	private void requestChildName(final String invitationCode) {
		waitingView.show();
		requestChildNameTask = new BizDataAsyncTask<String>() {

			@Override
			protected String doExecute() throws ZYException, BizFailure {
				return TrustAppBiz.getChildNameByInvitationCode(invitationCode);
			}

			@Override
			protected void onExecuteSucceeded(String result) {
				waitingView.hide();
				// The literal text "null" is rejected as well as null and empty results.
				if (result != null && !result.equals("")
						&& !result.equals("null")) {
					studentName = result;

					Intent intent = new Intent(InputCodeAct.this,
							RegisterInvitationCodeAct.class);
					intent.putExtra("invitationCode", invitationCode);
					intent.putExtra("studentName", studentName);
					startActivityForResult(intent, 0);
				} else {
					App.Logger.t(InputCodeAct.this, "亲属码获取学生姓名失败，请重试！");
				}
			}

			// This task is built without waitingView, so both the success and failure paths hide
			// it by hand.
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				waitingView.hide();
			}
		};
		requestChildNameTask.execute();
	}

	private void checkCode(final String code) {
		// Here waitingView is given to the task's constructor instead of being shown and hidden
		// manually as in requestChildName.
		BizDataAsyncTask<Integer> checkTask = new BizDataAsyncTask<Integer>(
				waitingView) {
			@Override
			protected Integer doExecute() throws ZYException, BizFailure {
				return TrustAppBiz.checkInvitationCode("T", code);
			}

			@Override
			protected void onExecuteSucceeded(Integer result) {

				// Only a result of exactly 1 opens teacher registration; null or any other number
				// shows the error toast.
				if (result != null && result == 1) {
					Intent intent = new Intent(InputCodeAct.this,
							TeacherRegisterInvitationCodeAct.class);
					intent.putExtra("invitationCode", code);
					startActivityForResult(intent, 0);
				} else {
					Toast.makeText(InputCodeAct.this, "请输入正确的教师邀请码或亲属码", Toast.LENGTH_LONG).show();
				}
			}
		};
		checkTask.execute();
	}

	@Override
	protected void onFeedback(Intent intent) {
		super.onFeedback(intent);

		// Only this action closes the screen; other actions are left to the base class's handling.
		if (intent.getAction().equals(
				"evmeza.action.register.ok.set.phonenumber")) {
			finishWithAnim();
		}
	}

}
