/*
 * Registers a student account: the user picks a school through a separate selection screen, a
 * class from a wheel dialog, fills in names and a phone number, requests an SMS verification code,
 * then submits. The school list is fetched in the background only when onFeedback receives the
 * area-selected action. That list, the name arrays built from it, and the indexes mCurrentSchool
 * and mCurrentClass are shared state read by the selection dialog, the form check and doRegister.
 * A code request starts a 120-second button countdown driven by countdownHandler, and a failed
 * request ends it early. The registration reply's errcode picks the message shown, and on success
 * the phone number is broadcast before the screen closes.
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
import android.widget.TextView;
import android.widget.Toast;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.api.biz.TrustAppBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.model.ClassInfo;
import cn.evmeza.model.SchoolInfo;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.SelectProvinceAct;
import cn.evmeza.ui.login.view.ArrayWheelAdapter;
import cn.evmeza.ui.login.view.WheelView;
import cn.evmeza.util.ui.PromptOk;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the anonymous countdownHandler, which holds a reference to this
 * activity; onDestroy removes its pending messages.
 */
@SuppressLint("HandlerLeak")
public class RegisterActNew extends BaseReceiverAct implements View.OnClickListener {

	/**
	 * Opens RegisterApplyAct and then closes this screen.
	 */
	private TextView buttonApply;
	// 学校
	private EditText editTextSchool;
	// 班级
	private EditText editTextClass;
	// 学生姓名
	private EditText editTextStudentName;
	// 学生身份证后六位
	private EditText editTextStudentIdNumber;
	// 家长姓名
	private EditText editTextParentName;
	// 联系电话
	private EditText editTextCellNum;
	// 注册码
	private EditText editTextRegisterNum;
	// 发送注册码
	private Button buttonSendNum;
	// 注册
	private Button buttonRegister;
	// 选择对话框
	private Dialog mDialog;
	// 当前选中的学校
	private int mCurrentSchool = -1;
	// 上一次选中的学校
	private int mFrontSchool = -1;
	// 当前选中的班
	private int mCurrentClass = 0;

	/**
	 * Shown while the school list loads and while a registration request runs.
	 */
	private WaitingView waitingView;
	// 学校信息。包括ID，CODE，班级信息
	private List<SchoolInfo> mSchoolInfoList;
	// 显示给用户可选的学校名称
	private String[] mShowSchool;
	// 显示给用户可选的班级名称
	private String[] mShowClass;
	// 显示给用户可选的性别
	private String[] mShowSex = { "女", "男" };
	// 当前选中的性别，mShowSex的真实序号
	private int mCurrentSex = -1;
	// 当前选中的项目类型
	private int mCurrentType;
	private BizDataAsyncTask<String> registerTask;
	/**
	 * Seconds left before the code button can be used again; requestVerficationCode sets it to 120
	 * and each handler message lowers it by one.
	 */
	private int countdown;
	/**
	 * Each message writes the current count onto the button, decrements it and re-posts itself one
	 * second later. Starting at 120, the button shows 120s at once, 119s after one second, and so
	 * on. On the message at 119 seconds the count reaches 0 and the button is made clickable with
	 * its normal background and text again.
	 */
	private Handler countdownHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			buttonSendNum.setText(countdown + "s");
			countdown--;
			if (countdown == 0) {
				buttonSendNum.setClickable(true);
				buttonSendNum
						.setBackgroundResource(R.drawable.btn_verification_fetcher_selector);
				buttonSendNum.setText(R.string.fetch_verify_code);
			} else {
				sendEmptyMessageDelayed(0, 1000);
			}

		};
	};

	/**
	 * Id of the chosen school read from AppConfig; getSchoolInfo compares it with each school_id
	 * to preselect the school.
	 */
	private int sch_id = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_new);
		// 得到当前学校的id
		sch_id = AppConfig.getSch_id();
		init();
	}

	@Override
	protected void onFeedback(Intent intent) {
		// Only the area-selected action is handled: the id is read again from AppConfig and the
		// school list is fetched anew.
		if (intent.getAction().equals("evmeza.action.select.area.ok")) {
			sch_id = AppConfig.getSch_id();
			// 重新访问接口
			getSchoolInfo();
		}
	}

	/**
	 * Binds the form views and sends every click to onClick; the school and class fields act as
	 * buttons that open pickers.
	 */
	private void init() {
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		editTextSchool = (EditText) findViewById(R.id.editTextSchool);
		editTextClass = (EditText) findViewById(R.id.editTextClass);
		editTextStudentName = (EditText) findViewById(R.id.editTextStudentName);
		editTextStudentIdNumber = (EditText) findViewById(R.id.editTextStudentIdNumber);
		editTextParentName = (EditText) findViewById(R.id.editTextParentName);
		editTextCellNum = (EditText) findViewById(R.id.editTextCellNum);
		editTextRegisterNum = (EditText) findViewById(R.id.editTextRegisterNum);
		buttonSendNum = (Button) findViewById(R.id.buttonSendNum);
		buttonRegister = (Button) findViewById(R.id.buttonRegister);
		buttonApply = (TextView) findViewById(R.id.buttonApply);

		editTextSchool.setOnClickListener(this);
		editTextClass.setOnClickListener(this);
		buttonSendNum.setOnClickListener(this);
		buttonRegister.setOnClickListener(this);
		buttonApply.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finishWithAnim();
			break;
		case R.id.buttonRegister:
			register();
			break;
		case R.id.editTextSchool:
			// 进入选择界面，选择学校通过逐级选择
			Intent intent = new Intent(RegisterActNew.this, SelectProvinceAct.class);
			startActivity(intent);
			// The class belongs to the previously chosen school, so it is cleared before a new
			// school can be chosen.
			editTextClass.setText("");
			break;
		case R.id.editTextClass:
			// Classes come from the chosen school, so the class picker needs a school name in the
			// field first.
			String school = editTextSchool.getText().toString();
			if (StringUtil.isEmpty(school)) {
				Toast.makeText(this, "请选择学校！", Toast.LENGTH_LONG).show();
				return;
			}
			// 2表示点击了班级
			showSelectAreaDialog(2);
			break;
		case R.id.editTextStudentSex:
			// 4表示点击了学生性别
			showSelectAreaDialog(4);
			break;
		case R.id.editTextParentSex:
			// 3表示点击了家长性别
			showSelectAreaDialog(3);
			break;
		case R.id.buttonSendNum:
			requestVerficationCode();
			break;
		case R.id.buttonApply:
			Intent gotoApply = new Intent(RegisterActNew.this,RegisterApplyAct.class) ;
			// Launches the application screen, then finishes this one right away.
			ActivityUtil.startActivityForResult(RegisterActNew.this, gotoApply, 0);
			finish();
			break;
		}
	}

	/**
	 * Fetches the school list and rebuilds the school choice from it.
	 */
	private void getSchoolInfo() {
		waitingView.show();
		new EasyLocalTask<Void, List<SchoolInfo>>() {

			@Override
			protected List<SchoolInfo> doInBackground(Void... params) {
				// Cached name arrays are cleared so the dialogs rebuild them from the new list.
				mShowSchool = null;
				mShowClass = null;
				try {
					// 获取学校信息列表
					mSchoolInfoList = TrustAppBiz.getSchoolInfo();
				} catch (BizFailure e) {
					// On either exception mSchoolInfoList keeps its previous value, and that value
					// is what gets returned.
					e.printStackTrace();
				} catch (ZYException e) {
					e.printStackTrace();
				}
				return mSchoolInfoList;
			}

			// Fills mShowSchool with the school names and preselects the entry whose id matches
			// sch_id. Example: ids [7, 9, 12] with sch_id 9 set the school field to the second
			// name and mCurrentSchool to 1. With no match, mCurrentSchool keeps its old value.
			protected void onPostExecute(List<SchoolInfo> result) {
				super.onPostExecute(result);
				waitingView.hide();
				if (result == null || result.size() == 0) {
					Toast.makeText(RegisterActNew.this, "获取学校信息失败！",
							Toast.LENGTH_LONG).show();
					return;
				}
				if (null != mSchoolInfoList && mSchoolInfoList.size() > 0) {
					String[] dataSource = new String[mSchoolInfoList
							.size()];
					for (int i = 0; i < mSchoolInfoList.size(); i++) {
						dataSource[i] = mSchoolInfoList.get(i)
								.getSchool_name();
						// ID是当前选定的学校的ID
						if (sch_id == mSchoolInfoList.get(i).getSchool_id()
								) {
							// 设置选中的学校的名称
							editTextSchool.setText(mSchoolInfoList.get(i)
									.getSchool_name());
							mCurrentSchool = i;
						}
					}
					mShowSchool = dataSource;
				}
			};
		}.execute();
	}

	/**
	 * 
	 * @param type
	 *            1:学校 2:班级 3:家长性别 4:学生性别
	 */
	private void showSelectAreaDialog(final int type) {
		// dataSource stays null when a type has nothing to offer, which ends in the toast with
		// noticeMsg below.
		String[] dataSource;
		String noticeMsg = "";
		String titleMsg = "";
		// Stored in a field because the OK listener reads the dialog type from it.
		mCurrentType = type;

		switch (type) {
		case 1:
			dataSource = null;
			noticeMsg = "没有学校信息！";
			titleMsg = "选择学校";

			// Reuses the cached names if present; otherwise builds them from mSchoolInfoList.
			if (mShowSchool == null || mShowSchool.length == 0) {
				// 获得学校信息
				if (null != mSchoolInfoList && mSchoolInfoList.size() > 0) {
					dataSource = new String[mSchoolInfoList.size()];
					for (int i = 0; i < mSchoolInfoList.size(); i++) {
						dataSource[i] = mSchoolInfoList.get(i)
								.getSchool_name();
					}
					mShowSchool = dataSource;
				}
			} else {
				dataSource = mShowSchool;
			}

			break;
		case 2:
			noticeMsg = "没有班级信息！";
			titleMsg = "选择班级";
			dataSource = null;

			// The cached class names are reused only while the school is unchanged since the last
			// school pick. Otherwise the names are rebuilt from the classes of mSchoolInfoList at
			// mCurrentSchool. Example: after picking school 3 when school 1 was current,
			// mFrontSchool is 1, mCurrentSchool is 3, and the list is rebuilt.
			if (mFrontSchool == mCurrentSchool && null != mShowClass
					&& mCurrentClass < mShowClass.length) {
				dataSource = mShowClass;
			} else {
				if (mSchoolInfoList != null) {
					// 获取当前选中学校的班级信息
					if (mCurrentSchool >= 0
							&& mCurrentSchool < mSchoolInfoList.size()
							&& mCurrentSchool < mShowSchool.length) {
						List<ClassInfo> tempClassInfo = mSchoolInfoList.get(
								mCurrentSchool).get_class();
						if (null != tempClassInfo && tempClassInfo.size() > 0) {
							dataSource = new String[tempClassInfo.size()];
							for (int i = 0; i < tempClassInfo.size(); i++) {
								dataSource[i] = tempClassInfo.get(i)
										.getClass_name();
							}

							mShowClass = dataSource;
						}
					}
				}
				else
				{
					// Without a school list the dialog is skipped, and no toast is shown.
					return ;
				}
			}
			
			break;
		case 3:
			// Both sex choices share the same two-entry array, so noticeMsg is never needed for
			// them.
			dataSource = mShowSex;
			noticeMsg = "";
			titleMsg = "选择性别";
			break;
		case 4:
			dataSource = mShowSex;
			noticeMsg = "";
			titleMsg = "选择性别";
			break;
		default:
			dataSource = null;
		}

		// Shows the type's notice and opens no dialog when there is nothing to choose.
		if (null == dataSource || dataSource.length == 0) {
			Toast.makeText(this, noticeMsg, Toast.LENGTH_LONG).show();
			return;
		}

		// 对话框布局文件
		View view = View.inflate(this, R.layout.register_select, null);

		final WheelView dataView = (cn.evmeza.ui.login.view.WheelView) view
				.findViewById(R.id.selectView);
		Button buttonOk = (Button) view.findViewById(R.id.buttonOk);
		Button buttonCancel = (Button) view.findViewById(R.id.buttonCancel);

		dataView.setVisibleItems(5);
		dataView.setAdapter(new ArrayWheelAdapter<String>(dataSource));
		
		// The school wheel starts at the current school; every other type starts at the first
		// entry.
		if(type==1){
			dataView.setCurrentItem(mCurrentSchool);
		}else{
			dataView.setCurrentItem(0);
		}
		
		// The first switch records the chosen index and the size of the list it came from. The
		// second writes the chosen name into the matching field. The index fields are updated
		// before the range check.
		buttonOk.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 根据mCurrentType判断点击了哪一项
						int type = mCurrentType;
						int dataPosition = dataView.getCurrentItem();
						int dataLength = 0;
						switch (type) {
						case 1:
							dataLength = mShowSchool.length;
							// mFrontSchool receives the previous school, or the new pick when none
							// was set. When the same school is picked again both are equal and the
							// class cache stays in use.
							if (mCurrentSchool < 0)
								mFrontSchool = dataPosition;
							else
								mFrontSchool = mCurrentSchool;
							mCurrentSchool = dataPosition;
							editTextClass.setText("");
							break;
						case 2:
							dataLength = mShowClass.length;
							mCurrentClass = dataPosition;
							break;
						case 3:
							dataLength = 2;
							mCurrentSex = dataPosition;
							break;
						case 4:
							dataLength = 2;
							mCurrentSex = dataPosition;
							break;
						}

						// An index beyond the list, or an empty list, returns without closing the
						// dialog.
						if (dataPosition >= dataLength || dataLength == 0) {
							  //选中的索引值已经越界，未选中到有效的数据
							return;
						}

						// Only school and class have text fields to fill; the sex choices update
						// mCurrentSex only.
						switch (type) {

						case 1:
							editTextSchool
									.setText(mShowSchool[dataPosition]);
							break;
						case 2:
							editTextClass
									.setText(mShowClass[dataPosition]);
							break;
						}

						if (mDialog.isShowing())
							mDialog.dismiss();
					}
				});

		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDialog.isShowing())
					mDialog.dismiss();
			}
		});

		// A new dialog is built on every call, and both button listeners reach it through the
		// mDialog field.
		mDialog = new Dialog(this);
		mDialog.setContentView(view);
		mDialog.setTitle(titleMsg);
		mDialog.show();
		// dialog参数设置
		Window dialogWindow = mDialog.getWindow();
		Display d = this.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高度

		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		// Dialog width is the screen width minus 40 pixels; for example, 720 gives 680.
		p.width = d.getWidth() - 40; // 宽度为屏幕宽度减40
		mDialog.onWindowAttributesChanged(p);
		dialogWindow.setAttributes(p);
	}

	/**
	 * 交验表单
	 * 
	 * @param onlyCheckForVerificationCode
	 *            true时只校验获取验证码所需的手机号
	 */
	private boolean checkForm(boolean onlyCheckForVerificationCode) {

		// Checks run in form order and stop at the first problem, showing a message and moving
		// focus or opening the matching picker. With the flag true, only the phone checks run and
		// the method returns true for a valid number whatever the code field holds.
		String school = editTextSchool.getText().toString().trim();
		String classInfo = editTextClass.getText().toString().trim();
		String studentName = editTextStudentName.getText().toString().trim();
		String parentName = editTextParentName.getText().toString().trim();
		String cellNum = editTextCellNum.getText().toString().trim();
		String registerNum = editTextRegisterNum.getText().toString().trim();

		if (onlyCheckForVerificationCode == false) {
			if (StringUtil.isEmpty(school)) {
				Toast.makeText(this, "请选择学校！", Toast.LENGTH_LONG).show();
				showSelectAreaDialog(1);
				return false;
			}

			if (StringUtil.isEmpty(classInfo)) {
				Toast.makeText(this, "请选择班级！", Toast.LENGTH_LONG).show();
				showSelectAreaDialog(2);
				return false;
			}

			if (StringUtil.isEmpty(studentName)) {
				Toast.makeText(this, "学生姓名不能为空！", Toast.LENGTH_LONG).show();
				editTextStudentName.requestFocus();
				return false;
			}

			if (StringUtil.isEmpty(parentName)) {
				Toast.makeText(this, "家长姓名不能为空！", Toast.LENGTH_LONG).show();
				editTextParentName.requestFocus();
				return false;
			}
		}

		// The chain returns true only when every phone and code check passes; each other branch
		// falls through to false.
		if (StringUtil.isEmpty(cellNum)) {
			Toast.makeText(this, "请填写电话号！", Toast.LENGTH_LONG).show();
			editTextCellNum.requestFocus();
		} else if (!StringUtil.verifyPhoneNumber(cellNum)) {
			App.Logger.t(this, R.string.msg_account_invalid);
			editTextCellNum.requestFocus();
		} else if (onlyCheckForVerificationCode == false
				&& StringUtil.isEmpty(registerNum)) {
			Toast.makeText(this, "请填写验证码！", Toast.LENGTH_LONG).show();
			editTextRegisterNum.requestFocus();
		} else {
			return true;
		}
		return false;
	}

	/**
	 * 请求验证码
	 */
	private void requestVerficationCode() {
		// The countdown starts as soon as the request is sent, without waiting for its result;
		// only a failure resets the button early.
		if (checkForm(true)) {
			doRequestVerficationCode();

			countdown = 120;
			buttonSendNum.setClickable(false);
			buttonSendNum
					.setBackgroundResource(R.drawable.btn_verification_fetcher_pressed);
			countdownHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Kept in a field so onDestroy can cancel a pending request.
	 */
	BizDataAsyncTask<String> verifCodeTask = null;

	private void doRequestVerficationCode() {

		verifCodeTask = new BizDataAsyncTask<String>() {

			@Override
			protected String doExecute() throws ZYException, BizFailure {

				return TrustAppBiz.sendMobileVerify(editTextCellNum.getText()
						.toString().trim());
			}

			// Nothing happens on success; the countdown keeps running until it ends.
			@Override
			protected void onExecuteSucceeded(String result) {

			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				// Removing the queued tick stops the countdown. The button is then restored so the
				// user can ask again, and the next request resets the count to 120.
				countdownHandler.removeMessages(0);
				buttonSendNum.setClickable(true);
				buttonSendNum
						.setBackgroundResource(R.drawable.btn_verification_fetcher_selector);
				buttonSendNum.setText(R.string.fetch_verify_code);
				return;
			}
		};
		verifCodeTask.execute();
	}

	private void register() {
		if (this.checkForm(false)) {
			doRegister();
		}
	}

	private void doRegister() {
		// Builds the request from the indexed school and class entries plus the text fields.
		registerTask = new BizDataAsyncTask<String>() {

			@Override
			protected String doExecute() throws ZYException, BizFailure {
				// mCurrentSchool indexes mSchoolInfoList and mCurrentClass indexes that school's
				// class list; the school name itself is taken from the text field.
				String school_code = mSchoolInfoList.get(mCurrentSchool)
						.getSchool_code();
				String school_id = String.valueOf(mSchoolInfoList.get(
						mCurrentSchool).getSchool_id());
				String school_name = editTextSchool.getText().toString().trim();
				List<ClassInfo> classList = mSchoolInfoList.get(mCurrentSchool)
						.get_class();
				String class_code = classList.get(mCurrentClass)
						.getClass_code();
				String class_id = String.valueOf(classList.get(mCurrentClass)
						.getClass_id());
				String class_name = classList.get(mCurrentClass)
						.getClass_name();
				String student_name = editTextStudentName.getText().toString()
						.trim();
				String parent_name = editTextParentName.getText().toString()
						.trim();
				String mobile = editTextCellNum.getText().toString().trim();
				String verify = editTextRegisterNum.getText().toString().trim();
				// The apply type is always 0 and the teacher name is always empty, and fixed zeros
				// and an empty string fill the other parameters.
				int apply_type = 0;
				String teacher_name = "";
				return TrustAppBiz.register(school_code, school_id, school_name,
						class_code, class_id, class_name, student_name,
						parent_name, mobile, 0, verify, apply_type,
						teacher_name, 0, "");

			}

			@Override
			protected void onExecuteSucceeded(String result) {
				// The reply is read as JSON with an errcode field; a missing errcode gives a
				// generic retry message.
				if (result != null) {
					try {
						JSONObject jo = new JSONObject(result);
						if(jo.has("errcode")){
							String errcode = jo.getString("errcode");
							String msg = "";
							
							// Codes 01 to 05 map to success messages; 13, 15, 22, 100, 101 and 103
							// map to failure messages. Any other code leaves msg empty and falls
							// to the generic message, so errcode "07" only shows the retry notice.
							if (errcode.equals("01")) {
								msg = "注册成功，登录密码为“888888”，可直接登录。(01)";
							}
							if (errcode.equals("02")) {
								msg = "注册成功，请等待审核，审核结果会以短信形式通知您。(02)";
							}
							if (errcode.equals("03")) {
								msg = "注册成功，请等待审核，审核结果会以短信形式通知您。(03)";
							}
							if (errcode.equals("04")) {
								msg = "注册成功，请等待审核，审核结果会以短信形式通知您。(04)";
							}
							if (errcode.equals("05")) {
								msg = "注册成功，请等待审核，审核结果会以短信形式通知您。(05)";
							}
							if (errcode.equals("13")) {
								msg = "注册失败，手机号已经被使用。(13)";
							}
							if (errcode.equals("15")) {
								msg = "注册失败，手机号已经被使用。(15)";
							}
							if (errcode.equals("22")) {
								msg = "注册失败，信息有误，请审核后重新注册。(22)";
							}
							if (errcode.equals("100")) {
								msg = "注册失败，该手机号已被注册。(100)";
							}
							if (errcode.equals("101")) {
								msg = "注册失败，验证码有误。(101)";
							}
							if (errcode.equals("103")) {
								msg = "注册失败，不是有效的电话号码。(103)";
							}
							
							if (msg.startsWith("注册成功")) {
								// Confirming success broadcasts the phone number under the
								// set-phone-number action and then closes this screen.
								new PromptOk(RegisterActNew.this) {
									protected void onOk() {
										Intent intent = new Intent(
												"evmeza.action.register.ok.set.phonenumber");
										intent.putExtra(
												"phoneNumber",
												editTextCellNum.getText()
														.toString().trim());
										sendBroadcast(intent);
										finishWithAnim();
									};
								}.show("提示", msg, "确定");
							} else if (msg.startsWith("注册失败")) {
								new PromptOk(RegisterActNew.this) {
								}.show("提示", msg, "确定");
							} else {
								App.Logger.t(RegisterActNew.this, "请求服务器失败，请重试");
							}
						}else{
							App.Logger.t(RegisterActNew.this, "请求服务器失败，请重试");
						}
					} catch (JSONException e) {
						// A reply that is not valid JSON only prints the stack trace, and no
						// message is shown.
						e.printStackTrace();
					}
				}
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				// Hides the waiting view and shows a generic failure toast.
				waitingView.hide();
				Toast.makeText(RegisterActNew.this, "注册失败。", Toast.LENGTH_LONG)
						.show();
				return;
			}

			// Hides the waiting view that onPreExecute showed.
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				waitingView.hide();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				waitingView.show();

			}

		};

		registerTask.execute();

	}

	/**
	 * Stops the countdown so no tick touches the button after destruction, and cancels any pending
	 * code or registration request.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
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

	
	/**
	 * Whatever result the started screen returns, this screen closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		finishWithAnim();
	}
}
