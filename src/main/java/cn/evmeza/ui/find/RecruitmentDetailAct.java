/*
 * Shows one recruitment entry. onCreate reads the int extra "id" and calls load, which parses the
 * reply with Gson and fills organization name, publish time, title and description. Unlike the
 * activity and policy screens, the record must sit under "lookperson"; a top-level record is not
 * accepted.
 */
package cn.evmeza.ui.find;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.DatetimeUtil;
import cn.evmeza.R;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.web.RecruitmentWeb;
import cn.evmeza.model.Recruitment;
import cn.evmeza.ui.BaseReceiverAct;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 招聘详情（LookPersonApi/getLookPersonInfo，招聘信息在 lookperson 下），extra id。
 */
public class RecruitmentDetailAct extends BaseReceiverAct implements View.OnClickListener {

	private int recruitmentId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recruitment_detail);
		recruitmentId = getIntent().getIntExtra("id", 0);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		findViewById(R.id.btn_detail_back).setOnClickListener(this);
		load();
	}

	private void load() {
		new BizDataAsyncTask<Recruitment>(waitingView) {
			@Override
			protected Recruitment doExecute() throws ZYException, BizFailure {
				String result = RecruitmentWeb.retrieveRecruitmentInfo(recruitmentId, 10);
				// getAsJsonObject requires the reply's top level to be a JSON object.
				JsonObject jo = new JsonParser().parse(result).getAsJsonObject();
				// A reply without "lookperson" is reported as a BizFailure with the
				// data_has_been_deleted text, through the task's failure path, rather than showing
				// an empty screen.
				if (!jo.has("lookperson")) {
					throw new BizFailure(getString(R.string.data_has_been_deleted));
				}
				// Gson maps the fields of the lookperson object onto Recruitment.
				return new Gson().fromJson(jo.get("lookperson"), Recruitment.class);
			}

			@Override
			protected void onExecuteSucceeded(Recruitment result) {
				((TextView) findViewById(R.id.recruitment_name_detail_tv)).setText(result.getOrgName());
				((TextView) findViewById(R.id.recruitment_publish_time_detail_tv)).setText(DatetimeUtil.convertDateTime(result.getCtime()));
				((TextView) findViewById(R.id.recruitment_category_name_detail_tv)).setText(result.getTitle());
				((TextView) findViewById(R.id.recruitment_description_detail_tv)).setText(result.getDescription());
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_detail_back) {
			finishWithAnim();
		}
	}
}
