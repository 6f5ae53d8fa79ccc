/*
 * Pull-to-refresh list that downloads the school list from AppConfig.SCHOOL_HEADER_URL in
 * doRefreshNew and parses it in processData into City models returned to BaseListView. After a
 * successful refresh with operateType 1, it forwards the parsed list to the Handler given through
 * setHandler, under the bundle key "areaInfoList". Paging yields nothing: doRefreshFooter always
 * returns an empty list. The owner must call setHandler before a refresh succeeds, since
 * onRefreshSucceed uses the handler without a null check.
 */
package cn.evmeza.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.model.City;
import cn.evmeza.ui.listview.BaseListView;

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

public class SelectSchoolListView extends BaseListView {
	private WaitingView waitingView;
	private Handler handler;
	private List<BaseModel> areaInfoList;

	public SelectSchoolListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDivider(context.getResources().getDrawable(
				R.drawable.transparent_image));
	}

	@Override
	protected void onRefreshSucceed(List<BaseModel> baseModels, int operateType) {
		super.onRefreshSucceed(baseModels, operateType);
		// Only a non-empty result with operateType 1 is forwarded; the message carries the
		// areaInfoList field, which is the same list processData returned for this refresh.
		if (baseModels != null && baseModels.size() != 0
				&& operateType == 1) {
			Message message = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("areaInfoList",
					(ArrayList) areaInfoList);
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		String tempResult = "";
		HttpGet httpGet = new HttpGet(AppConfig.SCHOOL_HEADER_URL);
		try {
			HttpResponse httpResponses = new DefaultHttpClient()
					.execute(httpGet);
			// A non-200 status or a failed request leaves tempResult empty, so processData yields
			// an empty list instead of throwing.
			if (httpResponses.getStatusLine().getStatusCode() == 200) {
				InputStream is = httpResponses.getEntity().getContent();
				BufferedReader buReader = new BufferedReader(
						new InputStreamReader(is));
				String s = buReader.readLine();
				while (s != null) {
					tempResult = tempResult + s;
					s = buReader.readLine();
				}
				is.close();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return processData(tempResult);
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		List<BaseModel> baseModelList = new ArrayList<BaseModel>();
		return baseModelList;
	}

	@Override
	protected void onRefreshFailed(int operateType) {
		super.onRefreshFailed(operateType);
	}

	private List<BaseModel> processData(String result) throws ZYException {
		// Replaced on each call, so a list already sent through the handler is not changed by
		// later refreshes.
		areaInfoList = new ArrayList<BaseModel>();
		if (result != null) {
			try {
				if (!result.trim().equals("")) {
					JSONArray tempJSA = new JSONArray(result);
					// A JSONException midway keeps the entries parsed before it.
					for (int i = 0; i < tempJSA.length(); i++) {
						JSONObject tempJSO = new JSONObject(tempJSA.get(i)
								.toString());
						areaInfoList.add(new City(tempJSO));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return areaInfoList;
	}

	/**
	 * Cancels the inherited refreshTask with interruption allowed; does nothing while refreshTask
	 * is null.
	 */
	public void cancelRefreshTask() {
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}
	}

	public WaitingView getWaitingView() {
		return waitingView;
	}

	public void setWaitingView(WaitingView waitingView) {
		this.waitingView = waitingView;
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
