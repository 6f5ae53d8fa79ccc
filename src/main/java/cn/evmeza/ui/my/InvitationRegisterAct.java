/*
 * Requests an invitation code for the current user's default student and org when the screen
 * opens, shows it, and shares it as plain text through the system chooser. loadCode stores the
 * fetched code in invitationCode, and the share button does nothing until that field is filled.
 */
package cn.evmeza.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.web.TrustAppWeb;
import cn.evmeza.model.CareStudentInfo;
import cn.evmeza.model.User;
import cn.evmeza.ui.BaseReceiverAct;

import com.google.gson.JsonElement;

/**
 * 邀请注册：为当前孩子取一个邀请码（TrustApp/sendInvite），显示并可通过短信等分享给亲友。
 */
public class InvitationRegisterAct extends BaseReceiverAct implements View.OnClickListener {

	private TextView tvCode;
	private String invitationCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invitation_register_fragment);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		tvCode = (TextView) findViewById(R.id.tv_code);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);
		loadCode();
	}

	private void loadCode() {
		new BizDataAsyncTask<String>(waitingView) {
			@Override
			protected String doExecute() throws ZYException, BizFailure {
				User user = App.getCurrentUser();
				CareStudentInfo student = user.getDefaultStudent();
				// A user with no default student sends student id 0.
				int studentId = null == student ? 0 : student.getStudentId();
				JsonElement result = TrustAppWeb.sendInvite(user.getId(), studentId, user.getDefaultOrgId());
				// The reply is read in order: null or JSON null gives an empty code, an object
				// with an invite field gives that field, a primitive gives its string, and
				// anything else gives its raw JSON text.
				if (null == result || result.isJsonNull()) {
					return "";
				}
				if (result.isJsonObject() && result.getAsJsonObject().has("invite")) {
					return result.getAsJsonObject().get("invite").getAsString();
				}
				return result.isJsonPrimitive() ? result.getAsString() : result.toString();
			}

			@Override
			protected void onExecuteSucceeded(String result) {
				// Stored for the share button; an empty string is kept as well, which leaves
				// sharing inactive.
				invitationCode = result;
				tvCode.setText(result);
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			break;
		case R.id.btn_share:
			// Sharing does nothing until a non-empty code has loaded.
			if (null == invitationCode || invitationCode.length() == 0) {
				return;
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The shared message is the content_for_invitation text followed directly by the code.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.content_for_invitation) + invitationCode);
			startActivity(Intent.createChooser(intent, getString(R.string.invitation_register)));
			break;
		default:
			break;
		}
	}
}
