/*
 * Runs a registration-application screen where the user fills in school, class, student and parent
 * details and a phone number, requests a verification code for that phone, then submits the whole
 * form. All clicks go through one onClick, which opens a wheel-based sex picker dialog, starts a
 * code request with a 120-second button countdown driven by countdownHandler, or starts a
 * registration request. Both requests pass checkForm first. They run as BizDataAsyncTask instances
 * kept in fields, so onDestroy can cancel them and drop pending countdown messages. A successful
 * registration broadcasts the phone number and closes the screen.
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

/**
 * Suppresses the lint warning for the anonymous countdownHandler, which holds an implicit
 * reference to this activity; onDestroy removes its pending messages.
 */
@SuppressLint("HandlerLeak")
public class RegisterApplyAct extends BaseReceiverAct implements
		View.OnClickListener {
	/**
	 * Shown only while the registration request runs; it is hidden both on completion and on
	 * failure.
	 */
	private WaitingView waitingView;

	// control
	/** 学校 */
	private EditText editTextSchool;
	/** 班级 */
	private EditText editTextClass;
	/** 学生姓名 */
	private EditText editTextStudentName;
	/** 学生身份证号 */
	private EditText editTextStudentIdNumber;
	/** 学生性别 */
	private EditText editTextStudentSex;
	/** 家长姓名 */
	private EditText editTextParentName;
	/** 老师姓名 */
	private EditText editTextTeacherName;
	/** 家长性别 */
	private EditText editTextParentSex;
	/** 电话号码 */
	private EditText editTextCellNum;
	/** 注册码 */
	private EditText editTextRegisterNum;
	/** 发送注册码 */
	private Button buttonSendNum;
	/** 提交申请 */
	private Button buttonApply;

	/** 当前选择的性别类型（3：家长，4：学生） */
	private int mCurrentType;
	/**
	 * Items of the wheel for both sex pickers: index 0 is 女 and index 1 is 男.
	 */
	private String[] mShowSex = new String[] {"女", "男"};
	private int mCurrentSex = -1;
	/**
	 * The picker dialog most recently opened; each call to showSelectAreaDialog replaces it, and
	 * the OK and cancel listeners dismiss whatever this field holds when they run.
	 */
	private Dialog mDialog;

	/** 验证码重发需要等待的时间（秒） */
	private int countdown;

	/**
	 * Shows countdown, then decrements it. Starting at 120, the labels run "120s" down to "1s",
	 * and on the message that shows "1s" the value hits 0, so the label is replaced at once by the
	 * fetch text and the button becomes clickable again.
	 */
	private Handler countdownHandler = new Handler() {
		public void handleMessage(Message msg) {
			buttonSendNum.setText(new StringBuilder().append(countdown).append("s").toString());
			countdown--;
			if (countdown == 0) {
				buttonSendNum.setClickable(true);
				buttonSendNum.setBackgroundResource(R.drawable.btn_verification_fetcher_selector);
				buttonSendNum.setText(R.string.fetch_verify_code);
			} else {
				// Re-posts itself once a second until countdown reaches zero.
				sendEmptyMessageDelayed(0, 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_apply_new);
		init();
	}

	private void init() {
		// Looks up every view once; the click handlers and both tasks use these fields directly,
		// so init must run before any click is handled.
		waitingView = (WaitingView) findViewById(R.id.waiting_view);

		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		editTextSchool = (EditText) findViewById(R.id.editTextSchool);
		editTextClass = (EditText) findViewById(R.id.editTextClass);
		editTextStudentName = (EditText) findViewById(R.id.editTextStudentName);
		editTextStudentIdNumber = (EditText) findViewById(R.id.editTextStudentIdNumber);
		editTextStudentSex = (EditText) findViewById(R.id.editTextStudentSex);
		editTextParentName = (EditText) findViewById(R.id.editTextParentName);
		editTextTeacherName = (EditText) findViewById(R.id.editTextTeacherName);
		editTextParentSex = (EditText) findViewById(R.id.editTextParentSex);
		editTextCellNum = (EditText) findViewById(R.id.editTextCellNum);
		editTextRegisterNum = (EditText) findViewById(R.id.editTextRegisterNum);
		buttonSendNum = (Button) findViewById(R.id.buttonSendNum);
		buttonApply = (Button) findViewById(R.id.buttonApply);

		// The sex fields get click listeners so they open a picker instead of relying on typed
		// input.
		editTextParentSex.setOnClickListener(this);
		editTextStudentSex.setOnClickListener(this);
		buttonSendNum.setOnClickListener(this);
		buttonApply.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Picker type 4 is the student sex and 3 the parent sex; showSelectAreaDialog stores it in
		// mCurrentType so the OK handler knows which field to fill.
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			break;
		case R.id.editTextStudentSex:
			this.showSelectAreaDialog(4);
			break;
		case R.id.editTextParentSex:
			this.showSelectAreaDialog(3);
			break;
		case R.id.buttonSendNum:
			requestVerficationCode();
			break;
		case R.id.buttonApply:
			register();
			break;
		}
	}

	private void showSelectAreaDialog(int type) {
		mCurrentType = type;
		// Both supported types use the same two-item mShowSex array and differ only in title; any
		// other type leaves dataSource null.
		String[] dataSource = null;
		String titleMsg = "";
		switch(type) {
			case 3:  // 家长性别
				dataSource = mShowSex;
				titleMsg = "选择家长性别";
				break;
			case 4:    // 学生性别
				dataSource = mShowSex;
				titleMsg = "选择学生性别";
				break;
		}
		
		final View view = View.inflate(this, R.layout.register_select, null);
		final WheelView dataView = (WheelView) view.findViewById(R.id.selectView);		
		final Button buttonOk = (Button) view.findViewById(R.id.buttonOk);
		final Button buttonCancel = (Button) view.findViewById(R.id.buttonCancel);

		dataView.setVisibleItems(5);
		dataView.setAdapter(new ArrayWheelAdapter<String>(dataSource));
		// Preselects index 0 (女), so pressing OK without scrolling picks that value.
		dataView.setCurrentItem(0);

		buttonOk.setOnClickListener(new View.OnClickListener() {// 确定按钮
			public void onClick(View v) {
				// dataLength matches the two entries of mShowSex; the bounds check keeps the index
				// inside that array before it is used.
				int dataPosition = dataView.getCurrentItem();
				int dataLength = 2;
				mCurrentSex = dataPosition;
				if (dataPosition < dataLength && dataLength != 0) {
					switch(mCurrentType) {
						case 3:  // 家长性别
							editTextParentSex.setText(mShowSex[dataPosition]);
							break;
						case 4:    // 学生性别
							editTextStudentSex.setText(mShowSex[dataPosition]);
							break;
					}
					// The dialog closes only after an in-range pick; otherwise it stays open.
					if (mDialog.isShowing()) {
						mDialog.dismiss();
					}
				}
			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {// 取消按钮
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
		// Window attributes are changed after show(): the width becomes the display width minus 40
		// pixels, e.g. 1080 - 40 = 1040 on a 1080-pixel-wide display.
		Window dialogWindow = mDialog.getWindow();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		p.width = (int) (d.getWidth() - 40);
		mDialog.onWindowAttributesChanged(p);
		dialogWindow.setAttributes(p);
	}

	/**
	 * 检查表单
	 * 
	 * @param onlyCheckForVerificationCode
	 *            是否只检查“发送注册码”相关信息
	 * @return 表单是否通过检查
	 */
	private boolean checkForm(boolean onlyCheckForVerificationCode) {
		// Checks run in a fixed order and stop at the first failure, which shows a message and
		// focuses that field. With onlyCheckForVerificationCode set, only the phone number is
		// checked, so a code can be requested before the rest of the form is filled in. Teacher
		// name, ID number and sex fields are not checked here.
		boolean isValid = false;
		String school = editTextSchool.getText().toString().trim();
		String classInfo = editTextClass.getText().toString().trim();
		String studentName = editTextStudentName.getText().toString().trim();
		String parentName = editTextParentName.getText().toString().trim();
		String cellNum = editTextCellNum.getText().toString().trim();
		String registerNum = editTextRegisterNum.getText().toString().trim();
		if (!onlyCheckForVerificationCode) {
			if (StringUtil.isEmpty(school)) {
				Toast.makeText(this, "学校不能为空！", Toast.LENGTH_LONG).show();
				editTextSchool.requestFocus();
				return isValid;
			} else if (StringUtil.isEmpty(classInfo)) {
				Toast.makeText(this, "班级不能为空！", Toast.LENGTH_LONG).show();
				editTextClass.requestFocus();
				return isValid;
			} else if (StringUtil.isEmpty(studentName)) {
				Toast.makeText(this, "学生姓名不能为空！", Toast.LENGTH_LONG).show();
				editTextStudentName.requestFocus();
				return isValid;
			} else if (StringUtil.isEmpty(parentName)) {
				Toast.makeText(this, "家长姓名不能为空！", Toast.LENGTH_LONG).show();
				editTextParentName.requestFocus();
				return isValid;
			}
		}
		// The phone number is checked in both modes, first for emptiness and then with
		// StringUtil.verifyPhoneNumber; the registration code is required only in the full check.
		if (StringUtil.isEmpty(cellNum)) {
			Toast.makeText(this, "请填写电话号！", Toast.LENGTH_LONG).show();
			editTextCellNum.requestFocus();
		} else if (!StringUtil.verifyPhoneNumber(cellNum)) {
			App.Logger.t(this, R.string.msg_account_invalid);
			editTextCellNum.requestFocus();
		} else if (!onlyCheckForVerificationCode
				&& StringUtil.isEmpty(registerNum)) {
			Toast.makeText(this, "请填写注册码！", Toast.LENGTH_LONG).show();
			editTextRegisterNum.requestFocus();
		} else {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * 请求验证码
	 */
	private void requestVerficationCode() {
		// The countdown starts as soon as the task is launched, without waiting for a reply; the
		// task's onExecuteFailure undoes it. Since the button is made unclickable, another request
		// cannot start until countdown reaches zero.
		if (checkForm(true)) {
			doRequestVerficationCode();
			countdown = 120;
			buttonSendNum.setClickable(false);
			buttonSendNum.setBackgroundResource(R.drawable.btn_verification_fetcher_pressed);
			countdownHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Holds only the most recently started verification task, which onDestroy cancels.
	 */
	BizDataAsyncTask<String> verifCodeTask = null;

	private void doRequestVerficationCode() {
		// submit
		verifCodeTask = new BizDataAsyncTask<String>() {

			@Override
			protected String doExecute() throws ZYException, BizFailure {
				return TrustAppBiz.sendMobileVerify(editTextCellNum.getText()
						.toString().trim());
			}

			@Override
			protected void onExecuteSucceeded(String result) {
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				// Stops the countdown and restores the button's clickability, background and label
				// so a code can be requested again at once.
				countdownHandler.removeMessages(0);
				buttonSendNum.setClickable(true);
				buttonSendNum.setBackgroundResource(R.drawable.btn_verification_fetcher_selector);
				buttonSendNum.setText(R.string.fetch_verify_code);
			}
		};
		verifCodeTask.execute();
	}

	private void register() {
		if (checkForm(false)) {
			doRegister();
		}
	}

	private BizDataAsyncTask<String> registerTask = null;

	private void doRegister() {
		// submit
		registerTask = new BizDataAsyncTask<String>() {

			@Override
			protected String doExecute() throws ZYException, BizFailure {
				// Only the school, class, student, parent and teacher names, phone and code come
				// from the form, with the sexes shown in their fields. The ID number is not sent,
				// and the other arguments are fixed values.
				String school_code = "";
				String school_id = "0";
				String school_name = editTextSchool.getText().toString().trim();
				String class_code = "";
				String class_id = "0";
				String class_name = editTextClass.getText().toString().trim();
				String student_name = editTextStudentName.getText()
										.toString().trim();
				String parent_name = editTextParentName.getText().toString()
										.trim();
				String mobile = editTextCellNum.getText().toString().trim();
				String verify = editTextRegisterNum.getText().toString().trim();
				int apply_type = 1;
				String teacher_name = editTextTeacherName.getText().toString().trim();
				// Each sex argument is 1 only when its field reads exactly 男, and 0 otherwise,
				// including when the field was never set.
				return TrustAppBiz.register(school_code, school_id,
						school_name, class_code, class_id, class_name,
						student_name, parent_name, mobile,
						"男".equals(editTextParentSex.getText().toString()) ? 1 : 0, verify, apply_type, teacher_name,
						"男".equals(editTextStudentSex.getText().toString()) ? 1 : 0, "");
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Shows the waiting view before the request starts; onPostExecute and
				// onExecuteFailure both hide it.
				waitingView.show();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				waitingView.hide();
			}

			@Override
			protected void onExecuteSucceeded(String result) {
				try {
					// A null result produces no message at all.
					if(result != null) {
						JSONObject jo = new JSONObject(result);
						if(jo.has("errcode")){
							String errcode = jo.getString("errcode");
							// Success needs errcode "00" and a result key. A "00" without result
							// falls through to the generic retry message, as does any code other
							// than 100 or 101.
							if(errcode.equals("00") && jo.has("result")){
								boolean flag = jo.getBoolean("result");
								if(flag){
									//申请成功
									new PromptOk(RegisterApplyAct.this){
									@Override
									protected void onOk() {
										// The phone number goes out under the extra phoneNumber so
										// a receiver of this action can use it; the screen closes
										// only after the user confirms the prompt.
										Intent intent = new Intent("evmeza.action.register.ok.set.phonenumber");
										intent.putExtra("phoneNumber", editTextCellNum.getText().toString().trim());
										RegisterApplyAct.this.sendBroadcast(intent);
										RegisterApplyAct.this.finishWithAnim();
									}
								}.show("提示", "申请成功，请等待审核，审核结果会以短信形式通知您。", "确定");							
								}else{
									new PromptOk(RegisterApplyAct.this).show("提示", "申请失败", "确定");
								}
								
							}
							else if(errcode.equals("100")){
								App.Logger.t(RegisterApplyAct.this, "开通失败，该手机号已被注册！");
							}
							else if(errcode.equals("101")){
								App.Logger.t(RegisterApplyAct.this, "开通失败，验证码错误，请重试！");
							}else{
								App.Logger.t(RegisterApplyAct.this, "获取信息失败，请重试");
							}
						}else{
							App.Logger.t(RegisterApplyAct.this, "获取信息失败，请重试");
						}
					}
				} catch (JSONException e) {
					// A malformed body or a non-boolean result only prints the stack trace; the
					// user sees no message.
					e.printStackTrace();
				}
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				waitingView.hide();
				// Hides the waiting view here as well, so it does not stay up after a failed
				// request.
				Toast.makeText(RegisterApplyAct.this, "申请失败。", Toast.LENGTH_LONG).show();
			}

		};
		registerTask.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing pending countdown messages keeps the handler from touching the button after the
		// activity is destroyed; each task is cancelled only if it was ever started.
		if (countdownHandler != null) {
			countdownHandler.removeMessages(0);
		}
		if (verifCodeTask != null) {
			verifCodeTask.cancel(true);
		}
		if (registerTask != null) {
			registerTask.cancel(true);
		}
	}

}
