/*
 * Robolectric tests that drive the app's find screens on the JVM: the app grid and turning
 * banners, web apps and the book city, class space media, service accounts, shared sources,
 * groups, sharing and an organisation's apps. Each test first seeds or reads the JSON state of the
 * inherited `server`, then signs in, builds the activities and follows the intents they start,
 * reading each through the started activity's shadow. Screens load over the network, so results
 * are checked with `waitUntil` or after idling the main looper, not straight after a click. Direct
 * reads and writes of `server` state are wrapped in `synchronized (server)`.
 */
package cn.evmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import cn.evmeza.local.AppLocalCache;
import cn.evmeza.api.biz.GroupBiz;
import cn.evmeza.model.Group;
import cn.evmeza.model.Recruitment;
import cn.evmeza.ui.find.GroupDetailAct;
import cn.evmeza.ui.find.GroupMessageAct;
import cn.evmeza.ui.find.GroupSelectAct;
import cn.evmeza.ui.find.OrganizationSelectAct;
import cn.evmeza.util.CommonOperation;
import cn.evmeza.ui.find.ActivityDetailAct;
import cn.evmeza.ui.find.PolicyDetailAct;
import cn.evmeza.ui.find.RecruitmentDetailAct;
import cn.evmeza.ui.find.ServingDetailAct;
import cn.evmeza.ui.find.SupplyDemandDetailAct;
import cn.evmeza.ui.find.ServingListView;
import cn.evmeza.ui.find.tab.FindTabMoreService;
import cn.evmeza.ui.find.tab.FindTabServiceAct;
import cn.evmeza.ui.home.ChooseProvinceAct;
import cn.evmeza.ui.home.OrgAppsAct;
import cn.evmeza.ui.home.WeiboDetailAct;
import cn.evmeza.ui.privateletter.ServingMessageAct;
import cn.evmeza.ui.MainAct;
import cn.evmeza.ui.goodhabit.GoodHabitFragmentAct;
import cn.evmeza.ui.growup.GrowUpAlbumFragmentAct;
import cn.evmeza.ui.growup.GrowUpFragmentAct;
import cn.evmeza.ui.homework.ShowEduAct;
import cn.evmeza.ui.read.ReadFragmentAct;
import cn.evmeza.ui.space.SpaceFragmentAct;
import cn.evmeza.util.ui.ImageAct;
import cn.evmeza.util.ui.WebAct;
import cn.evmeza.util.ui.WebBookAct;
import cn.evmeza.util.ui.video.ShowVideoAct;

/**
 * The Robolectric runner shadows the Android classes, so activities, views, toasts, dialogs and
 * the media player here run on the JVM and can be inspected through `shadowOf`.
 */
@RunWith(RobolectricTestRunner.class)
public class FindTest extends AppTestSupport {

	/**
	 * Set by `openFindTab` or `openMyServices`, so one of them must run before `tapApp` or
	 * `tapBanner`, which read the next started activity from this instance.
	 */
	private MainAct main;

	/**
	 * Runs the tasks already queued on the main looper without moving its clock forward, so click
	 * handlers and posted UI updates take effect before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in, opens the main screen's find tab and waits for its app grid. */
	private GridView openFindTab() {
		// Marks the guide as read so that `MainAct` opens its tabs directly; the grid lookup below
		// depends on that.
		AppLocalCache.setGuideReaded(true);
		main = Robolectric.buildActivity(MainAct.class).setup().get();
		main.findViewById(R.id.fl_tab_find).performClick();
		idle();
		GridView apps = (GridView) main.findViewById(R.id.gv_alleast_service);
		// The adapter is filled asynchronously from the server's app list, so a null or empty
		// adapter means the list has not arrived yet.
		waitUntil(() -> apps.getAdapter() != null && apps.getAdapter().getCount() > 0);
		return apps;
	}

	/**
	 * Builds a fresh row view for each adapter position and reads its `tv_name` label, which gives
	 * the names in grid order; `tapApp` relies on those indexes matching the adapter's positions.
	 */
	private static List<String> appNames(GridView apps) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < apps.getAdapter().getCount(); i++) {
			names.add(((TextView) apps.getAdapter().getView(i, null, apps).findViewById(R.id.tv_name)).getText().toString());
		}
		return names;
	}

	/** Taps the app with that name; returns the screen it started. */
	private Intent tapApp(GridView apps, String name) {
		// The name must be in the grid: `indexOf` gives -1 for an absent name, and the tap below
		// uses that index as an adapter position.
		int i = appNames(apps).indexOf(name);
		apps.performItemClick(apps.getAdapter().getView(i, null, apps), i, i);
		// Returns null when the tap started no activity.
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * `setup()` takes the activity through create, start and resume, so its views and first loads
	 * are already in place when it is returned.
	 */
	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Reads the whole response into memory and decodes it as UTF-8; the stream is closed even when
	 * reading fails.
	 */
	static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	/**
	 * Collects only double-quoted `href` values, in the order they appear in the page;
	 * single-quoted or unquoted links are not matched.
	 */
	static List<String> links(String html) {
		List<String> links = new ArrayList<>();
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		while (m.find()) {
			links.add(m.group(1));
		}
		return links;
	}

	/** The page follows a link the way a tap on it does. */
	private static void tapLink(WebView web, String link) {
		ShadowWebView shadow = shadowOf(web);
		// A `true` from `shouldOverrideUrlLoading` means the app's client handled the link itself
		// and the WebView did not load it, so the app must treat every link passed here as its own
		// scheme or action.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, link));
		idle();
	}

	/**
	 * Appends an app entry to `find_apps.t` in the server state, with `app_type` 1 and the address
	 * as `app_content`. It must run before sign-in and `openFindTab`, or the grid is loaded
	 * without it.
	 */
	private static void addApp(AppTestSupport t, String name, String address) {
		JsonObject app = new JsonObject();
		app.addProperty("app_name", name);
		app.addProperty("app_icon", "");
		app.addProperty("app_type", 1);
		app.addProperty("app_content", address);
		t.server.state.getAsJsonObject("find_apps").getAsJsonArray("t").add(app);
	}

	@Test
	public void appGridOpensEachInternalAppAndTheBannersTurn() {
		// The six names below must all be in a parent's grid, or `tapApp` fails on a missing
		// index.
		signInAsParent();
		GridView apps = openFindTab();
		assertEquals(GoodHabitFragmentAct.class.getName(), startedClass(tapApp(apps, "好习惯")));
		assertEquals(GrowUpFragmentAct.class.getName(), startedClass(tapApp(apps, "成长树")));
		assertEquals(GrowUpAlbumFragmentAct.class.getName(), startedClass(tapApp(apps, "成长相册")));
		assertEquals(ReadFragmentAct.class.getName(), startedClass(tapApp(apps, "阅读")));
		assertEquals(ShowEduAct.class.getName(), startedClass(tapApp(apps, "秀教育")));
		assertEquals(SpaceFragmentAct.class.getName(), startedClass(tapApp(apps, "空间")));

		// 学校的 book_show 为 0（轮询带回）：成长、相册、阅读三张
		ViewPager banners = (ViewPager) main.findViewById(R.id.vp_show_edu_official);
		// A count of 3 depends on the school's `book_show` value, which reaches the app through
		// polling, so the test waits for the count rather than reading it once.
		waitUntil(() -> banners.getAdapter().getCount() == 3);
		int shown = banners.getCurrentItem();
		// Waiting for the current item to move away from the one first seen shows that the banners
		// turn on their own.
		waitUntil(() -> banners.getCurrentItem() != shown);
		// `tapBanner` finds a banner by the picture it shows, so this works whichever page happens
		// to be current.
		assertEquals(GrowUpAlbumFragmentAct.class.getName(), startedClass(tapBanner(R.drawable.find_tit_tow)));
		assertEquals(ReadFragmentAct.class.getName(), startedClass(tapBanner(R.drawable.find_tit_thr)));
	}

	/** Waits until the turning banners hold the one with that picture and taps it; returns the screen it started. */
	private Intent tapBanner(int picture) {
		// The pager keeps only some pages as children, so a banner can be found only while its
		// page is attached. Each pass checks every child's background resource, and the wait
		// repeats until one matches.
		ViewPager banners = (ViewPager) main.findViewById(R.id.vp_show_edu_official);
		View[] banner = new View[1];
		waitUntil(() -> {
			for (int i = 0; i < banners.getChildCount(); i++) {
				// If more than one child has the picture, the last matching child wins.
				if (shadowOf(banners.getChildAt(i).getBackground()).getCreatedFromResId() == picture) {
					banner[0] = banners.getChildAt(i);
				}
			}
			return banner[0] != null;
		});
		banner[0].performClick();
		// Null when the banner started nothing; the teacher test depends on that.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void anAppForParentsIsHiddenFromTeachers() {
		// A teacher account, so the app grid is built for the teacher role rather than a parent's.
		signInAs("13800000001", "teacher123");
		List<String> names = appNames(openFindTab());
		assertTrue(names.contains("好习惯"));
		assertFalse(names.contains("成长树"));
		assertFalse(names.contains("阅读"));
		// 老师没有孩子：阅读那张横幅不打开阅读
		assertNull(tapBanner(R.drawable.find_tit_thr));
	}

	@Test
	public void webAppsOpenTheirPagesAndTheBookCitysOrderEndsUnpaid() throws Exception {
		// Both apps are added before sign-in so that the grid fetched in `openFindTab` includes
		// them.
		addApp(this, "校园新闻", "http://news.school.example/index.html");
		addApp(this, "图书城", "http://book.example/city/P");
		signInAsParent();
		GridView apps = openFindTab();

		Intent news = tapApp(apps, "校园新闻");
		assertEquals(WebAct.class.getName(), startedClass(news));
		WebAct web = open(WebAct.class, news);
		assertEquals("校园新闻", ((TextView) web.findViewById(R.id.tv_title_text)).getText().toString());
		// The page is the first child of `main_content`, not a view with its own id.
		WebView page = (WebView) ((android.view.ViewGroup) web.findViewById(R.id.main_content)).getChildAt(0);
		String address = shadowOf(page).getLastLoadedUrl();
		// The address loaded by the page starts with the test server's URL, even though the app
		// was added with another host; only then can `fetch` read it below.
		assertTrue(address.startsWith(server.url()));
		assertTrue(fetch(address).contains("春季运动会"));

		Intent books = tapApp(apps, "图书城");
		assertEquals(WebBookAct.class.getName(), startedClass(books));
		WebBookAct book = open(WebBookAct.class, books);
		WebView bookPage = (WebView) book.findViewById(R.id.web_book_view);
		// The book page's HTML is fetched directly because the shadow WebView does not run its
		// script or render its content.
		String html = fetch(shadowOf(bookPage).getLastLoadedUrl());
		assertTrue(html.contains("function GotoPayFail()"));
		String order = links(html).get(0);
		assertTrue(order.startsWith("order://"));
		tapLink(bookPage, order);
		// The app reports the unpaid order by loading a `javascript:GotoPayFail()` URL into the
		// same page, and this URL is what the shadow records.
		waitUntil(() -> "javascript:GotoPayFail()".equals(shadowOf(bookPage).getLastLoadedUrl()));
	}

	@Test
	public void classSpacePlaysItsSoundAndOpensItsVideoAndImage() throws Exception {
		signInAsParent();
		GridView apps = openFindTab();
		SpaceFragmentAct space = open(SpaceFragmentAct.class, tapApp(apps, "空间"));
		WebView page = (WebView) space.findViewById(R.id.webViewSpace);
		String address = shadowOf(page).getLastLoadedUrl();
		// Uid 2 is the signed-in parent's id, which is also used for follower and apply checks
		// later in this class.
		assertEquals(AppConfig.LOAD_URL + "/space/index.php?uid=2", address);
		List<String> links = links(fetch(address));
		// In page order the three links are a sound, a video and an image, and the steps below use
		// them by those indexes.
		assertEquals(3, links.size());

		// Every media source reports a 500 ms duration and no preparation delay, so playback can
		// finish within a little looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		tapLink(page, links.get(0));
		assertEquals("javascript:StartSoundAction('1')", shadowOf(page).getLastLoadedUrl());
		// Each pass sleeps 20 ms of real time for work off the main thread and moves the looper
		// clock on by 100 ms, stopping once the page has been told to stop sound 1. Two hundred
		// passes allow up to 20 s of looper time.
		for (int i = 0; i < 200 && !"javascript:StopSoundAction('1')".equals(shadowOf(page).getLastLoadedUrl()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals("javascript:StopSoundAction('1')", shadowOf(page).getLastLoadedUrl());

		tapLink(page, links.get(1));
		Intent video = shadowOf(space).getNextStartedActivity();
		assertEquals(ShowVideoAct.class.getName(), startedClass(video));
		// The video screen gets the link with its `?video` marker removed.
		assertEquals(links.get(1).replace("?video", ""), video.getStringExtra("url"));
		tapLink(page, links.get(2));
		Intent image = shadowOf(space).getNextStartedActivity();
		assertEquals(ImageAct.class.getName(), startedClass(image));
		// Checks that the image address given to the viewer is served (HTTP 200) before the viewer
		// loads it.
		assertEquals(200, ((java.net.HttpURLConnection) new URL(image.getStringExtra("url")).openConnection()).getResponseCode());
		ImageAct viewer = open(ImageAct.class, image);
		assertFalse(viewer.isFinishing());
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) viewer.findViewById(R.id.pager);
		assertEquals(1, pager.getAdapter().getCount());
		// The picture is decoded asynchronously; the wait ends when the one page holds a bitmap 32
		// pixels wide.
		waitUntil(() -> pager.getChildCount() == 1 && ((android.widget.ImageView) pager.getChildAt(0)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) pager.getChildAt(0)).getDrawable()).getBitmap().getWidth() == 32);
	}

	/**
	 * Counts rows by the list's own data size rather than by the adapter, because the adapter also
	 * holds the pull header and footer.
	 */
	private static List<String> rowNames(ServingListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getListData().size(); i++) {
			names.add(((TextView) row(list, i).findViewById(R.id.tv_name)).getText().toString());
		}
		return names;
	}

	/** The row the list shows for its i-th item (the list adds its pull header and footer around them). */
	private static View row(ListView list, int i) {
		// The cast holds only while the list wraps its adapter with headers or footers. Unwrapping
		// makes index i the i-th data item and not a header view.
		android.widget.ListAdapter rows = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		return rows.getView(i, null, list);
	}

	private static int followers(AppTestSupport t, int serviceId, int uid) {
		// Read under the server's monitor, like the other direct reads of server state in this
		// class.
		synchronized (t.server) {
			// Gives 1 when the uid is in the service's `followers` array and 0 otherwise;
			// `contains` compares JSON elements by value, so the numeric primitive matches a
			// stored id of the same number.
			return t.server.find("services", serviceId).getAsJsonArray("followers").contains(new com.google.gson.JsonPrimitive(uid)) ? 1 : 0;
		}
	}

	/** 消息 tab → 通讯录 → 服务号 */
	private FindTabServiceAct openMyServices() {
		AppLocalCache.setGuideReaded(true);
		main = Robolectric.buildActivity(MainAct.class).setup().get();
		// Switches `MainAct` to the tab holding `tv_address`, which must be shown before the
		// service-number entry can be clicked.
		main.findViewById(R.id.tv_address).performClick();
		idle();
		main.findViewById(R.id.lin_service_number).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(FindTabServiceAct.class.getName(), startedClass(started));
		return open(FindTabServiceAct.class, started);
	}

	@Test
	public void serviceAccountsByAreaSubscribeAndMessage() {
		signInAsParent();
		FindTabServiceAct mine = openMyServices();
		ServingListView myList = (ServingListView) mine.findViewById(R.id.mlv_serving);
		// A parent starts with one followed service account.
		waitUntil(() -> rowNames(myList).equals(List.of("实验小学服务号")));

		mine.findViewById(R.id.btn_more_service).performClick();
		FindTabMoreService more = open(FindTabMoreService.class, shadowOf(mine).getNextStartedActivity());
		ServingListView all = (ServingListView) more.findViewById(R.id.mlv_serving);
		// The full list of service accounts in the base server state has three entries before any
		// area is chosen.
		waitUntil(() -> rowNames(all).size() == 3);
		more.findViewById(R.id.tv_find_city).performClick();
		ChooseProvinceAct choose = open(ChooseProvinceAct.class, shadowOf(more).getNextStartedActivity());
		ListView areas = (ListView) choose.findViewById(R.id.listViewSelectProvince);
		waitUntil(() -> areas.getAdapter().getCount() == 1 && "浙江省".equals(areas.getAdapter().getItem(0)));
		// A null view is enough for the click listener. The first click picks the province, and
		// the same list is then refilled with its cities.
		areas.performItemClick(null, 0, 0);
		waitUntil(() -> "杭州市".equals(areas.getAdapter().getItem(0)));
		areas.performItemClick(null, 0, 0);
		idle();
		// Choosing a city finishes the chooser, and the area label on the list screen shows the
		// province and city separated by two spaces.
		assertTrue(choose.isFinishing());
		assertEquals("浙江省  杭州市", ((TextView) more.findViewById(R.id.tv_find_city)).getText().toString());
		// After the area filter the list holds two accounts, in the order shown.
		waitUntil(() -> rowNames(all).equals(List.of("杭州教育", "实验小学服务号")));

		row(all, 0).performClick();
		ServingDetailAct detail = open(ServingDetailAct.class, shadowOf(more).getNextStartedActivity());
		TextView state = (TextView) detail.findViewById(R.id.btn_serving_detail_state);
		// The button's text reflects the follow state, so it both shows and toggles following.
		assertEquals(detail.getString(R.string.follow), state.getText().toString());
		state.performClick();
		waitUntil(() -> detail.getString(R.string.followed).equals(state.getText().toString()));
		// Service 2 is the first row after the area filter; following it adds uid 2 to its
		// followers on the server.
		assertEquals(1, followers(this, 2, 2));
		// The list screen refreshes its row to show the new state, which proves the change reaches
		// the screen that opened the detail.
		waitUntil(() -> more.getString(R.string.followed).equals(((TextView) row(all, 0)
				.findViewById(R.id.btn_serving_item_state)).getText().toString()));

		detail.findViewById(R.id.ll_serving_detail_msg).performClick();
		ServingMessageAct messages = open(ServingMessageAct.class, shadowOf(detail).getNextStartedActivity());
		ListView lv = (ListView) messages.findViewById(R.id.lv_serving);
		waitUntil(() -> lv.getAdapter().getCount() == 1 && "寒假安全提醒。".equals(lv.getAdapter().getItem(0)));
		((EditText) messages.findViewById(R.id.edt_content)).setText("请问几号开学？");
		messages.findViewById(R.id.btn_send).performClick();
		// The sent message appears at position 0, ahead of the earlier message, so the list shows
		// the newest first.
		waitUntil(() -> lv.getAdapter().getCount() == 2 && "请问几号开学？".equals(lv.getAdapter().getItem(0)));

		state.performClick();
		waitUntil(() -> detail.getString(R.string.follow).equals(state.getText().toString()));
		assertEquals(0, followers(this, 2, 2));
		// Unfollowing also finishes the open message screen.
		assertTrue(messages.isFinishing());
	}

	/**
	 * A class post that shares a source (reltype, relevancy), opened as a push opens it (weibo_id, type);
	 * its detail button starts the source's screen, which is opened.
	 */
	private <T extends Activity> T openFromPost(Class<T> cls, int relType, int relevancy) {
		// The post is created and given its source fields inside one locked block, so the detail
		// screen never reads it half set.
		int id;
		synchronized (server) {
			id = server.addPost(101, 1, 1, "分享");
			server.find("weibos", id).addProperty("reltype", relType);
			server.find("weibos", id).addProperty("relevancy", relevancy);
		}
		Intent push = new Intent(RuntimeEnvironment.getApplication(), WeiboDetailAct.class);
		// The push extras carry the post id as a string, and `type` is `comment`.
		push.putExtra("weibo_id", String.valueOf(id));
		push.putExtra("type", "comment");
		WeiboDetailAct post = open(WeiboDetailAct.class, push);
		// The detail button becomes visible only once the post and its source have loaded.
		waitUntil(() -> post.findViewById(R.id.btn_show_detail).getVisibility() == View.VISIBLE);
		post.findViewById(R.id.btn_show_detail).performClick();
		Intent started = shadowOf(post).getNextStartedActivity();
		assertEquals(cls.getName(), startedClass(started));
		return open(cls, started);
	}

	/**
	 * Assumes the view with that id is a `TextView` that is present on that screen.
	 */
	private static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	@Test
	public void sharedSourcesShowTheirDetails() {
		signInAsParent();
		// The pairs below tie each reltype to a screen: 9 recruitment, 10 supply, 11 demand, 12
		// activity and 13 policy, each opened with the relevancy id of its source.
		RecruitmentDetailAct recruitment = openFromPost(RecruitmentDetailAct.class, 9, 1);
		waitUntil(() -> text(recruitment, R.id.recruitment_description_detail_tv).contains("美术老师"));
		assertEquals("实验小学一年级一班", text(recruitment, R.id.recruitment_name_detail_tv));
		assertEquals("招聘美术老师", text(recruitment, R.id.recruitment_category_name_detail_tv));
		// Only the year and month prefix is checked, so the test does not depend on the day or the
		// time format.
		assertTrue(text(recruitment, R.id.recruitment_publish_time_detail_tv).startsWith("2023-11-"));

		SupplyDemandDetailAct supply = openFromPost(SupplyDemandDetailAct.class, 10, 1);
		waitUntil(() -> text(supply, R.id.textViewContent).contains("课桌椅"));
		// The demand screen is the same class as the supply one, but reltype 11 makes it load the
		// demand with id 2.
		SupplyDemandDetailAct demand = openFromPost(SupplyDemandDetailAct.class, 11, 2);
		waitUntil(() -> text(demand, R.id.textViewContent).contains("绘本"));
		assertEquals("实验小学一年级二班", text(demand, R.id.tv_title));

		ActivityDetailAct activity = openFromPost(ActivityDetailAct.class, 12, 1);
		waitUntil(() -> "亲子运动会".equals(text(activity, R.id.tv_title)));
		assertEquals("学校操场", text(activity, R.id.tv_address));
		assertTrue(text(activity, R.id.tv_time).startsWith("2023-11-"));

		PolicyDetailAct policy = openFromPost(PolicyDetailAct.class, 13, 1);
		waitUntil(() -> "寒假作息安排".equals(text(policy, R.id.policy_topic_detail_tv)));
		assertEquals("0571-88888888", text(policy, R.id.policy_telephone_detail_tv));
	}

	@Test
	public void aSourceThatIsGoneShowsTheFailureAndNothingElse() {
		signInAsParent();
		// Clears earlier toasts so the wait below sees only one raised by this screen.
		ShadowToast.reset();
		// 2 是需求，当作供应打开
		SupplyDemandDetailAct supply = openFromPost(SupplyDemandDetailAct.class, 10, 2);
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("does not exist"));
		// Nothing from the failed load is shown: the content stays empty and the waiting view is
		// hidden again.
		assertEquals("", text(supply, R.id.textViewContent));
		assertFalse(supply.findViewById(R.id.waiting_view).isShown());
	}

	@Test
	public void aSearchWithNoMatchEmptiesMyServicesAndCancelBringsThemBack() {
		signInAsParent();
		FindTabServiceAct mine = openMyServices();
		ServingListView list = (ServingListView) mine.findViewById(R.id.mlv_serving);
		// Starts from the one followed service.
		waitUntil(() -> list.getListData().size() == 1);
		EditText key = (EditText) mine.findViewById(R.id.edt_search);
		TextView search = (TextView) mine.findViewById(R.id.tv_search);
		key.setText("杭州");
		// While the key has text, the button offers a search; once the key is empty it offers
		// cancel.
		assertEquals(mine.getString(R.string.search), search.getText().toString());
		search.performClick();
		// The search is done when the list is empty and it records the key it searched with.
		waitUntil(() -> list.getListData().isEmpty() && "杭州".equals(list.getCurKey()));
		key.setText("");
		assertEquals(mine.getString(R.string.cancel), search.getText().toString());
		search.performClick();
		waitUntil(() -> list.getListData().size() == 1);
		// After cancelling, the text button is hidden and the search icon is shown in its place.
		assertFalse(search.isShown());
		assertTrue(mine.findViewById(R.id.iv_search).isShown());
	}

	/** The groups of the official org as the group screens get them (GroupApi/ReadGroupList, all). */
	private static Group group(String name) throws Exception {
		// Each result is cast to `Group`. If no group has that exact name, an `AssertionError`
		// naming it is thrown.
		for (cn.allrun.model.BaseModel m : GroupBiz.retrieveGroups(App.getCurrentUser().getId(), true, 0, "")) {
			if (((Group) m).getName().equals(name)) {
				return (Group) m;
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void groupDetailMessagesAndApplyingToJoin() throws Exception {
		signInAsParent();
		Intent detailIntent = new Intent(RuntimeEnvironment.getApplication(), GroupDetailAct.class);
		// The detail screen takes its whole group object from the intent extra rather than loading
		// it by id.
		detailIntent.putExtra("GROUP_BUNDLE_ITEM", group("绘本共读群"));
		GroupDetailAct detail = open(GroupDetailAct.class, detailIntent);
		assertEquals("绘本共读群", text(detail, R.id.tv_name));
		GridView members = (GridView) detail.findViewById(R.id.gv_members);
		waitUntil(() -> members.getAdapter().getCount() == 1 && "王老师".equals(members.getAdapter().getItem(0)));
		ShadowToast.reset();
		detail.findViewById(R.id.btn_group_detail_add).performClick();
		// The confirmation toast shows that the apply request came back.
		waitUntil(() -> "申请已发送".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (server) {
			// The request is stored on group 2 as the parent's uid 2 in its `applies` array.
			assertTrue(server.find("groups", 2).getAsJsonArray("applies").contains(new com.google.gson.JsonPrimitive(2)));
		}

		Group mine = group("一年级家长群");
		// This group is the parent's own, and its `getCtrlState()` is 0 here.
		assertEquals(0, mine.getCtrlState());
		Intent msgIntent = new Intent(RuntimeEnvironment.getApplication(), GroupMessageAct.class);
		msgIntent.putExtra("GROUP_BUNDLE_KEY", mine);
		GroupMessageAct messages = open(GroupMessageAct.class, msgIntent);
		assertEquals("一年级家长群", text(messages, R.id.tv_title));
		ListView lv = (ListView) messages.findViewById(R.id.lv_group_message_home);
		// Each message row reads as the sender's name, a colon and a space, then the text.
		waitUntil(() -> lv.getAdapter().getCount() == 1 && "王老师: 周五下午开家长会。".equals(lv.getAdapter().getItem(0)));
	}

	@Test
	public void aRecruitmentIsSharedToTheChosenGroupAndClass() {
		signInAsParent();
		// The shared recruitment is built here from JSON rather than read from the detail screen;
		// its id 1 and org 101 match the source opened below.
		Recruitment recruitment = new com.google.gson.Gson().fromJson(
				"{\"id\":1,\"orgid\":101,\"title\":\"招聘美术老师\",\"description\":\"招聘美术老师\"}", Recruitment.class);
		RecruitmentDetailAct detail = openFromPost(RecruitmentDetailAct.class, 9, 1);
		CommonOperation.AppProcessor.showShareDialog(detail, recruitment);
		android.app.AlertDialog shares = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// The share dialog lists three targets: item 0 shares to a class and item 1 to a group.
		assertEquals(3, shares.getListView().getAdapter().getCount());
		assertEquals("分享到群组", shares.getListView().getAdapter().getItem(1));
		shadowOf(shares).clickOnItem(1);
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(GroupSelectAct.class.getName(), startedClass(intent));
		GroupSelectAct groups = open(GroupSelectAct.class, intent);
		ListView lv = (ListView) groups.findViewById(R.id.lv_group_select);
		waitUntil(() -> lv.getAdapter().getCount() == 1 && "一年级家长群".equals(lv.getAdapter().getItem(0)));
		ShadowToast.reset();
		groups.findViewById(R.id.btn_share).performClick();
		// Sharing with no group checked only shows a toast and keeps the screen open.
		assertEquals(groups.getString(R.string.please_select_group_for_share), ShadowToast.getTextOfLatestToast());
		lv.setItemChecked(0, true);
		((EditText) groups.findViewById(R.id.edt_share_comment)).setText("有意者联系");
		groups.findViewById(R.id.btn_share).performClick();
		waitUntil(() -> groups.isFinishing());
		synchronized (server) {
			// The shared post is stored as group post 2 in `group_weibos`; it keeps the
			// recruitment's reltype 9 and relevancy 1, and its content is the comment followed by
			// `//` and the title.
			JsonObject post = server.find("group_weibos", 2);
			assertEquals(1, post.get("group_id").getAsInt());
			assertEquals(9, post.get("reltype").getAsInt());
			assertEquals(1, post.get("relevancy").getAsInt());
			assertTrue(post.get("content").getAsString().contains("有意者联系//招聘美术老师"));
		}

		CommonOperation.AppProcessor.showShareDialog(detail, recruitment);
		shares = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("分享到班级", shares.getListView().getAdapter().getItem(0));
		shadowOf(shares).clickOnItem(0);
		intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(OrganizationSelectAct.class.getName(), startedClass(intent));
		OrganizationSelectAct orgs = open(OrganizationSelectAct.class, intent);
		ListView orgList = (ListView) orgs.findViewById(R.id.lv_org_select);
		assertEquals("实验小学一年级一班", orgList.getAdapter().getItem(0));
		orgList.setItemChecked(0, true);
		orgs.findViewById(R.id.btn_share).performClick();
		waitUntil(() -> orgs.isFinishing());
		synchronized (server) {
			// A share to a class appends to `weibos`, so the newest post is the last element, and
			// it belongs to org 101.
			JsonObject post = server.state.getAsJsonArray("weibos").get(server.state.getAsJsonArray("weibos").size() - 1).getAsJsonObject();
			assertEquals(101, post.get("org_id").getAsInt());
			assertEquals(9, post.get("reltype").getAsInt());
		}
	}

	@Test
	public void anOrganisationsAppsOpenTheirPages() throws Exception {
		signInAsParent();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrgAppsAct.class);
		intent.putExtra(OrgAppsAct.KEY_CURRENT_USER, App.getCurrentUser());
		OrgAppsAct apps = open(OrgAppsAct.class, intent);
		assertEquals("实验小学一年级一班", text(apps, R.id.tv_title));
		android.view.ViewGroup list = (android.view.ViewGroup) apps.findViewById(R.id.ll_org_apps);
		// The organisation's apps are added to the layout as child views once they load, so the
		// wait is on the child count.
		waitUntil(() -> list.getChildCount() == 2);
		// The app checked here is the child at index 1.
		assertEquals("课程表", ((TextView) list.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
		list.getChildAt(1).performClick();
		Intent page = shadowOf(apps).getNextStartedActivity();
		assertEquals(WebAct.class.getName(), startedClass(page));
		assertEquals("课程表", page.getStringExtra("title"));
		// The page's address from the intent is fetched directly to check its content.
		assertTrue(fetch(page.getStringExtra("url")).contains("一(1)班课程表"));
	}

	@Test
	public void allServicesLoadTenThenTheNextPageAfterTheLast() {
		// Adds ten services, ids 100 to 109, in area 11 and 1100 with no followers, before sign-in
		// so the first load sees them. With the three base services that makes 13.
		for (int i = 0; i < 10; i++) {
			JsonObject sv = new JsonObject();
			sv.addProperty("id", 100 + i);
			sv.addProperty("orgid", 200);
			sv.addProperty("name", "服务号" + i);
			sv.addProperty("logo", "");
			sv.addProperty("description", "");
			sv.addProperty("province", 11);
			sv.addProperty("city", 1100);
			sv.add("followers", new com.google.gson.JsonArray());
			server.state.getAsJsonArray("services").add(sv);
		}
		signInAsParent();
		FindTabServiceAct mine = openMyServices();
		mine.findViewById(R.id.btn_more_service).performClick();
		FindTabMoreService more = open(FindTabMoreService.class, shadowOf(mine).getNextStartedActivity());
		ServingListView all = (ServingListView) more.findViewById(R.id.mlv_serving);
		// The first page holds ten rows even though 13 services exist.
		waitUntil(() -> all.getListData().size() == 10);
		// The last added service comes first, so the list puts the newest services at the top.
		assertEquals("服务号9", rowNames(all).get(0));
		// Asking the footer to load fetches the page after the last row, and the remaining three
		// follow in the order shown.
		all.refreshFooter();
		waitUntil(() -> all.getListData().size() == 13);
		assertEquals(List.of("北京少儿图书馆", "杭州教育", "实验小学服务号"), rowNames(all).subList(10, 13));
	}
}
