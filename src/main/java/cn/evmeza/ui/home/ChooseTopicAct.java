/*
 * Topic picker that loads up to 20 topics for the current user's default class through WeiboWeb in
 * a background task and lists their names. It returns either a tapped name or typed text. Both
 * routes go through returnTopic, which wraps the text in '#' marks, sets result code 32 and closes
 * with a top-to-bottom animation.
 */
package cn.evmeza.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.web.WeiboWeb;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.Topic;
import cn.evmeza.ui.BaseReceiverAct;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 插入话题：列出当前班级的话题（StatusesApi/topics），也可输入新话题。
 * 返回 32，extra topic（"#话题#"）。
 */
public class ChooseTopicAct extends BaseReceiverAct implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static final int RESULT_TOPIC = 32;

	private EditText edtTopic;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_topic);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		edtTopic = (EditText) findViewById(R.id.edt_search_topic_key);
		ListView lvTopics = (ListView) findViewById(R.id.lv_topics);
		adapter = new ArrayAdapter<String>(this, R.layout.topic_list_item, R.id.tv_topic, new ArrayList<String>());
		lvTopics.setAdapter(adapter);
		lvTopics.setOnItemClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		loadTopics();
	}

	private void loadTopics() {
		new BizDataAsyncTask<List<Topic>>(waitingView) {
			@Override
			protected List<Topic> doExecute() throws ZYException, BizFailure {
				String json = WeiboWeb.retrieveTopics(App.getCurrentUser().getDefaultOrgId(), 20);
				// TypeToken keeps the generic element type that a plain class literal would lose,
				// so Gson builds Topic objects rather than maps.
				return new Gson().fromJson(json, new TypeToken<List<Topic>>() {
				}.getType());
			}

			@Override
			protected void onExecuteSucceeded(List<Topic> result) {
				adapter.clear();
				// A null parse result just leaves the list empty.
				if (null != result) {
					for (Topic t : result) {
						adapter.add(t.getName());
					}
				}
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		returnTopic(adapter.getItem(position));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// Trimmed, so input made only of spaces counts as empty and shows the prompt.
			String topic = edtTopic.getText().toString().trim();
			if (StringUtil.isEmpty(topic)) {
				App.Logger.t(this, R.string.please_input_topic);
				return;
			}
			returnTopic(topic);
			break;
		case R.id.btn_back:
			finishWithAnim(R.anim.none, R.anim.top_to_bottom);
			break;
		default:
			break;
		}
	}

	private void returnTopic(String topic) {
		if (null == topic) {
			return;
		}
		// Every '#' is stripped before wrapping, so "#math#" and "ma#th" both come back as
		// "#math#", with only the two outer marks.
		String name = topic.replace("#", "");
		Intent data = new Intent();
		data.putExtra("topic", "#" + name + "#");
		setResult(RESULT_TOPIC, data);
		finishWithAnim(R.anim.none, R.anim.top_to_bottom);
	}
}
