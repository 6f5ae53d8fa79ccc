package cn.evmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.evmeza.local.AppLocalCache;
import cn.evmeza.poll.MessageCountPollThread;
import cn.evmeza.service.BackgroundJobService;
import cn.evmeza.service.IMService;
import cn.evmeza.ui.MainAct;
import cn.evmeza.model.Weibo;
import cn.evmeza.ui.growup.GrowUpFragmentAct;
import cn.evmeza.ui.home.ClassActivity;
import cn.evmeza.ui.home.HomeListView;
import cn.evmeza.ui.home.WeiboDetailAct;
import cn.evmeza.ui.homework.ShowEduAct;
import cn.evmeza.ui.homework.ShowEduListAct;
import cn.evmeza.model.MemberItem;
import cn.evmeza.ui.message.ParentsAddressAct;
import cn.evmeza.ui.message.TeacherAddressAct;
import cn.evmeza.ui.privateletter.ChooseMemberCanChangeOrgAct;
import cn.evmeza.ui.privateletter.MyMessageFragmentAct;
import cn.evmeza.ui.privateletter.PersonalLetterListAct;
import cn.evmeza.ui.schoolnews.SchoolNewsFragmentAct;
import cn.evmeza.ui.schoolnews.SchoolNewsListView;
import cn.evmeza.util.ui.WebAct;

import com.zbar.lib.CaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class MessageTest extends AppTestSupport {

	private static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone binds BackgroundJobService for the screens that ask for it. */
	private static BackgroundJobService jobService() {
		Application app = RuntimeEnvironment.getApplication();
		BackgroundJobService jobs = Robolectric.buildService(BackgroundJobService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundJobService.class),
				jobs.onBind(null));
		return jobs;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The seed conversation (王老师 ↔ 李妈妈), opened from 通讯录 → 群聊. */
	private PersonalLetterListAct openConversation(MainAct main) {
		click(main.findViewById(R.id.tv_address));
		click(main.findViewById(R.id.lin_group_chat));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(MyMessageFragmentAct.class.getName(), startedClass(started));
		MyMessageFragmentAct chats = Robolectric.buildActivity(MyMessageFragmentAct.class, started).setup().get();
		ListView groups = (ListView) chats.findViewById(R.id.lv_msg_group);
		waitUntil(() -> groups.getAdapter().getCount() == 1);
		View row = groups.getAdapter().getView(0, null, groups);
		assertEquals("王老师", text(row, R.id.tv_title));
		assertEquals("1", text(row, R.id.tv_msg_count));
		shadowOf(groups).performItemClick(0);
		PersonalLetterListAct talk = Robolectric
				.buildActivity(PersonalLetterListAct.class, shadowOf(chats).getNextStartedActivity()).setup().get();
		ListView letters = (ListView) talk.findViewById(R.id.lv_msg_group);
		waitUntil(() -> letters.getAdapter().getCount() == 1);
		return talk;
	}

	private static void type(PersonalLetterListAct talk, String content) {
		((EditText) talk.findViewById(R.id.edt_content)).setText(content);
		talk.findViewById(R.id.btn_send_pl).performClick();
	}

	private JsonObject lastLetter() {
		JsonArray letters = server.table("pl_letters");
		return letters.get(letters.size() - 1).getAsJsonObject();
	}

	@Test
	public void messageTabShowsTheEntriesAndTheAddressBook() {
		MainAct main = openMain();
		ListView list = (ListView) main.findViewById(R.id.lv_new_message);
		assertTrue(list.isShown());
		// 登录后取到服务器上未读的私信组：王老师的一条
		waitUntil(() -> list.getAdapter().getCount() == 6);
		View group = list.getAdapter().getView(5, null, list);
		assertEquals("王老师", text(group, R.id.tv_title));
		assertEquals("1", text(group, R.id.tv_msg_count));
		click(main.findViewById(R.id.tv_address));
		assertTrue(main.findViewById(R.id.lin_group_chat).isShown());
		assertFalse(list.isShown());
		click(main.findViewById(R.id.tv_message));
		assertTrue(list.isShown());
		shadowOf(list).performItemClick(0);
		assertEquals(ClassActivity.class.getName(), startedClass(shadowOf(main).getNextStartedActivity()));
		assertEquals(2, AppLocalCache.getCurrentCategoryId());
	}

	@Test
	public void bookStoreBannerShowsWhenTheSchoolOffersItAndOpensTheBookCity() {
		server.state.getAsJsonObject("school").addProperty("book_show", 1);
		MainAct main = openMain();
		View banner = main.findViewById(R.id.framelayoutviewpager);
		waitUntil(() -> banner.getVisibility() == View.VISIBLE);
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main
				.findViewById(R.id.vp_show_edu_official);
		waitUntil(() -> pager.getChildCount() > 0);
		pager.getChildAt(0).performClick();
		Intent book = shadowOf(main).getNextStartedActivity();
		assertEquals(cn.evmeza.util.ui.WebBookAct.class.getName(), startedClass(book));
		assertTrue(book.getStringExtra("url").startsWith(AppConfig.BOOK_CITY + "P?&lc=13800000002&lp="));
	}

	/** The "+" menu's item at that position. */
	private static void plusMenu(MainAct main, int position) {
		click(main.findViewById(R.id.btn_pop_add));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = (ListView) popup.getContentView().findViewById(R.id.pop_window_list);
		shadowOf(items).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(popup.isShowing());
	}

	@Test
	public void plusMenuScansAndOpensTheAddressBook() {
		MainAct main = openMain();
		plusMenu(main, 0);
		Intent scan = shadowOf(main).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), startedClass(scan));
		// 扫码替身以"取消"结束，回到消息页
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		assertTrue(capture.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.findViewById(R.id.lv_new_message).isShown());

		plusMenu(main, 1);
		assertTrue(main.findViewById(R.id.lin_group_chat).isShown());
		assertFalse(main.findViewById(R.id.lv_new_message).isShown());
	}

	@Test
	public void letterIsSentFromTheConversationAndItsGroupJoinsTheMessageList() {
		MainAct main = openMain();
		BackgroundJobService jobs = jobService();
		PersonalLetterListAct talk = openConversation(main);
		ListView letters = (ListView) talk.findViewById(R.id.lv_msg_group);
		assertEquals("小明今天表现很好。", text(letters.getAdapter().getView(0, null, letters), R.id.textMsg));
		assertTrue(jobs.isPersonalLetterListActAlive());

		type(talk, "谢谢老师");
		View mine = letters.getAdapter().getView(1, null, letters);
		assertEquals("谢谢老师", text(mine, R.id.textMsg));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.prg_sending_pl).getVisibility());
		waitUntil(() -> letters.getAdapter().getView(1, null, letters).findViewById(R.id.prg_sending_pl)
				.getVisibility() == View.GONE);
		assertEquals("谢谢老师", lastLetter().get("content").getAsString());
		assertEquals(2, lastLetter().get("from_uid").getAsInt());

		// 会话看过了：消息页列出这一组，未读为 0
		ListView list = (ListView) main.findViewById(R.id.lv_new_message);
		main.sendBroadcast(new Intent("evmeza.action.plmessage.has.changed"));
		waitUntil(() -> list.getAdapter().getCount() == 6);
		View group = list.getAdapter().getView(5, null, list);
		assertEquals("王老师", text(group, R.id.tv_title));
		assertEquals(View.GONE, group.findViewById(R.id.tv_msg_count).getVisibility());
		shadowOf(list).performItemClick(5);
		assertEquals(PersonalLetterListAct.class.getName(), startedClass(shadowOf(main).getNextStartedActivity()));
	}

	/** What tapping the notification hands to the main screen. */
	private static Intent tapped(int notificationId) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(notificationId);
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void pushedLetterAndNoticeAreShownAndTheirNotificationsOpenTheirScreens() throws Exception {
		AppConfig.MQTT_SERVER = server.startBroker();
		signInAsParent();
		AppLocalCache.setGuideReaded(true);
		ActivityController<MainAct> controller = Robolectric.buildActivity(MainAct.class).setup();
		MainAct main = controller.get();
		jobService();
		IMService push = Robolectric.buildService(IMService.class).create().get();
		// 系统在网络可用时发出的广播让推送服务连接
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitUntil(() -> server.subscribed("uid_2") && server.subscribed(IMService.TOPIC_ALL_PARENT));

		server.addLetter(1, 1, "明天记得带画笔。");
		ListView list = (ListView) main.findViewById(R.id.lv_new_message);
		// 登录时已列出这一组（未读 1），推送来的一条使它成为 2
		waitUntil(() -> list.getAdapter().getCount() == 6
				&& "2".equals(text(list.getAdapter().getView(5, null, list), R.id.tv_msg_count)));
		View group = list.getAdapter().getView(5, null, list);
		assertEquals("王老师", text(group, R.id.tv_title));
		assertEquals("2", text(group, R.id.tv_msg_count));
		Intent letter = tapped(IMService.MSG_NOTIFICATION_ID);
		assertEquals("1", letter.getStringExtra("id"));
		controller.newIntent(letter);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(PersonalLetterListAct.class.getName(), startedClass(open));
		PersonalLetterListAct talk = Robolectric.buildActivity(PersonalLetterListAct.class, open).setup().get();
		ListView letters = (ListView) talk.findViewById(R.id.lv_msg_group);
		waitUntil(() -> letters.getAdapter().getCount() == 2);
		assertEquals("明天记得带画笔。", text(letters.getAdapter().getView(1, null, letters), R.id.textMsg));

		// 对方在会话打开时再回一条：会话里直接出现
		server.addLetter(1, 1, "谢谢配合。");
		waitUntil(() -> letters.getAdapter().getCount() == 3);

		server.addPost(101, 2, 1, "周五开家长会");
		waitUntil(() -> shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(IMService.HOME_NOTIFICATION_ID) != null);
		Intent notice = tapped(IMService.HOME_NOTIFICATION_ID);
		assertTrue(notice.getBooleanExtra(IMService.SHOW_NOTICE, false));
		controller.newIntent(notice);
		assertEquals(ClassActivity.class.getName(), startedClass(shadowOf(main).getNextStartedActivity()));
		assertEquals(2, AppLocalCache.getCurrentCategoryId());

		server.addSchoolNews("运动会通知", "下周三举行秋季运动会。");
		waitUntil(() -> shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(IMService.SCHOOL_NEWS_NOTIFICATION_ID) != null);
		controller.newIntent(tapped(IMService.SCHOOL_NEWS_NOTIFICATION_ID));
		assertEquals(SchoolNewsFragmentAct.class.getName(), startedClass(shadowOf(main).getNextStartedActivity()));
		push.onDestroy();
	}

	@Test
	public void schoolNewsPagesOpensAPageAndClearsItsCount() {
		addUnread(2, 101, 4, 3);
		MainAct main = openMain();
		ListView list = (ListView) main.findViewById(R.id.lv_new_message);
		waitUntil(() -> "3".equals(text(list.getAdapter().getView(2, null, list), R.id.tv_msg_count)));
		shadowOf(list).performItemClick(2);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(SchoolNewsFragmentAct.class.getName(), startedClass(started));

		SchoolNewsFragmentAct newsAct = Robolectric.buildActivity(SchoolNewsFragmentAct.class, started).setup().get();
		SchoolNewsListView news = (SchoolNewsListView) newsAct.findViewById(R.id.lv_schoolnews);
		waitUntil(() -> news.getListData().size() == 10);
		assertEquals("校园新闻12", text(news.getAdapter().getView(news.getHeaderViewsCount(), null, news), R.id.tv_title));
		assertEquals(0, server.unread(2, 101, 4));
		waitUntil(() -> list.getAdapter().getView(2, null, list).findViewById(R.id.tv_msg_count).getVisibility() == View.GONE);
		news.refreshFooter();
		waitUntil(() -> news.getListData().size() == 12);

		shadowOf(news).performItemClick(news.getHeaderViewsCount() + 11);
		Intent page = shadowOf(newsAct).getNextStartedActivity();
		assertEquals(WebAct.class.getName(), startedClass(page));
		assertEquals(server.pageUrl("schoolnews") + "/show?id=1", page.getStringExtra("url"));
		assertEquals("校园新闻1", page.getStringExtra("title"));
	}

	private static String content(HomeListView lv, int i) {
		return ((Weibo) lv.getListData().get(i)).getContent();
	}

	@Test
	public void classNoticesRefreshOpenAPostSwitchClassAndStayCached() {
		server.user(2).getAsJsonArray("org_ids").add(102);
		server.addPost(102, 2, 1, "二班家长会改期");
		server.addPost(101, 2, 1, "明天开放日");
		MainAct main = openMain();
		ListView list = (ListView) main.findViewById(R.id.lv_new_message);
		shadowOf(list).performItemClick(0);
		ClassActivity notices = Robolectric
				.buildActivity(ClassActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		HomeListView lv = (HomeListView) notices.findViewById(R.id.lv_home);
		waitUntil(() -> lv.getListData().size() == 2);
		drain();
		assertEquals("明天开放日", content(lv, 0));
		assertEquals("周五下午家长会，请准时参加。", content(lv, 1));
		assertEquals(0, server.unread(2, 101, 5));

		lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv).performClick();
		Intent detail = shadowOf(notices).getNextStartedActivity();
		assertEquals(WeiboDetailAct.class.getName(), startedClass(detail));
		assertEquals("明天开放日", ((Weibo) detail.getParcelableExtra("weibo")).getContent());

		click(notices.findViewById(R.id.tv_header_center));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView orgs = (ListView) popup.getContentView().findViewById(R.id.lv_org_list);
		shadowOf(orgs).performItemClick(1);
		assertEquals("一(2)班", ((TextView) notices.findViewById(R.id.tv_header_center)).getText().toString());
		waitUntil(() -> lv.getListData().size() == 1 && "二班家长会改期".equals(content(lv, 0)));
		drain();

		// 没有网络时再打开：先显示缓存
		server.stop();
		ClassActivity again = Robolectric.buildActivity(ClassActivity.class).setup().get();
		HomeListView cached = (HomeListView) again.findViewById(R.id.lv_home);
		waitUntil(() -> cached.getListData().size() == 1);
		assertEquals("二班家长会改期", content(cached, 0));
	}

	@Test
	public void addressBooksListTheClassAndChosenMembersGetANewConversation() {
		MainAct main = openMain();
		jobService();
		click(main.findViewById(R.id.tv_address));
		click(main.findViewById(R.id.lin_teacher_address));
		TeacherAddressAct teachers = Robolectric
				.buildActivity(TeacherAddressAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView tl = (ListView) teachers.findViewById(R.id.lv_member_list);
		waitUntil(() -> tl.getAdapter().getCount() == 1);
		View teacher = tl.getAdapter().getView(0, null, tl);
		assertEquals("王老师", text(teacher, R.id.tv_name));
		assertEquals("13800000001", text(teacher, R.id.tv_extra_attr));
		shadowOf(tl).performItemClick(0);
		assertEquals("tel:13800000001", shadowOf(teachers).getNextStartedActivity().getData().toString());

		click(main.findViewById(R.id.lin_parent_address));
		ParentsAddressAct parents = Robolectric
				.buildActivity(ParentsAddressAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView pl = (ListView) parents.findViewById(R.id.lv_member_list);
		waitUntil(() -> pl.getAdapter().getCount() == 1);
		assertEquals("李妈妈", text(pl.getAdapter().getView(0, null, pl), R.id.tv_name));

		click(main.findViewById(R.id.lin_group_chat));
		MyMessageFragmentAct chats = Robolectric
				.buildActivity(MyMessageFragmentAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
		click(chats.findViewById(R.id.btn_send_personal_letter));
		ChooseMemberCanChangeOrgAct choose = Robolectric
				.buildActivity(ChooseMemberCanChangeOrgAct.class, shadowOf(chats).getNextStartedActivity()).setup().get();
		ListView members = (ListView) choose.findViewById(R.id.lv_member_list);
		waitUntil(() -> members.getAdapter().getCount() > 0);
		int pos = -1;
		for (int i = 0; i < members.getAdapter().getCount(); i++) {
			MemberItem m = (MemberItem) members.getAdapter().getItem(i);
			assertTrue(m.isCategory() || m.getEmployee().getUid() != 2);
			if (!m.isCategory() && m.getEmployee().getUid() == 1) {
				pos = i;
			}
		}
		click(choose.findViewById(R.id.btn_ok));
		assertEquals(choose.getString(R.string.please_input_memeber), ShadowToast.getTextOfLatestToast());
		shadowOf(members).performItemClick(pos);
		click(choose.findViewById(R.id.btn_ok));
		PersonalLetterListAct talk = Robolectric
				.buildActivity(PersonalLetterListAct.class, shadowOf(choose).getNextStartedActivity()).setup().get();
		assertEquals("王老师", ((TextView) talk.findViewById(R.id.tv_title)).getText().toString());
		type(talk, "老师您好");
		waitUntil(() -> server.table("pl_groups").size() == 2);
		JsonObject group = server.find("pl_groups", 2);
		assertTrue(group.getAsJsonArray("members").contains(new JsonPrimitive(1)));
		assertEquals("老师您好", lastLetter().get("content").getAsString());
		assertEquals(2, lastLetter().get("list_id").getAsInt());
		ListView letters = (ListView) talk.findViewById(R.id.lv_msg_group);
		waitUntil(() -> letters.getAdapter().getView(0, null, letters).findViewById(R.id.prg_sending_pl)
				.getVisibility() == View.GONE);
		// 之后的回复进同一组
		type(talk, "请问明天几点到校？");
		waitUntil(() -> server.table("pl_letters").size() == 3);
		assertEquals(2, lastLetter().get("list_id").getAsInt());
		waitUntil(() -> letters.getAdapter().getView(1, null, letters).findViewById(R.id.prg_sending_pl)
				.getVisibility() == View.GONE);
	}

	@Test
	public void openingAnEntryClearsItsCountAndTheTabBadge() {
		server.addPost(101, 4, 1, "春游报名");
		MainAct main = openMain();
		TextView badge = (TextView) main.findViewById(R.id.fl_tab_message).findViewById(R.id.tv_tab_new_count);
		ListView list = (ListView) main.findViewById(R.id.lv_new_message);
		waitUntil(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
		assertEquals("1", text(list.getAdapter().getView(1, null, list), R.id.tv_msg_count));

		shadowOf(list).performItemClick(1);
		assertEquals(4, AppLocalCache.getCurrentCategoryId());
		ClassActivity activities = Robolectric
				.buildActivity(ClassActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		HomeListView lv = (HomeListView) activities.findViewById(R.id.lv_home);
		waitUntil(() -> lv.getListData().size() == 1 && "春游报名".equals(content(lv, 0)));
		waitUntil(() -> server.unread(2, 101, 6) == 0);
		waitUntil(() -> badge.getVisibility() == View.GONE);
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.tv_msg_count).getVisibility());

		// 成长档案 2 条、秀教育（行为习惯）1 条未读，轮询后两项显示
		addUnread(2, 101, 8, 2);
		addUnread(2, 101, 9, 1);
		MessageCountPollThread.getInstance().executeImmediately();
		waitUntil(() -> "2".equals(text(list.getAdapter().getView(3, null, list), R.id.tv_msg_count))
				&& "1".equals(text(list.getAdapter().getView(4, null, list), R.id.tv_msg_count)));
		// 成长档案直接进入成长树，看过即清零
		shadowOf(list).performItemClick(3);
		GrowUpFragmentAct growUp = Robolectric
				.buildActivity(GrowUpFragmentAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(growUp.findViewById(R.id.tv_grow_up_growing_tree).isSelected());
		waitUntil(() -> server.unread(2, 101, 8) == 0);
		// 秀教育的栏目上是轮询到的新话题数，打开该栏目即清零
		shadowOf(list).performItemClick(4);
		ShowEduAct showEdu = Robolectric.buildActivity(ShowEduAct.class, shadowOf(main).getNextStartedActivity()).setup()
				.get();
		View habit = (View) showEdu.findViewById(R.id.iv_behavioral_habit).getParent();
		assertEquals("1", text(habit, R.id.tv_msg_count));
		click(showEdu.findViewById(R.id.iv_behavioral_habit));
		Robolectric.buildActivity(ShowEduListAct.class, shadowOf(showEdu).getNextStartedActivity()).setup();
		waitUntil(() -> server.unread(2, 101, 9) == 0);
		MessageCountPollThread.getInstance().executeImmediately();
		waitUntil(() -> list.getAdapter().getView(3, null, list).findViewById(R.id.tv_msg_count).getVisibility() == View.GONE
				&& list.getAdapter().getView(4, null, list).findViewById(R.id.tv_msg_count).getVisibility() == View.GONE);
	}

	@Test
	public void pictureLetterIsUploadedThenSent() throws Exception {
		MainAct main = openMain();
		jobService();
		PersonalLetterListAct talk = openConversation(main);
		java.io.File png = java.io.File.createTempFile("letter", ".png");
		png.deleteOnExit();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
			android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		click(talk.findViewById(R.id.btn_send_plus));
		Intent pickIntent = shadowOf(talk).getNextStartedActivityForResult().intent;
		android.app.Activity pick = Robolectric.buildActivity(
				cn.evmeza.util.ui.image.SelectPictureUtil.PickAct.class, pickIntent).setup().get();
		// 系统相册选了这张图
		Intent gallery = shadowOf(pick).getNextStartedActivityForResult().intent;
		shadowOf(pick).receiveResult(gallery, android.app.Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.fromFile(png)));
		assertTrue(pick.isFinishing());
		shadowOf(talk).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());

		ListView letters = (ListView) talk.findViewById(R.id.lv_msg_group);
		assertEquals(View.VISIBLE, letters.getAdapter().getView(1, null, letters).findViewById(R.id.iv_image).getVisibility());
		waitUntil(() -> server.table("pl_letters").size() == 2);
		String pic = lastLetter().get("pic").getAsString();
		assertTrue(pic, pic.contains(server.url() + "/pl_files/1"));
		waitUntil(() -> letters.getAdapter().getView(1, null, letters).findViewById(R.id.prg_sending_pl)
				.getVisibility() == View.GONE);
	}

	@Test
	public void voiceLetterIsRecordedUploadedAndSent() throws Exception {
		MainAct main = openMain();
		jobService();
		PersonalLetterListAct talk = openConversation(main);
		View record = talk.findViewById(R.id.btn_record);
		record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(talk.getString(R.string.up_finish_record), ((TextView) record).getText().toString());
		// 麦克风录下的声音（模拟器上 MediaRecorder 不写文件）
		java.lang.reflect.Field rf = PersonalLetterListAct.class.getDeclaredField("recorder");
		rf.setAccessible(true);
		java.lang.reflect.Field af = cn.evmeza.util.audio.ZYAudioRecorder.class.getDeclaredField("audioFile");
		af.setAccessible(true);
		java.io.File audio = (java.io.File) af.get(rf.get(talk));
		java.nio.file.Files.write(audio.toPath(), new byte[] { '#', '!', 'A', 'M', 'R', '\n', 1, 2, 3 });
		record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));

		ListView letters = (ListView) talk.findViewById(R.id.lv_msg_group);
		assertEquals(2, letters.getAdapter().getCount());
		assertEquals(View.VISIBLE, letters.getAdapter().getView(1, null, letters).findViewById(R.id.iv_audio_playing)
				.getVisibility());
		waitUntil(() -> server.table("pl_letters").size() == 2);
		assertTrue(lastLetter().get("voice").getAsString().contains(server.url() + "/pl_files/1"));
		try (java.io.InputStream in = new java.net.URL(server.url() + "/pl_files/1").openStream()) {
			assertEquals(9, in.readAllBytes().length);
		}
	}

	@Test
	public void letterPushedBeforeTheJobServiceIsBoundIsFetchedOnceItIs() throws Exception {
		AppConfig.MQTT_SERVER = server.startBroker();
		MainAct main = openMain();
		Application app = RuntimeEnvironment.getApplication();
		ComponentName jobsName = new ComponentName(app, BackgroundJobService.class);
		// 系统还没把后台任务服务连上
		shadowOf(app).declareComponentUnbindable(jobsName);
		IMService push = Robolectric.buildService(IMService.class).create().get();
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitUntil(() -> server.subscribed("uid_2") && server.subscribed(IMService.TOPIC_ALL_PARENT));
		java.lang.reflect.Field pending = IMService.class.getDeclaredField("pendingPlGroupJobs");
		pending.setAccessible(true);
		server.addLetter(1, 1, "请带好雨具。");
		waitUntil(() -> {
			try {
				return !((java.util.List<?>) pending.get(push)).isEmpty();
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});

		// 现在连上了：先前的私信取到它的组，消息页列出
		java.lang.reflect.Field conn = IMService.class.getDeclaredField("bgJobServiceConn");
		conn.setAccessible(true);
		BackgroundJobService jobs = Robolectric.buildService(BackgroundJobService.class).create().get();
		((android.content.ServiceConnection) conn.get(push)).onServiceConnected(jobsName, jobs.onBind(null));
		ListView list = (ListView) main.findViewById(R.id.lv_new_message);
		waitUntil(() -> list.getAdapter().getCount() == 6
				&& "2".equals(text(list.getAdapter().getView(5, null, list), R.id.tv_msg_count)));
		push.onDestroy();
	}

	@Test
	public void emptyLetterIsRefusedAndAFailedOneIsResent() {
		MainAct main = openMain();
		jobService();
		PersonalLetterListAct talk = openConversation(main);
		ListView letters = (ListView) talk.findViewById(R.id.lv_msg_group);

		type(talk, "   ");
		assertEquals(talk.getString(R.string.please_input_content), ShadowToast.getTextOfLatestToast());
		assertEquals(1, letters.getAdapter().getCount());

		// 家长已不在这一组：发送失败，显示失败标记
		JsonArray members = server.find("pl_groups", 1).getAsJsonArray("members");
		members.remove(new JsonPrimitive(2));
		type(talk, "还在吗");
		waitUntil(() -> letters.getAdapter().getView(1, null, letters).findViewById(R.id.iv_send_failuer)
				.getVisibility() == View.VISIBLE);
		assertEquals(1, server.table("pl_letters").size());

		members.add(2);
		click(letters.getAdapter().getView(1, null, letters).findViewById(R.id.iv_send_failuer));
		waitUntil(() -> server.table("pl_letters").size() == 2);
		assertEquals("还在吗", lastLetter().get("content").getAsString());
		waitUntil(() -> letters.getAdapter().getView(1, null, letters).findViewById(R.id.iv_send_failuer)
				.getVisibility() == View.GONE);
	}
}
