package cn.evmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.evmeza.local.AppLocalCache;
import cn.evmeza.stub.MyEndpoints;
import cn.evmeza.ui.MainAct;
import cn.evmeza.ui.my.MyWalletAct;
import cn.evmeza.ui.my.MyWalletBindAct;
import cn.evmeza.ui.my.MyWalletDetailAct;
import cn.evmeza.ui.my.MyWalletRechargeAct;
import cn.evmeza.ui.my.MyWalletRegistAct;
import cn.evmeza.ui.my.MyWalletDetailListView;

/** 我的：资料、设置、钱包 */
@RunWith(RobolectricTestRunner.class)
public class MyTest extends AppTestSupport {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Signs the parent in, opens the main screen on the my tab and waits for the profile. */
	private static MainAct openMyTab() {
		signInAsParent();
		AppLocalCache.setGuideReaded(true);
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		click(main.findViewById(R.id.fl_tab_my));
		TextView name = (TextView) MainTest.findShown(main.getWindow().getDecorView(), R.id.tv_name);
		waitUntil(() -> "李妈妈".equals(name.getText().toString()));
		return main;
	}

	/** Clicks the view and returns the screen it started, created with that intent. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Activity from, View v, Class<T> expected) {
		click(v);
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), startedClass(intent));
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	@Test
	public void walletBindsAnAccountAndShowsItsBalance() {
		MainAct main = openMyTab();
		MyWalletBindAct bind = next(main, MainTest.findShown(main.getWindow().getDecorView(), R.id.wallet_ll),
				MyWalletBindAct.class);
		type(bind, R.id.editTextCode, "lmm_pay");
		type(bind, R.id.editTextPassword, "pay123");
		MyWalletAct wallet = next(bind, bind.findViewById(R.id.buttonBind), MyWalletAct.class);
		waitUntil(() -> "50".equals(text(wallet, R.id.tv_balance)));
		assertTrue(text(wallet, R.id.tv_code).contains("lmm_pay"));
		assertEquals("lmm_pay", server.user(2).get("pay_account").getAsString());
	}

	/** The parent's wallet, bound to the seed account, opened from the my tab. */
	private MyWalletAct openWallet() {
		server.user(2).addProperty("pay_account", "lmm_pay");
		MainAct main = openMyTab();
		MyWalletAct wallet = next(main, MainTest.findShown(main.getWindow().getDecorView(), R.id.wallet_ll),
				MyWalletAct.class);
		waitUntil(() -> "50".equals(text(wallet, R.id.tv_balance)));
		return wallet;
	}

	/** The stand-in's row of the table whose field has that value. */
	private JsonObject row(String table, String field, String value) {
		synchronized (server) {
			for (com.google.gson.JsonElement e : server.table(table)) {
				if (e.getAsJsonObject().get(field).getAsString().equals(value)) {
					return e.getAsJsonObject();
				}
			}
		}
		return null;
	}

	private void waitForToast(String text) {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void walletHistoryShowsRowsAndLoadsTheNextPage() {
		synchronized (server) {
			for (int i = 0; i < 25; i++) {
				JsonObject r = new JsonObject();
				r.addProperty("id", 100 + i);
				r.addProperty("accountcode", "lmm_pay");
				r.addProperty("time", 1717372800 + i);
				r.addProperty("type", 1);
				r.addProperty("outmoney", i + 1);
				r.addProperty("state", 2);
				r.addProperty("remark", "支出" + i);
				server.table("in_expense").add(r);
			}
		}
		MyWalletAct wallet = openWallet();
		MyWalletDetailAct detail = next(wallet, wallet.findViewById(R.id.wallet_detial_ll), MyWalletDetailAct.class);
		MyWalletDetailListView list = (MyWalletDetailListView) detail.findViewById(R.id.listViewMyWalletDetail);
		waitUntil(() -> list.getListData().size() == 20);
		View first = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
		assertEquals("支出24", ((TextView) first.findViewById(R.id.textViewRemark)).getText().toString());
		assertEquals("- 25", ((TextView) first.findViewById(R.id.textViewMoney)).getText().toString());
		assertEquals("已完成", ((TextView) first.findViewById(R.id.textViewState)).getText().toString());
		list.refreshFooter();
		waitUntil(() -> list.getListData().size() == 27);
	}

	@Test
	public void walletHistoryRetriesAFailedPageAndShowsTheServersRefusal() {
		signInAsParent();
		synchronized (server) {
			for (int i = 0; i < 25; i++) {
				JsonObject r = new JsonObject();
				r.addProperty("id", 100 + i);
				r.addProperty("accountcode", "lmm_pay");
				r.addProperty("type", 2);
				r.addProperty("inmoney", 1);
				server.table("in_expense").add(r);
			}
		}
		Intent intent = new Intent().putExtra("accId", "lmm_pay");
		MyWalletDetailAct detail = Robolectric.buildActivity(MyWalletDetailAct.class, intent).setup().get();
		MyWalletDetailListView list = (MyWalletDetailListView) detail.findViewById(R.id.listViewMyWalletDetail);
		waitUntil(() -> list.getListData().size() == 20);
		// 第二页失败一次，再滑到底仍加载第二页
		server.on("BillingApi/GetInExpense", (form, user) -> {
			throw new cn.evmeza.stub.SchoolServer.ApiError("00500", "busy");
		});
		list.refreshFooter();
		drain();
		assertEquals(20, list.getListData().size());
		MyEndpoints.registerBilling(server);
		list.refreshFooter();
		waitUntil(() -> list.getListData().size() == 27);

		// 账号不存在：服务器的 errcode 215 在界面上提示
		MyWalletDetailAct unknown = Robolectric.buildActivity(MyWalletDetailAct.class,
				new Intent().putExtra("accId", "nobody")).setup().get();
		waitForToast("账号不存在！");
		assertEquals(0, ((MyWalletDetailListView) unknown.findViewById(R.id.listViewMyWalletDetail)).getListData().size());
	}

	@Test
	public void rechargeStaysUnpaidUntilThePaymentIsMade() {
		MyWalletAct wallet = openWallet();
		MyWalletRechargeAct recharge = next(wallet, wallet.findViewById(R.id.tv_recharge), MyWalletRechargeAct.class);
		assertEquals("lmm_pay", text(recharge, R.id.textViewCode));
		type(recharge, R.id.editTextValue, "30");
		click(recharge.findViewById(R.id.alipay));
		click(recharge.findViewById(R.id.buttonRecharge));
		waitUntil(() -> MyEndpoints.unpaidOrders(server, "lmm_pay").size() == 1);
		drain();
		// 支付宝替身答“未支付”：界面不关，余额不变
		assertFalse(recharge.isFinishing());
		assertEquals(50, row("pay_accounts", "code", "lmm_pay").get("balance").getAsInt());

		MyEndpoints.markPaid(server, MyEndpoints.unpaidOrders(server, "lmm_pay").get(0));
		click(recharge.findViewById(R.id.btn_back));
		assertTrue(recharge.isFinishing());
		shadowOf(wallet).receiveResult(new Intent(wallet, MyWalletRechargeAct.class), Activity.RESULT_CANCELED, null);
		waitUntil(() -> "80".equals(text(wallet, R.id.tv_balance)));
	}

	@Test
	public void rechargeChecksTheAmountAndThePayMethod() {
		signInAsParent();
		Intent intent = new Intent().putExtra("accId", "lmm_pay");
		MyWalletRechargeAct recharge = Robolectric.buildActivity(MyWalletRechargeAct.class, intent).setup().get();
		click(recharge.findViewById(R.id.buttonRecharge));
		assertEquals("请填写有效的金额。", ShadowToast.getTextOfLatestToast());
		type(recharge, R.id.editTextValue, "20");
		click(recharge.findViewById(R.id.buttonRecharge));
		assertEquals("请至少选择一种付款方式！", ShadowToast.getTextOfLatestToast());
		// 先点支付宝再点微信：只有微信选中，下的是微信的单
		click(recharge.findViewById(R.id.alipay));
		click(recharge.findViewById(R.id.wxpay));
		click(recharge.findViewById(R.id.buttonRecharge));
		waitUntil(() -> MyEndpoints.unpaidOrders(server, "lmm_pay").size() == 1);
		drain();
		assertEquals("微信充值", row("in_expense", "id", MyEndpoints.unpaidOrders(server, "lmm_pay").get(0)).get("remark").getAsString());
		assertFalse(recharge.isFinishing());
		// 金额为 0：服务器拒绝，提示错误码
		type(recharge, R.id.editTextValue, "0");
		click(recharge.findViewById(R.id.buttonRecharge));
		waitForToast(recharge.getString(R.string.opreation_failure) + "(204)");
		assertFalse(recharge.findViewById(R.id.waiting_view).isShown());
	}

	@Test
	public void walletUnbindsAfterTheConfirmation() {
		MyWalletAct wallet = openWallet();
		click(wallet.findViewById(R.id.buttonUnBind));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> wallet.isFinishing());
		assertEquals(MyWalletBindAct.class.getName(), startedClass(shadowOf(wallet).getNextStartedActivity()));
		assertFalse(server.user(2).has("pay_account"));
	}

	@Test
	public void registeringAPayAccountBindsIt() {
		signInAsParent();
		MyWalletBindAct bind = Robolectric.buildActivity(MyWalletBindAct.class).setup().get();
		MyWalletRegistAct regist = next(bind, bind.findViewById(R.id.textViewRegist), MyWalletRegistAct.class);
		type(regist, R.id.editTextCode, "new_pay");
		type(regist, R.id.editTextName, "李妈妈");
		type(regist, R.id.editTextEmail, "new@example.com");
		type(regist, R.id.editTextLoginPwd, "login1");
		type(regist, R.id.editTextLoginPwd1, "login1");
		type(regist, R.id.editTextPayPwd, "pay111");
		type(regist, R.id.editTextPayPwd1, "pay111");
		click(regist.findViewById(R.id.buttonRegister));
		waitUntil(() -> regist.isFinishing());
		assertEquals("new_pay", server.user(2).get("pay_account").getAsString());
		shadowOf(bind).receiveResult(new Intent(bind, MyWalletRegistAct.class), shadowOf(regist).getResultCode(),
				shadowOf(regist).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		Intent wallet = shadowOf(bind).getNextStartedActivity();
		assertEquals(MyWalletAct.class.getName(), startedClass(wallet));
		assertEquals("new_pay", wallet.getStringExtra("accId"));
	}

	@Test
	public void payAccountFormsCheckTheirFields() {
		signInAsParent();
		MyWalletBindAct bind = Robolectric.buildActivity(MyWalletBindAct.class).setup().get();
		click(bind.findViewById(R.id.buttonBind));
		assertEquals("请填写人人通支付账号！", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.editTextCode, "lmm_pay");
		click(bind.findViewById(R.id.buttonBind));
		assertEquals("请填写登陆密码！", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.editTextPassword, "wrong");
		click(bind.findViewById(R.id.buttonBind));
		waitForToast("绑定失败。");
		assertFalse(server.user(2).has("pay_account"));

		MyWalletRegistAct regist = Robolectric.buildActivity(MyWalletRegistAct.class).setup().get();
		Object[][] steps = { { R.id.editTextCode, "bad code!", "请按提示填写账户代码（字母、数字、下划线）！" },
				{ R.id.editTextCode, "lmm_pay", "请填写账户名称！" }, { R.id.editTextName, "李妈妈", "请填写正确格式的邮箱地址！" },
				{ R.id.editTextEmail, "a@b.cn", "请填写登陆密码！" }, { R.id.editTextLoginPwd, "12345", "登陆密码长度未够！" },
				{ R.id.editTextLoginPwd, "123456", "请填写确认登陆密码！" },
				{ R.id.editTextLoginPwd1, "123457", "登陆密码和确认登陆密码填写不一致！" } };
		for (Object[] step : steps) {
			type(regist, (Integer) step[0], (String) step[1]);
			click(regist.findViewById(R.id.buttonRegister));
			assertEquals(step[2], ShadowToast.getTextOfLatestToast());
		}
		type(regist, R.id.editTextLoginPwd1, "123456");
		type(regist, R.id.editTextPayPwd, "654321");
		type(regist, R.id.editTextPayPwd1, "654321");
		// 账户代码已被占用：服务器拒绝
		click(regist.findViewById(R.id.buttonRegister));
		waitForToast(regist.getString(R.string.opreation_failure) + "(101)");
		assertFalse(regist.isFinishing());
	}
}
