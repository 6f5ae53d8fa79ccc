package cn.evmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.evmeza.local.AppLocalCache;
import cn.evmeza.local.data.UserSqlHelper;
import cn.evmeza.poll.MessageCountPollThread;
import cn.evmeza.ui.GuideAct;
import cn.evmeza.ui.LoginAct;
import cn.evmeza.ui.MainAct;
import cn.evmeza.ui.WelcomeAct;
import cn.evmeza.ui.listview.BaseListView;
import cn.evmeza.ui.my.AboutAct;
import cn.evmeza.ui.my.MySettingAct;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTestSupport {

	private static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent welcomeNext() {
		WelcomeAct welcome = Robolectric.buildActivity(WelcomeAct.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		return shadowOf(welcome).getNextStartedActivity();
	}

	@Test
	public void signedInUserSeesTheGuideOnceThenGoesStraightToMain() {
		signInAsParent();
		assertEquals(GuideAct.class.getName(), startedClass(welcomeNext()));
		GuideAct guide = Robolectric.buildActivity(GuideAct.class).setup().get();
		androidx_swipeTo(guide, 3);
		View btn = findShown(guide.getWindow().getDecorView(), R.id.btn_start);
		btn.performClick();
		assertEquals(MainAct.class.getName(), startedClass(shadowOf(guide).getNextStartedActivity()));
		assertTrue(AppLocalCache.isGuideReaded());
		assertEquals(MainAct.class.getName(), startedClass(welcomeNext()));
	}

	@Test
	public void tabsShowTheirFirstDataAndSwitch() {
		MainAct main = openMain();
		assertTrue(main.findViewById(R.id.lv_new_message).isShown());

		click(main.findViewById(R.id.fl_tab_homework));
		BaseListView homework = (BaseListView) main.findViewById(R.id.lv_home);
		assertTrue(homework.isShown());
		waitUntil(() -> homework.getListData() != null && homework.getListData().size() == 3);

		click(main.findViewById(R.id.fl_tab_find));
		GridView apps = (GridView) main.findViewById(R.id.gv_alleast_service);
		assertTrue(apps.isShown());
		waitUntil(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == 6);

		click(main.findViewById(R.id.fl_tab_my));
		TextView name = (TextView) findShown(main.getWindow().getDecorView(), R.id.tv_name);
		waitUntil(() -> "李妈妈".equals(name.getText().toString()));
	}

	@Test
	public void tappingTheCurrentTabRefreshesIt() {
		MainAct main = openMain();
		click(main.findViewById(R.id.fl_tab_homework));
		BaseListView homework = (BaseListView) main.findViewById(R.id.lv_home);
		waitUntil(() -> homework.getListData() != null && homework.getListData().size() == 3);
		server.addPost(101, 3, 1, "新作业");
		click(main.findViewById(R.id.fl_tab_homework));
		waitUntil(() -> homework.getListData().size() == 4);
	}

	@Test
	public void homeworkBadgeShowsTheServersUnreadCount() {
		MainAct main = openMain();
		TextView badge = (TextView) main.findViewById(R.id.fl_tab_homework).findViewById(R.id.tv_tab_new_count);
		// the homework tab beside the first one loads its list, which clears its count on the stand-in
		waitUntil(() -> server.unread(2, 101, 7) == 0);
		server.addPost(101, 3, 1, "语文：抄写生字。");
		server.addPost(101, 3, 1, "数学：口算。");
		MessageCountPollThread.getInstance().executeImmediately(); // the poll's interval has passed
		waitUntil(() -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));
	}

	@Test
	public void messageTabAndItsBadgeShowTheUnreadNotice() {
		server.addPost(101, 2, 1, "明天开家长会");
		MainAct main = openMain();
		TextView badge = (TextView) main.findViewById(R.id.fl_tab_message).findViewById(R.id.tv_tab_new_count);
		waitUntil(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
		ListView list = (ListView) main.findViewById(R.id.lv_new_message);
		View notice = list.getAdapter().getView(0, null, list);
		assertEquals(main.getString(R.string.notice), ((TextView) notice.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("1", ((TextView) notice.findViewById(R.id.tv_msg_count)).getText().toString());
	}

	@Test
	public void dailyPromptShowsOncePerDay() {
		server.state.getAsJsonObject("prompt").addProperty("show", 1);
		server.state.getAsJsonObject("prompt").addProperty("msg", "明天停课");
		openMain();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("明天停课", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()), AppConfig.getPromptDate());
	}

	@Test
	public void checkUpdatePromptsOnlyForANewerVersion() {
		MainAct main = openMain();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowToast.reset();
		shadowOf(main).clickMenuItem(R.id.action_checkupdate);
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(main.getString(R.string.already_new_version), ShadowToast.getTextOfLatestToast());

		server.setVersion("1.1", "新版本");
		shadowOf(main).clickMenuItem(R.id.action_checkupdate);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void menuOpensMyTabAboutAndExits() {
		MainAct main = openMain();
		shadowOf(main).clickMenuItem(R.id.action_my);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(findShown(main.getWindow().getDecorView(), R.id.tv_name));
		shadowOf(main).clickMenuItem(R.id.action_about);
		assertEquals(AboutAct.class.getName(), startedClass(shadowOf(main).getNextStartedActivity()));
		shadowOf(main).clickMenuItem(R.id.action_exit);
		assertTrue(main.isFinishing());
	}

	@Test
	public void expiredTokenReturnsToLogin() {
		MainAct main = openMain();
		click(main.findViewById(R.id.fl_tab_homework));
		server.expireTokens();
		click(main.findViewById(R.id.fl_tab_homework));
		waitUntil(() -> main.isFinishing());
		assertEquals(main.getString(R.string.auth_expire), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginAct.class.getName(), startedClass(shadowOf(main).getNextStartedActivity()));
	}

	@Test
	public void logoutClearsTheUserAndOpensLogin() {
		MainAct main = openMain();
		drain();
		MySettingAct settings = Robolectric.buildActivity(MySettingAct.class).setup().get();
		settings.findViewById(R.id.btn_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> settings.isFinishing());
		assertEquals(LoginAct.class.getName(), startedClass(shadowOf(settings).getNextStartedActivity()));
		assertNull(UserSqlHelper.getInstance(settings).getLoginedUser());
		assertTrue(main.isFinishing());
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		settings.sendBroadcast(new Intent("evmeza.action.logout"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(login.isFinishing());
		assertEquals(LoginAct.class.getName(), startedClass(welcomeNext()));
	}

	/** The view with that id that the user can see. */
	static View findShown(View root, int id) {
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		collect(root, id, found);
		for (View v : found) {
			if (v.isShown()) {
				return v;
			}
		}
		throw new AssertionError("no shown view " + id);
	}

	private static void collect(View v, int id, java.util.List<View> out) {
		if (v.getId() == id) {
			out.add(v);
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), id, out);
			}
		}
	}

	private static void androidx_swipeTo(GuideAct guide, int page) {
		((android.support.v4.view.ViewPager) guide.findViewById(R.id.hvp_guide)).setCurrentItem(page);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
