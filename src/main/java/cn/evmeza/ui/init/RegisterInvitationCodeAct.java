/*
 * Registers a parent account from an invitation code passed in by the previous screen, together
 * with the student's name shown in a confirmation notice. The user enters a phone number, name and
 * SMS code, and picks the parent's sex from a wheel dialog. The fetch-code button runs the phone
 * check, sends the SMS request on a background task and starts a once-per-second countdown handler
 * that keeps the button locked. The register button checks the whole form, then submits everything
 * with the stored invitation code; on success a dialog broadcasts the phone number and closes the
 * screen. onDestroy stops the countdown and cancels both tasks.
 */
package cn.evmeza.ui.init;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.TrustAppBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.login.view.ArrayWheelAdapter;
import cn.evmeza.ui.login.view.WheelView;

@SuppressLint("HandlerLeak")
public class RegisterInvitationCodeAct extends BaseReceiverAct implements
		View.OnClickListener {
	private WaitingView waitingView;// 进度条
	private EditText editTextCellNum;// 手机号
	private EditText editTextName;// 姓名
	private EditText editTextParentSex;// 家长性别
	private EditText editTextRegisterNum;// 验证码
	private EditText editTextSchoolName;// 学校名称
	private TextView textMsg;// 提示信息
	private Button buttonSendNum;// 发送验证码
	private Button buttonRegister;// 注册
	private String invitationCode;//邀请码
	//选择对话框
	private Dialog mDialog;				
	/**
	 * The wheel's labels; mCurrentSex holds the chosen index into this array and stays -1 until
	 * the user confirms a choice.
	 */
	private String[] mShowSex = {"女","男"};
	//选择当前id
	private int mCurrentSex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_invitation_code);
		init();
		// 获取邀请码，学生姓名
		Intent intent = getIntent();
		// Both extras must be present and non-empty; otherwise the screen shows a message and
		// closes, because registration cannot proceed without them.
		if (intent.hasExtra("invitationCode")
				&& intent.getStringExtra("invitationCode") != null
				&& !intent.getStringExtra("invitationCode").equals("")) {
			invitationCode = intent.getStringExtra("invitationCode");
		} else {
			App.Logger.t(this, "获取邀请码失败，请重试！");
			finishWithAnim();
		}
		if (intent.hasExtra("studentName")
				&& intent.getStringExtra("studentName") != null
				&& !intent.getStringExtra("studentName").equals("")) {
			String studentName = intent.getStringExtra("studentName");
			textMsg.setVisibility(View.VISIBLE);
			// The student name is wrapped in a red font tag and inserted twice into the HTML
			// notice, so it stands out where it will appear as the parent's displayed name.
			String name = "<font color='red'>" + studentName + "</font>";
			textMsg.setText(Html
					.fromHtml("您注册后即将成为" + name + "的家长，应用中的姓名都将显示为" + name
							+ "。绑定后不可修改。如果想注册其他学生，请返回上一页面重新输入亲属码。请确认无误后点击注册。"));
		} else {
			App.Logger.t(this, "获取学生姓名失败，请重试！");
			finishWithAnim();
		}
	}

	// 初始化
	private void init() {
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		//返回
		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		editTextCellNum = (EditText) findViewById(R.id.editTextCellNum);
		editTextName = (EditText) findViewById(R.id.editTextName);
		editTextParentSex = (EditText) findViewById(R.id.editTextParentSex);
		editTextRegisterNum = (EditText) findViewById(R.id.editTextRegisterNum);
		//学校名称
		editTextSchoolName = (EditText) findViewById(R.id.editTextSchool);
		//点击时提示返回登录页重新选择区域
		editTextSchoolName.setOnClickListener(this);
		//设置学校名称
		editTextSchoolName.setText(AppConfig.getAreaName());
		textMsg = (TextView) findViewById(R.id.textMsg);
		buttonSendNum = (Button) findViewById(R.id.buttonSendNum);
		buttonRegister = (Button) findViewById(R.id.buttonRegister);
		//点击事件
		editTextParentSex.setOnClickListener(this);
		buttonSendNum.setOnClickListener(this);
		buttonRegister.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// Routes every click registered in init(); the school field only shows a hint because its
		// text always comes from the area set in AppConfig.
		switch (v.getId()) {
		case R.id.btn_back:
			this.finishWithAnim();
			break;
		case R.id.buttonRegister:
			this.register();
			break;
		//学校不可修改，提示返回登录页重新选择区域
		case R.id.editTextSchool:
			App.Logger.t(this, "其他学校请返回登录页重新选择区域！");
			break;
		//选择性别
		case R.id.editTextParentSex:
			// Type 3 is the only case showSelectAreaDialog fills, selecting the parent-sex list
			// and title.
			this.showSelectAreaDialog(3);
			break;
		case R.id.buttonSendNum:
			this.requestVerficationCode();
			break;
		default:
			break;
		}
	}
	
	//选择对话框
	private void showSelectAreaDialog(int type) {
		String[] dataSource = null;     //数据源
		String titleMsg = "";           //标题
		// Only type 3 sets a data source; any other type leaves dataSource null and the title
		// empty.
		switch(type){
			case 3:
				dataSource = mShowSex;
				titleMsg = "选择家长性别";
				break;
		}
		//重新获取
		View view = View.inflate(RegisterInvitationCodeAct.this,
				R.layout.register_select, null);
		//初始化
		final WheelView dataView = (WheelView) view.findViewById(R.id.selectView);
		Button buttonOk = (Button) view.findViewById(R.id.buttonOk);
		Button buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
		//可见数据设置
		dataView.setVisibleItems(5);
		//注入数据
		dataView.setAdapter(new ArrayWheelAdapter<String>(dataSource));
		//选中第一个值
		dataView.setCurrentItem(0);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//保存选中的数据
				int dataPosition = dataView.getCurrentItem(); 
				// The bound is fixed at 2, which matches the two entries in mShowSex.
				int dataLength = 2;
				// The index is saved before the bounds check; the field only fills and the dialog
				// only closes when the index is 0 or 1.
				mCurrentSex = dataPosition;					
				if (dataPosition < dataLength && dataLength != 0) {
					//设置家长性别
					editTextParentSex.setText(mShowSex[dataPosition]);
					//设置对话框不显示
					if (mDialog.isShowing()) {
						mDialog.dismiss();
					}
				}	
			}
		});
		//取消
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//不显示
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
		});
		//显示对话框
		mDialog = new Dialog(this);
		mDialog.setContentView(view);
		mDialog.setTitle(titleMsg);
		mDialog.show();
		Window dialogWindow = mDialog.getWindow();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		// The width is in pixels, so a 1080-pixel-wide screen gives a 1040-pixel dialog; it is
		// applied after show() because the window attributes are read from the shown dialog.
		p.width = (int) (d.getWidth() - 40); // 宽度设置为屏幕宽度减40
		mDialog.onWindowAttributesChanged(p);
		dialogWindow.setAttributes(p);
	}	
	
	// 表单验证
	private boolean checkForm(boolean onlyCheckForVerificationCode) {
		// Stays false on every failed branch, so the method returns true only after all required
		// checks pass.
		boolean isVerify = false;
		String cellNum = this.editTextCellNum.getText().toString().trim();
		String name = this.editTextName.getText().toString().trim();
		String registerNum = this.editTextRegisterNum.getText().toString()
				.trim();
		// The phone is checked first and focus moves to the first bad field, so only one toast
		// appears per attempt.
		if (StringUtil.isEmpty(cellNum)) {
			// 电话号为空
			Toast.makeText(RegisterInvitationCodeAct.this, "请填写电话号！",
					Toast.LENGTH_LONG).show();
			this.editTextCellNum.requestFocus();
		} else if (!StringUtil.verifyPhoneNumber(cellNum)) {
			// 号码验证
			App.Logger.t(this, R.string.msg_account_invalid);
			this.editTextCellNum.requestFocus();
		} else {
			// 注册验证
			if (!onlyCheckForVerificationCode) {
				// Name and SMS code are needed only for registration; requesting a code needs just
				// a valid phone number.
				if (StringUtil.isEmpty(name)) {
					// 姓名
					Toast.makeText(RegisterInvitationCodeAct.this, "姓名不能为空！",
							Toast.LENGTH_LONG).show();
					this.editTextName.requestFocus();
					return isVerify;
				}
				if (StringUtil.isEmpty(registerNum)) {
					// 验证码
					Toast.makeText(RegisterInvitationCodeAct.this, "请填写验证码！",
							Toast.LENGTH_LONG).show();
					this.editTextRegisterNum.requestFocus();
					return isVerify;
				}
			}
			// Reached only when the phone is valid and, for a full check, name and code are
			// non-empty.
			isVerify = true;
		}
		return isVerify;
	}

	// 验证码倒计时
	private int countdown;
	/**
	 * Each message shows the current count, decrements it and schedules the next message one
	 * second later, until the count reaches zero.
	 */
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			RegisterInvitationCodeAct.this.buttonSendNum
					.setText(new StringBuilder(String.valueOf(countdown))
							.append("s").toString());
			countdown--;
			// At zero the button is unlocked and its label and background are restored instead of
			// scheduling another tick.
			if (countdown == 0) {
				RegisterInvitationCodeAct.this.buttonSendNum.setClickable(true);
				RegisterInvitationCodeAct.this.buttonSendNum
						.setBackgroundResource(R.drawable.btn_verification_fetcher_selector);
				RegisterInvitationCodeAct.this.buttonSendNum
						.setText(R.string.fetch_verify_code);
			} else {
				sendEmptyMessageDelayed(0, 1000);
			}
		}
	};

	// 请求验证码
	private void requestVerficationCode() {
		// The request is started before the countdown, so the button is locked at once while the
		// background task runs.
		if (this.checkForm(true)) {
			RegisterInvitationCodeAct.this.doRequestVerficationCode();
			// Starting at 120, the first tick shows "120s" and the last shows "1s", so the button
			// stays locked for about two minutes.
			countdown = 120;
			RegisterInvitationCodeAct.this.buttonSendNum.setClickable(false);
			RegisterInvitationCodeAct.this.buttonSendNum
					.setBackgroundResource(R.drawable.btn_verification_fetcher_pressed);
			countdownHandler.sendEmptyMessage(0);
		}

	}

	/**
	 * 发送短信验证异步
	 */
	BizDataAsyncTask<String> verifCodeTask = null;
	private void doRequestVerficationCode() {
		// The result is ignored on success; the countdown already running is the only feedback.
		verifCodeTask = new BizDataAsyncTask<String>() {
			@Override
			protected String doExecute() throws ZYException, BizFailure {
				return TrustAppBiz
						.sendMobileVerify(editTextCellNum.getText().toString()
								.trim());
			}

			@Override
			protected void onExecuteSucceeded(String result) {
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				// On failure the pending tick is removed and the button reset right away, so the
				// user can retry without waiting out the countdown.
				countdownHandler.removeMessages(0);
				buttonSendNum.setClickable(true);
				buttonSendNum
						.setBackgroundResource(R.drawable.btn_verification_fetcher_selector);
				buttonSendNum.setText(R.string.fetch_verify_code);
			}
		};
		verifCodeTask.execute();
	}

	// 注册
	private void register() {
		if (this.checkForm(false)) {
			RegisterInvitationCodeAct.this.doRegister();
		}
	}

	/**
	 * 注册异步
	 */
	private BizDataAsyncTask<Boolean> registerTask;
	private void doRegister() {
		registerTask=new BizDataAsyncTask<Boolean>() {
			
			@Override
			protected Boolean doExecute() throws ZYException, BizFailure {
				Boolean result = false;
				String cellNum = editTextCellNum.getText().toString()
						.trim();
				String name = editTextName.getText().toString().trim();
				// The code field is parsed as an integer here; checkForm has only made sure it is
				// not empty.
				int verify = Integer.valueOf(editTextRegisterNum
						.getText().toString().trim());
				// An unchosen sex (-1) is sent as 0, the same value as picking the first wheel
				// entry.
				TrustAppBiz.registerByInvite(
						cellNum, name, mCurrentSex < 0 ? 0 : mCurrentSex,
						verify, invitationCode);
				result = true;
				return result;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				waitingView.show();
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				waitingView.hide();
			}
			
			@Override
			protected void onExecuteSucceeded(Boolean result) {
				// On success a dialog tells the user the account details; its button triggers the
				// broadcast and closes the screen.
				AlertDialog alertDialog = new AlertDialog.Builder(
						RegisterInvitationCodeAct.this).create();
				alertDialog.setMessage("注册成功，登录账号为注册手机号，登录密码为“888888”。");
				alertDialog.setButton2("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 发送广播(注册成功后，通知登录页显示注册的账号)
								Intent intent = new Intent(
										"evmeza.action.register.ok.set.phonenumber");
								intent.putExtra("phoneNumber",
										editTextCellNum.getText()
												.toString().trim());
								// Sends the registered phone number with the register-ok action so
								// a listening screen can fill in the account field.
								sendBroadcast(intent);
								finish();
							}
						});
				alertDialog.show();
				// 设置注册按钮不可用
				buttonRegister.setClickable(false);
				// The register button is disabled and greyed while the dialog is showing, so the
				// same form is not submitted twice.
				buttonRegister.setBackgroundColor(Color
						.parseColor("#b5b5b5"));
			}
			
			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				// The waiting view is hidden here as well as in onPostExecute, and a generic
				// failure toast follows the base handling.
				waitingView.hide();
				Toast.makeText(RegisterInvitationCodeAct.this,
						"注册失败。", Toast.LENGTH_LONG).show();
			}
		};
		registerTask.execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing pending ticks stops the handler from updating the button after the activity is
		// gone, and cancelling the tasks stops their work.
		if(countdownHandler!=null){
			countdownHandler.removeMessages(0);
		}
		if(verifCodeTask!=null){
			verifCodeTask.cancel(true);
		}
		if(registerTask!=null){
			registerTask.cancel(true);
		}
	}

}
