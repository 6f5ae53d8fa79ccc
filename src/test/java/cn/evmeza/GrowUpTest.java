/*
 * Drives the grow-up feed, growth tree, record editor, ranking and album screens end to end under
 * Robolectric, against the JSON server kept by AppTestSupport. Each test signs in, reaches a
 * screen by tapping through the UI, and builds the next activity from the intent the previous one
 * started. It then checks both the widgets and server.state. The helpers chain: openFindApp finds
 * a service cell by its tag and returns the started intent, openGrowUp and openAlbums build that
 * screen, and tapAlbum, openCreateAlbum and tapRecord go deeper. Posted work runs only when the
 * main looper is idled, so every tap goes through click(), and anything loaded asynchronously is
 * awaited with waitUntil before it is asserted.
 */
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
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.evmeza.local.AppLocalCache;
import cn.evmeza.model.Care;
import cn.evmeza.model.CareAlbum;
import cn.evmeza.model.CareDynamicInfo;
import cn.evmeza.ui.MainAct;
import cn.evmeza.ui.growup.CreateCareAct;
import cn.evmeza.ui.growup.GrowUpDynamicDetailAct;
import cn.evmeza.ui.growup.GrowUpDynamicListView;
import cn.evmeza.ui.growup.GrowUpFragmentAct;
import cn.evmeza.ui.growup.GrowUpAlbumFragmentAct;
import cn.evmeza.ui.growup.GrowUpAlbumPreviewAct;
import cn.evmeza.ui.growup.GrowUpAlbumTemplateAct;
import cn.evmeza.ui.growup.GrowUpAlbumTemplatePayAct;
import cn.evmeza.ui.growup.CareExpandableListView;
import cn.evmeza.ui.growup.GrowUpCreateAlbumAct;
import cn.evmeza.ui.growup.GrowUpListView;
import cn.evmeza.ui.my.MyWalletBindAct;
import cn.evmeza.ui.growup.GrowUpRankAct;
import cn.evmeza.util.ui.image.SelectPictureUtil;

/**
 * Each test starts from the same server data, which the assertions rely on. The feed has 12 cares
 * with ids 1 to 12, so a newly posted care gets id 13. Care 4 is the parent's own June record.
 * There are albums 1 and 2, so a newly created album gets id 3.
 */
@RunWith(RobolectricTestRunner.class)
public class GrowUpTest extends AppTestSupport {

	/** The album pages (AppConfig.ALBUM_URL) are the stand-in's too. */
	@org.junit.Before
	public void pointAlbumPagesAtTheServer() {
		// Runs before every test. The share text and the preview WebView URL are both built from
		// ALBUM_URL, and the assertions compare them with server.url(), so they would fail if
		// ALBUM_URL kept its configured value.
		AppConfig.ALBUM_URL = server.url();
	}

	private static void idle() {
		// Runs every task queued on the main looper. Without it, dialogs, adapter updates and
		// started activities that a listener posted would still be pending when the next assertion
		// runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(View v) {
		// performClick only invokes the listener synchronously; the idle that follows lets
		// whatever the listener posted take effect.
		v.performClick();
		idle();
	}

	/** Signs in, opens the find tab and taps the app with that content; returns the screen it started. */
	private static Intent openFindApp(String content) {
		MainAct main = openMain();
		// openMain is expected to return a signed-in MainAct; switching to the find tab triggers
		// loading of the service grid.
		click(main.findViewById(R.id.fl_tab_find));
		GridView apps = (GridView) main.findViewById(R.id.gv_alleast_service);
		// The grid is filled asynchronously. Waiting for exactly 6 cells ties this helper to the
		// server's list of services, so adding a service there would make every test hang until
		// waitUntil gives up.
		waitUntil(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == 6);
		for (int i = 0; i < apps.getAdapter().getCount(); i++) {
			// Builds a fresh cell for each position rather than reading visible children, because
			// under Robolectric the GridView may never have laid out its rows.
			View cell = apps.getAdapter().getView(i, null, apps);
			// Each cell's tag holds its FindAppService. The match is on getAppContent, for example
			// "growup" for the grow-up screen and "albumpicture" for the album list.
			if (content.equals(((cn.evmeza.model.FindAppService) cell.getTag()).getAppContent())) {
				// Passes the position as both the position and the row id, which is what the item
				// click listener receives from a real tap.
				apps.performItemClick(cell, i, i);
				// Consumes the intent MainAct started, so a later getNextStartedActivity on main
				// will not see it again.
				return shadowOf(main).getNextStartedActivity();
			}
		}
		// Reached only when no cell's content equals the requested one.
		throw new AssertionError("no app " + content);
	}

	private static GrowUpFragmentAct openGrowUp() {
		Intent i = openFindApp("growup");
		// Compares class names first, so a wrong target fails here with a clear message instead of
		// when the activity is built.
		assertEquals(GrowUpFragmentAct.class.getName(), startedClass(i));
		return Robolectric.buildActivity(GrowUpFragmentAct.class, i).setup().get();
	}

	/** The list's footer ("查看更多"), as the user taps it. */
	private static void tapFooter(ListView lv) {
		ListAdapter a = lv.getAdapter();
		// The footer occupies the adapter's last position; its first child is the view carrying
		// the load-more click listener.
		ViewGroup footer = (ViewGroup) a.getView(a.getCount() - 1, null, lv);
		click(footer.getChildAt(0));
	}

	private static View row(ListView lv, int position) {
		ListAdapter a = lv.getAdapter();
		// Adapter positions include header views, so the header count is added: row(lv, 0) is the
		// first data row whatever headers the list adds.
		return a.getView(position + lv.getHeaderViewsCount(), null, lv);
	}

	private static String text(View root, int id) {
		// Casts to TextView, so it works for EditText fields as well, which the draft and
		// album-name checks rely on.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void feedShowsTheClassRecordsAndLoadsMore() {
		GrowUpFragmentAct act = openGrowUp();
		GrowUpDynamicListView lv = (GrowUpDynamicListView) act.findViewById(R.id.lv_growup_dynamic);
		// The feed tab is the default one shown when GrowUpFragmentAct opens.
		assertTrue(lv.isShown());
		// The feed pages ten records at a time, so the first load stops at 10 of the 12 cares.
		waitUntil(() -> lv.getListData().size() == 10);
		assertEquals("王小刚上课积极发言。", text(row(lv, 0), R.id.tv_weibo_content));
		assertEquals("王老师", text(row(lv, 0), R.id.tv_name));
		tapFooter(lv);
		waitUntil(() -> lv.getListData().size() == 12);
		// The footer appends the remaining 2 records, giving 12. Records are newest first: row 0
		// is care 12 and index 11 is the oldest, id 1.
		assertEquals(1, ((CareDynamicInfo) lv.getListData().get(11)).getId());
	}

	@Test
	public void treeShowsTheMonthsAndAMonthsRecords() {
		GrowUpFragmentAct act = openGrowUp();
		click(act.findViewById(R.id.tv_grow_up_growing_tree));
		// Switching to the tree hides the feed list, so only one of the two lists is shown at a
		// time.
		assertFalse(act.findViewById(R.id.lv_growup_dynamic).isShown());
		GrowUpListView lv = (GrowUpListView) act.findViewById(R.id.ListViewData);
		assertTrue(lv.isShown());
		// The tree adapter counts two positions beyond the records, so getCount() - 2 is the
		// number of records in the selected month: 3 for the latest month.
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() - 2 == 3);
		assertEquals("作业完成得很好。", text(row(lv, 0), R.id.tv_weibo_content));
		// findViewById on a view matches the view itself when the ids are equal, so passing the
		// same view as root reads its own text.
		assertEquals("5", text(act.findViewById(R.id.textViewCompareValue), R.id.textViewCompareValue));
		ViewFlipper months = (ViewFlipper) act.findViewById(R.id.viewFlipperDate);
		// All months fit on a single flipper page: textViewDate1 shows the current month and
		// textViewDate2 the other one.
		assertEquals(1, months.getChildCount());
		assertEquals("2024/06", text(months.getChildAt(0), R.id.textViewDate1));

		// Tapping the second month reloads the list with that month's 2 records.
		click(months.getChildAt(0).findViewById(R.id.textViewDate2));
		waitUntil(() -> lv.getAdapter().getCount() - 2 == 2);
		assertEquals("在家主动整理书包。", text(row(lv, 0), R.id.tv_weibo_content));

		// 再点成长树：重新加载，月份不重复
		click(act.findViewById(R.id.tv_grow_up_dynamic));
		click(act.findViewById(R.id.tv_grow_up_growing_tree));
		// drain lets both reloads complete. A child count still of 1 proves that a reload replaces
		// the month page rather than appending another.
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
		// Long-pressing a record the parent wrote offers deletion through an AlertDialog; the
		// positive button below confirms it.
		row(lv, 1).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the server to drop care 4 before checking the list, because the list only
		// shrinks from 3 to 2 after the delete call returns.
		waitUntil(() -> server.find("cares", 4) == null);
		waitUntil(() -> lv.getAdapter().getCount() - 2 == 2);
	}

	@Test
	public void postedRecordShowsInTheTreeAndTheFeed() {
		GrowUpFragmentAct act = openGrowUp();
		click(act.findViewById(R.id.tv_grow_up_growing_tree));
		GrowUpListView lv = (GrowUpListView) act.findViewById(R.id.ListViewData);
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() - 2 == 3);
		// buttonSend is on the tree tab and starts CreateCareAct; building it from that intent
		// keeps any extras the tree passed.
		click(act.findViewById(R.id.buttonSend));
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(CreateCareAct.class.getName(), startedClass(i));
		CreateCareAct create = Robolectric.buildActivity(CreateCareAct.class, i).setup().get();
		// The first category is preselected; the send below must carry the second one instead.
		assertEquals("日常生活", text(create.findViewById(R.id.tv_topic), R.id.tv_topic));
		// 换一个分类
		click(create.findViewById(R.id.tv_topic));
		// The category chooser is a PopupWindow rather than a dialog, so it is reached through the
		// application shadow's latest popup.
		ListView categories = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.lv_org_list);
		// Picking index 1 both changes the label and sets the category sent as care_cate "2".
		categories.performItemClick(categories.getAdapter().getView(1, null, categories), 1, 1);
		assertEquals("学习进步", text(create.findViewById(R.id.tv_topic), R.id.tv_topic));
		((EditText) create.findViewById(R.id.edt_weibo_content)).setText("今天学会了骑车。");
		click(create.findViewById(R.id.btn_send));
		// The editor finishes itself only after the server accepts the post.
		waitUntil(() -> create.isFinishing());
		// The new care takes id 13, the next id after the server's 12.
		JsonObject care = server.find("cares", 13);
		assertEquals("今天学会了骑车。", care.get("content").getAsString());
		assertEquals("parent", care.get("growup_type").getAsString());
		assertEquals(11, care.get("student_id").getAsInt());
		assertEquals("2", care.get("care_cate").getAsString());
		// 树重新加载：本月成了第一个月份
		waitUntil(() -> lv.getAdapter().getCount() - 2 == 1);
		assertEquals("今天学会了骑车。", text(row(lv, 0), R.id.tv_weibo_content));
		ViewFlipper months = (ViewFlipper) act.findViewById(R.id.viewFlipperDate);
		// The expected month is formatted from the device clock in the same "yyyy/MM" form the
		// flipper shows.
		assertEquals(new java.text.SimpleDateFormat("yyyy/MM").format(new java.util.Date()),
				text(months.getChildAt(0), R.id.textViewDate1));
		// A successful send leaves the stored draft empty, so reopening the editor starts blank.
		assertEquals("", AppLocalCache.getCareDraft());

		click(act.findViewById(R.id.tv_grow_up_dynamic));
		GrowUpDynamicListView feed = (GrowUpDynamicListView) act.findViewById(R.id.lv_growup_dynamic);
		// The feed reloads on its next visit: still 10 per page, with the new care 13 first.
		waitUntil(() -> feed.getListData().size() == 10 && ((CareDynamicInfo) feed.getListData().get(0)).getId() == 13);
	}

	@Test
	public void recordChecksAndTheDraft() throws Exception {
		signInAsParent();
		CreateCareAct create = Robolectric.buildActivity(CreateCareAct.class).setup().get();
		// Counted before any send so that the rejected attempts below can be shown to add nothing.
		int before = server.state.getAsJsonArray("cares").size();
		click(create.findViewById(R.id.btn_send));
		// With empty content the send stops at validation: a toast appears and the waiting view
		// never shows.
		assertEquals(create.getString(R.string.please_input_content), ShadowToast.getTextOfLatestToast());
		assertFalse(create.findViewById(R.id.waiting_view).isShown());

		EditText content = (EditText) create.findViewById(R.id.edt_weibo_content);
		// new char[1001] is all '\0', and replace turns it into 1001 copies of one character.
		content.setText(new String(new char[1001]).replace('\0', '字'));
		// The counter shows 1000 minus the length, so 1001 characters display -1.
		assertEquals("-1", text(create.getWindow().getDecorView(), R.id.tv_text_left_count));
		click(create.findViewById(R.id.btn_send));
		assertEquals(create.getString(R.string.text_count_out_1000), ShadowToast.getTextOfLatestToast());
		assertFalse(create.findViewById(R.id.waiting_view).isShown());
		// drain makes sure that no request posted by the refused send is still pending when the
		// count is compared.
		drain();
		assertEquals(before, server.state.getAsJsonArray("cares").size());

		// 草稿：离开后再打开还在
		content.setText("半句话");
		// Backing out with text in the field shows a dialog instead of closing at once. The draft
		// is stored in AppLocalCache, so a new instance reads it back.
		create.onBackPressed();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		CreateCareAct again = Robolectric.buildActivity(CreateCareAct.class).setup().get();
		assertEquals("半句话", text(again.getWindow().getDecorView(), R.id.edt_weibo_content));

		// 按住说话不到半秒就松开：不录
		View record = again.findViewById(R.id.btn_record);
		// The two events are 100 ms apart in event time, below the minimum recording length.
		record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
		record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 100, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
		// Advances the paused clock by 600 ms so that any delayed callbacks scheduled on press or
		// release run before the toast is read.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		assertEquals(again.getString(R.string.record_duration_too_sort), ShadowToast.getTextOfLatestToast());
		// A too-short press restores the button's idle label.
		assertEquals(again.getString(R.string.down_start_record), ((TextView) record).getText().toString());

		// 录像：文件不在时不添加，在时添加一个
		ViewGroup videos = (ViewGroup) again.findViewById(R.id.ll_added_video_mp4_container);
		// The file is absent on the first call, so the recorder's result must add nothing; 16
		// bytes are then written so the second call finds the file.
		java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "care.mp4");
		recordVideo(again, file.getPath());
		assertEquals(0, videos.getChildCount());
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			out.write(new byte[16]);
		}
		recordVideo(again, file.getPath());
		assertEquals(1, videos.getChildCount());
	}

	/** Taps the video button, picks recording, and the recorder returns that file. */
	private static void recordVideo(CreateCareAct create, String path) {
		click(create.findViewById(R.id.ll_add_video));
		// Item 0 of the add-video dialog is recording, which launches the capture intent checked
		// below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		Intent camera = shadowOf(create).getNextStartedActivity();
		assertEquals(android.provider.MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
		// The result's data is a plain file path parsed as a Uri; the editor checks that this file
		// exists before adding a video row.
		shadowOf(create).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse(path)));
		idle();
	}

	@Test
	public void rankShowsTheTopThreeAndOwnValues() {
		GrowUpFragmentAct act = openGrowUp();
		click(act.findViewById(R.id.tv_grow_up_growing_tree));
		// growup_snail is reached from the tree tab and starts GrowUpRankAct.
		click(act.findViewById(R.id.growup_snail));
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(GrowUpRankAct.class.getName(), startedClass(i));
		GrowUpRankAct rank = Robolectric.buildActivity(GrowUpRankAct.class, i).setup().get();
		View first = rank.findViewById(R.id.ll_number_first);
		// The name label holds the student's name and ends with the value, so startsWith and
		// endsWith check the two parts without fixing the separator.
		waitUntil(() -> text(first, R.id.tv_student_name).startsWith("李小明"));
		assertTrue(text(first, R.id.tv_student_name).endsWith("5"));
		assertTrue(text(rank.findViewById(R.id.ll_number_second), R.id.tv_student_name).startsWith("张小红"));
		assertTrue(text(rank.findViewById(R.id.ll_number_third), R.id.tv_student_name).startsWith("王小刚"));
		View self = rank.getWindow().getDecorView();
		assertEquals("李小明", text(self, R.id.tv_self_name));
		// The parent and teacher labels end with a space and the value, hence " 2" and " 3".
		assertTrue(text(self, R.id.tv_parent_value).endsWith(" 2"));
		assertTrue(text(self, R.id.tv_teacher_value).endsWith(" 3"));
	}

	private static GrowUpAlbumFragmentAct openAlbums() {
		Intent i = openFindApp("albumpicture");
		assertEquals(GrowUpAlbumFragmentAct.class.getName(), startedClass(i));
		return Robolectric.buildActivity(GrowUpAlbumFragmentAct.class, i).setup().get();
	}

	/** Taps the album cell at that position; returns its menu (play, edit, share). */
	private static View tapAlbum(GrowUpAlbumFragmentAct act, int position) {
		GridView grid = ((PullToRefreshGridView) act.findViewById(R.id.pullToRefreshGridView)).getRefreshableView();
		// The album grid holds the two server albums plus a trailing create cell, 3 cells in all.
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		View cell = grid.getAdapter().getView(position, null, grid);
		grid.performItemClick(cell, position, position);
		idle();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// An album cell opens a popup menu, whereas the create cell starts an activity and shows
		// no popup, so the result is null for it.
		return menu == null ? null : menu.getContentView();
	}

	private static void ok() {
		// Taps the positive button of the newest dialog and idles, so whatever the confirmation
		// posts has run before the caller continues.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void albumListPlaysAndSharesAnAlbum() {
		GrowUpAlbumFragmentAct act = openAlbums();
		View menu = tapAlbum(act, 0);
		GridView grid = ((PullToRefreshGridView) act.findViewById(R.id.pullToRefreshGridView)).getRefreshableView();
		assertEquals("一年级的我", text(grid.getAdapter().getView(0, null, grid), R.id.tv_name));
		// Index 2 is the create cell, labelled with the create_album string rather than an album
		// name.
		assertEquals(act.getString(R.string.create_album), text(grid.getAdapter().getView(2, null, grid), R.id.tv_name));

		click(menu.findViewById(R.id.imageButtonPlay));
		Intent play = shadowOf(act).getNextStartedActivity();
		assertEquals(GrowUpAlbumPreviewAct.class.getName(), startedClass(play));
		// Playing passes the tapped CareAlbum as the "album" parcel, here album 1.
		assertEquals(1, ((CareAlbum) play.getParcelableExtra("album")).getId());

		// 免费模板的相册可以分享，地址指向相册播放页
		click(menu.findViewById(R.id.imageButtonShare));
		// Sharing first goes through an asynchronous step, so the chooser intent is awaited with
		// peek and only consumed once it exists.
		waitUntil(() -> shadowOf(act).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(act).getNextStartedActivity();
		// The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(AppConfig.ALBUM_URL + "/mobile/index.php?s=/Album/index/albumid/1"));

		// 编辑：取相册详情后打开编辑页
		click(menu.findViewById(R.id.imageButtonEdit));
		// Edit fetches the album's details from the server before starting the editor, so the
		// intent arrives later.
		waitUntil(() -> shadowOf(act).peekNextStartedActivity() != null);
		Intent edit = shadowOf(act).getNextStartedActivity();
		assertEquals(GrowUpCreateAlbumAct.class.getName(), startedClass(edit));
		// The detail call fills in the album's care ids, 1 and 2, which the editor preselects.
		assertEquals(java.util.Arrays.asList(1, 2), ((CareAlbum) edit.getParcelableExtra("sendCareAlbum")).getCareIds());
	}

	@Test
	public void paidTemplateStaysUnboughtUntilTheTestMarksItPaid() {
		GrowUpAlbumFragmentAct act = openAlbums();
		// 相册 2 用的是付费模板，未购买：分享先要付费
		View menu = tapAlbum(act, 1);
		click(menu.findViewById(R.id.imageButtonShare));
		// Album 2 uses a paid template, so share opens a pay prompt; each ok() advances one step
		// of the dialog chain.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ok();
		// PayUtil：确认付费，再发现没有绑定支付账号，去绑定
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ok();
		// The third dialog is identified by its message mentioning binding. Only after it does the
		// flow start MyWalletBindAct.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("绑定"));
		ok();
		Intent bind = shadowOf(act).getNextStartedActivity();
		assertEquals(MyWalletBindAct.class.getName(), startedClass(bind));
		// 绑定页绑好账号后带回 mPayAccount
		server.user(2).addProperty("pay_account", "PAY0002");
		// Builds the bind screen's result by hand, with its request code and the mPayAccount
		// extra, since that screen is never run here.
		shadowOf(act).receiveResult(bind, 1001, new Intent().putExtra("mPayAccount", "PAY0002"));
		waitUntil(() -> shadowOf(act).peekNextStartedActivity() != null);
		Intent pay = shadowOf(act).getNextStartedActivity();
		assertEquals(GrowUpAlbumTemplatePayAct.class.getName(), startedClass(pay));
		// The pay screen loads a server page under /pay/album, and creating it leaves one order in
		// album_orders.
		assertTrue(pay.getStringExtra("url").startsWith(server.url() + "/pay/album"));
		JsonObject order = server.state.getAsJsonArray("album_orders").get(0).getAsJsonObject();
		assertEquals("unpaid", order.get("status").getAsString());

		// 支付页不会自己付款：关掉后仍不能分享
		GrowUpAlbumTemplatePayAct payAct = Robolectric.buildActivity(GrowUpAlbumTemplatePayAct.class, pay).setup().get();
		click(payAct.findViewById(R.id.btn_back));
		assertTrue(payAct.isFinishing());
		// Going back from the pay screen finishes it with RESULT_CANCELED; nothing in this flow
		// marks the order paid.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(payAct).getResultCode());
		// Clears the recorded dialogs so that the wait below only succeeds on a dialog shown by
		// the next tap.
		ShadowAlertDialog.reset();
		click(menu.findViewById(R.id.imageButtonShare));
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// With the order still unpaid, share shows a dialog again and starts nothing.
		assertNull(shadowOf(act).getNextStartedActivity());

		// 测试自己标记为已付款后可以分享
		order.addProperty("status", "paid");
		click(menu.findViewById(R.id.imageButtonShare));
		waitUntil(() -> shadowOf(act).peekNextStartedActivity() != null);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(act).getNextStartedActivity().getAction());
	}

	/** Opens the create-album screen from the album list's create cell; waits for the records. */
	private static GrowUpCreateAlbumAct openCreateAlbum() {
		GrowUpAlbumFragmentAct list = openAlbums();
		// The create cell shows no menu; it starts GrowUpCreateAlbumAct directly.
		assertNull(tapAlbum(list, 2));
		Intent i = shadowOf(list).getNextStartedActivity();
		assertEquals(GrowUpCreateAlbumAct.class.getName(), startedClass(i));
		GrowUpCreateAlbumAct create = Robolectric.buildActivity(GrowUpCreateAlbumAct.class, i).setup().get();
		ExpandableListView months = ((CareExpandableListView) create.findViewById(R.id.expandableListViewGrowUp)).getRefreshableView();
		// Records are grouped by month, 2 groups, and are loaded asynchronously after the screen
		// opens.
		waitUntil(() -> months.getExpandableListAdapter() != null && months.getExpandableListAdapter().getGroupCount() == 2);
		return create;
	}

	/** Taps the record of that month and position, as the user selects it. */
	private static void tapRecord(GrowUpCreateAlbumAct create, int month, int position) {
		ExpandableListView months = ((CareExpandableListView) create.findViewById(R.id.expandableListViewGrowUp)).getRefreshableView();
		ExpandableListAdapter a = months.getExpandableListAdapter();
		// A child row is built with no convertView. Clicking its lincontent runs the same
		// selection listener as a row that is actually on screen.
		click(a.getChildView(month, position, false, null, months).findViewById(R.id.lincontent));
	}

	private static void type(Activity act, int id, String s) {
		((EditText) act.findViewById(id)).setText(s);
	}

	@Test
	public void createAlbumWithAFreeTemplate() throws Exception {
		GrowUpCreateAlbumAct create = openCreateAlbum();
		type(create, R.id.ed_album_name, "二年级");
		type(create, R.id.ed_wish_word, "天天向上");
		tapRecord(create, 0, 0);
		// 封面：从相册选一张，传到服务器
		click(create.findViewById(R.id.iv_album_face));
		// Item 1 of the photo dialog opens the picture picker for result; the list item is clicked
		// without a view.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		idle();
		Intent picker = shadowOf(create).getNextStartedActivityForResult().intent;
		java.io.File f = java.io.File.createTempFile("cover", ".jpg");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
			android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The picker's result returns the cover as a single ImageInFolder parcel, and the editor
		// uploads it right away.
		shadowOf(create).receiveResult(picker, SelectPictureUtil.RESULT_SELECTED,
				new Intent().putExtra("selected_image_list", new cn.allrun.model.ImageInFolder(f.getAbsolutePath())));
		// The waiting view hides once the cover upload has finished.
		waitUntil(() -> !create.findViewById(R.id.waiting_view).isShown());
		// Reset so the assertion below proves that completing with one record shows no
		// confirmation dialog, unlike the flows that call ok().
		ShadowAlertDialog.reset();
		click(create.findViewById(R.id.btn_toComplate));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Intent i = shadowOf(create).getNextStartedActivity();
		assertEquals(GrowUpAlbumTemplateAct.class.getName(), startedClass(i));
		// Month 0, position 0 is care 4, so the template screen receives "4" as careIds.
		assertEquals("4", i.getStringExtra("careIds"));
		GrowUpAlbumTemplateAct template = Robolectric.buildActivity(GrowUpAlbumTemplateAct.class, i).setup().get();
		GridView grid = ((PullToRefreshGridView) template.findViewById(R.id.pullToRefreshTemplateGridView)).getRefreshableView();
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		View free = grid.getAdapter().getView(0, null, grid);
		assertEquals("免费", text(free, R.id.textViewTemplateName));
		// The free template is first and preselected; the paid one shows a buy button instead of a
		// selection.
		assertEquals(View.VISIBLE, free.findViewById(R.id.imageViewSelect).getVisibility());
		assertEquals("购买", text(grid.getAdapter().getView(1, null, grid), R.id.btn_save));
		click(template.findViewById(R.id.btn_save));
		waitUntil(() -> template.isFinishing());
		// Saving creates album 3, the next id after albums 1 and 2.
		JsonObject album = server.find("albums", 3);
		assertEquals("二年级", album.get("name").getAsString());
		assertEquals("天天向上", album.get("wish_word").getAsString());
		assertEquals("4", album.get("care_ids").getAsString());
		assertEquals(1, album.get("template_id").getAsInt());
		// The cover is stored as a JSON array string; the first entry's picurl must be fetchable
		// from the server.
		String cover = com.google.gson.JsonParser.parseString(album.get("cover").getAsString()).getAsJsonArray()
				.get(0).getAsJsonObject().get("picurl").getAsString();
		assertTrue(fetch(cover).length() > 0);
		// 保存后的广播关掉编辑页
		assertTrue(create.isFinishing());
	}

	@Test
	public void albumChecks() {
		// 六月再加 20 条家长记录，共 21 条可选
		for (int n = 0; n < 20; n++) {
			// Copies care 4 under ids 100 to 119, so the June group offers 21 selectable records.
			JsonObject c = server.find("cares", 4).deepCopy();
			c.addProperty("id", 100 + n);
			server.state.getAsJsonArray("cares").add(c);
		}
		GrowUpCreateAlbumAct create = openCreateAlbum();
		click(create.findViewById(R.id.btn_toComplate));
		// Checks run in order: name, then wish word, then at least one record. Each tap here fails
		// on the first missing field.
		assertEquals(create.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
		type(create, R.id.ed_album_name, "二年级");
		click(create.findViewById(R.id.btn_toComplate));
		assertEquals(create.getString(R.string.wishword_empty), ShadowToast.getTextOfLatestToast());
		type(create, R.id.ed_wish_word, "天天向上");
		click(create.findViewById(R.id.btn_toComplate));
		assertEquals(create.getString(R.string.care_empty), ShadowToast.getTextOfLatestToast());
		ExpandableListView months = ((CareExpandableListView) create.findViewById(R.id.expandableListViewGrowUp)).getRefreshableView();
		assertEquals(21, months.getExpandableListAdapter().getChildrenCount(0));
		// Selecting all 21 rows: the 21st is refused with the toast, because a selection holds at
		// most 20.
		for (int n = 0; n < 21; n++) {
			tapRecord(create, 0, n);
		}
		assertEquals("关爱信息最多可以选择20条。", ShadowToast.getTextOfLatestToast());
		click(create.findViewById(R.id.btn_toComplate));
		// With records selected, completing shows a confirmation that has to be accepted first.
		ok();
		Intent i = shadowOf(create).getNextStartedActivity();
		// Only the 20 accepted selections are sent, comma-separated.
		assertEquals(20, i.getStringExtra("careIds").split(",").length);
	}

	private static String fetch(String url) throws java.io.IOException {
		// Reads the whole response body as UTF-8. It proves that uploaded files and album pages
		// are actually served, not just referenced.
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	@Test
	public void previewPlaysTheAlbumPageFromTheServer() throws Exception {
		GrowUpAlbumFragmentAct list = openAlbums();
		click(tapAlbum(list, 0).findViewById(R.id.imageButtonPlay));
		GrowUpAlbumPreviewAct preview = Robolectric.buildActivity(GrowUpAlbumPreviewAct.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("一年级的我", text(preview.getWindow().getDecorView(), R.id.name));
		// The use button is hidden when an already saved album is previewed; it appears only for
		// template previews.
		assertFalse(preview.findViewById(R.id.use).isShown());
		String url = shadowOf((android.webkit.WebView) preview.findViewById(R.id.webViewAlbum)).getLastLoadedUrl();
		assertEquals(server.url() + "/mobile/index.php?s=/Album/index/albumid/1", url);
		String page = fetch(url);
		// The page is rendered from the album's records, so it contains text of the cares that
		// album 1 holds.
		assertTrue(page.contains("李小明上课认真听讲。") && page.contains("在家主动整理书包。"));
	}

	@Test
	public void templatePreviewUsesAFreeTemplateAndAsksToPayForAnUnboughtOne() {
		signInAsParent();
		// Opens the template screen directly with the extras the album editor would pass, without
		// stepping through the editor.
		Intent next = new Intent(RuntimeEnvironment.getApplication(), GrowUpAlbumTemplateAct.class)
				.putExtra("careIds", "3,4").putExtra("name", "二年级").putExtra("wishWord", "天天向上").putExtra("coverJson", "[]");
		GrowUpAlbumTemplateAct template = Robolectric.buildActivity(GrowUpAlbumTemplateAct.class, next).setup().get();
		GridView grid = ((PullToRefreshGridView) template.findViewById(R.id.pullToRefreshTemplateGridView)).getRefreshableView();
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		click(grid.getAdapter().getView(0, null, grid).findViewById(R.id.btn_preview));
		Intent i = shadowOf(template).getNextStartedActivity();
		GrowUpAlbumPreviewAct preview = Robolectric.buildActivity(GrowUpAlbumPreviewAct.class, i).setup().get();
		String url = shadowOf((android.webkit.WebView) preview.findViewById(R.id.webViewAlbum)).getLastLoadedUrl();
		// A template preview URL is built from the unsaved careIds and wish word rather than from
		// an album id.
		assertTrue(url, url.startsWith(server.url() + "/mobile/index.php?s=/Album/index/cares/3,4/wish_word/"));
		click(preview.findViewById(R.id.use));
		// Using a free template finishes the preview with result code 104 for the template screen
		// to act on.
		assertEquals(104, shadowOf(preview).getResultCode());

		// 付费模板：预览页的“使用”先要付费
		click(grid.getAdapter().getView(1, null, grid).findViewById(R.id.btn_preview));
		GrowUpAlbumPreviewAct paid = Robolectric.buildActivity(GrowUpAlbumPreviewAct.class,
				shadowOf(template).getNextStartedActivity()).setup().get();
		click(paid.findViewById(R.id.use));
		// A paid template's use button asks for payment first; the dialog text includes the price
		// "30", and the preview stays open.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("30"));
		assertFalse(paid.isFinishing());

		// 付费模板不能直接保存
		click(template.findViewById(R.id.btn_save));
		drain();
		// Saving after the paid template preview leaves the albums array at 2, so no album was
		// created.
		assertEquals(2, server.state.getAsJsonArray("albums").size());
	}

	@Test
	public void likeAndUnlikeAFeedItem() {
		GrowUpFragmentAct act = openGrowUp();
		GrowUpDynamicListView lv = (GrowUpDynamicListView) act.findViewById(R.id.lv_growup_dynamic);
		waitUntil(() -> lv.getListData().size() == 10);
		TextView like = (TextView) row(lv, 0).findViewById(R.id.tv_wb_action_like);
		// The like label is an ideographic space (U+3000) followed by the count.
		assertEquals("\u30000", like.getText().toString());
		click(like);
		waitUntil(() -> server.find("cares", 12).getAsJsonArray("likes").size() == 1);
		drain();
		// The row is rebuilt after drain, because the adapter redraws it with the new count and
		// selected state.
		like = (TextView) row(lv, 0).findViewById(R.id.tv_wb_action_like);
		assertEquals("\u30001", like.getText().toString());
		assertTrue(like.isSelected());
		click(like);
		// A second tap on a liked item removes the like, taking the server's likes back to 0.
		waitUntil(() -> server.find("cares", 12).getAsJsonArray("likes").size() == 0);
		drain();
		assertFalse(((TextView) row(lv, 0).findViewById(R.id.tv_wb_action_like)).isSelected());
	}

	@Test
	public void campusVideoPageWhenHostedAndThePlayer() {
		// Points the campus activity logo and video URLs at the server before the fragment reads
		// them.
		AppConfig.CARE_CAMPUS_ACTIVITY_LOGO_URL = server.url() + "/uploads/activity/logo/";
		AppConfig.CARE_CAMPUS_ACTIVITY_VIDEO_URL = server.url() + "/uploads/activity/video/";
		signInAsParent();
		// 代码里没有宿主：放进一个空的 FragmentActivity
		android.support.v4.app.FragmentActivity host = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
		cn.evmeza.ui.care.VideoFragment page = new cn.evmeza.ui.care.VideoFragment();
		// android.R.id.content is the host's content frame, so the fragment's views become
		// reachable through host.findViewById.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		idle();
		ListView videos = (ListView) host.findViewById(R.id.listviewCampusActivity);
		waitUntil(() -> videos.getAdapter() != null && videos.getAdapter().getCount() == 1);
		View row = videos.getAdapter().getView(0, null, videos);
		assertEquals("六一运动会", text(row, R.id.tv_video_name));
		click(row.findViewById(R.id.iv_care_share));
		// The share dialog offers 3 targets for a campus video.
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		// 今天班里还没有成长记录：标题换成提示
		waitUntil(() -> host.findViewById(R.id.ll_care_message_marquee).isShown());
		// 班级没有摄像头
		click(host.findViewById(R.id.ll_video_live));
		// The class has no camera devices, so the live button only shows a toast.
		assertEquals("没有摄像头设备", ShadowToast.getTextOfLatestToast());

		// The player is started directly with the extras the list passes: its title and the full
		// video URL.
		Intent play = new Intent(host, cn.evmeza.ui.care.Video.class).putExtra("come_from", "list")
				.putExtra("video_name", "六一运动会").putExtra("video_url", AppConfig.CARE_CAMPUS_ACTIVITY_VIDEO_URL + "sports.mp4");
		cn.evmeza.ui.care.Video player = Robolectric.buildActivity(cn.evmeza.ui.care.Video.class, play).setup().get();
		assertEquals("六一运动会", text(player.getWindow().getDecorView(), R.id.tv_header_center));
		assertEquals(AppConfig.CARE_CAMPUS_ACTIVITY_VIDEO_URL + "sports.mp4",
				shadowOf((android.webkit.WebView) player.findViewById(R.id.wv_video_item)).getLastLoadedUrl());
	}

	@Test
	public void detailLikesAndListsWhoLiked() {
		JsonObject like = new JsonObject();
		like.addProperty("id", 1);
		like.addProperty("uid", 1);
		like.addProperty("ctime", 1718503300);
		// Adds an existing like from uid 1 to care 12 before the screens load, so the detail
		// starts with one liker and the count 1.
		server.find("cares", 12).getAsJsonArray("likes").add(like);
		GrowUpFragmentAct act = openGrowUp();
		GrowUpDynamicListView lv = (GrowUpDynamicListView) act.findViewById(R.id.lv_growup_dynamic);
		waitUntil(() -> lv.getListData().size() == 10);
		click(row(lv, 0));
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(GrowUpDynamicDetailAct.class.getName(), startedClass(i));
		GrowUpDynamicDetailAct detail = Robolectric.buildActivity(GrowUpDynamicDetailAct.class, i).setup().get();
		ListView likers = (ListView) detail.findViewById(R.id.lv_like);
		// Waits for at least one real row beyond the headers and footers, then for the first
		// liker's name to load.
		waitUntil(() -> likers.getAdapter() != null && likers.getAdapter().getCount() > likers.getHeaderViewsCount() + likers.getFooterViewsCount()
				&& "王老师".equals(text(row(likers, 0), R.id.tv_name)));

		click(detail.findViewById(R.id.tv_wb_action_like));
		waitUntil(() -> server.find("cares", 12).getAsJsonArray("likes").size() == 2);
		// 赞的人多了自己；动态列表换上新的赞数
		waitUntil(() -> "李妈妈".equals(text(row(likers, 0), R.id.tv_name)));
		assertEquals("\u30002", text(detail.getWindow().getDecorView(), R.id.tv_wb_action_like));
		// The feed's list data picks up the new count, even though the feed itself was never
		// reopened.
		waitUntil(() -> ((CareDynamicInfo) lv.getListData().get(0)).getLikeCount() == 2);
		assertEquals("\u30002", text(row(lv, 0), R.id.tv_wb_action_like));

		// 评论：写评论页带回评论数，列表跟着变
		click(detail.findViewById(R.id.tv_wb_action_comment));
		Intent write = shadowOf(detail).getNextStartedActivity();
		assertEquals(cn.evmeza.ui.home.CreateWeiboAct.class.getName(), startedClass(write));
		cn.evmeza.ui.home.CreateWeiboAct comment = Robolectric.buildActivity(cn.evmeza.ui.home.CreateWeiboAct.class, write).setup().get();
		type(comment, R.id.edt_weibo_content, "真棒！");
		click(comment.findViewById(R.id.btn_send));
		waitUntil(() -> comment.isFinishing());
		assertEquals("真棒！", server.find("cares", 12).getAsJsonArray("comments").get(0).getAsJsonObject().get("content").getAsString());
		// Robolectric does not pass results between separately built activities, so the comment
		// screen's code and intent are handed to the detail screen by hand.
		shadowOf(detail).receiveResult(write, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
		idle();
		assertEquals("\u30001", text(detail.getWindow().getDecorView(), R.id.tv_wb_action_comment));
		// The comment count returned to the detail screen also reaches the feed's list data.
		waitUntil(() -> ((CareDynamicInfo) lv.getListData().get(0)).getComment() == 1);
	}

	@Test
	public void growthPushOpensTheTreeDirectly() {
		signInAsParent();
		// Seeds an unread count on the server, which must be cleared once the tree is viewed.
		addUnread(2, 101, 8, 2);
		AppLocalCache.setGuideReaded(true);
		org.robolectric.android.controller.ActivityController<MainAct> main = Robolectric.buildActivity(MainAct.class).setup();
		// 成长推送的通知打开主界面，带 show_growup_fragment
		main.newIntent(new Intent(main.get(), MainAct.class).putExtra("show_growup_fragment", "show_growup_fragment"));
		Intent i = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(GrowUpFragmentAct.class.getName(), startedClass(i));
		GrowUpFragmentAct act = Robolectric.buildActivity(GrowUpFragmentAct.class, i).setup().get();
		GrowUpListView lv = (GrowUpListView) act.findViewById(R.id.ListViewData);
		assertTrue(lv.isShown());
		assertTrue(act.findViewById(R.id.tv_grow_up_growing_tree).isSelected());
		assertFalse(act.findViewById(R.id.lv_growup_dynamic).isShown());
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() - 2 == 3);
		// 看过成长树后新成长记录的未读数清零
		waitUntil(() -> server.unread(2, 101, 8) == 0);
	}

	@Test
	public void recordWithAPictureIsUploadedAndShownInTheFeed() throws Exception {
		GrowUpFragmentAct act = openGrowUp();
		click(act.findViewById(R.id.tv_grow_up_growing_tree));
		click(act.findViewById(R.id.buttonSend));
		CreateCareAct create = Robolectric.buildActivity(CreateCareAct.class, shadowOf(act).getNextStartedActivity()).setup().get();
		// 从相册选一张图
		click(create.findViewById(R.id.ll_add_pic));
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		idle();
		Intent picker = shadowOf(create).getNextStartedActivityForResult().intent;
		// Takes the list the picker was handed and appends the new file, so the result carries the
		// previous selection plus one picture.
		java.util.ArrayList<cn.allrun.model.ImageInFolder> picked = picker.getParcelableArrayListExtra("selected_image_list");
		java.io.File f = java.io.File.createTempFile("care", ".jpg");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
			android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		picked.add(new cn.allrun.model.ImageInFolder(f.getAbsolutePath()));
		// Returned as a parcelable list under selected_image_list; the editor shows one picture
		// row for it.
		shadowOf(create).receiveResult(picker, SelectPictureUtil.RESULT_SELECTED, new Intent().putParcelableArrayListExtra("selected_image_list", picked));
		drain();
		assertEquals(1, ((ViewGroup) create.findViewById(R.id.ll_added_pic_container)).getChildCount());
		click(create.findViewById(R.id.btn_send));
		waitUntil(() -> create.isFinishing());
		JsonObject care = server.find("cares", 13);
		// A picture alone is enough to post: the content is sent empty and the image goes into
		// type_data.
		assertEquals("", care.get("content").getAsString());
		JsonObject pic = care.getAsJsonArray("type_data").get(0).getAsJsonObject();
		assertEquals("image", pic.get("type").getAsString());
		// 图片已传到服务器，地址取得回来
		assertTrue(fetch(pic.get("picurl").getAsString()).length() > 0);

		click(act.findViewById(R.id.tv_grow_up_dynamic));
		GrowUpDynamicListView feed = (GrowUpDynamicListView) act.findViewById(R.id.lv_growup_dynamic);
		// The new care 13 appears first in the feed with one attached picture.
		waitUntil(() -> ((CareDynamicInfo) feed.getListData().get(0)).getId() == 13);
		assertEquals(1, ((ViewGroup) row(feed, 0).findViewById(R.id.ll_attach_pic_cotainer)).getChildCount());
	}

	@Test
	public void editAnAlbumAndSaveIt() {
		GrowUpAlbumFragmentAct list = openAlbums();
		click(tapAlbum(list, 0).findViewById(R.id.imageButtonEdit));
		waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
		// The editor is opened with album 1's details, so its name and records are prefilled.
		GrowUpCreateAlbumAct edit = Robolectric.buildActivity(GrowUpCreateAlbumAct.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("一年级的我", text(edit.getWindow().getDecorView(), R.id.ed_album_name));
		ExpandableListView months = ((CareExpandableListView) edit.findViewById(R.id.expandableListViewGrowUp)).getRefreshableView();
		waitUntil(() -> months.getExpandableListAdapter() != null && months.getExpandableListAdapter().getGroupCount() == 2);
		type(edit, R.id.ed_album_name, "一年级的我们");
		// 六月的家长记录也选上
		tapRecord(edit, 0, 0);
		click(edit.findViewById(R.id.btn_toComplate));
		ok();
		Intent i = shadowOf(edit).getNextStartedActivity();
		// Passing albumId 1 makes the template screen update that album instead of creating a new
		// one.
		assertEquals(1, i.getIntExtra("albumId", 0));
		GrowUpAlbumTemplateAct template = Robolectric.buildActivity(GrowUpAlbumTemplateAct.class, i).setup().get();
		GridView grid = ((PullToRefreshGridView) template.findViewById(R.id.pullToRefreshTemplateGridView)).getRefreshableView();
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		click(template.findViewById(R.id.btn_save));
		waitUntil(() -> template.isFinishing());
		JsonObject album = server.find("albums", 1);
		assertEquals("一年级的我们", album.get("name").getAsString());
		// The saved care_ids keep the existing ids first and then the added one, and the album
		// count stays at 2.
		assertEquals("1,2,4", album.get("care_ids").getAsString());
		assertEquals(2, server.state.getAsJsonArray("albums").size());
	}
}
