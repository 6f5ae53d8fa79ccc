/*
 * Shows one policy's organization name, publish time, title, contact and content. onCreate reads
 * the int extra "id" (0 when absent) and calls load, which parses the reply into a Policy in a
 * BizDataAsyncTask and writes the fields on success. The publish time goes through
 * ActivityDetailAct.formatTime, so ctime is taken as seconds and 0 shows blank.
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
import cn.evmeza.model.Policy;
import cn.evmeza.ui.BaseReceiverAct;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 政策详情（SquareApi/getPolicyInfo），extra id。
 */
public class PolicyDetailAct extends BaseReceiverAct implements View.OnClickListener {

	private int policyId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.policy_detail);
		policyId = getIntent().getIntExtra("id", 0);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		findViewById(R.id.btn_policy_detail_back).setOnClickListener(this);
		load();
	}

	private void load() {
		new BizDataAsyncTask<Policy>(waitingView) {
			@Override
			protected Policy doExecute() throws ZYException, BizFailure {
				String result = SquareWeb.retrievePolicyInfo(policyId, 10);
				try {
					JSONObject jo = new JSONObject(result);
					// The record may sit under "policy" or be the top-level object. A parse error
					// becomes ZYException, the type doExecute declares.
					return new Policy(jo.has("policy") ? jo.getJSONObject("policy") : jo);
				} catch (JSONException e) {
					throw new ZYException(e);
				}
			}

			@Override
			protected void onExecuteSucceeded(Policy result) {
				((TextView) findViewById(R.id.policy_name_detail_tv)).setText(result.getOrgName());
				((TextView) findViewById(R.id.policy_publish_time_detail_tv)).setText(ActivityDetailAct.formatTime(result.getCtime()));
				((TextView) findViewById(R.id.policy_topic_detail_tv)).setText(result.getTitle());
				((TextView) findViewById(R.id.policy_telephone_detail_tv)).setText(result.getContact());
				((TextView) findViewById(R.id.policy_description_detail_tv)).setText(result.getContent());
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_policy_detail_back) {
			finishWithAnim();
		}
	}
}
