/*
 * Robolectric tests that drive the sign-up screens end to end: routing by invitation code,
 * registering by class, applying for an account, registering with a relative's or teacher's code,
 * choosing a school by zone, and creating or joining an organisation from the homework tab's class
 * popup. The helpers type straight into views, click and then drain the main looper, and read
 * verification codes back from the inherited `server`. Assertions then check toasts, started
 * intents, `server`'s stored rows and the `LoginAct` built at the start of a test. `ShadowToast`
 * is reset before a check that waits for a toast, so that an earlier toast cannot satisfy the
 * wait.
 */
package cn.evmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.evmeza.api.biz.Oauth2Biz;
import cn.evmeza.model.Organization;
import cn.evmeza.model.User;
import cn.evmeza.ui.LoginAct;
import cn.evmeza.ui.MainAct;
import cn.evmeza.ui.SelectProvinceAct;
import cn.evmeza.ui.SelectSchoolAct;
import cn.evmeza.ui.home.HomeWorkFragment;
import cn.evmeza.ui.init.CreateOrgAct;
import cn.evmeza.ui.init.InputCodeAct;
import cn.evmeza.ui.init.JoinOrgAct;
import cn.evmeza.ui.init.RegisterActNew;
import cn.evmeza.ui.init.RegisterApplyAct;
import cn.evmeza.ui.init.RegisterInvitationCodeAct;
import cn.evmeza.ui.init.TeacherRegisterInvitationCodeAct;
import cn.evmeza.ui.login.view.WheelView;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppTestSupport {

	/**
	 * Sets the text directly, with no focus or key events, and casts the view to EditText, so an
	 * id that names any other kind of view throws ClassCastException.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * The looper is idled after the click so that runnables the click posted run before the caller
	 * asserts; without this, a toast or dialog posted through a handler would not be visible yet.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Asks the stand-in for a code for the phone and types what it "sent". */
	private void fetchVerifyCode(Activity a, String phone) {
		// The phone is typed before the send button is pressed, and the code is then looked up
		// under that same phone, so the two steps must keep this order.
		type(a, R.id.editTextCellNum, phone);
		click(a, R.id.buttonSendNum);
		// The code arrives asynchronously, so the test waits until the server holds one for this
		// phone before reading it back.
		waitUntil(() -> server.verifyCode(phone) != null);
		type(a, R.id.editTextRegisterNum, server.verifyCode(phone));
	}

	/** Opens a sex field's wheel, turns it to item and confirms. */
	private static void chooseSex(Activity a, int field, int item) {
		// The wheel is taken to be the latest dialog the field click opened; for example, item 1
		// in the relative test shows the text checked at the next assertion and is stored as sex
		// 1.
		click(a, field);
		Dialog wheel = ShadowDialog.getLatestDialog();
		((WheelView) wheel.findViewById(R.id.selectView)).setCurrentItem(item);
		wheel.findViewById(R.id.buttonOk).performClick();
	}

	private int storedSex(String table, String field, String value) {
		// Holds `server`'s monitor while iterating its table and returns the sex of the first row
		// whose field matches. A row that lacks the field throws NullPointerException from
		// getAsString.
		synchronized (server) {
			for (JsonElement row : server.table(table)) {
				if (value.equals(row.getAsJsonObject().get(field).getAsString())) {
					return row.getAsJsonObject().get("sex").getAsInt();
				}
			}
		}
		// Reached only when no row matches, which fails the test and names the missing value.
		throw new AssertionError(value + " not stored");
	}

	private static void waitForDialogAndClick(int button) {
		// Waits for any alert dialog and presses the given button on the latest one, then idles so
		// the button's handler finishes before the caller asserts.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The new account signs in with the password the screens announce. */
	private static void assertCanSignIn(String phone) throws Exception {
		User u = new User();
		u.setPhoneNumber(phone);
		u.setPassword("888888");
		// Requests a token synchronously on the test thread; a non-null token means the server
		// accepted the phone and the fixed password.
		assertNotNull(Oauth2Biz.accessToken(u).getAccess_token());
	}

	private static InputCodeAct inputCode(String code) {
		// Builds a fresh LoginAct on each call and checks that tapping register opens
		// InputCodeAct. InputCodeAct is built from that very intent so any extras carry over, and
		// the activity is returned so callers can inspect what it started or toasted.
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		login.findViewById(R.id.tv_register).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(InputCodeAct.class.getName(), startedClass(next));
		InputCodeAct input = Robolectric.buildActivity(InputCodeAct.class, next).setup().get();
		type(input, R.id.editTextCode, code);
		click(input, R.id.btn_next);
		return input;
	}

	@Test
	public void invitationCodeChoosesTheRegistrationScreen() {
		// An empty code is routed without waiting, so the registration screen must be started
		// within the click and the looper idle.
		assertEquals(RegisterActNew.class.getName(), startedClass(shadowOf(inputCode("")).getNextStartedActivity()));

		InputCodeAct teacher = inputCode("1001");
		// peekNextStartedActivity does not consume the intent, so getNextStartedActivity on the
		// next line still returns it once the wait ends.
		waitUntil(() -> shadowOf(teacher).peekNextStartedActivity() != null);
		assertEquals(TeacherRegisterInvitationCodeAct.class.getName(), startedClass(shadowOf(teacher).getNextStartedActivity()));

		InputCodeAct relative = inputCode("2001");
		waitUntil(() -> shadowOf(relative).peekNextStartedActivity() != null);
		Intent next = shadowOf(relative).getNextStartedActivity();
		assertEquals(RegisterInvitationCodeAct.class.getName(), startedClass(next));
		// The student name reaches the relative's screen as an extra that the code lookup
		// supplies.
		assertEquals("李小明", next.getStringExtra("studentName"));

		InputCodeAct other = inputCode("3001");
		// The toast is checked with no wait, so code 3001 must be rejected within the click
		// itself.
		assertEquals("请输入正确的教师邀请码或亲属码", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(other).getNextStartedActivity());

		// Cleared so that the wait below cannot be satisfied by the toast left by the 3001 case.
		ShadowToast.reset();
		InputCodeAct wrongTeacher = inputCode("1999");
		// Unlike 3001, this rejection arrives only later, so the test waits for the toast before
		// asserting.
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("请输入正确的教师邀请码或亲属码", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(wrongTeacher).getNextStartedActivity());
	}

	@Test
	public void registersByClassAndCanThenSignIn() throws Exception {
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		RegisterActNew reg = Robolectric.buildActivity(RegisterActNew.class).setup().get();
		// the school picker reports the school chosen in a zone
		AppConfig.setSch_id(100);
		reg.sendBroadcast(new Intent("evmeza.action.select.area.ok"));
		TextView school = (TextView) reg.findViewById(R.id.editTextSchool);
		waitUntil(() -> "实验小学".equals(school.getText().toString()));
		click(reg, R.id.editTextClass);
		Dialog wheel = ShadowDialog.getLatestDialog();
		// The wheel is confirmed without being turned, so the class on its first item is chosen.
		wheel.findViewById(R.id.buttonOk).performClick();
		assertEquals("一(1)班", ((TextView) reg.findViewById(R.id.editTextClass)).getText().toString());
		type(reg, R.id.editTextStudentName, "王小红");
		type(reg, R.id.editTextParentName, "王爸爸");
		fetchVerifyCode(reg, "13900000001");
		click(reg, R.id.buttonRegister);
		waitForDialogAndClick(DialogInterface.BUTTON_POSITIVE);
		// After the success dialog's positive button, the registration screen must be closing.
		assertTrue(reg.isFinishing());
		assertEquals("13900000001", ((EditText) login.findViewById(R.id.edt_account)).getText().toString());
		assertCanSignIn("13900000001");
	}

	@Test
	public void registrationFieldsAndTheVerificationCodeAreChecked() {
		RegisterActNew reg = Robolectric.buildActivity(RegisterActNew.class).setup().get();
		ShadowToast.reset();
		// Checks run in order: an empty phone is rejected first, then a malformed one, and the
		// malformed phone must leave no code on the server.
		click(reg, R.id.buttonSendNum);
		assertEquals("请填写电话号！", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.editTextCellNum, "12345");
		click(reg, R.id.buttonSendNum);
		assertEquals(reg.getString(R.string.msg_account_invalid), ShadowToast.getTextOfLatestToast());
		assertNull(server.verifyCode("12345"));

		RegisterApplyAct apply = Robolectric.buildActivity(RegisterApplyAct.class).setup().get();
		// With every field empty, the school check is the one reported.
		click(apply, R.id.buttonApply);
		assertEquals("学校不能为空！", ShadowToast.getTextOfLatestToast());
		type(apply, R.id.editTextSchool, "实验小学");
		type(apply, R.id.editTextClass, "三年级二班");
		type(apply, R.id.editTextStudentName, "赵小刚");
		type(apply, R.id.editTextParentName, "赵妈妈");
		fetchVerifyCode(apply, "13900000002");
		// Picks a code that is certain to differ from the real one: if the server sent 111111 the
		// test types 222222, otherwise it types 111111.
		String wrongCode = "111111".equals(server.verifyCode("13900000002")) ? "222222" : "111111";
		type(apply, R.id.editTextRegisterNum, wrongCode);
		// Reset so that the wait sees only the toast produced by this apply attempt.
		ShadowToast.reset();
		click(apply, R.id.buttonApply);
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("开通失败，验证码错误，请重试！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.applications().size());
	}

	@Test
	public void applicationIsStoredByTheServer() {
		RegisterApplyAct apply = Robolectric.buildActivity(RegisterApplyAct.class).setup().get();
		type(apply, R.id.editTextSchool, "实验小学");
		type(apply, R.id.editTextClass, "三年级二班");
		type(apply, R.id.editTextStudentName, "赵小刚");
		type(apply, R.id.editTextParentName, "赵妈妈");
		// Unlike the rejected attempt, a teacher name is also filled in here before applying.
		type(apply, R.id.editTextTeacherName, "钱老师");
		fetchVerifyCode(apply, "13900000002");
		click(apply, R.id.buttonApply);
		waitForDialogAndClick(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, server.applications().size());
		JsonElement stored = server.applications().get(0);
		// The stored JSON is matched by substring, so the assertions do not depend on the server's
		// field names.
		assertTrue(stored.toString().contains("赵小刚"));
		assertTrue(stored.toString().contains("13900000002"));
	}

	@Test
	public void registersWithARelativesCode() throws Exception {
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		// Gives the screen the extras that InputCodeAct would pass, so the code-entry step is
		// skipped.
		Intent i = new Intent().putExtra("invitationCode", "2001").putExtra("studentName", "李小明");
		RegisterInvitationCodeAct reg = Robolectric.buildActivity(RegisterInvitationCodeAct.class, i).setup().get();
		type(reg, R.id.editTextName, "李爸爸");
		chooseSex(reg, R.id.editTextParentSex, 1);
		assertEquals("男", ((EditText) reg.findViewById(R.id.editTextParentSex)).getText().toString());
		fetchVerifyCode(reg, "13900000003");
		click(reg, R.id.buttonRegister);
		// The negative button is pressed here, yet the login account field is still expected to be
		// filled and the account must still sign in.
		waitForDialogAndClick(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, storedSex("users", "mobile", "13900000003"));
		assertEquals("13900000003", ((EditText) login.findViewById(R.id.edt_account)).getText().toString());
		assertCanSignIn("13900000003");
	}

	@Test
	public void registersWithATeachersCode() throws Exception {
		Intent i = new Intent().putExtra("invitationCode", "1001");
		TeacherRegisterInvitationCodeAct reg = Robolectric.buildActivity(TeacherRegisterInvitationCodeAct.class, i).setup().get();
		type(reg, R.id.editTextName, "周小文");
		type(reg, R.id.editTextParentName, "周妈妈");
		// On the teacher's screen the wheel sets the student's sex; the parent's user row is then
		// expected to hold 0 and the student's row 1.
		chooseSex(reg, R.id.editTextStudentSex, 1);
		fetchVerifyCode(reg, "13900000004");
		click(reg, R.id.buttonRegister);
		waitForDialogAndClick(DialogInterface.BUTTON_POSITIVE);
		assertTrue(reg.isFinishing());
		assertEquals(0, storedSex("users", "mobile", "13900000004"));
		assertEquals(1, storedSex("students", "name", "周小文"));
		assertCanSignIn("13900000004");
	}

	@Test
	public void choosesASchoolInAZoneFromTheLoginScreen() {
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		click(login, R.id.edt_area);
		SelectProvinceAct province = Robolectric.buildActivity(SelectProvinceAct.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		ListView areas = (ListView) province.findViewById(R.id.listViewSelectProvince);
		// Each level's list loads asynchronously, so the loop waits until row 0 shows the expected
		// name and then clicks its name view. Three levels end with zone 3301 in the next intent.
		for (String name : new String[] { "浙江省", "杭州市", "西湖区" }) {
			waitUntil(() -> areas.getAdapter() != null && ((TextView) areas.getAdapter().getView(0, null, areas)
					.findViewById(R.id.textViewProvinceName)).getText().toString().equals(name));
			areas.getAdapter().getView(0, null, areas).findViewById(R.id.textViewProvinceName).performClick();
		}
		waitUntil(() -> shadowOf(province).peekNextStartedActivity() != null);
		Intent next = shadowOf(province).getNextStartedActivity();
		assertEquals(3301, next.getIntExtra("zoneId", 0));
		SelectSchoolAct select = Robolectric.buildActivity(SelectSchoolAct.class, next).setup().get();
		ListView schools = (ListView) select.findViewById(R.id.listViewSelectSchool);
		waitUntil(() -> schools.getAdapter() != null && schools.getAdapter().getCount() == 2);
		// Each search key narrows the two schools to one; after the last key only row 0 is
		// clicked, with no count check.
		type(select, R.id.edt_search, "xh");
		assertEquals(1, schools.getAdapter().getCount());
		type(select, R.id.edt_search, "shiyan");
		assertEquals(1, schools.getAdapter().getCount());
		type(select, R.id.edt_search, "实验");
		schools.getAdapter().getView(0, null, schools).findViewById(R.id.textViewProvinceName).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The login screen shows city, district and school joined by '-', and the picker stores
		// the school id 100 in AppConfig.
		assertEquals("杭州市-西湖区-实验小学", ((EditText) login.findViewById(R.id.edt_area)).getText().toString());
		assertEquals(100, AppConfig.getSch_id());
	}

	/** Opens the class popup of the homework tab and taps one of its buttons; returns the screen it started. */
	private static Intent fromClassPopup(int button) {
		// Opens the main screen, switches to the homework tab and clicks the header view that is
		// actually shown. The popup it opens is found through the application's latest popup
		// window, and the helper checks that the started screen received a user with the same id
		// as the current user.
		MainAct main = openMain();
		click(main, R.id.fl_tab_homework);
		MainTest.findShown(main.getWindow().getDecorView(), R.id.tv_header_center).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(button).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(App.getCurrentUser().getId(), ((User) next.getParcelableExtra(HomeWorkFragment.KEY_CURRENT_USER)).getId());
		return next;
	}

	@Test
	public void createsAnOrganisationFromTheClassPopup() {
		Intent i = fromClassPopup(R.id.btn_apply_create_org);
		assertEquals(CreateOrgAct.class.getName(), startedClass(i));
		CreateOrgAct create = Robolectric.buildActivity(CreateOrgAct.class, i).setup().get();
		ShadowToast.reset();
		// Validation order: an empty full name is reported first, then an empty short name, and
		// only then does creation proceed.
		click(create, R.id.btn_create);
		assertEquals(create.getString(R.string.msg_full_org_name_needed), ShadowToast.getTextOfLatestToast());
		type(create, R.id.edt_org_name, "实验小学家长志愿者");
		click(create, R.id.btn_create);
		assertEquals(create.getString(R.string.msg_short_org_name_needed), ShadowToast.getTextOfLatestToast());
		type(create, R.id.edt_org_short_name, "志愿者");
		click(create, R.id.btn_create);
		waitUntil(() -> create.isFinishing());
		// Every organisation of the current user is checked, so the new one counts as found
		// wherever it appears in the list.
		boolean found = false;
		for (Organization org : App.getCurrentUser().getOrganizations()) {
			found |= "志愿者".equals(org.getShortName());
		}
		assertTrue(found);
	}

	@Test
	public void sendsAJoinRequestFromTheClassPopup() {
		Intent i = fromClassPopup(R.id.btn_apply_join_org);
		assertEquals(JoinOrgAct.class.getName(), startedClass(i));
		JoinOrgAct join = Robolectric.buildActivity(JoinOrgAct.class, i).setup().get();
		type(join, R.id.edt_search_org_key, "二班");
		click(join, R.id.tv_search);
		ListView orgs = (ListView) join.findViewById(R.id.lv_org_list);
		waitUntil(() -> orgs.getAdapter() != null && orgs.getAdapter().getCount() == 1);
		// The item click uses a freshly built row view for position 0, with id 0.
		orgs.performItemClick(orgs.getAdapter().getView(0, null, orgs), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// A confirmation dialog may or may not appear; the test confirms it when it is shown and
		// accepts either path.
		if (ShadowAlertDialog.getLatestAlertDialog() != null) {
			waitForDialogAndClick(DialogInterface.BUTTON_POSITIVE);
		}
		waitUntil(() -> server.joinRequests().size() == 1);
		// The single search result is expected to be the organisation with id 102.
		assertEquals(102, server.joinRequests().get(0).getAsJsonObject().get("org_id").getAsInt());
	}
}
