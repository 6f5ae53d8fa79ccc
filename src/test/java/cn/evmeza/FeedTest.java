package cn.evmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.allrun.model.BaseModel;
import cn.allrun.model.ImageInFolder;
import cn.evmeza.api.web.BaseWeb;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.model.Weibo;
import cn.evmeza.ui.LoginAct;
import cn.evmeza.ui.MainAct;
import cn.evmeza.ui.home.CreateWeiboAct;
import cn.evmeza.ui.listview.BaseListView;

/** The class feed of the homework tab: reading, writing, detail, comments, likes. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppTestSupport {

	private static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in, opens the homework tab and waits for the seed class's three posts. */
	private static MainAct openFeed() {
		signInAsParent();
		AppLocalCache.setGuideReaded(true);
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		click(main.findViewById(R.id.fl_tab_homework));
		BaseListView feed = feed(main);
		waitUntil(() -> feed.getListData() != null && feed.getListData().size() == 3);
		return main;
	}

	private static BaseListView feed(Activity main) {
		return (BaseListView) main.findViewById(R.id.lv_home);
	}

	/** The write screen that the homework tab's create button starts. */
	private static CreateWeiboAct openCreate(MainAct main) {
		click(main.findViewById(R.id.btn_create));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(CreateWeiboAct.class.getName(), startedClass(started));
		return Robolectric.buildActivity(CreateWeiboAct.class, started).setup().get();
	}

	/** Picks pictures as the gallery picker returns them (the screen's "从相册选择" item). */
	private static void pickPictures(CreateWeiboAct create, int count) throws Exception {
		click(create.findViewById(R.id.ll_add_pic));
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		Intent picker = shadowOf(create).getNextStartedActivityForResult().intent;
		ArrayList<ImageInFolder> picked = picker.getParcelableArrayListExtra("selected_image_list");
		for (int i = 0; i < count; i++) {
			File f = File.createTempFile("pic", ".jpg");
			try (FileOutputStream out = new FileOutputStream(f)) {
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			picked.add(new ImageInFolder(f.getAbsolutePath()));
		}
		shadowOf(create).receiveResult(picker, 83921, new Intent().putParcelableArrayListExtra("selected_image_list", picked));
		drain();
	}

	private JsonObject newestPost() {
		synchronized (server) {
			JsonObject newest = null;
			for (JsonElement e : server.table("weibos")) {
				if (newest == null || e.getAsJsonObject().get("id").getAsInt() > newest.get("id").getAsInt()) {
					newest = e.getAsJsonObject();
				}
			}
			return newest.deepCopy();
		}
	}

	@Test
	public void newPostWithAPictureIsUploadedPublishedAndShownInTheFeed() throws Exception {
		MainAct main = openFeed();
		CreateWeiboAct create = openCreate(main);
		((EditText) create.findViewById(R.id.edt_weibo_content)).setText("今天的作业已完成");
		pickPictures(create, 1);
		click(create.findViewById(R.id.btn_send));
		waitUntil(() -> newestPost().get("id").getAsInt() == 6);

		JsonObject post = newestPost();
		assertEquals("【作业】今天的作业已完成", post.get("content").getAsString());
		assertEquals(101, post.get("org_id").getAsInt());
		assertEquals(3, post.get("cateid").getAsInt());
		String url = post.getAsJsonArray("type_data").get(0).getAsJsonObject().get("picurl").getAsString();
		assertTrue(url.startsWith(server.url() + "/uploads/"));
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
		assertTrue(create.isFinishing());

		BaseListView feed = feed(main);
		waitUntil(() -> {
			BaseModel top = feed.getListData().get(0);
			return ((Weibo) top).getWeiboId() == 6 && feed.getListData().size() == 4;
		});
		assertEquals(1, ((Weibo) feed.getListData().get(0)).getAttachPics().size());
	}

	@Test
	public void writeScreenRefusesEmptyOrTooLongTextAndATenthPicture() throws Exception {
		MainAct main = openFeed();
		CreateWeiboAct create = openCreate(main);
		EditText text = (EditText) create.findViewById(R.id.edt_weibo_content);
		click(create.findViewById(R.id.btn_send));
		assertEquals(create.getString(R.string.please_input_content), ShadowToast.getTextOfLatestToast());

		text.setText(new String(new char[1001]).replace('\0', '字'));
		TextView left = (TextView) create.findViewById(R.id.tv_text_left_count);
		assertEquals("-1", left.getText().toString());
		assertEquals(Color.RED, left.getCurrentTextColor());
		click(create.findViewById(R.id.btn_send));
		assertEquals(create.getString(R.string.text_count_out_1000), ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());

		pickPictures(create, 9);
		assertEquals(9, ((ViewGroup) create.findViewById(R.id.ll_added_pic_container)).getChildCount());
		while (shadowOf(create).getNextStartedActivityForResult() != null) {
			// forget the screens started before
		}
		click(create.findViewById(R.id.ll_add_pic));
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(create.getString(R.string.pic_max_count_is_five), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(create).getNextStartedActivityForResult());
		assertEquals(5, newestPost().get("id").getAsInt());
	}

	@Test
	public void failedUploadIsShownAndPublishesNothing() throws Exception {
		MainAct main = openFeed();
		CreateWeiboAct create = openCreate(main);
		((EditText) create.findViewById(R.id.edt_weibo_content)).setText("带图片的动态");
		pickPictures(create, 1);
		AppConfig.QINIU_UPLOAD_URL = server.url() + "/no-upload-here";
		click(create.findViewById(R.id.btn_send));
		waitUntil(() -> create.getString(R.string.msg_file_transfer_failure).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5, newestPost().get("id").getAsInt());
		assertFalse(create.isFinishing());
	}

	/** Drags the list down from its top and lets go. */
	private static void pullDown(BaseListView list) {
		long t = android.os.SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 150; y <= 900; y += 50) {
			list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int weiboId(BaseListView list, int position) {
		return ((Weibo) list.getListData().get(position)).getWeiboId();
	}

	@Test
	public void feedPagesOlderPostsOnMoreRefreshesOnPullAndShowsTheCacheFirst() {
		for (int i = 1; i <= 10; i++) {
			server.addPost(101, 3, 1, "作业 " + i);
		}
		signInAsParent();
		AppLocalCache.setGuideReaded(true);
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		click(main.findViewById(R.id.fl_tab_homework));
		BaseListView feed = feed(main);
		waitUntil(() -> feed.getListData() != null && feed.getListData().size() == 10);
		assertEquals(15, weiboId(feed, 0));

		View footer = feed.getAdapter().getView(feed.getAdapter().getCount() - 1, null, feed);
		ArrayList<View> found = new ArrayList<>();
		footer.findViewsWithText(found, "查看更多", View.FIND_VIEWS_WITH_TEXT);
		TextView more = (TextView) found.get(0);
		click((View) more.getParent());
		waitUntil(() -> feed.getListData().size() == 13);
		assertEquals(2, weiboId(feed, 12));
		waitUntil(() -> "查看更多".equals(more.getText().toString()));
		click((View) more.getParent());
		waitUntil(() -> "没有更多了".equals(more.getText().toString()));
		assertEquals(13, feed.getListData().size());

		server.addPost(101, 3, 1, "新作业");
		pullDown(feed);
		waitUntil(() -> feed.getListData().size() == 10 && weiboId(feed, 0) == 16);

		// the next start shows the cached first page although the server can't be reached
		BaseWeb.API_URL = server.url() + "/unreachable";
		MainAct again = Robolectric.buildActivity(MainAct.class).setup().get();
		click(again.findViewById(R.id.fl_tab_homework));
		BaseListView cached = feed(again);
		waitUntil(() -> cached.getListData() != null && cached.getListData().size() == 10);
		assertEquals(16, weiboId(cached, 0));
	}

	@Test
	public void teacherSwitchesClassInTheHeaderPopup() {
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		((EditText) login.findViewById(R.id.edt_account)).setText("13800000001");
		((EditText) login.findViewById(R.id.edt_password)).setText("teacher123");
		login.findViewById(R.id.btn_login).performClick();
		waitUntil(() -> login.isFinishing());
		AppLocalCache.setGuideReaded(true);
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		click(main.findViewById(R.id.fl_tab_homework));
		BaseListView feed = feed(main);
		waitUntil(() -> feed.getListData() != null && feed.getListData().size() == 3);

		click(main.findViewById(R.id.tv_header_center));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView orgs = (ListView) popup.getContentView().findViewById(R.id.lv_org_list);
		orgs.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		waitUntil(() -> feed.getListData().size() == 1 && weiboId(feed, 0) == 5);
		assertEquals("一(2)班", ((TextView) main.findViewById(R.id.tv_header_center)).getText().toString());
		assertEquals(102, App.getCurrentUser().getDefaultOrgId());
	}
}
