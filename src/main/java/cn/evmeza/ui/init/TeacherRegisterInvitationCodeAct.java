/*
 * Collects a teacher-invited registration on a single screen. Taps on the sex fields open a wheel
 * dialog that stores the chosen index. The send-code button checks the phone number, starts a
 * server request for a verification code and runs a countdown on a main-thread Handler. The
 * register button checks every field, then sends the form with the invitation code from the
 * launching Intent in a background task and maps the returned errcode to a prompt. Countdown
 * messages and both tasks are cancelled when the activity is destroyed.
 */
package cn.evmeza.ui.init;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.TrustAppBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.login.view.ArrayWheelAdapter;
import cn.evmeza.ui.login.view.WheelView;
import cn.evmeza.util.ui.PromptOk;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class TeacherRegisterInvitationCodeAct extends BaseReceiverAct implements View.OnClickListener{
	/**
	 * Shown before the register request starts and hidden when it ends, whether it succeeded or
	 * failed.
	 */
	private WaitingView waitingView;
	private BizDataAsyncTask<String> registerTask;
	/**
	 * Read once in onCreate and used only by doRegister; it stays null if the Intent carried no
	 * usable code.
	 */
	private String invitationCode;
	private Button buttonRegister;
	private Button buttonSendNum;
	private EditText editTextRegisterNum;
	private EditText editTextParentName;
	private EditText editTextStudentName;	
	private EditText editTextCellNum;
	private EditText editTextParentSex;
	private EditText editTextStudentSex;
	private Dialog mDialog;
	/**
	 * Holds 3 for the parent field and 4 for the student field, so the shared OK listener knows
	 * which field and index to update.
	 */
	private int mCurrentType;	
	/**
	 * The wheel index chosen is stored as the sex value, so 0 means "女" and 1 means "男".
	 */
	private String[] mShowSex = {"女","男"};
	/**
	 * -1 means no choice has been made; doRegister sends 0 in that case, the same as the first
	 * wheel entry.
	 */
	private int mStudentSex = -1;
	private int mParentSex = -1;
	/**
	 * Seconds left before the send-code button is enabled again; it is set to 120 just before the
	 * first message is posted.
	 */
	private int countdown;
	/**
	 * Each message shows the current count and then decrements it. Starting from 120 the button
	 * reads "120s", then "119s" and so on down to "1s". When the count reaches 0 the button is
	 * restored instead of posting another message one second later.
	 */
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			buttonSendNum.setText(countdown +"s");
			countdown--;
			if(countdown == 0){
				buttonSendNum.setClickable(true);
				buttonSendNum.setBackgroundResource(R.drawable.btn_verification_fetcher_selector);
				buttonSendNum.setText(R.string.fetch_verify_code);					
			} else {
				sendEmptyMessageDelayed(0, 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_invitation_code_teacher);
		init();
		Intent intent = getIntent();
		// The extra must be present, non-null and non-empty; otherwise a message is shown and
		// invitationCode stays null.
		if(intent.hasExtra("invitationCode") && intent.getStringExtra("invitationCode")!=null && !intent.getStringExtra("invitationCode").equals("")) {
			invitationCode = intent.getStringExtra("invitationCode");
		} else {
			App.Logger.t(this, "获取邀请码失败，请重试！");
		}
		
	}

	private void init() {
		this.waitingView = (WaitingView)this.findViewById(R.id.waiting_view);
		Button btnBack= (Button)this.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		
		editTextCellNum = (EditText) findViewById(R.id.editTextCellNum);
		editTextParentName = (EditText) findViewById(R.id.editTextParentName);
		editTextStudentSex = (EditText) findViewById(R.id.editTextStudentSex);
		editTextStudentName = (EditText) findViewById(R.id.editTextName);
		editTextParentSex = (EditText) findViewById(R.id.editTextParentSex);
		editTextRegisterNum = (EditText) findViewById(R.id.editTextRegisterNum);
		buttonSendNum = (Button) findViewById(R.id.buttonSendNum);
		buttonRegister = (Button) findViewById(R.id.buttonRegister);
		
		// The sex fields are not typed into; tapping them opens the selection dialog.
		editTextParentSex.setOnClickListener(this);
		editTextStudentSex.setOnClickListener(this);
		buttonSendNum.setOnClickListener(this);
		buttonRegister.setOnClickListener(this);
		
	}

	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.btn_back:
			this.finishWithAnim();
			break;
		case R.id.buttonRegister: //点击注册按钮
			register();
			break;
		case R.id.editTextStudentSex://选择学生性别
			showSelectAreaDialog(4);
			break;
		case R.id.editTextParentSex://选择家长性别
			showSelectAreaDialog(3);
			break;
		case R.id.buttonSendNum://获取验证码
			requestVerficationCode();
			break;
		default:
			break;
		}
	}
	/**
	 * 选择性别的弹出框
	 */
	private void showSelectAreaDialog(int type){
		String [] dataSource = null;
		String titleMsg = "";		
		final int dataLength ;
		mCurrentType = type;
		switch(mCurrentType){

		case 3: dataSource = mShowSex;
			titleMsg = "选择家长性别";
			dataLength = dataSource.length;			
			break;

		case 4: dataSource = mShowSex;
			titleMsg = "选择学生性别";
			dataLength = dataSource.length;					
			break;

		default: dataLength = 0;
		break;
		}

		View view = View.inflate(this, R.layout.register_select, null);
		final WheelView dataView = (WheelView) view.findViewById(R.id.selectView);
		Button buttonOk = (Button) view.findViewById(R.id.buttonOk);
		Button buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
		dataView.setVisibleItems(5); 
		dataView.setAdapter(new ArrayWheelAdapter<String>(dataSource));
		dataView.setCurrentItem(0);

		buttonOk.setOnClickListener(new View.OnClickListener(){	

			public void onClick(View v) {
				int dataPosition = dataView.getCurrentItem();
				//获取当前性别选项
				switch(mCurrentType){
				case 3: mParentSex  = dataPosition;
				break;
				case 4: mStudentSex  = dataPosition;
				break;
				}	
				// The dialog closes only if the index falls inside the list, and only then is the
				// field text updated; the stored sex index is set before this check.
				if(dataPosition < dataLength && dataLength != 0){
					//关闭之前显示当前选择的性别 选项内容
					switch(mCurrentType){
					case 3:editTextParentSex.setText(mShowSex[dataPosition]);
					break;
					case 4:editTextStudentSex.setText(mShowSex[dataPosition]);
					break;
					}
					if (mDialog.isShowing()) {
						mDialog.dismiss();
					}
				}
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
		});

		mDialog = new Dialog(this);
		mDialog.setContentView(view);
		mDialog.setTitle(titleMsg);
		mDialog.show();
		Window dialogWindow = mDialog.getWindow(); 
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		// The dialog is made 40 pixels narrower than the display; on a 1080-pixel-wide screen it
		// becomes 1040 wide. The attributes are applied after show() so the window already exists.
		int width = display.getWidth();
		params.width= width - 40;
		mDialog.onWindowAttributesChanged(params);
		dialogWindow.setAttributes(params);
	}

	/**
	 * Checks fields in a fixed order and stops at the first problem, showing a message and
	 * focusing that field. When the flag is true only the phone number is checked, because
	 * requesting a code needs nothing else.
	 */
	private boolean checkForm(boolean onlyCheckForVerificationCode){
		boolean valid = false;
		
		String cellNum = editTextCellNum.getText().toString().trim();
		String studentName = editTextStudentName.getText().toString().trim();
		String parentName = editTextParentName.getText().toString().trim();
		String registerNum = editTextRegisterNum.getText().toString().trim();
		if (StringUtil.isEmpty(cellNum)) {
			Toast.makeText(this, "请填写电话号！", Toast.LENGTH_LONG).show();
			this.editTextCellNum.requestFocus();
		} else if (!StringUtil.verifyPhoneNumber(cellNum)) {
			App.Logger.t(this, R.string.msg_account_invalid);
			this.editTextCellNum.requestFocus();
		} else if (!onlyCheckForVerificationCode) {
			if (StringUtil.isEmpty(studentName)) {
				Toast.makeText(this, "学生姓名不能为空！", Toast.LENGTH_LONG).show();
				this.editTextStudentName.requestFocus();
			} else if (StringUtil.isEmpty(parentName)) {
				Toast.makeText(this, "家长姓名不能为空！", Toast.LENGTH_LONG).show();
				this.editTextParentName.requestFocus();
			} else if (StringUtil.isEmpty(registerNum)) {
				Toast.makeText(this, "请填写验证码！", Toast.LENGTH_LONG).show();
				this.editTextRegisterNum.requestFocus();
			} else {
				valid = true;
			}
		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * The countdown starts right after the request is launched, without waiting for the result; a
	 * failure later cancels it.
	 */
	private void requestVerficationCode(){
		if(checkForm(true)){
			doRequestVerficationCode();
			countdown = 120;
			buttonSendNum.setClickable(false);
			buttonSendNum.setBackgroundResource(R.drawable.btn_verification_fetcher_pressed);
			countdownHandler.sendEmptyMessage(0);			
		}
	}
	BizDataAsyncTask<String> verifCodeTask = null;
	private void doRequestVerficationCode() {

		this.verifCodeTask = new BizDataAsyncTask<String>(){

			@Override
			protected String doExecute() throws ZYException, BizFailure {
				return TrustAppBiz.sendMobileVerify(editTextCellNum.getText().toString().trim());
			}
			@Override
			protected void onExecuteSucceeded(String result) {
				
			}
			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				countdownHandler.removeMessages(0);
				buttonSendNum.setClickable(true);
				buttonSendNum.setBackgroundResource(R.drawable.btn_verification_fetcher_selector);
				buttonSendNum.setText(R.string.fetch_verify_code);
				
			}
		};
		this.verifCodeTask.execute();
	}

	/**
	 * The phone, names and verification code must be valid before the request is sent. Sex is not
	 * checked because an unset sex is sent as 0.
	 */
	private void register() {
		if (checkForm(false)) {
			this.doRegister();
		}
	}
	private void doRegister() {
		
		this.registerTask = new BizDataAsyncTask<String>() {
            @Override
            protected String doExecute() throws ZYException, BizFailure {
            		String mobile = editTextCellNum.getText().toString().trim();
		            String studentName = editTextStudentName.getText().toString().trim();
		            String parentName = editTextParentName.getText().toString().trim();
		            //判断是否以T开头
					if(invitationCode.startsWith("t")){
						invitationCode = invitationCode.toUpperCase();
					}
					String verify = editTextRegisterNum.getText().toString().trim();// 验证码
            	return TrustAppBiz.registerByTeacherInvite(studentName, parentName, mobile,
					mParentSex < 0 ? 0 : mParentSex, mStudentSex < 0 ? 0 : mStudentSex, verify, invitationCode);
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
            protected void onExecuteSucceeded(String result) {
				if(result!=null){
					try {
						JSONObject jo = new JSONObject(result);
						if (jo.has("errcode")) {
							String errcode = jo.getString("errcode");
							String msg = "";
							if(errcode.equals("01")){
								msg="注册成功，登录密码为“888888”，可直接登录。(01)";
							}
							if(errcode.equals("02")){
								msg="注册成功，请等待审核，审核结果会以短信形式通知您。(02)";
							}
							if(errcode.equals("03")){
								msg="注册成功，请等待审核，审核结果会以短信形式通知您。(03)";
							}
							if(errcode.equals("04")){
								msg="注册成功，请等待审核，审核结果会以短信形式通知您。(04)";
							}
							if(errcode.equals("05")){
								msg="注册成功，请等待审核，审核结果会以短信形式通知您。(05)";
							}
							if(errcode.equals("13")){
								msg="注册失败，手机号已经被使用。(13)";
							}
							if(errcode.equals("15")){
								msg="注册失败，手机号已经被使用。(15)";
							}
							if(errcode.equals("22")){
								msg="注册失败，信息有误，请审核后重新注册。(22)";
							}
							if(errcode.equals("100")){
								msg="注册失败，该手机号已被注册。(100)";
							}
							if(errcode.equals("101")){
								msg="注册失败，验证码有误。(101)";
							}
							if(errcode.equals("102")){
								msg="注册失败，不存在班级。(102)";
							}
							if(errcode.equals("103")){
								msg="注册失败，教师邀请码不正确。(103)";
							}							
							if(msg.startsWith("注册成功")){
								//显示注册成功的对话框
								new PromptOk(TeacherRegisterInvitationCodeAct.this) {
									@Override
									protected void onOk() {
										//广播注册成功的手机号
										Intent intent = new Intent("evmeza.action.register.ok.set.phonenumber");
										intent.putExtra("phoneNumber", editTextCellNum.getText().toString().trim());
										sendBroadcast(intent);
										finishWithAnim();
									}
								}.show("提示",msg ,"确定");
								
							}else if(msg.startsWith("注册失败")){//显示注册失败的对话框
								new PromptOk(TeacherRegisterInvitationCodeAct.this) {}.show("提示",msg ,"确定");
							} else {//未知的返回码
								App.Logger.t(TeacherRegisterInvitationCodeAct.this,"请求服务器失败，请重试。("+errcode+")");
							}
							
						} else {
							App.Logger.t(TeacherRegisterInvitationCodeAct.this,"请求服务器失败，请重试。");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
            	
            }
			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				// The waiting view is hidden here as well so it does not stay visible after a
				// failure.
				waitingView.hide();
				Toast.makeText(TeacherRegisterInvitationCodeAct.this, "注册失败。", Toast.LENGTH_LONG).show();
			}
        };
        this.registerTask.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(this.countdownHandler != null) {
			this.countdownHandler.removeMessages(0);
		}
		if(this.verifCodeTask != null) {
			this.verifCodeTask.cancel(true);
		}
		if(this.registerTask != null) {
			this.registerTask.cancel(true);
		}
	}
	

}
