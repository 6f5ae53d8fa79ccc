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
import cn.evmeza.ui.homework.CreateHomeWorkAct;

import cn.evmeza.ui.homework.HomeWorkDetailAct;
import cn.evmeza.ui.homework.HomeWorkFragment;
import cn.evmeza.ui.homework.HomeWorkListView;

/** 问答（问题列表、详情、提问与回答）和秀教育 */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest extends AppTestSupport {

	@Before
	public void signIn() {
		signInAsParent();
		App.setModuleCategoryId(null);
		// 发表界面绑定的后台任务服务
		BackgroundJobService jobs = Robolectric.buildService(BackgroundJobService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), BackgroundJobService.class), jobs.onBind(null));
	}

	/** Opens the writing screen the given screen started, with its service bound. */
	private static <T extends Activity> T openStarted(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), startedClass(next));
		T act = Robolectric.buildActivity(type, next).setup().get();
		idle();
		return act;
	}

	private static void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(View v) {
		v.performClick();
		idle();
	}

	/** Nothing in the app hosts the question list, so the test hosts it as MainAct would host a tab. */
	private static FragmentActivity openList() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HomeWorkFragment()).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		idle();
		return host;
	}

	private static HomeWorkListView listOf(Activity host) {
		HomeWorkListView list = (HomeWorkListView) host.findViewById(R.id.lv_homework);
		waitUntil(() -> list.getAdapter() != null);
		return list;
	}

	/** Row i of a list as the user sees it. */
	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Taps a row's text on the list and opens the detail screen it started. */
	private static HomeWorkDetailAct openDetail(Activity host, ListView list, int i) {
		row(list, i).findViewById(R.id.tv_weibo_content).performClick();
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(HomeWorkDetailAct.class.getName(), startedClass(next));
		HomeWorkDetailAct detail = Robolectric.buildActivity(HomeWorkDetailAct.class, next).setup().get();
		ListView answers = (ListView) detail.findViewById(R.id.lv_comment);
		waitUntil(() -> answers.getAdapter() != null);
		return detail;
	}

	private static void pickCategory(Activity host, int position) {
		click(host.findViewById(R.id.tv_header_center));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView categories = (ListView) popup.getContentView().findViewById(R.id.lv_module_category_list);
		categories.performItemClick(categories.getAdapter().getView(position, null, categories), position, position);
		idle();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void questionListOpensAQuestionWithItsAnswers() {
		Activity host = openList();
		HomeWorkListView list = listOf(host);
		assertEquals("全部问题", text(host.getWindow().getDecorView(), R.id.tv_header_center));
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
	public void askerAcceptsAnAnswerAndClosesAQuestionAfterThePrompt() {
		Activity host = openList();
		listOf(host);
		pickCategory(host, 1);
		HomeWorkListView list = listOf(host);
		assertEquals("我的问题", text(host.getWindow().getDecorView(), R.id.tv_header_center));
		waitUntil(() -> rows(list) == 2);

		// 采纳：问题 2 的唯一回答
		HomeWorkDetailAct detail = openDetail(host, list, 1);
		ListView answers = (ListView) detail.findViewById(R.id.lv_comment);
		View answer = row(answers, 0);
		assertEquals("采纳", text(answer, R.id.tv_answer_accept));
		click(answer.findViewById(R.id.tv_answer_accept));
		waitUntil(() -> "已关闭".equals(text(detail.getWindow().getDecorView(), R.id.tv_question_state)));
		assertEquals(2, server.find("answers", 1).get("accept").getAsInt());
		assertEquals("1", server.find("questions", 2).get("isclose").getAsString());
		waitUntil(() -> "已采纳".equals(text(row(answers, 0), R.id.tv_answer_accept)));

		// 关闭：问题 3，确认后才关闭
		HomeWorkDetailAct mine = openDetail(host, list, 0);
		View close = mine.findViewById(R.id.btn_close_question);
		assertTrue(close.isShown());
		click(close);
		assertEquals("0", server.find("questions", 3).get("isclose").getAsString());
		confirm();
		waitUntil(() -> "已关闭".equals(text(mine.getWindow().getDecorView(), R.id.tv_question_state)));
		assertEquals("1", server.find("questions", 3).get("isclose").getAsString());
	}

	@Test
	public void askAndAnswerArePublishedAndShown() {
		Activity host = openList();
		HomeWorkListView list = listOf(host);
		click(host.findViewById(R.id.btn_ask));
		CreateHomeWorkAct ask = openStarted(host, CreateHomeWorkAct.class);
		type(ask, R.id.edt_weibo_content, "怎样陪孩子读书？");
		assertEquals("怎样陪孩子读书？", AppLocalCache.getHomeWorkQuestionDraft());
		click(ask.findViewById(R.id.btn_send));
		assertTrue(ask.isFinishing());
		// 先显示发送中的一条，成功后换成服务器上的
		String sending = host.getString(R.string.sending_weibo);
		waitUntil(() -> server.find("questions", 4) != null && rows(listOf(host)) == 4
				&& !sending.equals(text(row(listOf(host), 0), R.id.tv_time_and_frome))
				&& "".equals(AppLocalCache.getHomeWorkQuestionDraft()));
		assertEquals("怎样陪孩子读书？", server.find("questions", 4).get("content").getAsString());
		assertEquals("怎样陪孩子读书？", text(row(listOf(host), 0), R.id.tv_weibo_content));

		HomeWorkDetailAct detail = openDetail(host, listOf(host), 0);
		click(detail.findViewById(R.id.btn_answer));
		CreateHomeWorkAct answer = openStarted(detail, CreateHomeWorkAct.class);
		type(answer, R.id.edt_weibo_content, "每天睡前读十分钟。");
		click(answer.findViewById(R.id.btn_send));
		ListView answers = (ListView) detail.findViewById(R.id.lv_comment);
		waitUntil(() -> "1人回答".equals(text(detail.getWindow().getDecorView(), R.id.tv_answer_count)));
		assertEquals(1, rows(answers));
		assertEquals("每天睡前读十分钟。", text(row(answers, 0), R.id.tv_weibo_content));
		assertEquals(4, server.find("answers", 2).get("qustid").getAsInt());
	}

	@Test
	public void writingKeepsTheDraftAndRefusesEmptyLongOrTooManyPictures() throws Exception {
		Activity host = openList();
		listOf(host);
		click(host.findViewById(R.id.btn_ask));
		CreateHomeWorkAct ask = openStarted(host, CreateHomeWorkAct.class);
		click(ask.findViewById(R.id.btn_send));
		assertEquals(ask.getString(R.string.please_input_content), ShadowToast.getTextOfLatestToast());
		assertFalse(ask.isFinishing());

		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 201; i++) {
			longText.append('字');
		}
		type(ask, R.id.edt_weibo_content, longText.toString());
		assertEquals("-1", text(ask.getWindow().getDecorView(), R.id.tv_text_left_count));
		click(ask.findViewById(R.id.btn_send));
		assertEquals(ask.getString(R.string.text_count_out_200), ShadowToast.getTextOfLatestToast());
		assertFalse(ask.isFinishing());
		assertTrue(server.find("questions", 4) == null);

		// 九张图片之后不能再选
		click(ask.findViewById(R.id.ll_add_pic));
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		choose.getListView().performItemClick(null, 1, 1);
		idle();
		Intent picker = shadowOf(ask).getNextStartedActivityForResult().intent;
		ArrayList<ImageInFolder> nine = new ArrayList<>();
		for (int i = 0; i < 9; i++) {
			nine.add(new ImageInFolder(java.io.File.createTempFile("pic", ".png").getPath()));
		}
		shadowOf(ask).receiveResult(picker, 83921, new Intent().putParcelableArrayListExtra("selected_image_list", nine));
		idle();
		assertEquals(9, ((android.widget.LinearLayout) ask.findViewById(R.id.ll_added_pic_container)).getChildCount());
		click(ask.findViewById(R.id.ll_add_pic));
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals(ask.getString(R.string.pic_max_count_is_five), ShadowToast.getTextOfLatestToast());

		// 草稿留到下次打开
		ask.finish();
		click(host.findViewById(R.id.btn_ask));
		CreateHomeWorkAct again = openStarted(host, CreateHomeWorkAct.class);
		assertEquals(longText.toString(), text(again.getWindow().getDecorView(), R.id.edt_weibo_content));
	}

	@Test
	public void aRefusedAnswerIsTakenOffTheDetail() {
		Activity host = openList();
		HomeWorkDetailAct detail = openDetail(host, listOf(host), 2);
		click(detail.findViewById(R.id.btn_answer));
		CreateHomeWorkAct answer = openStarted(detail, CreateHomeWorkAct.class);
		server.find("questions", 1).addProperty("isclose", "1");
		type(answer, R.id.edt_weibo_content, "晚到的回答");
		click(answer.findViewById(R.id.btn_send));
		ListView answers = (ListView) detail.findViewById(R.id.lv_comment);
		drain();
		waitUntil(() -> rows(answers) == 0);
		assertEquals("0人回答", text(detail.getWindow().getDecorView(), R.id.tv_answer_count));
		assertTrue(server.find("answers", 2) == null);
	}
}
