/*
 * Drives the question-and-answer screens and the show-edu topic screens under Robolectric against
 * the in-memory school server, whose endpoints QuestionEndpoints registers. Each test signs in as
 * a parent, binds BackgroundJobService, then acts through real view clicks, dialogs and popups,
 * and checks both the views and the server tables (questions, answers, showedu_topics,
 * showedu_replies, uploads). Screens are chained as the app chains them: a helper takes the intent
 * a screen started, passes it through a Parcel and builds the target activity from the copy. Loads
 * and publishes finish later than the click, so later state is checked through waitUntil and
 * main-looper idling. List rows are fetched again for each check, because row() builds a new view
 * on every call.
 */
package cn.evmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import cn.allrun.model.ImageInFolder;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.service.BackgroundJobService;
import cn.evmeza.ui.MainAct;
import cn.evmeza.ui.homework.CreateHomeWorkAct;
import cn.evmeza.ui.homework.CreateShowEduAct;
import cn.evmeza.ui.homework.ShowEduDetailAct;
import cn.evmeza.ui.homework.ShowEduAct;
import cn.evmeza.ui.homework.ShowEduListAct;
import cn.evmeza.ui.homework.ShowEduListView;

import cn.evmeza.ui.homework.HomeWorkDetailAct;
import cn.evmeza.ui.homework.HomeWorkFragment;
import cn.evmeza.ui.homework.HomeWorkListView;
import cn.evmeza.util.ui.image.SelectPictureUtil;

/** 问答（问题列表、详情、提问与回答）和秀教育 */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest extends AppTestSupport {

	@Before
	public void signIn() {
		signInAsParent();
		// App keeps this id in static state that outlives a single activity, so it is reset before
		// every test.
		App.setModuleCategoryId(null);
		// 发表界面绑定的后台任务服务
		BackgroundJobService jobs = Robolectric.buildService(BackgroundJobService.class).create().get();
		// Robolectric gives a bindService call no binder unless one is registered. This hands the
		// created service's onBind binder to any screen that binds BackgroundJobService by this
		// component name, so the writing screens can pass their publish work to it.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), BackgroundJobService.class), jobs.onBind(null));
	}

	/** Opens the writing screen the given screen started, with its service bound. */
	private static <T extends Activity> T openStarted(Activity from, Class<T> type) {
		// Takes the next intent the screen started and fails unless it targets type, so a screen
		// that started nothing, or started another screen, stops the test here.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), startedClass(next));
		// setup() runs the activity through create, start, resume and visible. The idle afterwards
		// runs what those steps posted to the main looper.
		T act = Robolectric.buildActivity(type, parceled(next)).setup().get();
		idle();
		return act;
	}

	/** The intent as the started screen gets it on a phone: its extras copied through a parcel. */
	private static Intent parceled(Intent intent) {
		android.os.Parcel p = android.os.Parcel.obtain();
		intent.writeToParcel(p, 0);
		// writeToParcel leaves the position at the end of the written data, so it must be rewound
		// to 0 before createFromParcel reads from the start.
		p.setDataPosition(0);
		// The copy holds newly unmarshalled extras, so the started screen cannot share object
		// instances with the intent its caller built.
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return copy;
	}

	/** Adds n pictures through the picture button, "from the album", as the picker returns them. */
	private static void pickPictures(Activity act, int n) throws java.io.IOException {
		// 图片按钮：图标和"图片"二字
		android.view.ViewGroup addPic = (android.view.ViewGroup) act.findViewById(R.id.ll_add_pic);
		assertEquals(2, addPic.getChildCount());
		assertTrue(addPic.getChildAt(0).isShown());
		assertTrue(((android.widget.ImageView) addPic.getChildAt(0)).getDrawable() != null);
		assertEquals(act.getString(R.string.pic), ((TextView) addPic.getChildAt(1)).getText().toString());
		click(addPic);
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the chooser dialog is the album choice. performItemClick with a null view
		// still runs the list's item listener for that position.
		choose.getListView().performItemClick(null, 1, 1);
		idle();
		// The for-result record is needed because receiveResult uses this intent to route the
		// result back to the request that started it.
		Intent picker = shadowOf(act).getNextStartedActivityForResult().intent;
		ArrayList<ImageInFolder> pictures = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			java.io.File f = java.io.File.createTempFile("pic", ".png");
			// Each file starts with the first bytes of the PNG signature and ends with i, so n
			// files have n different contents.
			java.nio.file.Files.write(f.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', (byte) i });
			pictures.add(new ImageInFolder(f.getPath()));
		}
		// Answers with the result code and extra name the screen reads from SelectPictureUtil's
		// picker, as if the user had chosen these files.
		shadowOf(act).receiveResult(picker, SelectPictureUtil.RESULT_SELECTED, new Intent().putParcelableArrayListExtra("selected_image_list", pictures));
		idle();
	}

	private static void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	private static int rows(ListView list) {
		// Counts data rows only. For example, an adapter count of 5 with one header and one footer
		// gives 5 - 1 - 1 = 3. It throws if the list has no adapter yet, so callers wait for one
		// first.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static void idle() {
		// Runs the tasks due on the main looper, so work posted by a click has happened before the
		// next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(View v) {
		v.performClick();
		idle();
	}

	/** Nothing in the app hosts the question list, so the test hosts it as MainAct would host a tab. */
	private static FragmentActivity openList() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Adding to android.R.id.content makes the fragment's view the host's whole content.
		// executePendingTransactions creates that view at once, so findViewById on the host finds
		// the list.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HomeWorkFragment()).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		idle();
		return host;
	}

	private static HomeWorkListView listOf(Activity host) {
		HomeWorkListView list = (HomeWorkListView) host.findViewById(R.id.lv_homework);
		// The list's adapter is set some time after the fragment is created, and rows() would fail
		// on a null adapter.
		waitUntil(() -> list.getAdapter() != null);
		return list;
	}

	/** Row i of a list as the user sees it. */
	private static View row(ListView list, int i) {
		// Adapter positions include headers, so row i is position i plus the header count; row 0
		// behind one header is position 1. A null convertView builds a fresh view on each call, so
		// a view taken earlier never shows later changes.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Taps a row's text on the list and opens the detail screen it started. */
	private static HomeWorkDetailAct openDetail(Activity host, ListView list, int i) {
		// The tap goes to the row's content text, whose click listener starts the detail screen.
		row(list, i).findViewById(R.id.tv_weibo_content).performClick();
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(HomeWorkDetailAct.class.getName(), startedClass(next));
		HomeWorkDetailAct detail = Robolectric.buildActivity(HomeWorkDetailAct.class, parceled(next)).setup().get();
		ListView answers = (ListView) detail.findViewById(R.id.lv_comment);
		// Returns only once the answer list has an adapter, so callers can count its rows at once.
		waitUntil(() -> answers.getAdapter() != null);
		return detail;
	}

	private static void pickCategory(Activity host, int position) {
		// The header title opens the category popup, which is then Robolectric's latest popup
		// window.
		click(host.findViewById(R.id.tv_header_center));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView categories = (ListView) popup.getContentView().findViewById(R.id.lv_module_category_list);
		// position is the item's index in the popup list. The header then shows that item's name:
		// 1 gives 我的问题 and 2 gives 我的回答 in the tests below.
		categories.performItemClick(categories.getAdapter().getView(position, null, categories), position, position);
		idle();
	}

	private static void confirm() {
		// For closing a question or deleting a reply, this positive button is what sends the
		// request. The tests check that the server still holds the old state before calling this.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void questionListOpensAQuestionWithItsAnswers() {
		Activity host = openList();
		HomeWorkListView list = listOf(host);
		assertEquals("全部问题", text(host.getWindow().getDecorView(), R.id.tv_header_center));
		// The list holds the three seeded questions, newest first. Row 1 is question 2, whose
		// single answer is answer 1.
		assertEquals(3, rows(list));
		View first = row(list, 0);
		assertEquals("周末作业太多怎么办？", text(first, R.id.tv_weibo_content));
		assertEquals("未关闭", text(first, R.id.tv_question_state));

		HomeWorkDetailAct detail = openDetail(host, list, 1);
		assertEquals("一年级要不要报英语班？", text(detail.getWindow().getDecorView(), R.id.tv_weibo_content));
		assertEquals("1人回答", text(detail.getWindow().getDecorView(), R.id.tv_answer_count));
		ListView answers = (ListView) detail.findViewById(R.id.lv_comment);
		assertEquals("先培养兴趣，不必急着报班。", text(row(answers, 0), R.id.tv_weibo_content));
		assertTrue(detail.findViewById(R.id.btn_answer).isShown());
		assertFalse(detail.findViewById(R.id.btn_close_question).isShown());
	}

	@Test
	public void aFailedCategoryLoadKeepsTheListShown() {
		Activity host = openList();
		waitUntil(() -> rows(listOf(host)) == 3);
		// From here on, every question-list request fails with this code and message, so the
		// category change below cannot load.
		server.on("HomeWorkApi/GetQuestionList", (form, user) -> {
			throw new cn.evmeza.stub.SchoolServer.ApiError("00500", "busy");
		});
		pickCategory(host, 1);
		drain();
		// The rows from the first load stay on screen; the failed load does not empty the list.
		assertEquals(3, rows(listOf(host)));
	}

	@Test
	public void aFailedFirstLoadIsShownAndCanBePulledAgain() {
		// The very first load fails, and the error's message busy is then shown as a toast.
		server.on("HomeWorkApi/GetQuestionList", (form, user) -> {
			throw new cn.evmeza.stub.SchoolServer.ApiError("00500", "busy");
		});
		Activity host = openList();
		HomeWorkListView list = listOf(host);
		waitUntil(() -> "busy".equals(ShadowToast.getTextOfLatestToast()));
		// Registers the normal question endpoints again, replacing the failing handler. The pull
		// refresh through refreshNew then loads the three questions.
		cn.evmeza.stub.QuestionEndpoints.register(server);
		list.refreshNew();
		waitUntil(() -> rows(list) == 3);
		// The ask button still starts CreateHomeWorkAct after a failed first load.
		click(host.findViewById(R.id.btn_ask));
		assertEquals(CreateHomeWorkAct.class.getName(), startedClass(shadowOf(host).getNextStartedActivity()));
	}

	@Test
	public void askerAcceptsAnAnswerAndClosesAQuestionAfterThePrompt() {
		Activity host = openList();
		listOf(host);
		pickCategory(host, 1);
		HomeWorkListView list = listOf(host);
		assertEquals("我的问题", text(host.getWindow().getDecorView(), R.id.tv_header_center));
		// In 我的问题, questions 3 and 2 belong to the viewer, newest first. Row 0 is question 3 and
		// row 1 is question 2.
		waitUntil(() -> rows(list) == 2);

		// 采纳：问题 2 的唯一回答
		HomeWorkDetailAct detail = openDetail(host, list, 1);
		ListView answers = (ListView) detail.findViewById(R.id.lv_comment);
		View answer = row(answers, 0);
		assertEquals("采纳", text(answer, R.id.tv_answer_accept));
		// AcceptAnswer sets the chosen answer to 2 and every other answer of the question to 1,
		// then closes the question. The detail header then shows 已关闭.
		click(answer.findViewById(R.id.tv_answer_accept));
		waitUntil(() -> "已关闭".equals(text(detail.getWindow().getDecorView(), R.id.tv_question_state)));
		assertEquals(2, server.find("answers", 1).get("accept").getAsInt());
		assertEquals("1", server.find("questions", 2).get("isclose").getAsString());
		// The row is rebuilt inside the wait, because the view fetched before the click keeps its
		// old text.
		waitUntil(() -> "已采纳".equals(text(row(answers, 0), R.id.tv_answer_accept)));

		// 关闭：问题 3，确认后才关闭
		HomeWorkDetailAct mine = openDetail(host, list, 0);
		View close = mine.findViewById(R.id.btn_close_question);
		assertTrue(close.isShown());
		click(close);
		// The click alone only prompts; the question stays open with isclose 0 until the prompt is
		// confirmed.
		assertEquals("0", server.find("questions", 3).get("isclose").getAsString());
		confirm();
		waitUntil(() -> "已关闭".equals(text(mine.getWindow().getDecorView(), R.id.tv_question_state)));
		assertEquals("1", server.find("questions", 3).get("isclose").getAsString());
	}

	@Test
	public void askAndAnswerArePublishedAndShown() throws Exception {
		Activity host = openList();
		HomeWorkListView list = listOf(host);
		click(host.findViewById(R.id.btn_ask));
		CreateHomeWorkAct ask = openStarted(host, CreateHomeWorkAct.class);
		type(ask, R.id.edt_weibo_content, "怎样陪孩子读书？");
		// Typing alone stores the draft in AppLocalCache, before anything is sent.
		assertEquals("怎样陪孩子读书？", AppLocalCache.getHomeWorkQuestionDraft());
		pickPictures(ask, 1);
		click(ask.findViewById(R.id.btn_send));
		// Sending finishes the writing screen at once. The publish goes on afterwards, so the list
		// first gets a row marked as sending.
		assertTrue(ask.isFinishing());
		// 先显示发送中的一条，成功后换成服务器上的
		String sending = host.getString(R.string.sending_weibo);
		// All four conditions must hold together: question 4 (the next id after the three seeded
		// questions) is stored, the list has 4 rows, the top row no longer shows the sending
		// placeholder, and the draft has been cleared to an empty string.
		waitUntil(() -> server.find("questions", 4) != null && rows(listOf(host)) == 4
				&& !sending.equals(text(row(listOf(host), 0), R.id.tv_time_and_frome))
				&& "".equals(AppLocalCache.getHomeWorkQuestionDraft()));
		assertEquals("怎样陪孩子读书？", server.find("questions", 4).get("content").getAsString());
		assertEquals("怎样陪孩子读书？", text(row(listOf(host), 0), R.id.tv_weibo_content));
		// 图片先上传，问题带着它
		assertEquals(1, server.find("questions", 4).getAsJsonArray("type_data").size());
		assertEquals(1, server.state.getAsJsonObject("uploads").size());
		assertEquals(View.VISIBLE, row(listOf(host), 0).findViewById(R.id.hs_attach_pic_module).getVisibility());

		HomeWorkDetailAct detail = openDetail(host, listOf(host), 0);
		click(detail.findViewById(R.id.btn_answer));
		CreateHomeWorkAct answer = openStarted(detail, CreateHomeWorkAct.class);
		type(answer, R.id.edt_weibo_content, "每天睡前读十分钟。");
		click(answer.findViewById(R.id.btn_send));
		ListView answers = (ListView) detail.findViewById(R.id.lv_comment);
		waitUntil(() -> "1人回答".equals(text(detail.getWindow().getDecorView(), R.id.tv_answer_count)));
		assertEquals(1, rows(answers));
		assertEquals("每天睡前读十分钟。", text(row(answers, 0), R.id.tv_weibo_content));
		// The answer is id 2 in the answers table, after seeded answer 1, and its qustid links it
		// to the new question 4.
		assertEquals(4, server.find("answers", 2).get("qustid").getAsInt());
	}

	@Test
	public void anAnswerSentFromMyAnswersKeepsTheListShown() {
		// 11 个问题：第一页 10 个，最早的问题 1（家长已回答过）不在其中
		for (int i = 0; i < 8; i++) {
			JsonObject q = server.find("questions", 1).deepCopy();
			// nextId gives each copy a fresh id, so the eight copies become questions 4 to 11,
			// each with its own content text.
			q.addProperty("id", server.nextId("questions"));
			q.addProperty("content", "问题" + q.get("id").getAsInt());
			server.table("questions").add(q);
		}
		// A copy of answer 1, moved to question 1 under uid 2, gives question 1 an answer by that
		// user. The my-answers list then holds just that question.
		JsonObject mine = server.find("answers", 1).deepCopy();
		mine.addProperty("id", server.nextId("answers"));
		mine.addProperty("qustid", 1);
		mine.addProperty("uid", 2);
		server.table("answers").add(mine);
		Activity host = openList();
		// 10 rows is the first page of the 11 questions.
		waitUntil(() -> rows(listOf(host)) == 10);
		pickCategory(host, 2);
		assertEquals("我的回答", text(host.getWindow().getDecorView(), R.id.tv_header_center));
		waitUntil(() -> rows(listOf(host)) == 1);
		assertEquals("孩子写作业总是拖拉，有什么好办法？", text(row(listOf(host), 0), R.id.tv_weibo_content));

		HomeWorkDetailAct detail = openDetail(host, listOf(host), 0);
		click(detail.findViewById(R.id.btn_answer));
		CreateHomeWorkAct answer = openStarted(detail, CreateHomeWorkAct.class);
		type(answer, R.id.edt_weibo_content, "定好时间，做完再玩。");
		click(answer.findViewById(R.id.btn_send));
		// Three answers: seeded answer 1, the copy added above, and the one just sent.
		waitUntil(() -> server.table("answers").size() == 3);
		drain();
		// 列表仍是我的回答，问题 1 还在
		assertEquals("我的回答", text(host.getWindow().getDecorView(), R.id.tv_header_center));
		// Sending the answer leaves the list on the same category, and question 1 is still its
		// only row.
		waitUntil(() -> rows(listOf(host)) == 1);
		assertEquals("孩子写作业总是拖拉，有什么好办法？", text(row(listOf(host), 0), R.id.tv_weibo_content));
	}

	@Test
	public void writingKeepsTheDraftAndRefusesEmptyLongOrTooManyPictures() throws Exception {
		Activity host = openList();
		listOf(host);
		click(host.findViewById(R.id.btn_ask));
		CreateHomeWorkAct ask = openStarted(host, CreateHomeWorkAct.class);
		click(ask.findViewById(R.id.btn_send));
		// Empty content is refused on the device with a toast, and the screen stays open.
		assertEquals(ask.getString(R.string.please_input_content), ShadowToast.getTextOfLatestToast());
		assertFalse(ask.isFinishing());

		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 201; i++) {
			longText.append('字');
		}
		type(ask, R.id.edt_weibo_content, longText.toString());
		// 201 characters against the limit of 200 leave 200 - 201 = -1 shown as the remaining
		// count.
		assertEquals("-1", text(ask.getWindow().getDecorView(), R.id.tv_text_left_count));
		click(ask.findViewById(R.id.btn_send));
		assertEquals(ask.getString(R.string.text_count_out_200), ShadowToast.getTextOfLatestToast());
		assertFalse(ask.isFinishing());
		// Nothing reached the server, because question 4 does not exist.
		assertTrue(server.find("questions", 4) == null);

		// 九张图片之后不能再选
		pickPictures(ask, 9);
		// Nine thumbnails are now in the row of added pictures.
		assertEquals(9, ((android.widget.LinearLayout) ask.findViewById(R.id.ll_added_pic_container)).getChildCount());
		click(ask.findViewById(R.id.ll_add_pic));
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		idle();
		// With nine pictures added, choosing the album again only shows this toast.
		assertEquals(ask.getString(R.string.pic_max_count_is_five), ShadowToast.getTextOfLatestToast());

		// 草稿留到下次打开
		ask.finish();
		click(host.findViewById(R.id.btn_ask));
		CreateHomeWorkAct again = openStarted(host, CreateHomeWorkAct.class);
		// The draft comes back even though it is over the length limit and was refused.
		assertEquals(longText.toString(), text(again.getWindow().getDecorView(), R.id.edt_weibo_content));
	}

	@Test
	public void aRefusedAnswerIsTakenOffTheDetail() {
		Activity host = openList();
		// Row 2 is question 1, the oldest of the three.
		HomeWorkDetailAct detail = openDetail(host, listOf(host), 2);
		click(detail.findViewById(R.id.btn_answer));
		CreateHomeWorkAct answer = openStarted(detail, CreateHomeWorkAct.class);
		// The question is closed on the server after the writing screen opened, so PublishAnswer
		// refuses the answer with question is closed.
		server.find("questions", 1).addProperty("isclose", "1");
		type(answer, R.id.edt_weibo_content, "晚到的回答");
		click(answer.findViewById(R.id.btn_send));
		ListView answers = (ListView) detail.findViewById(R.id.lv_comment);
		drain();
		// The answer shown while sending is removed again, the count returns to 0, and the answers
		// table gets no id 2.
		waitUntil(() -> rows(answers) == 0);
		assertEquals("0人回答", text(detail.getWindow().getDecorView(), R.id.tv_answer_count));
		assertTrue(server.find("answers", 2) == null);
	}

	/** A topic of the show-edu category on the stand-in, as if someone had posted it. */
	private void addTopic(String category, String topic) {
		JsonObject t = new JsonObject();
		t.addProperty("id", server.nextId("showedu_topics"));
		// uid and org_id must name an existing user and organisation, because the server builds
		// the author and organisation names from them.
		t.addProperty("uid", 1);
		t.addProperty("org_id", 101);
		t.addProperty("category", category);
		// istopic 0 makes this a normal topic, which is paged in the list, rather than a special
		// topic shown in the banner.
		t.addProperty("istopic", 0);
		t.addProperty("topic", topic);
		t.addProperty("content", topic + "的做法");
		t.addProperty("timestamp", 1717400000);
		t.addProperty("source", 2);
		t.add("type_data", new com.google.gson.JsonArray());
		server.table("showedu_topics").add(t);
	}

	/** Opens show-edu from the find tab's app grid, then the first category's topic list. */
	private ShowEduListAct openShowEduList() {
		AppLocalCache.setGuideReaded(true);
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		click(main.findViewById(R.id.fl_tab_find));
		android.widget.GridView apps = (android.widget.GridView) main.findViewById(R.id.gv_alleast_service);
		// The find tab's grid holds six apps, and item 4 opens the show-edu categories.
		waitUntil(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == 6);
		apps.performItemClick(apps.getAdapter().getView(4, null, apps), 4, 4);
		idle();
		ShowEduAct categories = openStarted(main, ShowEduAct.class);
		// Kept in a field because this helper returns the topic list, while the count is shown on
		// the categories screen.
		badge = (TextView) ((View) categories.findViewById(R.id.iv_behavioral_habit).getParent()).findViewById(R.id.tv_msg_count);
		click(categories.findViewById(R.id.iv_behavioral_habit));
		return openStarted(categories, ShowEduListAct.class);
	}

	/** The new-topic count on the first category's icon, as openShowEduList saw it. */
	private TextView badge;

	@Test
	public void showEduCategoriesOpenAPagedTopicListUnderTheBanner() {
		// Ten normal topics are added to category 1 after the three seeded topics. The category
		// then has 11 normal topics: one page of 10 plus one.
		for (int i = 1; i <= 10; i++) {
			addTopic("1", "话题" + i);
		}
		// 行为习惯栏目有 2 条新话题（BaseMessage.DataType.SHOWEDU_BEHAVIOUR_HABIT）
		addUnread(2, 101, 9, 2);
		ShowEduListAct topics = openShowEduList();
		assertTrue(badge.isShown());
		assertEquals("2", badge.getText().toString());
		assertEquals("行为习惯", text(topics.getWindow().getDecorView(), R.id.tv_topic));
		ShowEduListView list = (ShowEduListView) topics.findViewById(R.id.lv_showedu);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(10, rows(list));
		// Newest first: the last topic added, 话题10, heads the list, and the seeded 按时起床 falls on
		// the second page.
		assertEquals("话题10", text(row(list, 0), R.id.tv_showedu_topic));
		assertTrue(topics.findViewById(R.id.ll_show_edu_below).isShown());
		// The special topic shows in the banner rather than among the rows, and only with the
		// first page.
		assertEquals("专题：好习惯从整理书包开始", text(topics.getWindow().getDecorView(), R.id.tv_show_edu_title));

		// 滑到底加载下一页：列表收到的滚动回调与手指滑到最后一行时相同
		android.widget.AbsListView.OnScrollListener scrolled = org.robolectric.util.ReflectionHelpers.getField(list, "mOnScrollListener");
		scrolled.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// First visible position count - 3, plus 3 visible, equals the total count, which means
		// the last item is on screen.
		scrolled.onScroll(list, list.getCount() - 3, 3, list.getCount());
		waitUntil(() -> rows(list) == 11);
		// Row index 10 is the 11th row, the only topic on page two.
		assertEquals("按时起床", text(row(list, 10), R.id.tv_showedu_topic));
	}

	@Test
	public void aShowEduPushOpensTheCategoriesWithThePolledCounts() {
		// 12 is 8 plus category 4 in UpdateStatCountSign's terms, and here it shows on the
		// iv_mental_health icon.
		addUnread(2, 101, 12, 4);
		AppLocalCache.setGuideReaded(true);
		org.robolectric.android.controller.ActivityController<MainAct> controller = Robolectric.buildActivity(MainAct.class).setup();
		// Waits until the message-count poll has fetched the unread counts, before the push opens
		// the categories screen.
		waitUntil(() -> cn.evmeza.poll.MessageCountPollThread.getInstance() != null
				&& !cn.evmeza.poll.MessageCountPollThread.getInstance().getNewMessageList().isEmpty());
		// 通知栏的微展播推送打开主界面
		controller.newIntent(new Intent().putExtra("show_showedu_fragment", "1"));
		idle();
		ShowEduAct categories = openStarted(controller.get(), ShowEduAct.class);
		TextView mental = (TextView) ((View) categories.findViewById(R.id.iv_mental_health).getParent()).findViewById(R.id.tv_msg_count);
		assertTrue(mental.isShown());
		assertEquals("4", mental.getText().toString());
	}

	/** Taps topic row i of the list and opens the detail screen it started. */
	private static ShowEduDetailAct openTopic(ShowEduListAct topics, int i) {
		ListView list = (ListView) topics.findViewById(R.id.lv_showedu);
		// Unlike a question row, the whole topic row view is tapped.
		click(row(list, i));
		ShowEduDetailAct detail = openStarted(topics, ShowEduDetailAct.class);
		ListView replies = (ListView) detail.findViewById(R.id.lv_comment);
		waitUntil(() -> replies.getAdapter() != null);
		return detail;
	}

	@Test
	public void ownReplyIsDeletedFromATopicAfterThePrompt() {
		ShowEduListAct topics = openShowEduList();
		ListView list = (ListView) topics.findViewById(R.id.lv_showedu);
		waitUntil(() -> list.getAdapter() != null);
		ShowEduDetailAct detail = openTopic(topics, 0);
		View screen = detail.getWindow().getDecorView();
		assertEquals("按时起床", text(screen, R.id.tv_showedu_topic));
		assertEquals("我们家用闹钟和奖励表。", text(screen, R.id.tv_weibo_content));
		assertEquals("回复：1", text(screen, R.id.tv_answer_count));
		ListView replies = (ListView) detail.findViewById(R.id.lv_comment);
		View reply = row(replies, 0);
		assertEquals("奖励表很管用！", text(reply, R.id.tv_weibo_content));
		View delete = reply.findViewById(R.id.iv_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		click(delete);
		// The reply is still stored after the tap, because deletion waits for the prompt.
		assertTrue(server.find("showedu_replies", 1) != null);
		confirm();
		waitUntil(() -> rows(replies) == 0);
		assertTrue(server.find("showedu_replies", 1) == null);
		assertEquals("回复：0", text(screen, R.id.tv_answer_count));
		// 列表上这个话题的回复数跟着变
		assertEquals("\u30000", text(row(list, 0), R.id.tv_wb_action_comment));
	}

	@Test
	public void topicAndReplyArePublishedAndShown() throws Exception {
		ShowEduListAct topics = openShowEduList();
		ListView list = (ListView) topics.findViewById(R.id.lv_showedu);
		waitUntil(() -> list.getAdapter() != null);
		click(topics.findViewById(R.id.btn_publish));
		CreateShowEduAct create = openStarted(topics, CreateShowEduAct.class);
		// The create screen is titled with the category it was opened from.
		assertEquals("行为习惯", text(create.getWindow().getDecorView(), R.id.tv_title));
		type(create, R.id.edt_showedu_topic, "自己整理房间");
		type(create, R.id.edt_weibo_content, "每周六一起整理。");
		pickPictures(create, 1);
		click(create.findViewById(R.id.btn_send));
		// Waits for the screen to finish and the list to grow from one row to two, with the new
		// topic on top showing its server time instead of the sending placeholder.
		waitUntil(() -> create.isFinishing() && rows(list) == 2
				&& "自己整理房间".equals(text(row(list, 0), R.id.tv_showedu_topic))
				&& !topics.getString(R.string.sending_weibo).equals(text(row(list, 0), R.id.tv_time_and_frome)));
		// Id 4 follows the three seeded topics.
		JsonObject posted = server.find("showedu_topics", 4);
		assertEquals("1", posted.get("category").getAsString());
		assertEquals("每周六一起整理。", posted.get("content").getAsString());
		assertEquals(1, posted.getAsJsonArray("type_data").size());
		assertEquals(1, server.state.getAsJsonObject("uploads").size());

		ShowEduDetailAct detail = openTopic(topics, 0);
		click(detail.findViewById(R.id.btn_showedu_reply));
		CreateShowEduAct reply = openStarted(detail, CreateShowEduAct.class);
		// Opened for a reply, the same screen hides the topic field.
		assertFalse(reply.findViewById(R.id.edt_showedu_topic).isShown());
		type(reply, R.id.edt_weibo_content, "好主意");
		click(reply.findViewById(R.id.btn_send));
		View screen = detail.getWindow().getDecorView();
		waitUntil(() -> reply.isFinishing() && "回复：1".equals(text(screen, R.id.tv_answer_count)));
		ListView replies = (ListView) detail.findViewById(R.id.lv_comment);
		assertEquals("好主意", text(row(replies, 0), R.id.tv_weibo_content));
		// Reply 2 follows seeded reply 1 and points at topic 4.
		assertEquals(4, server.find("showedu_replies", 2).get("topicid").getAsInt());
	}

	@Test
	public void postingATopicNeedsATopicOfAtMost200AndText() {
		ShowEduListAct topics = openShowEduList();
		waitUntil(() -> ((ListView) topics.findViewById(R.id.lv_showedu)).getAdapter() != null);
		click(topics.findViewById(R.id.btn_publish));
		CreateShowEduAct create = openStarted(topics, CreateShowEduAct.class);
		type(create, R.id.edt_weibo_content, "内容");
		click(create.findViewById(R.id.btn_send));
		// The topic is checked first, so content alone gives the topic prompt.
		assertEquals(create.getString(R.string.please_input_topic), ShadowToast.getTextOfLatestToast());

		StringBuilder longTopic = new StringBuilder();
		for (int i = 0; i < 201; i++) {
			longTopic.append('题');
		}
		type(create, R.id.edt_showedu_topic, longTopic.toString());
		click(create.findViewById(R.id.btn_send));
		// 201 characters go over the limit of 200, which the server's PublishTopic also enforces.
		assertEquals(create.getString(R.string.text_count_out_200), ShadowToast.getTextOfLatestToast());

		type(create, R.id.edt_showedu_topic, "主题");
		type(create, R.id.edt_weibo_content, "");
		click(create.findViewById(R.id.btn_send));
		assertEquals(create.getString(R.string.please_input_content), ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());
		// Each refusal happened on the device, so the table still holds only the three seeded
		// topics.
		assertEquals(3, server.table("showedu_topics").size());
	}

	@Test
	public void aReplyToADeletedTopicIsTakenOffTheDetail() {
		ShowEduListAct topics = openShowEduList();
		waitUntil(() -> ((ListView) topics.findViewById(R.id.lv_showedu)).getAdapter() != null);
		ShowEduDetailAct detail = openTopic(topics, 0);
		click(detail.findViewById(R.id.btn_showedu_reply));
		CreateShowEduAct reply = openStarted(detail, CreateShowEduAct.class);
		// The opened topic is removed on the server after the reply screen opened, so PublishReply
		// fails with it has been deleted.
		server.table("showedu_topics").remove(server.find("showedu_topics", 2));
		type(reply, R.id.edt_weibo_content, "还在吗");
		click(reply.findViewById(R.id.btn_send));
		drain();
		ListView replies = (ListView) detail.findViewById(R.id.lv_comment);
		// Only the seeded reply remains, and the count stays at 1.
		waitUntil(() -> rows(replies) == 1);
		assertEquals("奖励表很管用！", text(row(replies, 0), R.id.tv_weibo_content));
		assertEquals("回复：1", text(detail.getWindow().getDecorView(), R.id.tv_answer_count));
	}
}
