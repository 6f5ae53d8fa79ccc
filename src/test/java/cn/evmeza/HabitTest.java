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

import cn.evmeza.local.AppLocalCache;
import cn.evmeza.ui.MainAct;
import cn.evmeza.ui.goodhabit.GoodHabitFragmentAct;
import cn.evmeza.ui.listview.BaseListView;

/** 好习惯：从发现页的应用进入，三个标签页和它们打开的界面，对着替身服务器。 */
@RunWith(RobolectricTestRunner.class)
public class HabitTest extends AppTestSupport {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 登录、发现页点“好习惯”，打开它启动的界面 */
	private static GoodHabitFragmentAct openHabits() {
		signInAsParent();
		AppLocalCache.setGuideReaded(true);
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		main.findViewById(R.id.fl_tab_find).performClick();
		idle();
		GridView apps = (GridView) main.findViewById(R.id.gv_alleast_service);
		waitUntil(() -> apps.getChildCount() == 6);
		int pos = 0;
		while (!shows(apps.getChildAt(pos), "好习惯")) {
			pos++;
		}
		apps.performItemClick(apps.getChildAt(pos), pos, pos);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(GoodHabitFragmentAct.class.getName(), startedClass(next));
		return Robolectric.buildActivity(GoodHabitFragmentAct.class, next).setup().get();
	}

	/** 启动 from 界面最近启动的界面 */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), startedClass(next));
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** 显示着、文字为 text 的 TextView */
	static TextView textView(View root, String text) {
		for (TextView tv : textViews(root)) {
			if (tv.isShown() && tv.getText().toString().equals(text)) {
				return tv;
			}
		}
		throw new AssertionError("no shown text " + text);
	}

	static boolean shows(View root, String text) {
		for (TextView tv : textViews(root)) {
			if (tv.isShown() && tv.getText().toString().contains(text)) {
				return true;
			}
		}
		return false;
	}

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
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (shows(child, text)) {
				return child;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static View decor(Activity a) {
		return a.getWindow().getDecorView();
	}

	private int insists(int uid) {
		int n = 0;
		synchronized (server) {
			for (JsonElement e : server.state.getAsJsonArray("habit_insists")) {
				n += e.getAsJsonObject().get("uid").getAsInt() == uid ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void myHabitsTodayShowTheSentenceAndTheRows() {
		GoodHabitFragmentAct act = openHabits();
		BaseListView list = (BaseListView) act.findViewById(R.id.listViewHabit);
		waitUntil(() -> list.getListData().size() == 2);
		idle();
		TextView info = (TextView) act.findViewById(R.id.tvHabitInfo);
		assertEquals("完成0个好习惯，还有2个需要努力！", info.getText().toString());
		assertEquals("李妈妈", ((TextView) act.findViewById(R.id.tvStudentName)).getText().toString());
		View row = row(list, "每天阅读");
		assertTrue(((TextView) row.findViewById(R.id.tvHabitInfo)).getText().toString().contains("共坚持1天"));
		assertFalse(row.findViewById(R.id.btnSignInOk).isShown());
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
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitUntil(() -> list.getListData().size() == 1);
		idle();
		assertEquals("放弃成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, insists(2));
		assertFalse(shows(list, "早睡早起"));
		assertEquals("完成0个好习惯，还有1个需要努力！",
				((TextView) act.findViewById(R.id.tvHabitInfo)).getText().toString());
	}
}
