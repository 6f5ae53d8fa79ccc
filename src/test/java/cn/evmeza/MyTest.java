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
}
