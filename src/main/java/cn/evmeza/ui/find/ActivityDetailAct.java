/*
 * Shows one activity's title, time, address and content. onCreate reads the int extra "id" (0 when
 * absent) and binds the views, then calls load. load runs a BizDataAsyncTask whose doExecute turns
 * the reply into an Activity, and whose onExecuteSucceeded fills the text views. formatTime is
 * static and package-visible so that PolicyDetailAct formats its time the same way.
 */
package cn.evmeza.ui.find;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.R;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.web.SquareWeb;
import cn.evmeza.model.Activity;
import cn.evmeza.ui.BaseReceiverAct;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动详情（SquareApi/getActivityInfo），extra id。
 */
public class ActivityDetailAct extends BaseReceiverAct implements View.OnClickListener {

	private int activityId;
	private TextView tvTitle;
	private TextView tvTime;
	private TextView tvAddress;
	private TextView tvContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		activityId = getIntent().getIntExtra("id", 0);
		// waitingView is not declared in this class; it is the base class field handed to each
		// BizDataAsyncTask below.
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTime = (TextView) findViewById(R.id.tv_time);
		tvAddress = (TextView) findViewById(R.id.tv_address);
		tvContent = (TextView) findViewById(R.id.textViewContent);
		findViewById(R.id.btn_activity_detail_back).setOnClickListener(this);
		load();
	}

	private void load() {
		new BizDataAsyncTask<Activity>(waitingView) {
			@Override
			protected Activity doExecute() throws ZYException, BizFailure {
				String result = SquareWeb.retrieveActivityInfo(activityId, 10);
				try {
					JSONObject jo = new JSONObject(result);
					// The reply may wrap the record under "activity" or be the record itself, and
					// either object goes to the Activity constructor. A JSONException is rethrown
					// as ZYException, the checked type doExecute declares.
					return new Activity(jo.has("activity") ? jo.getJSONObject("activity") : jo);
				} catch (JSONException e) {
					throw new ZYException(e);
				}
			}

			@Override
			protected void onExecuteSucceeded(Activity result) {
				tvTitle.setText(result.getTitle());
				tvTime.setText(formatTime(result.getHtime()));
				tvAddress.setText(result.getAddress());
				tvContent.setText(result.getContent());
			}
		}.execute();
	}

	/**
	 * Zero or negative times return "", so an unset time shows blank. Otherwise seconds are
	 * widened with 1000L before multiplying; 1,700,000,000 seconds times 1000 would overflow an
	 * int, whose range ends near 2.1 billion.
	 */
	static String formatTime(int seconds) {
		if (seconds <= 0) {
			return "";
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(seconds * 1000L));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_activity_detail_back) {
			finishWithAnim();
		}
	}
}
