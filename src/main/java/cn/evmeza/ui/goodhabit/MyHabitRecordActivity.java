/*
 * Lists records for the habit passed in the "goodHabit" extra, reusing HabitRecordListView and
 * GoodHabitDynamicAdapter as the sign-in screen does. Unlike that screen it sets no role, turns
 * off the adapter's comment button, and closes through finishWithAnim without setting a result.
 */
package cn.evmeza.ui.goodhabit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.model.GoodHabit;
import cn.evmeza.ui.BaseReceiverAct;

import java.util.ArrayList;

public class MyHabitRecordActivity extends BaseReceiverAct implements View.OnClickListener{

	private Button btnBack;
	private GoodHabitDynamicAdapter adapter;
	private GoodHabit goodHabit;
	private HabitRecordListView recordListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_habit_record_act);

		Intent intent = getIntent();
		if (intent.hasExtra("goodHabit")) {
			goodHabit = intent.getParcelableExtra("goodHabit");
		}

		init();
	}

	private void init() {
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		recordListView = (HabitRecordListView) findViewById(R.id.listViewHabitRecord);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		recordListView.setWaitingView(waitingView);
		// The habit is set before setAdapter, in the same order the sign-in screen uses, where
		// setting the adapter starts loading.
		recordListView.setGoodHabit(goodHabit);
		adapter = new GoodHabitDynamicAdapter(new ArrayList<BaseModel>(), this);
		recordListView.setAdapter(adapter);
		// Turns off the adapter's comment button for this list; the sign-in screen leaves it at
		// its default.
		adapter.setNocommentbtn(true);

		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Closes with finishWithAnim and, unlike the sign-in screen, hands no result code
			// back.
			finishWithAnim();
			break;
		default:
			break;
		}
		
	}
}
