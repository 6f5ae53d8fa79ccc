package cn.evmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.evmeza.local.data.BaseSqlHelper;
import cn.evmeza.local.data.SqlHelper;
import cn.evmeza.local.data.UserSqlHelper;
import cn.evmeza.model.User;
import cn.evmeza.ui.GuideAct;
import cn.evmeza.ui.LoginAct;
import cn.evmeza.ui.WelcomeAct;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

	@Test
	public void welcomeWithoutUserOpensLogin() {
		WelcomeAct welcome = Robolectric.buildActivity(WelcomeAct.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(LoginAct.class.getName(), startedClass(shadowOf(welcome).getNextStartedActivity()));
	}

	/** Types the account and password and taps the login button. */
	private static void signIn(LoginAct login, String account, String password) {
		((EditText) login.findViewById(R.id.edt_account)).setText(account);
		((EditText) login.findViewById(R.id.edt_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void signsInWithSeedAccount() {
		assertEquals(GuideAct.class.getName(), startedClass(signInAsParent()));
		User stored = UserSqlHelper.getInstance(App.getAppContext()).getLoginedUser();
		assertEquals("李妈妈", stored.getUserName());
		assertEquals(101, stored.getDefaultOrgId());
		assertEquals(2, App.getCurrentUser().getId());
		assertEquals("13800000002", stored.getPhoneNumber());
		assertEquals("parent123", AppConfig.getPassword());
	}

	@Test
	public void wrongPasswordIsRefused() {
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		signIn(login, "13800000002", "wrong");
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(login.getString(R.string.msg_error_password), ShadowToast.getTextOfLatestToast());
		assertNull(UserSqlHelper.getInstance(login).getLoginedUser());
	}

	@Test
	public void emptyOrMalformedFieldsAreRefusedBeforeAnyRequest() {
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		signIn(login, "", "parent123");
		assertEquals(login.getString(R.string.msg_account_empty), ShadowToast.getTextOfLatestToast());
		signIn(login, "12345", "parent123");
		assertEquals(login.getString(R.string.msg_account_invalid), ShadowToast.getTextOfLatestToast());
		signIn(login, "13800000002", "");
		assertEquals(login.getString(R.string.msg_password_empty), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreachableServerShowsTheFailureMessage() {
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		server.stop();
		signIn(login, "13800000002", "parent123");
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(login.getString(R.string.opreation_failure), ShadowToast.getTextOfLatestToast());
		assertNull(App.getCurrentUser());
	}

	@Test
	public void aDatabaseOfVersion15IsUpgradedWhenOpened() {
		Application app = RuntimeEnvironment.getApplication();
		SqlHelper helper = SqlHelper.getInstance(app, BaseSqlHelper.DB_NAME, null, BaseSqlHelper.DB_VERSION);
		SqlHelper.closeDb();
		app.deleteDatabase(BaseSqlHelper.DB_NAME);
		// an install of version 15: the area table, no message table yet
		SQLiteDatabase old = app.openOrCreateDatabase(BaseSqlHelper.DB_NAME, Context.MODE_PRIVATE, null);
		old.execSQL("create table area (id integer, pid integer, name varchar)");
		old.setVersion(15);
		old.close();
		SQLiteDatabase db = helper.getWritableDatabase();
		assertEquals(BaseSqlHelper.DB_VERSION, db.getVersion());
		Cursor levels = db.rawQuery("select level from t_base_message", null);
		assertEquals(3, levels.getCount());
		levels.close();
	}
}
