package cn.evmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.evmeza.local.AppLocalCache;
import cn.evmeza.model.Care;
import cn.evmeza.model.CareDynamicInfo;
import cn.evmeza.ui.MainAct;
import cn.evmeza.ui.growup.GrowUpDynamicListView;
import cn.evmeza.ui.growup.GrowUpFragmentAct;
import cn.evmeza.ui.growup.GrowUpListView;

@RunWith(RobolectricTestRunner.class)
public class GrowUpTest extends AppTestSupport {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(View v) {
		v.performClick();
		idle();
	}

	/** Signs in, opens the find tab and taps the app with that content; returns the screen it started. */
	private static Intent openFindApp(String content) {
		signInAsParent();
		AppLocalCache.setGuideReaded(true);
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		click(main.findViewById(R.id.fl_tab_find));
		GridView apps = (GridView) main.findViewById(R.id.gv_alleast_service);
		waitUntil(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == 6);
		for (int i = 0; i < apps.getAdapter().getCount(); i++) {
			View cell = apps.getAdapter().getView(i, null, apps);
			if (content.equals(((cn.evmeza.model.FindAppService) cell.getTag()).getAppContent())) {
				apps.performItemClick(cell, i, i);
				return shadowOf(main).getNextStartedActivity();
			}
		}
		throw new AssertionError("no app " + content);
	}

	private static GrowUpFragmentAct openGrowUp() {
		Intent i = openFindApp("growup");
		assertEquals(GrowUpFragmentAct.class.getName(), startedClass(i));
		return Robolectric.buildActivity(GrowUpFragmentAct.class, i).setup().get();
	}

	/** The list's footer ("查看更多"), as the user taps it. */
	private static void tapFooter(ListView lv) {
		ListAdapter a = lv.getAdapter();
		ViewGroup footer = (ViewGroup) a.getView(a.getCount() - 1, null, lv);
		click(footer.getChildAt(0));
	}

	private static View row(ListView lv, int position) {
		ListAdapter a = lv.getAdapter();
		return a.getView(position + lv.getHeaderViewsCount(), null, lv);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void feedShowsTheClassRecordsAndLoadsMore() {
		GrowUpFragmentAct act = openGrowUp();
		GrowUpDynamicListView lv = (GrowUpDynamicListView) act.findViewById(R.id.lv_growup_dynamic);
		assertTrue(lv.isShown());
		waitUntil(() -> lv.getListData().size() == 10);
		assertEquals("王小刚上课积极发言。", text(row(lv, 0), R.id.tv_weibo_content));
		assertEquals("王老师", text(row(lv, 0), R.id.tv_name));
		tapFooter(lv);
		waitUntil(() -> lv.getListData().size() == 12);
		assertEquals(1, ((CareDynamicInfo) lv.getListData().get(11)).getId());
	}

	@Test
	public void treeShowsTheMonthsAndAMonthsRecords() {
		GrowUpFragmentAct act = openGrowUp();
		click(act.findViewById(R.id.tv_grow_up_growing_tree));
		assertFalse(act.findViewById(R.id.lv_growup_dynamic).isShown());
		GrowUpListView lv = (GrowUpListView) act.findViewById(R.id.ListViewData);
		assertTrue(lv.isShown());
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() - 2 == 3);
		assertEquals("作业完成得很好。", text(row(lv, 0), R.id.tv_weibo_content));
		assertEquals("5", text(act.findViewById(R.id.textViewCompareValue), R.id.textViewCompareValue));
		ViewFlipper months = (ViewFlipper) act.findViewById(R.id.viewFlipperDate);
		assertEquals(1, months.getChildCount());
		assertEquals("2024/06", text(months.getChildAt(0), R.id.textViewDate1));

		click(months.getChildAt(0).findViewById(R.id.textViewDate2));
		waitUntil(() -> lv.getAdapter().getCount() - 2 == 2);
		assertEquals("在家主动整理书包。", text(row(lv, 0), R.id.tv_weibo_content));

		// 再点成长树：重新加载，月份不重复
		click(act.findViewById(R.id.tv_grow_up_dynamic));
		click(act.findViewById(R.id.tv_grow_up_growing_tree));
		drain();
		assertEquals(1, months.getChildCount());
	}

	@Test
	public void deletingOwnRecordRemovesItOnTheServer() {
		GrowUpFragmentAct act = openGrowUp();
		click(act.findViewById(R.id.tv_grow_up_growing_tree));
		GrowUpListView lv = (GrowUpListView) act.findViewById(R.id.ListViewData);
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() - 2 == 3);
		// 第二行是家长自己的记录（id 4），长按删除
		assertEquals(4, ((Care) lv.getAdapter().getItem(2)).getCareId());
		row(lv, 1).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> server.find("cares", 4) == null);
		waitUntil(() -> lv.getAdapter().getCount() - 2 == 2);
	}
}
