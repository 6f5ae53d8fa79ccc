/*
 * Shows a user's profile: the name passed in the intent appears at once, then a background request
 * by id and name fills in name, sex and signature when it succeeds. The layout comes from
 * getLayoutId, which subclasses can override, so every view lookup is null-checked and a layout
 * lacking a view simply skips it.
 */
package cn.evmeza.ui.my;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.R;
import cn.evmeza.api.biz.UserBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.User;
import cn.evmeza.model.UserDetail;
import cn.evmeza.ui.BaseReceiverAct;

/**
 * 用户资料（问答、秀教育详情点头像进入），extra key_user_id / key_user_name，
 * 资料取自 UserApi/detail_new。UserDetailInfoAct 也用这里的界面逻辑。
 */
public class UserInfoAct extends BaseReceiverAct implements View.OnClickListener {

	private int userId;
	private String userName;
	private TextView tvName;
	private TextView tvSex;
	private TextView tvSignature;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		// A missing extra yields 0, and that 0 is still sent to UserBiz.detail_new along with the
		// name.
		userId = getIntent().getIntExtra("key_user_id", 0);
		userName = getIntent().getStringExtra("key_user_name");
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvSex = (TextView) findViewById(R.id.textViewValue);
		tvSignature = (TextView) findViewById(R.id.textViewContent);
		View btnBack = findViewById(R.id.btn_back);
		if (btnBack != null) {
			btnBack.setOnClickListener(this);
		}
		if (tvName != null) {
			tvName.setText(userName);
		}
		load();
	}

	/** 界面布局；他人资料（UserDetailInfoAct）用 user_detail_info，其余相同 */
	protected int getLayoutId() {
		return R.layout.user_info;
	}

	private void load() {
		new BizDataAsyncTask<UserDetail>(waitingView) {
			@Override
			protected UserDetail doExecute() throws ZYException, BizFailure {
				return UserBiz.detail_new(userId, userName);
			}

			@Override
			protected void onExecuteSucceeded(UserDetail result) {
				// An empty reply leaves the name from the intent in place and the other fields
				// untouched.
				if (null == result || null == result.getUser()) {
					return;
				}
				User user = result.getUser();
				if (tvName != null) {
					tvName.setText(user.getUserName());
				}
				if (tvSex != null) {
					// Only the value 1 maps to the man label; every other value, including 0,
					// shows the women label.
					tvSex.setText(user.getSex() == 1 ? R.string.man : R.string.women);
				}
				if (tvSignature != null) {
					tvSignature.setText(user.getMood());
				}
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finishWithAnim();
		}
	}
}
