/*
 * Drives the good-habit feature end to end under Robolectric against the `server` object's JSON
 * tables. Each test logs in, opens the habit screen from the find tab's app grid, then clicks
 * through its tabs and the screens they start. The static helpers walk view trees to find shown
 * text, list rows and views of a given class. `stored` reads `server.state` to check what a click
 * really wrote. Screens started by a click are built by hand from the next started intent, and
 * their results are handed back with `receiveResult`, so each step depends on the previous intent
 * still being queued.
 */
package cn.evmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonElement;

import cn.evmeza.ui.MainAct;
import cn.allrun.android.widget.WaitingView;
import cn.evmeza.api.web.BaseWeb;
import cn.evmeza.ui.goodhabit.GoodHabitDynamicDetailAct;
import cn.evmeza.ui.goodhabit.GoodHabitFindDetailAct;
import cn.evmeza.ui.goodhabit.GoodHabitFindListView;
import cn.evmeza.ui.goodhabit.GoodHabitFragmentAct;
import cn.evmeza.ui.goodhabit.HabitSignInActivity;
import cn.evmeza.ui.goodhabit.MyHabitRecordActivity;
import cn.evmeza.ui.home.CreateWeiboAct;
import cn.evmeza.ui.listview.BaseListView;

/** 好习惯：从发现页的应用进入，三个标签页和它们打开的界面，对着替身服务器。 */
@RunWith(RobolectricTestRunner.class)
public class HabitTest extends AppTestSupport {

	/**
	 * Runs every task queued on the main looper, so that list updates, dialogs and toasts posted
	 * after a click or a finished load are applied before the next assertion reads the views.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 登录、发现页点“好习惯”，打开它启动的界面 */
	private static GoodHabitFragmentAct openHabits() {
		MainAct main = openMain();
		main.findViewById(R.id.fl_tab_find).performClick();
		idle();
		GridView apps = (GridView) main.findViewById(R.id.gv_alleast_service);
		// The grid is filled asynchronously; six cells must be laid out before scanning, because
		// `getChildAt` only sees cells that already exist.
		waitUntil(() -> apps.getChildCount() == 6);
		int pos = 0;
		// Stops at the first cell whose texts contain the entry's label, so `pos` is both the
		// child index and the adapter position used below.
		while (!shows(apps.getChildAt(pos), "好习惯")) {
			pos++;
		}
		apps.performItemClick(apps.getChildAt(pos), pos, pos);
		// Taking the intent from the queue and building the activity from it passes its extras
		// along; `setup()` carries the new screen through create, start and resume.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(GoodHabitFragmentAct.class.getName(), startedClass(next));
		return Robolectric.buildActivity(GoodHabitFragmentAct.class, next).setup().get();
	}

	/** 启动 from 界面最近启动的界面 */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// Consumes the most recent started intent of `from`, so calling this twice for one click
		// fails on the second call; the class check fails early if the click opened some other
		// screen.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), startedClass(next));
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** 显示着、文字为 text 的 TextView */
	static TextView textView(View root, String text) {
		// Needs an exact, visible match, unlike `shows`, which accepts a substring.
		for (TextView tv : textViews(root)) {
			if (tv.isShown() && tv.getText().toString().equals(text)) {
				return tv;
			}
		}
		throw new AssertionError("no shown text " + text);
	}

	/**
	 * Substring match over the root and all its descendants, counting only shown views; for
	 * example a row text "有2人在坚持 ..." satisfies `shows(row, "有2人在坚持")`. A null root yields no
	 * TextViews and returns false.
	 */
	static boolean shows(View root, String text) {
		for (TextView tv : textViews(root)) {
			if (tv.isShown() && tv.getText().toString().contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Depth-first, with the root itself first, so a TextView passed as the root is checked too.
	 */
	private static List<TextView> textViews(View v) {
		List<TextView> out = new ArrayList<>();
		if (v instanceof TextView) {
			out.add((TextView) v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(textViews(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	/** 列表中含有该文字的一行 */
	static View row(BaseListView list, String text) {
		// Only scans rows that are currently attached as children, so a row scrolled out of the
		// laid-out range is not found even though it is in the list data.
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (shows(child, text)) {
				return child;
			}
		}
		throw new AssertionError("no row " + text);
	}


	/** 树中该类的视图 */
	static <T extends View> List<T> views(View v, Class<T> type) {
		List<T> out = new ArrayList<>();
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(views(((ViewGroup) v).getChildAt(i), type));
			}
		}
		return out;
	}

	/** 发现页某分类的列表 */
	static GoodHabitFindListView findList(Activity act, String cate) {
		// Several find lists can live in the window at once; they are told apart by category key,
		// "hot" for the popular list or a category id such as "2".
		for (GoodHabitFindListView list : views(decor(act), GoodHabitFindListView.class)) {
			if (cate.equals(list.getCate())) {
				return list;
			}
		}
		throw new AssertionError("no list of " + cate);
	}

	/** 打开发现标签页，等分类和热门列表出来 */
	static GoodHabitFindListView openFind(GoodHabitFragmentAct act) {
		act.findViewById(R.id.textViewFind).performClick();
		idle();
		GridView types = (GridView) act.findViewById(R.id.gridViewTypes);
		// The adapter is set only after the category load succeeds, so a null adapter means the
		// tab never loaded; three categories are expected from the server.
		waitUntil(() -> types.getAdapter() != null && types.getAdapter().getCount() == 3);
		// Idling again lets the hot list, loaded alongside the categories, post its rows before it
		// is looked up.
		idle();
		return findList(act, "hot");
	}

	private static View decor(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** 替身里某张表中 field 为 value 的行数（签到的赞、坚持的签到、用户的坚持） */
	private int stored(String table, String field, int value) {
		// Counts rows whose integer field equals `value`; for example after one like on sign-in 2,
		// `stored("habit_likes", "detail_id", 2)` goes from 1 to 2.
		int n = 0;
		// Reads under the server's monitor so the count is not taken in the middle of an update
		// made by code that locks the same object.
		synchronized (server) {
			for (JsonElement e : server.state.getAsJsonArray(table)) {
				n += e.getAsJsonObject().get(field).getAsInt() == value ? 1 : 0;
			}
		}
		return n;
	}

	/** 打开习惯动态标签页，等两条签到出来 */
	static BaseListView openFeed(GoodHabitFragmentAct act) {
		act.findViewById(R.id.textViewDynamic).performClick();
		idle();
		BaseListView feed = (BaseListView) act.findViewById(R.id.listViewHabitDynamic);
		// Two sign-ins in the feed mean the tab's first load has finished.
		waitUntil(() -> feed.getListData().size() == 2);
		idle();
		return feed;
	}

	/** 我的习惯里点一行，打开签到界面 */
	static HabitSignInActivity openSignIn(GoodHabitFragmentAct act, String habit) {
		BaseListView mine = (BaseListView) act.findViewById(R.id.listViewHabit);
		// Clicking before my habits load would find no row, so this waits for both habits first.
		waitUntil(() -> mine.getListData().size() == 2);
		idle();
		row(mine, habit).performClick();
		return next(act, HabitSignInActivity.class);
	}

	/** 通知栏里有这条提示 */
	private static boolean notified(Activity a, String ticker) {
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications without ticker text are skipped, and the ticker must equal the text
		// exactly.
		return shadowOf(nm).getAllNotifications().stream()
				.anyMatch(n -> n.tickerText != null && ticker.equals(n.tickerText.toString()));
	}

	@Test
	public void myHabitsTodayShowTheSentenceAndTheRows() {
		GoodHabitFragmentAct act = openHabits();
		BaseListView list = (BaseListView) act.findViewById(R.id.listViewHabit);
		waitUntil(() -> list.getListData().size() == 2);
		idle();
		TextView info = (TextView) act.findViewById(R.id.tvHabitInfo);
		// The sentence counts habits signed today against those left: none signed, two left.
		assertEquals("完成0个好习惯，还有2个需要努力！", info.getText().toString());
		assertEquals("李妈妈", ((TextView) act.findViewById(R.id.tvStudentName)).getText().toString());
		View row = row(list, "每天阅读");
		assertTrue(((TextView) row.findViewById(R.id.tvHabitInfo)).getText().toString().contains("共坚持1天"));
		// The done mark stays hidden for a habit not yet signed in today.
		assertFalse(row.findViewById(R.id.btnSignInOk).isShown());
		// The logout broadcast makes the habit screen finish itself.
		act.sendBroadcast(new Intent("evmeza.action.logout"));
		idle();
		assertTrue(act.isFinishing());
	}

	@Test
	public void givingUpAHabitAfterThePromptReloadsTheList() {
		GoodHabitFragmentAct act = openHabits();
		BaseListView list = (BaseListView) act.findViewById(R.id.listViewHabit);
		waitUntil(() -> list.getListData().size() == 2);
		idle();
		row(list, "早睡早起").findViewById(R.id.tv_give_up).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// The give-up prompt confirms through its neutral button, not the positive one.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitUntil(() -> list.getListData().size() == 1);
		idle();
		assertEquals("放弃成功", ShadowToast.getTextOfLatestToast());
		// User 2 is left with one habit row on the server once the other is given up.
		assertEquals(1, stored("habit_insists", "uid", 2));
		assertFalse(shows(list, "早睡早起"));
		assertEquals("完成0个好习惯，还有1个需要努力！",
				((TextView) act.findViewById(R.id.tvHabitInfo)).getText().toString());
	}

	@Test
	public void findHabitsByCategory() {
		GoodHabitFragmentAct act = openHabits();
		GoodHabitFindListView hot = openFind(act);
		assertTrue(shows(act.findViewById(R.id.gridViewTypes), "学习"));
		assertEquals(4, hot.getListData().size());
		assertTrue(shows(row(hot, "早睡早起"), "有2人在坚持"));
		GridView types = (GridView) act.findViewById(R.id.gridViewTypes);
		// Clicking the third category cell opens the list whose category key is "2".
		types.performItemClick(types.getChildAt(2), 2, 2);
		idle();
		GoodHabitFindListView study = findList(act, "2");
		waitUntil(() -> study.getListData().size() == 1);
		idle();
		assertTrue(shows(row(study, "每天阅读"), "有1人在坚持"));
	}

	@Test
	public void joiningAHabitFromItsDetailShowsItInMyHabits() {
		GoodHabitFragmentAct act = openHabits();
		BaseListView mine = (BaseListView) act.findViewById(R.id.listViewHabit);
		waitUntil(() -> mine.getListData().size() == 2);
		// This habit is already joined, so its detail shows its members but no join action.
		row(openFind(act), "早睡早起").performClick();
		GoodHabitFindDetailAct joined = next(act, GoodHabitFindDetailAct.class);
		BaseListView people = (BaseListView) joined.findViewById(R.id.goodHabitFindListViewHabitsDetail);
		waitUntil(() -> people.getListData().size() == 2);
		idle();
		assertTrue(shows(row(people, "王老师"), "实验小学"));
		// `performClick` returns false when the view has no click listener, which shows that
		// joining is not offered for a habit already joined.
		assertFalse(joined.findViewById(R.id.textViewHabitNameForDetail).performClick());

		row(findList(act, "hot"), "整理书包").performClick();
		GoodHabitFindDetailAct detail = next(act, GoodHabitFindDetailAct.class);
		TextView name = (TextView) detail.findViewById(R.id.textViewHabitNameForDetail);
		assertEquals("整理书包", name.getText().toString());
		// Clicking the name of a habit not yet joined joins it; the member list then reloads with
		// one entry.
		name.performClick();
		BaseListView list = (BaseListView) detail.findViewById(R.id.goodHabitFindListViewHabitsDetail);
		waitUntil(() -> list.getListData().size() == 1);
		idle();
		assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
		// User 2 now has three habit rows on the server, up from two.
		assertEquals(3, stored("habit_insists", "uid", 2));
		assertTrue(shows(row(list, "李妈妈"), "一(1)班"));
		// My habits reloads by itself while the detail screen is still open.
		waitUntil(() -> mine.getListData().size() == 3);

		detail.findViewById(R.id.btn_back).performClick();
		assertEquals(107, shadowOf(detail).getResultCode());
		// Robolectric does not deliver results between built activities, so the 107 result and its
		// intent are handed to the habit screen by hand.
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, 107,
				shadowOf(detail).getResultIntent());
		GoodHabitFindListView hot = findList(act, "hot");
		// After the result arrives, the hot list reloads and a row shows the new member count,
		// while still holding four habits.
		waitUntil(() -> shows(hot, "有1人在坚持") && hot.getListData().size() == 4);
	}

	@Test
	public void aFailedFirstLoadOfTheFindTabSurvivesAGiveUpAndLoadsOnTheNextVisit() {
		GoodHabitFragmentAct act = openHabits();
		BaseListView mine = (BaseListView) act.findViewById(R.id.listViewHabit);
		waitUntil(() -> mine.getListData().size() == 2);
		String api = BaseWeb.API_URL;
		// An unreachable local port makes the find tab's first load fail; the URL is restored once
		// no waiting view is shown, so later loads reach the server again.
		BaseWeb.API_URL = "http://127.0.0.1:1";
		act.findViewById(R.id.textViewFind).performClick();
		idle();
		waitUntil(() -> views(decor(act), WaitingView.class).stream().noneMatch(View::isShown));
		BaseWeb.API_URL = api;
		GridView types = (GridView) act.findViewById(R.id.gridViewTypes);
		// The failed load leaves the category grid without an adapter.
		assertEquals(null, types.getAdapter());

		act.findViewById(R.id.textViewHabit).performClick();
		idle();
		row(mine, "每天阅读").findViewById(R.id.tv_give_up).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitUntil(() -> mine.getListData().size() == 1);
		idle();
		// Giving up a habit after that failed load must not finish the habit screen.
		assertFalse(act.isFinishing());

		// Visiting the find tab again loads it, and the habit just given up shows zero members.
		openFind(act);
		assertTrue(shows(row(findList(act, "hot"), "每天阅读"), "有0人在坚持"));
	}

	@Test
	public void theHabitFeedShowsSignInsAndLikesAndUnlikesThem() {
		GoodHabitFragmentAct act = openHabits();
		act.findViewById(R.id.textViewDynamic).performClick();
		idle();
		BaseListView feed = (BaseListView) act.findViewById(R.id.listViewHabitDynamic);
		waitUntil(() -> feed.getListData().size() == 2);
		idle();
		View row = row(feed, "读完了《小王子》第一章。");
		assertTrue(shows(row, "每天阅读  坚持1天"));
		TextView like = (TextView) row.findViewById(R.id.tv_wb_action_like);
		// The like count is shown after an ideographic space, and the selected state marks whether
		// the user has liked.
		assertEquals("\u30001", like.getText().toString());
		assertFalse(like.isSelected());
		like.performClick();
		// Waits for the server, not the view, to know the like was stored before rereading the
		// row.
		waitUntil(() -> stored("habit_likes", "detail_id", 2) == 2);
		idle();
		// The row is looked up again because the list may rebind its rows after the change.
		like = (TextView) row(feed, "读完了《小王子》第一章。").findViewById(R.id.tv_wb_action_like);
		assertEquals("\u30002", like.getText().toString());
		assertTrue(like.isSelected());
		like.performClick();
		waitUntil(() -> stored("habit_likes", "detail_id", 2) == 1);
		idle();
		like = (TextView) row(feed, "读完了《小王子》第一章。").findViewById(R.id.tv_wb_action_like);
		assertEquals("\u30001", like.getText().toString());
		assertFalse(like.isSelected());
	}

	@Test
	public void theSignInScreenShowsOthersSignInsAndOpensTheCompose() {
		HabitSignInActivity signIn = openSignIn(openHabits(), "早睡早起");
		assertEquals("早睡早起", ((TextView) signIn.findViewById(R.id.tv_habit_name)).getText().toString());
		BaseListView others = (BaseListView) signIn.findViewById(R.id.listViewHabitRecord);
		waitUntil(() -> others.getListData().size() == 1);
		idle();
		assertTrue(shows(row(others, "九点前就睡了。"), "王老师"));
		View button = signIn.findViewById(R.id.iv_signin);
		assertTrue(button.isClickable());
		button.performClick();
		Intent compose = shadowOf(signIn).getNextStartedActivity();
		assertEquals(CreateWeiboAct.class.getName(), startedClass(compose));
		// The compose screen is opened with action code 104 under
		// `AppConfig.ActionCode.ACTION_KEY`.
		assertEquals(104, compose.getIntExtra(AppConfig.ActionCode.ACTION_KEY, 0));
	}

	@Test
	public void myRecordForAHabitListsMySignInsWithoutCommentButtons() {
		HabitSignInActivity signIn = openSignIn(openHabits(), "每天阅读");
		BaseListView others = (BaseListView) signIn.findViewById(R.id.listViewHabitRecord);
		drain();
		// No one else has signed in to this habit, so the others list stays empty once pending
		// work has run.
		assertEquals(0, others.getListData().size());
		signIn.findViewById(R.id.tv_my_record).performClick();
		MyHabitRecordActivity record = next(signIn, MyHabitRecordActivity.class);
		BaseListView mine = (BaseListView) record.findViewById(R.id.listViewHabitRecord);
		waitUntil(() -> mine.getListData().size() == 1);
		idle();
		View row = row(mine, "读完了《小王子》第一章。");
		assertTrue(shows(row, "李妈妈"));
		// The user's own record hides the comment button on each sign-in.
		assertFalse(row.findViewById(R.id.tv_wb_action_comment).isShown());
	}

	@Test
	public void aSignInsDetailShowsItsCountsAndItsLikeReachesTheFeed() {
		GoodHabitFragmentAct act = openHabits();
		BaseListView feed = openFeed(act);
		row(feed, "读完了《小王子》第一章。").performClick();
		GoodHabitDynamicDetailAct detail = next(act, GoodHabitDynamicDetailAct.class);
		idle();
		View shown = decor(detail);
		assertTrue(shows(shown, "坚持 #每天阅读#") && shows(shown, "1天"));
		TextView commentTab = (TextView) detail.findViewById(R.id.ll_tab_container).findViewById(R.id.tv_comment_tab);
		TextView likeTab = (TextView) detail.findViewById(R.id.ll_tab_container).findViewById(R.id.tv_like_tab);
		// The tab labels join their text with the count: no comments and one like here.
		assertEquals("评论0", commentTab.getText().toString());
		assertEquals("赞1", likeTab.getText().toString());
		waitUntil(() -> shows(shown, "还没有人评论"));

		detail.findViewById(R.id.relative_like).performClick();
		// The like count and mark update at once, before the server has stored the like.
		assertEquals("赞2", likeTab.getText().toString());
		assertTrue(detail.findViewById(R.id.image_like).isSelected());
		waitUntil(() -> stored("habit_likes", "detail_id", 2) == 2);
		drain();
		likeTab.performClick();
		// The like tab lists both users who liked, and the comment list is hidden while it is
		// open.
		waitUntil(() -> shows(detail.findViewById(R.id.lv_like), "王老师") && shows(detail.findViewById(R.id.lv_like), "李妈妈"));
		assertFalse(detail.findViewById(R.id.lv_comment).isShown());

		detail.findViewById(R.id.btn_back).performClick();
		idle();
		// Back on the feed, the row shows the like made in the detail without a reload.
		TextView like = (TextView) row(feed, "读完了《小王子》第一章。").findViewById(R.id.tv_wb_action_like);
		assertEquals("\u30002", like.getText().toString());
		assertTrue(like.isSelected());
	}

	@Test
	public void signingInToAHabitTurnsTheButtonOffAndMarksTheHabitDone() {
		GoodHabitFragmentAct act = openHabits();
		HabitSignInActivity signIn = openSignIn(act, "早睡早起");
		signIn.findViewById(R.id.iv_signin).performClick();
		CreateWeiboAct write = next(signIn, CreateWeiboAct.class);
		idle();
		((EditText) write.findViewById(R.id.edt_weibo_content)).setText("十点前睡了");
		write.findViewById(R.id.btn_send).performClick();
		waitUntil(() -> write.isFinishing());
		idle();
		// One sign-in row now exists for insist 1.
		assertEquals(1, stored("habit_signins", "insist_id", 1));
		assertTrue(notified(signIn, "签到成功"));
		// After a successful sign-in, the sign-in button can no longer be clicked.
		assertFalse(signIn.findViewById(R.id.iv_signin).isClickable());
		signIn.findViewById(R.id.btn_back).performClick();
		assertEquals(103, shadowOf(signIn).getResultCode());
		// Result 103 carries no intent; receiving it makes the habit screen reload my habits.
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, 103, null);
		BaseListView mine = (BaseListView) act.findViewById(R.id.listViewHabit);
		TextView info = (TextView) act.findViewById(R.id.tvHabitInfo);
		// The sentence now counts one habit signed and one left.
		waitUntil(() -> info.getText().toString().equals("完成1个好习惯，还有1个需要努力！"));
		idle();
		assertTrue(row(mine, "早睡早起").findViewById(R.id.btnSignInOk).isShown());
		assertFalse(row(mine, "每天阅读").findViewById(R.id.btnSignInOk).isShown());
	}

	@Test
	public void aSignInIsRefusedWithoutTextAndWhenTheServerNoLongerHasTheHabit() {
		HabitSignInActivity signIn = openSignIn(openHabits(), "早睡早起");
		signIn.findViewById(R.id.iv_signin).performClick();
		CreateWeiboAct write = next(signIn, CreateWeiboAct.class);
		idle();
		write.findViewById(R.id.btn_send).performClick();
		idle();
		// Sending without text is refused with a toast, and the compose screen stays open.
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		assertFalse(write.isFinishing());

		synchronized (server) {
			// Removing the first habit row makes the server lack the habit being signed in to.
			server.state.getAsJsonArray("habit_insists").remove(0);
		}
		((EditText) write.findViewById(R.id.edt_weibo_content)).setText("十点前睡了");
		write.findViewById(R.id.btn_send).performClick();
		waitUntil(() -> notified(signIn, "签到失败"));
		idle();
		// A failed sign-in keeps the compose screen open, stores nothing and leaves the button
		// clickable.
		assertFalse(write.isFinishing());
		assertEquals(0, stored("habit_signins", "insist_id", 1));
		assertTrue(signIn.findViewById(R.id.iv_signin).isClickable());
		signIn.findViewById(R.id.btn_back).performClick();
		// With no successful sign-in, backing out returns RESULT_CANCELED rather than 103.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).getResultCode());
	}

	@Test
	public void commentingOnASignInFromItsDetailAddsTheCommentAndReachesTheFeed() {
		GoodHabitFragmentAct act = openHabits();
		BaseListView feed = openFeed(act);
		row(feed, "读完了《小王子》第一章。").findViewById(R.id.tv_wb_action_comment).performClick();
		GoodHabitDynamicDetailAct detail = next(act, GoodHabitDynamicDetailAct.class);
		View shown = decor(detail);
		waitUntil(() -> shows(shown, "还没有人评论"));
		detail.findViewById(R.id.relative_comment).performClick();
		CreateWeiboAct write = next(detail, CreateWeiboAct.class);
		idle();
		((EditText) write.findViewById(R.id.edt_weibo_content)).setText("我也要早睡");
		write.findViewById(R.id.btn_send).performClick();
		waitUntil(() -> write.isFinishing());
		// The compose screen finishes with 102, which is passed to the detail by hand together
		// with its result intent.
		assertEquals(102, shadowOf(write).getResultCode());
		shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, 102,
				shadowOf(write).getResultIntent());
		idle();
		// The new comment appears in the detail and replaces the empty-list text.
		assertTrue(shows(shown, "我也要早睡"));
		assertFalse(shows(shown, "还没有人评论"));
		TextView commentTab = (TextView) detail.findViewById(R.id.ll_tab_container).findViewById(R.id.tv_comment_tab);
		assertEquals("评论1", commentTab.getText().toString());
		synchronized (server) {
			// Two comments exist on the server: the new one and one already on another sign-in.
			assertEquals(2, server.state.getAsJsonArray("habit_comments").size());
		}

		detail.findViewById(R.id.btn_back).performClick();
		idle();
		TextView comments = (TextView) row(feed, "读完了《小王子》第一章。").findViewById(R.id.tv_wb_action_comment);
		// The feed row's comment count follows the detail without a reload.
		assertEquals("\u30001", comments.getText().toString());
	}

	@Test
	public void aSignInGoneFromTheServerClosesItsDetail() {
		GoodHabitFragmentAct act = openHabits();
		BaseListView feed = openFeed(act);
		synchronized (server) {
			// Drops the first stored sign-in so that the one opened next can no longer be loaded.
			server.state.getAsJsonArray("habit_signins").remove(0);
		}
		row(feed, "九点前就睡了。").performClick();
		GoodHabitDynamicDetailAct detail = next(act, GoodHabitDynamicDetailAct.class);
		// The detail finishes itself once its load finds the sign-in missing.
		waitUntil(() -> detail.isFinishing());
	}

	@Test
	public void deletingMyCommentOnASignInAfterThePromptLowersItsCount() {
		GoodHabitFragmentAct act = openHabits();
		row(openFeed(act), "九点前就睡了。").performClick();
		GoodHabitDynamicDetailAct detail = next(act, GoodHabitDynamicDetailAct.class);
		View shown = decor(detail);
		waitUntil(() -> shows(shown, "老师也在坚持！"));
		idle();
		View comments = detail.findViewById(R.id.lv_comment);
		View mine = null;
		// Keeps the last comment row that shows the text; `mine` stays null if none does.
		for (int i = 0; i < ((ViewGroup) comments).getChildCount(); i++) {
			if (shows(((ViewGroup) comments).getChildAt(i), "老师也在坚持！")) {
				mine = ((ViewGroup) comments).getChildAt(i);
			}
		}
		// A long click on the user's own comment returns true and opens a delete prompt, confirmed
		// with its positive button.
		assertTrue(mine.performLongClick());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !shows(shown, "老师也在坚持！"));
		TextView commentTab = (TextView) detail.findViewById(R.id.ll_tab_container).findViewById(R.id.tv_comment_tab);
		// Deleting the only comment brings the tab count back to zero and empties the server
		// table.
		assertEquals("评论0", commentTab.getText().toString());
		synchronized (server) {
			assertEquals(0, server.state.getAsJsonArray("habit_comments").size());
		}
	}
}
