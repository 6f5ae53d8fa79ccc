/*
 * Shows a service account's messages as plain text lines and lets the user post to it. Both load
 * and send go through BizDataAsyncTask, and after a successful post the whole list is reloaded
 * rather than appended. A broadcast that the same account was unsubscribed closes the screen.
 */
package cn.evmeza.ui.privateletter;

import android.content.Intent;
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
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.ServingBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.Serving;
import cn.evmeza.model.ServingMessage;
import cn.evmeza.ui.BaseReceiverAct;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务号消息（serving_message_act），extra serving（Serving）。
 * 显示服务号的消息（ServiceApi/GetServiceMessage），可给服务号发消息（ServiceApi/PublishInfo），
 * 发送成功后重新加载。取消关注后关闭。
 */
public class ServingMessageAct extends BaseReceiverAct implements View.OnClickListener {

	private Serving serving;
	private ArrayAdapter<String> adapter;
	private ListView lvMessages;
	private EditText edtContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serving_message_act);
		serving = getIntent().getParcelableExtra("serving");
		// Without a serving extra the screen closes before any view is wired, so later methods can
		// rely on serving being set.
		if (null == serving) {
			finish();
			return;
		}
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		lvMessages = (ListView) findViewById(R.id.lv_serving);
		edtContent = (EditText) findViewById(R.id.edt_content);
		findViewById(R.id.btn_serving_back).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
		// Each row shows one string, the message summary, in the textViewContent view of the item
		// layout.
		adapter = new ArrayAdapter<String>(this, R.layout.serving_in_message_item, R.id.textViewContent, new ArrayList<String>());
		lvMessages.setAdapter(adapter);
		tvTitle.setText(serving.getName());
		load();
	}

	private void load() {
		new BizDataAsyncTask<List<BaseModel>>(waitingView) {
			@Override
			protected List<BaseModel> doExecute() throws ZYException, BizFailure {
				// -1 为第一页
				return ServingBiz.retrieveMessages(serving.getId(), -1);
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> result) {
				// Clearing before adding makes every load a full replacement of the list.
				adapter.clear();
				addMessages(result);
			}
		}.execute();
	}

	private void addMessages(List<BaseModel> messages) {
		if (null != messages) {
			for (BaseModel m : messages) {
				// Every element is cast to ServingMessage; only its summary is shown, and the list
				// then scrolls to the last entry.
				adapter.add(((ServingMessage) m).getSummary());
			}
		}
		adapter.notifyDataSetChanged();
		lvMessages.setSelection(adapter.getCount() - 1);
	}

	private void send() {
		final String content = edtContent.getText().toString().trim();
		if (StringUtil.isEmpty(content)) {
			App.Logger.t(this, R.string.please_input_content);
			return;
		}
		new BizDataAsyncTask<List<BaseModel>>(waitingView) {
			@Override
			protected List<BaseModel> doExecute() throws ZYException, BizFailure {
				// Posts with the service's id and its organization id; the returned list is not
				// used.
				return ServingBiz.publish(serving.getId(), serving.getOrgId(), content, "");
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> result) {
				// The input is cleared only on success, so a failed post keeps the typed text.
				edtContent.setText("");
				// 回复里是否含自己发的这条不确定，重新加载
				load();
			}
		}.execute();
	}

	@Override
	protected void onFeedback(Intent intent) {
		super.onFeedback(intent);
		if ("evmeza.action.unsubscribe.one.serving".equals(intent.getAction())) {
			Serving back = intent.getParcelableExtra("serving");
			// Only an unsubscribe for this same account, compared with equals, closes the screen,
			// and it closes with finish rather than finishWithAnim.
			if (null != back && back.equals(serving)) {
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_serving_back:
			finishWithAnim();
			break;
		case R.id.btn_send:
			send();
			break;
		default:
			break;
		}
	}
}
