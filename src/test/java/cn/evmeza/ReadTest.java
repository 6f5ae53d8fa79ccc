package cn.evmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.allrun.model.BaseModel;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.model.FindAppService;
import cn.evmeza.model.ReadDynamic;
import cn.evmeza.stub.ReadEndpoints;
import cn.evmeza.ui.MainAct;
import cn.evmeza.ui.listview.BaseListView;
import cn.evmeza.ui.read.ReadFragmentAct;

/** 阅读：从发现页的“阅读”应用进入的动态、书架、阅读银行和书吧 */
@RunWith(RobolectricTestRunner.class)
public class ReadTest extends AppTestSupport {

	private static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 登录，在发现页点“阅读”，打开它启动的界面 */
	private static ReadFragmentAct openRead() {
		signInAsParent();
		AppLocalCache.setGuideReaded(true);
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		click(main.findViewById(R.id.fl_tab_find));
		GridView apps = (GridView) main.findViewById(R.id.gv_alleast_service);
		waitUntil(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == 6);
		for (int i = 0; i < apps.getAdapter().getCount(); i++) {
			View item = apps.getAdapter().getView(i, null, apps);
			if ("read".equals(((FindAppService) item.getTag()).getAppContent())) {
				apps.performItemClick(item, i, i);
			}
		}
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ReadFragmentAct.class.getName(), startedClass(next));
		return Robolectric.buildActivity(ReadFragmentAct.class, next).setup().get();
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private JsonObject shelfRow(int id) {
		synchronized (server) {
			return server.find("read_shelf", id).deepCopy();
		}
	}

	@Test
	public void feedShowsTheClassReviewsNewestFirstAndLoadsOlderOnes() {
		for (int i = 1; i <= 11; i++) {
			ReadEndpoints.addShelfBook(server, 11, "书" + i, 20000, "读后感" + i);
		}
		ReadFragmentAct read = openRead();
		BaseListView feed = (BaseListView) read.findViewById(R.id.listViewReadDynamic);
		assertTrue(feed.isShown());
		waitUntil(() -> feed.getListData().size() == 10);
		View first = row(feed, 0);
		assertEquals("《书11》", text(first, R.id.tv_book_name));
		assertEquals("读后感11", text(first, R.id.tv_weibo_content));
		assertEquals("李妈妈", text(first, R.id.tv_name));

		feed.refreshFooter();
		waitUntil(() -> feed.getListData().size() == 12);
		View last = row(feed, 11);
		assertEquals("《草房子》", text(last, R.id.tv_book_name));
		assertEquals("\u30001", text(last, R.id.tv_wb_action_like));
		assertEquals("\u30001", text(last, R.id.tv_wb_action_comment));

		ReadEndpoints.addShelfBook(server, 11, "新书", 20000, "刚读完");
		feed.refreshNew();
		waitUntil(() -> "刚读完".equals(((ReadDynamic) feed.getListData().get(0)).getReviews()));
		assertEquals(10, feed.getListData().size());
	}
}
