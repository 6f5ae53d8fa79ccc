package cn.evmeza.ui.privateletter;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.web.PersonalLetterWeb;
import cn.evmeza.model.PLMessage;
import cn.evmeza.model.PersonalLetter;
import cn.evmeza.ui.BaseReceiverAct;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私信会话：显示一个私信组的消息（MessageApi/show），可回复（MessageApi/reply）。extra pl_group（PLMessage）。
 * 收到本组的推送私信（pushed.one.personal.letter）时刷新。
 */
public class PersonalLetterListAct extends BaseReceiverAct implements View.OnClickListener {

	private PLMessage plGroup;
	private ArrayAdapter<String> adapter;
	private EditText edtContent;
	private ListView lvLetters;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_letter_list_act);
		plGroup = getIntent().getParcelableExtra("pl_group");
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		lvLetters = (ListView) findViewById(R.id.lv_msg_group);
		edtContent = (EditText) findViewById(R.id.edt_content);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		lvLetters.setAdapter(adapter);
		if (null == plGroup) {
			finish();
			return;
		}
		tvTitle.setText(plGroup.getTitle());
		load();
	}

	private void load() {
		new BizDataAsyncTask<List<PersonalLetter>>(waitingView) {
			@Override
			protected List<PersonalLetter> doExecute() throws ZYException, BizFailure {
				JsonElement result = PersonalLetterWeb.retrievePersonalLetters(plGroup.getGroupId(), 0, 20);
				List<PersonalLetter> letters = new ArrayList<PersonalLetter>();
				JsonArray array = null;
				if (null != result && result.isJsonArray()) {
					array = result.getAsJsonArray();
				} else if (null != result && result.isJsonObject()) {
					for (java.util.Map.Entry<String, JsonElement> e : result.getAsJsonObject().entrySet()) {
						if (e.getValue().isJsonArray()) {
							array = e.getValue().getAsJsonArray();
							break;
						}
					}
				}
				if (null == array) {
					return letters;
				}
				for (JsonElement e : array) {
					try {
						JSONObject jo = new JSONObject(e.toString());
						if (!jo.has("list_id")) {
							jo.put("list_id", plGroup.getGroupId());
						}
						letters.add(new PersonalLetter(jo, false));
					} catch (JSONException ex) {
						// 跳过无法解析的一条
					}
				}
				return letters;
			}

			@Override
			protected void onExecuteSucceeded(List<PersonalLetter> result) {
				// 旧的在上
				List<PersonalLetter> letters = new ArrayList<PersonalLetter>(result);
				if (letters.size() > 1 && letters.get(0).getMtime() > letters.get(letters.size() - 1).getMtime()) {
					Collections.reverse(letters);
				}
				adapter.clear();
				for (PersonalLetter pl : letters) {
					adapter.add(pl.getFromUname() + ": " + pl.getContent());
				}
				adapter.notifyDataSetChanged();
				lvLetters.setSelection(adapter.getCount() - 1);
			}
		}.execute();
	}

	private void send() {
		final String content = edtContent.getText().toString().trim();
		if (StringUtil.isEmpty(content)) {
			App.Logger.t(this, R.string.please_input_content);
			return;
		}
		new BizDataAsyncTask<Void>(waitingView) {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				PersonalLetterWeb.reply(plGroup.getGroupId(), content, "", "");
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				edtContent.setText("");
				load();
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			break;
		case R.id.btn_send:
			send();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onFeedback(android.content.Intent intent) {
		super.onFeedback(intent);
		if ("evmeza.action.pushed.one.personal.letter".equals(intent.getAction()) && null != plGroup) {
			PLMessage group = intent.getParcelableExtra("pl_group");
			if (null == group || group.getGroupId() == plGroup.getGroupId()) {
				load();
			}
		}
	}
}
