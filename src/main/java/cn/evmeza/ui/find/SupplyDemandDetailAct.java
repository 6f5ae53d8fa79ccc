/*
 * Shows one supply or demand entry. onCreate reads the id and "from" extras into fields, wires the
 * back button and calls load. load fetches the entry through SupplyDemandWeb in a BizDataAsyncTask
 * tied to the waiting view. doExecute picks the detail object out of the JSON reply, and
 * onExecuteSucceeded writes its orgname and content into the title and body views.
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
import cn.evmeza.api.web.SupplyDemandWeb;
import cn.evmeza.ui.BaseReceiverAct;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * 供应 / 需求详情（SupplyDemandApi/getSupplyOrDemandInfo），extra id 与 from（SupplyDemandType 的值）。
 */
public class SupplyDemandDetailAct extends BaseReceiverAct implements View.OnClickListener {

	private int supplyDemandId;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supply_demand_detail);
		// Both extras fall back to 0 when absent, and load sends them to the server unchanged.
		supplyDemandId = getIntent().getIntExtra("id", 0);
		type = getIntent().getIntExtra("from", 0);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		findViewById(R.id.btn_supply_demand_detail_back).setOnClickListener(this);
		load();
	}

	private void load() {
		new BizDataAsyncTask<JsonObject>(waitingView) {
			@Override
			protected JsonObject doExecute() throws ZYException, BizFailure {
				String result = SupplyDemandWeb.retrieveSupplyDemandInfo(supplyDemandId, type, 10);
				JsonElement element = new JsonParser().parse(result);
				JsonElement item = element;
				// An object reply without "id" is treated as a wrapper, and its first
				// object-valued field in iteration order is taken. For
				// {"info":{...},"comments":[...]} that is info. A wrapper with no object-valued
				// field stays selected itself.
				if (element.isJsonObject() && !element.getAsJsonObject().has("id")) {
					// 详情在某个对象字段下（与评论列表并列）
					for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
						if (e.getValue().isJsonObject()) {
							item = e.getValue();
							break;
						}
					}
				}
				// Arrays, primitives and a parsed JSON null reach this check and are reported as a
				// deleted entry.
				if (!(item instanceof JsonObject)) {
					throw new BizFailure(getString(R.string.data_has_been_deleted));
				}
				return item.getAsJsonObject();
			}

			@Override
			protected void onExecuteSucceeded(JsonObject result) {
				((TextView) findViewById(R.id.tv_title)).setText(field(result, "orgname"));
				((TextView) findViewById(R.id.textViewContent)).setText(field(result, "content"));
			}
		}.execute();
	}

	/**
	 * Returns "" when the key is absent or holds an object, array or JSON null, so the text views
	 * never receive null.
	 */
	private static String field(JsonObject o, String key) {
		return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_supply_demand_detail_back) {
			finishWithAnim();
		}
	}
}
