/*
 * Hosts the transaction list for the account named by the "accId" extra. It passes that code to
 * MyWalletDetailListView and attaches a MyWalletDetailAdapter that starts with an empty list; this
 * activity fetches no rows itself.
 */
package cn.evmeza.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.ui.BaseReceiverAct;

import java.util.ArrayList;

/**
 * 钱包明细
 */
public class MyWalletDetailAct extends BaseReceiverAct implements View.OnClickListener{

	private WaitingView waitingView;
	private MyWalletDetailListView listViewMyWalletDetail;
	private MyWalletDetailAdapter mAdapter;
	private String accountCode;//账户代码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_wallet_detail);
		
		init();
		initData();
	}

	private void init() {
		Button btnBack = (Button) findViewById(R.id.btn_back);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		listViewMyWalletDetail = (MyWalletDetailListView) findViewById(R.id.listViewMyWalletDetail);
		
		// Without the extra, no account code or adapter is set on the list, and only a toast is
		// shown.
		if (getIntent()!=null&&getIntent().hasExtra("accId")) {
			
			accountCode = getIntent().getStringExtra("accId");
			listViewMyWalletDetail.setAccountCode(accountCode);
			mAdapter = new MyWalletDetailAdapter(
					new ArrayList<BaseModel>(), this);
			listViewMyWalletDetail.setAdapter(mAdapter);
		} else {
			Toast.makeText(this, "获取用户账户信息失败，请退出当前页面重新进入。",Toast.LENGTH_LONG).show();
		}
		
		btnBack.setOnClickListener(this);
	}
	
	/**
	 * Empty; nothing is loaded here after init.
	 */
	private void initData() {
		
	}

	@Override
	protected void onFeedback(Intent intent) {
		super.onFeedback(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			break;

		default:
			break;
		}
	}

}
