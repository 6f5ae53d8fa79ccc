package cn.evmeza.ui.schoolnews;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.web.SchoolNewsWeb;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.util.ui.WebAct;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 校园新闻列表（SchoolNewsApi/GetSubjectList），点击用 WebAct 打开新闻页面；进入时清除新消息计数（UpdateStatCountSign）。
 */
public class SchoolNewsFragmentAct extends BaseReceiverAct implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView lvNews;
	private ArrayAdapter<String> adapter;
	private List<JsonObject> news = new ArrayList<JsonObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.school_news_fragment);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		lvNews = (ListView) findViewById(R.id.lv_schoolnews);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		lvNews.setAdapter(adapter);
		lvNews.setOnItemClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		load();
	}

	private void load() {
		new BizDataAsyncTask<List<JsonObject>>(waitingView) {
			@Override
			protected List<JsonObject> doExecute() throws ZYException, BizFailure {
				// 按默认班级所在学校取新闻（与 SchoolNewsBiz 相同）
				int schoolId = App.getCurrentUser().getDefaultOrganization().getSchoolId();
				String result = SchoolNewsWeb.retrieveSchoolNewss(0, 10, schoolId);
				List<JsonObject> list = new ArrayList<JsonObject>();
				JsonElement element = new JsonParser().parse(result);
				if (element.isJsonArray()) {
					for (JsonElement e : element.getAsJsonArray()) {
						if (e.isJsonObject()) {
							list.add(e.getAsJsonObject());
						}
					}
				}
				try {
					SchoolNewsWeb.UpdateStatCountSign(App.getCurrentUser().getId());
				} catch (BizFailure e) {
					// 清除计数失败不影响列表
				}
				return list;
			}

			@Override
			protected void onExecuteSucceeded(List<JsonObject> result) {
				news.clear();
				adapter.clear();
				for (JsonObject o : result) {
					news.add(o);
					adapter.add(field(o, "title", "subject", "name"));
				}
				adapter.notifyDataSetChanged();
				if (news.size() == 0) {
					App.Logger.t(SchoolNewsFragmentAct.this, R.string.msg_no_data);
				}
				sendBroadcast(new Intent("evmeza.action.new.message.count.changed"));
			}
		}.execute();
	}

	private static String field(JsonObject o, String... keys) {
		for (String key : keys) {
			if (o.has(key) && o.get(key).isJsonPrimitive()) {
				return o.get(key).getAsString();
			}
		}
		return "";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JsonObject o = news.get(position);
		String url = field(o, "url", "link");
		if (url.length() == 0) {
			return;
		}
		Intent intent = new Intent(this, WebAct.class);
		intent.putExtra("url", url);
		intent.putExtra("title", field(o, "title", "subject", "name"));
		ActivityUtil.startActivity(this, intent);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finishWithAnim();
		}
	}
}
