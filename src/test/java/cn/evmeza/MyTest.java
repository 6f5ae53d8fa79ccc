/*
 * Drives the "my" tab and the screens it opens (profile, settings, wallet, pay account forms,
 * password change, QR code, help page) through Robolectric against the inherited server object. A
 * screen is reached in one of two ways: by clicking in a parent screen and building the expected
 * activity from the intent that click started (next), or by building the activity directly after
 * signInAsParent. click idles the main looper so posted work has run before a check. Seed data is
 * written into server state before a screen opens, and afterwards that state is read back to see
 * what the app's requests changed. waitUntil covers results that arrive asynchronously, and drain
 * lets pending work settle before a test asserts that nothing changed.
 */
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
import cn.evmeza.model.AttachPic;
import cn.evmeza.model.User;
import cn.evmeza.ui.init.PasswordResetAct;
import cn.evmeza.ui.my.InvitationRegisterAct;
import cn.evmeza.ui.my.MyDetailInfoAct;
import cn.evmeza.ui.my.MyNameSettingAct;
import cn.evmeza.ui.my.MySettingAct;
import cn.evmeza.ui.my.MySexSettingAct;
import cn.evmeza.ui.my.MySignSettingAct;
import cn.evmeza.ui.my.UserDetailInfoAct;
import cn.evmeza.util.CommonOperation;
import cn.evmeza.util.ui.ImageAct;
import cn.evmeza.util.ui.WebActivity;
import cn.evmeza.ui.my.MyWalletAct;
import cn.evmeza.ui.my.TwoDimensionCodeAct;
import cn.evmeza.ui.my.MyWalletBindAct;
import cn.evmeza.ui.my.MyWalletDetailAct;
import cn.evmeza.ui.my.MyWalletRechargeAct;
import cn.evmeza.ui.my.MyWalletRegistAct;
import cn.evmeza.ui.my.MyWalletDetailListView;

/** 我的：资料、设置、钱包 */
@RunWith(RobolectricTestRunner.class)
public class MyTest extends AppTestSupport {

	/**
	 * Sets the text directly, with no focus or key events. Text watchers on the EditText still
	 * fire, which is how the name counter in the profile test updates.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * performClick runs the listener at once. Anything the listener posts (dialogs, handler
	 * messages) runs only when the main looper is idled on the next line.
	 */
	private static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Throws ClassCastException if the id belongs to a view that is not a TextView, and
	 * NullPointerException if the id is absent from the activity.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Signs the parent in, opens the main screen on the my tab and waits for the profile. */
	private static MainAct openMyTab() {
		// openMain comes from AppTestSupport; as the javadoc says, it signs the parent in and
		// shows the main screen.
		MainAct main = openMain();
		click(main.findViewById(R.id.fl_tab_my));
		// Searched from the decor view through MainTest.findShown, taking the instance that is
		// shown, rather than main.findViewById.
		TextView name = (TextView) MainTest.findShown(main.getWindow().getDecorView(), R.id.tv_name);
		// The tab's name is filled only when the profile arrives. Clicking entries before then
		// could act on a screen with no user data.
		waitUntil(() -> "李妈妈".equals(name.getText().toString()));
		return main;
	}

	/** Clicks the view and returns the screen it started, created with that intent. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Activity from, View v, Class<T> expected) {
		click(v);
		// The start can follow a request rather than the click itself, so the test waits. peek
		// leaves the intent queued; getNextStartedActivity then consumes it, so later checks on
		// from do not see it again.
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), startedClass(intent));
		// Building with the captured intent passes its extras (such as accId) to the new screen;
		// setup runs create, start and resume.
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
		// 50 is the balance the lmm_pay account is seeded with; the recharge test reads the same
		// 50 from the pay_accounts table.
		waitUntil(() -> "50".equals(text(wallet, R.id.tv_balance)));
		assertTrue(text(wallet, R.id.tv_code).contains("lmm_pay"));
		// User 2 is the signed-in parent, which is why showUserInfo(2, ...) opens the parent's own
		// profile further down.
		assertEquals("lmm_pay", server.user(2).get("pay_account").getAsString());
	}

	/** The parent's wallet, bound to the seed account, opened from the my tab. */
	private MyWalletAct openWallet() {
		// With pay_account already set, the same wallet_ll click opens MyWalletAct directly. In
		// the bind test, where pay_account was not set, it opened MyWalletBindAct.
		server.user(2).addProperty("pay_account", "lmm_pay");
		MainAct main = openMyTab();
		MyWalletAct wallet = next(main, MainTest.findShown(main.getWindow().getDecorView(), R.id.wallet_ll),
				MyWalletAct.class);
		waitUntil(() -> "50".equals(text(wallet, R.id.tv_balance)));
		return wallet;
	}

	/** The stand-in's row of the table whose field has that value. */
	private JsonObject row(String table, String field, String value) {
		// Synchronizes on server while reading a table that request handling may touch at the same
		// time. Returns the first match, or null when no row matches. A row without the field
		// throws, because get returns null.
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
		// showedToast matches any toast shown so far, not only the latest, so an earlier toast
		// with the same text also satisfies this.
		waitUntil(() -> ShadowToast.showedToast(text));
	}

	@Test
	public void walletHistoryShowsRowsAndLoadsTheNextPage() {
		synchronized (server) {
			// Adds 25 outgoing rows (type 1). Ids run 100..124, times increase with i, and
			// outmoney is i+1, so the last row added is the newest and the largest.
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
		// The first request returns a page of 20 rows.
		waitUntil(() -> list.getListData().size() == 20);
		// The list wraps its adapter in a HeaderViewListAdapter because of its footer. Asking the
		// wrapped adapter for position 0 gives the first data row, not a header.
		View first = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
		// Newest first: i = 24 has the latest time, so its remark is 支出24 and its amount is
		// outmoney 25, shown as "- 25". State 2 is shown as 已完成.
		assertEquals("支出24", ((TextView) first.findViewById(R.id.textViewRemark)).getText().toString());
		assertEquals("- 25", ((TextView) first.findViewById(R.id.textViewMoney)).getText().toString());
		assertEquals("已完成", ((TextView) first.findViewById(R.id.textViewState)).getText().toString());
		list.refreshFooter();
		// 27 rather than 25, because the account already held 2 rows: 25 + 2 = 27, so the second
		// page brings 7.
		waitUntil(() -> list.getListData().size() == 27);
	}

	@Test
	public void walletHistoryRetriesAFailedPageAndShowsTheServersRefusal() {
		// Signs in without the main screen, because the history screen is built directly with an
		// accId extra.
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
			// From here on, every GetInExpense request fails with this error, until
			// registerBilling installs the handlers again.
			throw new cn.evmeza.stub.SchoolServer.ApiError("00500", "busy");
		});
		list.refreshFooter();
		// Lets the failed request finish before the check that nothing was appended.
		drain();
		assertEquals(20, list.getListData().size());
		MyEndpoints.registerBilling(server);
		// The same footer call succeeds now and brings page two: the count goes from 20 to 27 (25
		// added plus the 2 seeded rows). So the failure neither skipped nor repeated a page.
		list.refreshFooter();
		waitUntil(() -> list.getListData().size() == 27);

		// 账号不存在：服务器的 errcode 215 在界面上提示
		MyWalletDetailAct unknown = Robolectric.buildActivity(MyWalletDetailAct.class,
				new Intent().putExtra("accId", "nobody")).setup().get();
		waitForToast("账号不存在！");
		// The refused account leaves the list empty.
		assertEquals(0, ((MyWalletDetailListView) unknown.findViewById(R.id.listViewMyWalletDetail)).getListData().size());
	}

	@Test
	public void rechargeStaysUnpaidUntilThePaymentIsMade() {
		MyWalletAct wallet = openWallet();
		MyWalletRechargeAct recharge = next(wallet, wallet.findViewById(R.id.tv_recharge), MyWalletRechargeAct.class);
		// The account code reaches the recharge screen through the accId extra that the wallet
		// passes.
		assertEquals("lmm_pay", text(recharge, R.id.textViewCode));
		type(recharge, R.id.editTextValue, "30");
		click(recharge.findViewById(R.id.alipay));
		click(recharge.findViewById(R.id.buttonRecharge));
		// The recharge request creates one unpaid order for the account before any payment is
		// made.
		waitUntil(() -> MyEndpoints.unpaidOrders(server, "lmm_pay").size() == 1);
		// Lets the payment result come back, so the screen has reacted to the unpaid answer before
		// the checks.
		drain();
		// 支付宝替身答“未支付”：界面不关，余额不变
		assertFalse(recharge.isFinishing());
		assertEquals(50, row("pay_accounts", "code", "lmm_pay").get("balance").getAsInt());

		// Marks the pending order paid on the server, so that the next balance request returns 50
		// + 30 = 80.
		MyEndpoints.markPaid(server, MyEndpoints.unpaidOrders(server, "lmm_pay").get(0));
		click(recharge.findViewById(R.id.btn_back));
		assertTrue(recharge.isFinishing());
		// Delivers the recharge screen's result to the wallet by hand, since activities built
		// separately do not pass results to each other. The wallet refreshes even though the
		// result is RESULT_CANCELED.
		shadowOf(wallet).receiveResult(new Intent(wallet, MyWalletRechargeAct.class), Activity.RESULT_CANCELED, null);
		waitUntil(() -> "80".equals(text(wallet, R.id.tv_balance)));
	}

	@Test
	public void rechargeChecksTheAmountAndThePayMethod() {
		signInAsParent();
		Intent intent = new Intent().putExtra("accId", "lmm_pay");
		MyWalletRechargeAct recharge = Robolectric.buildActivity(MyWalletRechargeAct.class, intent).setup().get();
		// With the amount empty, the screen refuses before any request is made; the toast is
		// checked straight after the click.
		click(recharge.findViewById(R.id.buttonRecharge));
		assertEquals("请填写有效的金额。", ShadowToast.getTextOfLatestToast());
		type(recharge, R.id.editTextValue, "20");
		click(recharge.findViewById(R.id.buttonRecharge));
		assertEquals("请至少选择一种付款方式！", ShadowToast.getTextOfLatestToast());
		// 先点支付宝再点微信：只有微信选中，下的是微信的单
		click(recharge.findViewById(R.id.alipay));
		click(recharge.findViewById(R.id.wxpay));
		// The order's remark (微信充值) shows which pay method was used; choosing 微信 after 支付宝 left
		// only 微信 selected.
		click(recharge.findViewById(R.id.buttonRecharge));
		waitUntil(() -> MyEndpoints.unpaidOrders(server, "lmm_pay").size() == 1);
		drain();
		assertEquals("微信充值", row("in_expense", "id", MyEndpoints.unpaidOrders(server, "lmm_pay").get(0)).get("remark").getAsString());
		assertFalse(recharge.isFinishing());
		// 金额为 0：服务器拒绝，提示错误码
		type(recharge, R.id.editTextValue, "0");
		click(recharge.findViewById(R.id.buttonRecharge));
		waitForToast(recharge.getString(R.string.opreation_failure) + "(204)");
		// The waiting view is hidden again after the refusal.
		assertFalse(recharge.findViewById(R.id.waiting_view).isShown());
	}

	@Test
	public void walletUnbindsAfterTheConfirmation() {
		MyWalletAct wallet = openWallet();
		click(wallet.findViewById(R.id.buttonUnBind));
		// The unbind runs only after the dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> wallet.isFinishing());
		// After unbinding, the wallet finishes and opens the bind screen, and the server's user
		// record loses pay_account.
		assertEquals(MyWalletBindAct.class.getName(), startedClass(shadowOf(wallet).getNextStartedActivity()));
		assertFalse(server.user(2).has("pay_account"));
	}

	@Test
	public void registeringAPayAccountBindsIt() {
		signInAsParent();
		// Built without an intent, because the bind screen needs no extras.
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
		// Hands the registration screen's own result code and intent back to the bind screen by
		// hand. Only then does the bind screen open the wallet for the new account.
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
		// The checks run in order: account code first, then login password. Each click shows only
		// the first problem it finds.
		click(bind.findViewById(R.id.buttonBind));
		assertEquals("请填写人人通支付账号！", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.editTextCode, "lmm_pay");
		click(bind.findViewById(R.id.buttonBind));
		assertEquals("请填写登陆密码！", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.editTextPassword, "wrong");
		click(bind.findViewById(R.id.buttonBind));
		// The wrong password reaches the server, so the toast comes asynchronously, and no
		// pay_account is stored.
		waitForToast("绑定失败。");
		assertFalse(server.user(2).has("pay_account"));

		MyWalletRegistAct regist = Robolectric.buildActivity(MyWalletRegistAct.class).setup().get();
		// Each row is a field, a value to type and the toast expected on the next click. Order
		// matters: each row fixes the problem the previous click reported and uncovers the next
		// check. For example, "12345" (five characters) is refused as too short and "123456" is
		// accepted.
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
		// lmm_pay is already an existing account, so the server refuses the registration with 101
		// and the form stays open.
		waitForToast(regist.getString(R.string.opreation_failure) + "(101)");
		assertFalse(regist.isFinishing());
	}

	@Test
	public void myTabShowsTheParentAndChildAndTakesTheServersNoticeFlags() {
		JsonObject flags = new JsonObject();
		// Every flag is 1 except hmessonoff, which is 0.
		for (String key : new String[] { "slmessonoff", "hmessonoff", "gumessonoff", "semessonoff" }) {
			flags.addProperty(key, key.equals("hmessonoff") ? 0 : 1);
		}
		server.user(2).add("mess_on_off", flags);
		MainAct main = openMyTab();
		assertEquals("李小明", ((TextView) MainTest.findShown(main.getWindow().getDecorView(), R.id.tv_student_name)).getText().toString());
		// The flags from the user record reach the local cache when the profile loads: the home
		// notice is off and the grow-up notice is on.
		assertFalse(AppLocalCache.getHomeNoticeState());
		assertTrue(AppLocalCache.getGrowUpNoticeState());
	}

	@Test
	public void aTeachersTapOnTheChildAvatarOpensNothing() {
		signInAs("13800000001", "teacher123");
		// Marks the guide as read, so the main screen opens without it.
		AppLocalCache.setGuideReaded(true);
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		click(main.findViewById(R.id.fl_tab_my));
		View shown = main.getWindow().getDecorView();
		waitUntil(() -> "王老师".equals(((TextView) MainTest.findShown(shown, R.id.tv_name)).getText().toString()));
		TextView child = (TextView) MainTest.findShown(shown, R.id.tv_student_name);
		// A teacher has no child, so the field stays empty and shows only its hint.
		assertEquals("", child.getText().toString());
		assertEquals("学生姓名", child.getHint().toString());
		click(MainTest.findShown(shown, R.id.iv_student_photo));
		// No activity was started by tapping the child photo.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void avatarOpensFullScreen() throws Exception {
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		// A 60×60 PNG, so its width identifies the loaded image later on.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(60, 60, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		JsonObject uploads = new JsonObject();
		uploads.addProperty("face2.png", java.util.Base64.getEncoder().encodeToString(png.toByteArray()));
		// Stored under "uploads" in server state as base64 keyed by file name, which the server
		// then serves at /uploads/face2.png.
		server.state.add("uploads", uploads);
		String face = server.url() + "/uploads/face2.png";
		server.user(2).addProperty("face", face);
		MainAct main = openMyTab();
		ImageAct viewer = next(main, MainTest.findShown(main.getWindow().getDecorView(), R.id.iv_my_photo), ImageAct.class);
		// The viewer receives the avatar URL inside an AttachPic list passed as the "pics" extra.
		java.util.ArrayList<AttachPic> pics = viewer.getIntent().getParcelableArrayListExtra("pics");
		assertEquals(face, pics.get(0).getPicUrl());
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) viewer.findViewById(R.id.pager);
		assertEquals(1, pager.getAdapter().getCount());
		// Waits until the single page holds a bitmap 60 pixels wide, which shows the uploaded
		// bytes were fetched and decoded.
		waitUntil(() -> pager.getChildCount() == 1 && ((android.widget.ImageView) pager.getChildAt(0)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) pager.getChildAt(0)).getDrawable()).getBitmap().getWidth() == 60);
	}

	@Test
	public void profileEditsNameSexAndSignatureOnTheServer() {
		MainAct main = openMyTab();
		MyDetailInfoAct info = next(main, MainTest.findShown(main.getWindow().getDecorView(), R.id.tv_name_line),
				MyDetailInfoAct.class);
		assertEquals("李妈妈", text(info, R.id.tv_name));
		assertEquals("女", text(info, R.id.textViewValue));

		MyNameSettingAct name = next(info, info.findViewById(R.id.my_name_ll), MyNameSettingAct.class);
		type(name, R.id.edt_my_name, "李丽");
		// 18 left after the two characters typed.
		assertEquals("18", text(name, R.id.tv_left_words_num));
		click(name.findViewById(R.id.btn_verify_name));
		// Hands the finished name screen's result back, so the profile screen reloads the name.
		returnResult(name, info, MyNameSettingAct.class);
		waitUntil(() -> "李丽".equals(text(info, R.id.tv_name)));
		assertEquals("李丽", server.user(2).get("user_name").getAsString());
		assertEquals("李丽", App.getCurrentUser().getUserName());

		MySexSettingAct sex = next(info, info.findViewById(R.id.my_sex_ll), MySexSettingAct.class);
		click(sex.findViewById(R.id.ll_male));
		returnResult(sex, info, MySexSettingAct.class);
		waitUntil(() -> "男".equals(text(info, R.id.textViewValue)));
		assertEquals(1, server.user(2).get("sex").getAsInt());

		MySignSettingAct sign = next(info, info.findViewById(R.id.my_sign_ll), MySignSettingAct.class);
		type(sign, R.id.edt_my_signature, "天天向上");
		click(sign.findViewById(R.id.btn_save));
		// Saving the signature asks for confirmation; it is stored only after the positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		returnResult(sign, info, MySignSettingAct.class);
		waitUntil(() -> "天天向上".equals(text(info, R.id.textViewContent)));
		assertEquals("天天向上", server.user(2).get("signature").getAsString());
	}

	@Test
	public void profileUploadsANewAvatar() throws Exception {
		MainAct main = openMyTab();
		MyDetailInfoAct info = next(main, MainTest.findShown(main.getWindow().getDecorView(), R.id.tv_name_line),
				MyDetailInfoAct.class);
		click(info.findViewById(R.id.my_photo_ll));
		Intent pick = shadowOf(info).getNextStartedActivity();
		// Clicking the photo row opens the picture picker rather than changing the avatar itself.
		assertEquals(cn.evmeza.util.ui.image.SelectPictureUtil.PickAct.class.getName(), startedClass(pick));
		// 相册里选中的一张
		java.io.File photo = new java.io.File(info.getCacheDir(), "me.jpg");
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
		javax.imageio.ImageIO.write(img, "jpg", photo);
		// Fakes the picker's answer: RESULT_SELECTED with an ImageInFolder that points at a file
		// written to the cache directory.
		shadowOf(info).receiveResult(pick, cn.evmeza.util.ui.image.SelectPictureUtil.RESULT_SELECTED,
				new Intent().putExtra("selected_image_list", new cn.allrun.model.ImageInFolder(photo.getPath())));
		// The face URL appears on the server only after the upload completes. drain then lets the
		// app apply the new face locally.
		waitUntil(() -> server.user(2).has("face"));
		drain();
		String face = server.user(2).get("face").getAsString();
		// The stored URL actually serves the uploaded file.
		assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(face).openConnection()).getResponseCode());
		assertEquals(face, App.getCurrentUser().getFace());
	}

	/** Hands the finished screen's result back to the one that started it. */
	private static void returnResult(Activity from, Activity to, Class<?> cls) {
		// Idles first so that a posted finish() has run before the assertion. The overload, from
		// AppTestSupport, then delivers the result with an intent naming cls.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(from.isFinishing());
		returnResult(from, to, new Intent(to, cls));
	}

	@Test
	public void userInfoOpensOwnProfileOrAnotherUsers() {
		MainAct main = openMyTab();
		// Id 1 is another user, so a detail screen for that user opens rather than the parent's
		// own profile.
		CommonOperation.showUserInfo(1, "王老师", main);
		Intent other = shadowOf(main).getNextStartedActivity();
		assertEquals(UserDetailInfoAct.class.getName(), startedClass(other));
		UserDetailInfoAct teacher = Robolectric.buildActivity(UserDetailInfoAct.class, other).setup().get();
		waitUntil(() -> "王老师".equals(text(teacher, R.id.tv_name)) && "女".equals(text(teacher, R.id.textViewValue)));
		// UserInfoAct built from the same intent shows the same name and sex as UserDetailInfoAct.
		cn.evmeza.ui.my.UserInfoAct plain = Robolectric.buildActivity(cn.evmeza.ui.my.UserInfoAct.class, other).setup().get();
		waitUntil(() -> "王老师".equals(text(plain, R.id.tv_name)) && "女".equals(text(plain, R.id.textViewValue)));

		CommonOperation.showUserInfo(2, "李妈妈", main);
		Intent own = shadowOf(main).getNextStartedActivity();
		assertEquals(MyDetailInfoAct.class.getName(), startedClass(own));
		MyDetailInfoAct mine = Robolectric.buildActivity(MyDetailInfoAct.class, own).setup().get();
		waitUntil(() -> "李妈妈".equals(text(mine, R.id.tv_name)));
	}

	@Test
	public void invitationShowsTheChildsCodeAndSendsIt() {
		MainAct main = openMyTab();
		InvitationRegisterAct invite = next(main,
				MainTest.findShown(main.getWindow().getDecorView(), R.id.linearLayoutInvitationRegister),
				InvitationRegisterAct.class);
		// 2001 is the invitation code the screen loads for the child.
		waitUntil(() -> "2001".equals(text(invite, R.id.tv_code)));
		click(invite.findViewById(R.id.btn_share));
		Intent chooser = shadowOf(invite).getNextStartedActivity();
		// The share button starts a chooser that wraps the ACTION_SEND intent, whose text ends
		// with the code.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("2001"));
	}

	@Test
	public void settingsSwitchesAreStoredOnTheServerAndLocally() {
		MainAct main = openMyTab();
		// Set before opening settings, so the grow-up dynamic switch is shown.
		AppLocalCache.haveGrowUp(true);
		MySettingAct settings = next(main, MainTest.findShown(main.getWindow().getDecorView(), R.id.set_ll),
				MySettingAct.class);
		android.widget.CompoundButton home = (android.widget.CompoundButton) settings.findViewById(R.id.switch_home_notice);
		assertTrue(home.isChecked());
		click(home);
		// Turning the switch off writes hmessonoff 0 to the server; drain then lets the local
		// cache catch up.
		waitUntil(() -> server.user(2).getAsJsonObject("mess_on_off").get("hmessonoff").getAsInt() == 0);
		drain();
		assertFalse(AppLocalCache.getHomeNoticeState());

		android.widget.CompoundButton dynamic = (android.widget.CompoundButton) settings.findViewById(R.id.switch_growup_dynamic);
		assertTrue(dynamic.isShown());
		click(dynamic);
		waitUntil(() -> server.user(2).has("growup_isonoff"));
		drain();
		assertEquals(1, server.user(2).get("growup_isonoff").getAsInt());
		// The grow-up setting is also written to the logged-in user in the local user database,
		// which is where the reopened screen reads it from.
		assertEquals(1, cn.evmeza.local.data.UserSqlHelper.getInstance(settings).getLoginedUser().getGrowup_isonoff());

		click(settings.findViewById(R.id.btn_back));
		MySettingAct again = next(main, MainTest.findShown(main.getWindow().getDecorView(), R.id.set_ll), MySettingAct.class);
		// The reopened screen shows the switch still on.
		assertTrue(((android.widget.CompoundButton) again.findViewById(R.id.switch_growup_dynamic)).isChecked());
	}

	@Test
	public void settingsClearTheCacheOnlyAfterTheConfirmationAndOpenAbout() throws Exception {
		MainAct main = openMyTab();
		MySettingAct settings = next(main, MainTest.findShown(main.getWindow().getDecorView(), R.id.set_ll),
				MySettingAct.class);
		// A file under the app's external storage directory, which the clear-cache action deletes.
		java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "evmeza");
		java.io.File cached = new java.io.File(dir, "a.jpg");
		dir.mkdirs();
		cached.createNewFile();
		click(settings.findViewById(R.id.ll_clear_cache));
		// The negative button leaves the file in place; only the positive button deletes it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		drain();
		assertTrue(cached.exists());
		click(settings.findViewById(R.id.ll_clear_cache));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(settings.getString(R.string.clear_cache_succeed));
		assertFalse(cached.exists());

		click(settings.findViewById(R.id.ll_about_startcity));
		assertEquals(cn.evmeza.ui.my.AboutAct.class.getName(), startedClass(shadowOf(settings).getNextStartedActivity()));
		// 检查更新：主界面收到广播后向服务器检查，有新版本时提示
		drain();
		server.setVersion("1.1", "新版本");
		// Clears earlier dialogs, so the wait below sees only the dialog the update check shows.
		ShadowAlertDialog.reset();
		click(settings.findViewById(R.id.ll_version_detect));
		// The "detecting" toast is shown synchronously on the click. The update dialog comes
		// later, once the server reports version 1.1.
		assertEquals(settings.getString(R.string.detecting_new_version), ShadowToast.getTextOfLatestToast());
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void passwordChangeSignsInWithTheNewPasswordOnly() throws Exception {
		MainAct main = openMyTab();
		MySettingAct settings = next(main, MainTest.findShown(main.getWindow().getDecorView(), R.id.set_ll),
				MySettingAct.class);
		PasswordResetAct reset = next(settings, settings.findViewById(R.id.set_password_ll), PasswordResetAct.class);
		// The account field is filled with the signed-in phone number.
		assertEquals("13800000002", text(reset, R.id.edt_account));
		click(reset.findViewById(R.id.btn_fecth_verify_code));
		// The server records the code it sends, and the test types that same code.
		waitUntil(() -> server.verifyCode("13800000002") != null);
		type(reset, R.id.edt_verify_code, server.verifyCode("13800000002"));
		type(reset, R.id.edt_password, "newpass1");
		type(reset, R.id.edt_password_repeat, "newpass1");
		click(reset.findViewById(R.id.btn_ok));
		waitUntil(() -> reset.isFinishing());
		assertEquals(reset.getString(R.string.reset_password_success), ShadowToast.getTextOfLatestToast());
		// The new password now obtains a token and the old one does not.
		assertTrue(signsIn("newpass1"));
		assertFalse(signsIn("parent123"));
	}

	@Test
	public void passwordChangeRefusesAWrongCodeAndUnequalPasswords() throws Exception {
		signInAsParent();
		PasswordResetAct reset = Robolectric.buildActivity(PasswordResetAct.class,
				new Intent().putExtra("account", "13800000002")).setup().get();
		type(reset, R.id.edt_verify_code, "000000");
		type(reset, R.id.edt_password, "newpass1");
		type(reset, R.id.edt_password_repeat, "newpass2");
		click(reset.findViewById(R.id.btn_ok));
		// The mismatch is caught on the screen, before any request is made.
		assertEquals(reset.getString(R.string.msg_password_not_same), ShadowToast.getTextOfLatestToast());
		type(reset, R.id.edt_password_repeat, "newpass1");
		click(reset.findViewById(R.id.btn_fecth_verify_code));
		waitUntil(() -> server.verifyCode("13800000002") != null);
		// Submits with a code that was typed before any code was issued and is not replaced by the
		// fetched one; the screen stays open.
		click(reset.findViewById(R.id.btn_ok));
		drain();
		assertFalse(reset.isFinishing());
		// The old password still works and the new one does not, so the refused change stored
		// nothing.
		assertTrue(signsIn("parent123"));
		assertFalse(signsIn("newpass1"));
	}

	/**
	 * Asks the OAuth token API directly for the given password. It returns true only if a token
	 * comes back, and false when the call fails with BizFailure.
	 */
	private static boolean signsIn(String password) throws Exception {
		User u = new User();
		u.setPhoneNumber("13800000002");
		u.setPassword(password);
		try {
			return cn.evmeza.api.biz.Oauth2Biz.accessToken(u).getAccess_token() != null;
		} catch (cn.allrun.exception.BizFailure e) {
			return false;
		}
	}

	@Test
	public void qrCodeShowsTheImageTheServerServes() {
		MainAct main = openMyTab();
		TwoDimensionCodeAct qr = next(main, MainTest.findShown(main.getWindow().getDecorView(), R.id.two_dimension_code_ll),
				TwoDimensionCodeAct.class);
		android.widget.ImageView image = (android.widget.ImageView) qr.findViewById(R.id.iv_android_two_dimension_code_parent);
		// Waits for a decoded bitmap of the served image's width, not just any drawable.
		waitUntil(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 168);
	}

	@Test
	public void helpPageOpensTheServersTips() throws Exception {
		MainAct main = openMyTab();
		WebActivity web = next(main, MainTest.findShown(main.getWindow().getDecorView(), R.id.set_commonMargin_ll),
				WebActivity.class);
		android.webkit.WebView page = (android.webkit.WebView) ((android.view.ViewGroup) web.findViewById(R.id.main_content))
				.getChildAt(0);
		// The WebView is the first child of main_content; its last loaded URL must point at the
		// server.
		String address = shadowOf(page).getLastLoadedUrl();
		assertTrue(address.startsWith(server.url()));
		// Fetches the page outside the WebView. The page holds the parent's name and the tips
		// text, so it is built for the signed-in user.
		String html = FindTest.fetch(address);
		assertTrue(html.contains("李妈妈") && html.contains("下拉列表可以刷新"));
	}
}
