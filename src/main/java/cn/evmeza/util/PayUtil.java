/*
 * Runs the payment check for a paid template: a confirm prompt, then a background lookup of the
 * pay account, then an optional bind prompt, then a callback. startCheck posts the first prompt,
 * and OK on it starts a worker thread that fetches the account through BillingBiz. If no account
 * is found, the worker asks the user to bind one and waits on payThread's monitor until
 * setmPayAccount or setmAccountBlance wakes it. Every outcome goes back through mHandler, so
 * prompts and the abstract callbacks run on the thread that built the object.
 * currentPromptOkCancel records which prompt is showing, so processPromptData picks the matching
 * next step; finishPay ends the flow and interrupts the worker.
 */
package cn.evmeza.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.R;
import cn.evmeza.api.biz.BillingBiz;
import cn.evmeza.ui.my.MyWalletBindAct;
import cn.evmeza.ui.my.MyWalletRechargeAct;
import cn.evmeza.util.ui.PromptOkCancel;

import org.json.JSONException;

/**
 * <b>功能描述：付费开关的子功能类</b><br /> <br />
 * 功能详细描述：检查付费模板是否已付费。 <br />
 */
public abstract class PayUtil {
	/**
	 * 接口状态：发送给handler：成功
	 */
	private static final int SUCCESS = 0;
	/**
	 * 接口状态：发送给handler：JSON解析错误
	 */
	private static final int ERROR_JSON = 101;
	/**
	 * 接口状态：发送给handler：BIZ处理错误
	 */
	private static final int ERROR_BIZ = 102;
	/**
	 * 接口状态：发送给handler：ZY异常，请求数据出错！
	 */
	private static final int ERROR_ZY = 103;
	/**
	 * 接口状态：发送给handler：发起付费请求出错！/THREAD
	 */
	private static final int ERROR_THREAD = 104;
	/**
	 * 接口状态：发送给handler：发起付费请求出错！/OTHER ERROR
	 */
	private static final int ERROR_ORTHER = 105;

	/**
	 * 当前显示的对话框类型
	 */
	private int currentPromptOkCancel = 0;

	/**
	 * 检查发送给paryUtil的消息<br />
	 * 显示确认框
	 */
	private static final int MSG_SHOWPROMPT = 1;
	/**
	 * 操作的Activity
	 */
	private Activity mAct;
	/**
	 * 上下文
	 */
	private Context mContext;
	/**
	 * 应用费用
	 */
	private int mPayMoney;
	/**
	 * 进度
	 */
	private WaitingView mView;
	private Handler mHandler;// 多线程通信，用于确认对话框，传递确认框要显示的信息
	/**
	 * The worker thread, also used as the lock object for wait and notify between the worker and
	 * the setters.
	 */
	private Thread payThread;

	private String showMsg;// 多线程控制确认框时，保存的确认框提示内容
	private int okText;// 多线程控制确认框时，保存的确认框的确认按钮显示的文字信息
	private int cancelText;// 多线程控制确认框时，保存的确认框的取消按钮显示的文字信息

	/**
	 * The setters send notify only while this is true, so a value set before the worker starts
	 * waiting does not wake it.
	 */
	private boolean isThreadWaiting;// 当前付费线程是否已被挂起

	// 变量区********************************
	/**
	 * 账户余额
	 */
	private int mAccountBlance;
	/**
	 * 付费的账号
	 */
	private String mPayAccount;

	// *****************协助返回功能的Returns*******************
	/**
	 * <b>Description:回调方法:检查完成</b> <br />
	 * 
	 * @param payAccount
	 * @param backSate
	 */
	public abstract void onChechFinish(String payAccount,int backSate);

	/**
	 * <b>Description:回调方法:支付失败</b> <br />
	 * 
	 * @param msg
	 * @param errorCode
	 */
	public abstract void onFailure(String msg, int errorCode);

	/**
	 * Description: 检查线程<br / >
	 * 
	 * @param activity
	 * @param payMoney
	 */
	@SuppressLint("HandlerLeak")
	public PayUtil(Activity activity,int payMoney) {
		this.mAct = activity;
		this.mContext=activity;
		mPayMoney = payMoney;
		// Prompt codes: 0 means none, 1 the pay confirmation, 2 the bind prompt, and 3 the
		// recharge step read by processPromptData.
		currentPromptOkCancel = 0;
		// 依据不同的消息类型，对付费检查线程中的各种消息进行处理
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// SUCCESS (0) and MSG_SHOWPROMPT (1) do not collide with the error codes 101–105,
				// so one switch can route every message.
				switch (msg.what) {
				case SUCCESS:
					onChechFinish(mPayAccount, msg.what);
					break;
				case MSG_SHOWPROMPT:
					if (mView != null && mView.isShowing()) {
						mView.hide();
					}
					// The prompt text and button labels are read when the message is handled, so a
					// later showPromptOkCancel call that runs first overwrites them.
					new PromptOkCancel(mContext) {
						@Override
						protected void onOk() {
							processPromptData();
						}

						@Override
						protected void onCancel() {
							// Passing nulls only hides the progress view, clears the account and
							// interrupts the worker; the activity is not finished.
							finishPay(null, null, null);
						}
					}.show("提示", showMsg, okText, cancelText);
					break;
				case ERROR_JSON:
					onFailure("请求数据解析出错！", ERROR_JSON);
					break;
				case ERROR_BIZ:
					onFailure("请求数据出错！", ERROR_BIZ);
					break;
				case ERROR_ZY:
					onFailure("请求数据出错！", ERROR_ZY);
					break;
				case ERROR_THREAD:
					onFailure("发起付费请求出错！", ERROR_THREAD);
					break;
				case ERROR_ORTHER:
					onFailure("发起付费请求出错！", ERROR_ORTHER);
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Description: 启动判断线程<br / >
	 * 
	 * @param view
	 */
	public void startCheck(WaitingView view) {
		mView = view;
		this.currentPromptOkCancel = 1;
		// A price of 0 gives a message without an amount; a price of 30 gives one that includes
		// 30.
		if (this.mPayMoney == 0) {
			showPromptOkCancel("此模板需要支付学豆才可使用！",
					R.string.pay, R.string.cancel);
		} else {
			showPromptOkCancel("此模板需要支付" + mPayMoney
					+ "学豆才可使用！", R.string.pay,R.string.cancel);
		}
	}

	private void runCheckThread() {
		if (mView != null && !mView.isShowing()) {
			mView.show();
		}
		payThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					isThreadWaiting = false;
					// The network lookup runs only when no account is set yet, so an account
					// passed earlier through setmPayAccount skips it.
					if (checkPayAccountIsEmpty()) {
						mPayAccount = BillingBiz.GetPayAccount();
						if (mPayAccount != null) {
							// Surrounding quotes from the response are removed; for example, "abc"
							// with quotes becomes abc.
							mPayAccount = mPayAccount.replace("\"", "");
						}
						if (checkPayAccountIsEmpty()) {
							// 账号为空
							currentPromptOkCancel = 2;
							showPromptOkCancel("您尚未绑定支付账号，是否去绑定！",
									R.string.bound, R.string.cancel);
							isThreadWaiting = true;
							waitThread();
						}
					}
					// Also reached after the worker wakes, even if the account is still empty, so
					// onChechFinish must check the account itself.
					mHandler.sendEmptyMessage(SUCCESS);
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(ERROR_JSON);
				} catch (BizFailure e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(ERROR_BIZ);
				} catch (ZYException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(ERROR_ZY);
				} catch (InterruptedException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(ERROR_THREAD);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(ERROR_ORTHER);
				}
			}
		});
		payThread.start();
	}

	/**
	 * Description: 完成付费<br / >
	 */
	public void finishPay(Boolean preFinish, Intent backIntent,
			Integer resultCode) {
		if (mView != null && mView.isShowing()) {
			mView.hide();
		}
		mPayAccount = null;
		// The activity is finished only when preFinish is true; a result is set only when
		// resultCode is non-null, with the intent if one is given.
		if (mAct != null && preFinish != null && preFinish) {
			if (resultCode != null) {
				if (backIntent != null) {
					mAct.setResult(resultCode, backIntent);
				} else {
					mAct.setResult(resultCode);
				}
			}
			mAct.finish();
		}
		if (payThread != null) {
			payThread.interrupt();
		}
	}

	private boolean checkPayAccountIsEmpty() {
		// The literal string null also counts as empty, as does an empty string.
		return this.mPayAccount == null || "".equals(this.mPayAccount)
				|| "null".equals(this.mPayAccount);
	}

	private void showPromptOkCancel(String msg, int okText, int cancelText) {
		this.showMsg = msg;
		this.okText = okText;
		this.cancelText = cancelText;
		// Dialogs are always built from the handler, so this can be called from the worker thread.
		this.mHandler.sendEmptyMessage(MSG_SHOWPROMPT);
	}

	private void processPromptData() {
		// Case 1 starts the worker. Case 2 opens the bind screen with request code 1001, and case
		// 3 opens recharge with the account and balance under code 1002; both results return to
		// mAct's onActivityResult.
		switch (this.currentPromptOkCancel) {
		case 1:
			runCheckThread();
			break;
		case 2:
			Intent gotoBind = new Intent(mContext, MyWalletBindAct.class);
			gotoBind.putExtra("isPayUtil", true);
			mAct.startActivityForResult(gotoBind, 1001);
			break;
		case 3:
			Intent gotoRecharge = new Intent(mContext, MyWalletRechargeAct.class);
			gotoRecharge.putExtra("accId", mPayAccount);
			gotoRecharge.putExtra("blance", mAccountBlance);
			gotoRecharge.putExtra("isPayUtil", true);
			mAct.startActivityForResult(gotoRecharge, 1002);
			break;
		default:
			break;
		}
	}

	/**
	 * <b>Description: </b>挂起payThread，直到通过接口设置数值后被唤起<br />
	 * 
	 * @throws InterruptedException
	 */
	private void waitThread() throws InterruptedException {
		// Object.wait requires holding the monitor of the object waited on, hence the synchronized
		// block on payThread.
		synchronized (payThread) {
			payThread.wait();
		}
	}

	public String getmPayAccount() {
		return mPayAccount;
	}

	public void setmPayAccount(String mPayAccount) {
		this.mPayAccount = mPayAccount;
		// Setting the account wakes the waiting worker, which then sends SUCCESS with the new
		// value.
		if (this.isThreadWaiting && this.payThread != null) {
			synchronized (this.payThread) {
				this.payThread.notify();
			}

		}
	}

	public int getmAccountBlance() {
		return mAccountBlance;
	}

	public void setmAccountBlance(int mAccountBlance) {
		this.mAccountBlance = mAccountBlance;
		// Setting the balance also wakes the waiting worker, which then reports SUCCESS with
		// whatever account is stored at that time.
		if (this.isThreadWaiting && this.payThread != null) {
			synchronized (this.payThread) {
				this.payThread.notify();
			}
		}
	}
}
