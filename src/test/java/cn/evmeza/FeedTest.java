/*
 * Drives the homework tab end to end through Robolectric. Screens are built from the Intents the
 * app starts, results are handed back by hand, and each action is checked in the UI and in the
 * SchoolServer's tables. Pickers are mostly replaced by delivering the result they would return.
 * The microphone is replaced by writing the recorder's file, the voice decoder by fixed media
 * info. Seed facts the checks rely on: class 101 lists three posts with newest id 4, and class 102
 * has one post, id 5. So the next new post gets id 6.
 */
package cn.evmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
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
import cn.evmeza.model.Comment;
import cn.evmeza.model.Weibo;
import cn.evmeza.ui.MainAct;
import cn.evmeza.ui.find.RecruitmentDetailAct;
import cn.evmeza.ui.home.ChooseMembersListAct;
import cn.evmeza.ui.home.ClassFragment;
import cn.evmeza.ui.home.HomeFragment;
import cn.evmeza.ui.home.ChooseTopicAct;
import cn.evmeza.ui.home.CreateWeiboAct;
import cn.evmeza.ui.home.SyncListAct;
import cn.evmeza.ui.home.WeiboDetailAct;
import cn.evmeza.util.audio.ZYAudio;
import cn.evmeza.util.ui.ImageAct;
import cn.evmeza.util.ui.image.SelectPictureUtil;
import cn.evmeza.util.ui.video.ShowVideoAct;
import cn.evmeza.ui.listview.BaseListView;

/** The class feed of the homework tab: reading, writing, detail, comments, likes. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppTestSupport {

	/**
	 * Runs what the click posted to the main thread, but does not wait for background threads.
	 */
	private static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in, opens the homework tab and waits for the seed class's three posts. */
	private static MainAct openFeed() {
		return openFeed(3);
	}

	/**
	 * Builds a new MainAct after signing in; the expected count keeps checks from running before
	 * the first page has arrived.
	 */
	private static MainAct openFeed(int posts) {
		MainAct main = openMain();
		click(main.findViewById(R.id.fl_tab_homework));
		BaseListView feed = feed(main);
		waitUntil(() -> feed.getListData() != null && feed.getListData().size() == posts);
		return main;
	}

	private static BaseListView feed(Activity main) {
		// Each MainAct has its own list under this id.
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
		// The write screen passes its current selection to the picker. The test appends real 40×30
		// JPEG files and answers as PickAct would: the old pictures first, with RESULT_SELECTED.
		ArrayList<ImageInFolder> picked = picker.getParcelableArrayListExtra("selected_image_list");
		for (int i = 0; i < count; i++) {
			File f = File.createTempFile("pic", ".jpg");
			try (FileOutputStream out = new FileOutputStream(f)) {
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			picked.add(new ImageInFolder(f.getAbsolutePath()));
		}
		shadowOf(create).receiveResult(picker, SelectPictureUtil.RESULT_SELECTED, new Intent().putParcelableArrayListExtra("selected_image_list", picked));
		// Waits for the work the result starts, such as loading the thumbnails.
		drain();
	}

	private JsonObject newestPost() {
		// The tables are read while holding the server's monitor. The deep copy keeps later
		// changes out of the returned object; an empty table would leave newest null.
		synchronized (server) {
			JsonObject newest = null;
			for (JsonElement e : server.table("weibos")) {
				// The highest id wins, e.g. ids 4, 5, 6 give the post with id 6.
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
		// Id 6 is the first id after the seed's highest, 5.
		waitUntil(() -> newestPost().get("id").getAsInt() == 6);

		JsonObject post = newestPost();
		// The app prefixes the homework category label to the typed text.
		assertEquals("【作业】今天的作业已完成", post.get("content").getAsString());
		assertEquals(101, post.get("org_id").getAsInt());
		assertEquals(3, post.get("cateid").getAsInt());
		String url = post.getAsJsonArray("type_data").get(0).getAsJsonObject().get("picurl").getAsString();
		// The picture is uploaded to the server's storage before the post is stored, so its
		// address can be fetched.
		assertTrue(url.startsWith(server.url() + "/uploads/"));
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
		assertTrue(create.isFinishing());

		BaseListView feed = feed(main);
		// The feed shows one more row, with the new post on top.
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
		// Sending with no text shows a toast and sends nothing.
		click(create.findViewById(R.id.btn_send));
		assertEquals(create.getString(R.string.please_input_content), ShadowToast.getTextOfLatestToast());

		// 1001 characters, one over the limit of 1000: the counter shows -1 in red and sending is
		// refused with the length message.
		text.setText(new String(new char[1001]).replace('\0', '字'));
		TextView left = (TextView) create.findViewById(R.id.tv_text_left_count);
		assertEquals("-1", left.getText().toString());
		assertEquals(Color.RED, left.getCurrentTextColor());
		click(create.findViewById(R.id.btn_send));
		assertEquals(create.getString(R.string.text_count_out_1000), ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());

		// Nine pictures fill the limit. The loop below empties the record of started screens, so
		// the next check sees only what the tenth attempt starts.
		pickPictures(create, 9);
		assertEquals(9, ((ViewGroup) create.findViewById(R.id.ll_added_pic_container)).getChildCount());
		while (shadowOf(create).getNextStartedActivityForResult() != null) {
			// forget the screens started before
		}
		click(create.findViewById(R.id.ll_add_pic));
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The tenth attempt shows the limit message and opens no picker. The newest post is still
		// id 5, so nothing was sent.
		assertEquals(create.getString(R.string.pic_max_count_is_five), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(create).getNextStartedActivityForResult());
		assertEquals(5, newestPost().get("id").getAsInt());

		// leaving with content asks first
		create.onBackPressed();
		assertFalse(create.isFinishing());
		// Confirming with the positive button is what finishes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(create.isFinishing());
	}

	@Test
	public void failedUploadIsShownAndPublishesNothing() throws Exception {
		MainAct main = openFeed();
		CreateWeiboAct create = openCreate(main);
		((EditText) create.findViewById(R.id.edt_weibo_content)).setText("带图片的动态");
		pickPictures(create, 1);
		// Changed after picking, so only the upload at send time goes to a path the server does
		// not serve.
		AppConfig.QINIU_UPLOAD_URL = server.url() + "/no-upload-here";
		click(create.findViewById(R.id.btn_send));
		waitUntil(() -> create.getString(R.string.msg_file_transfer_failure).equals(ShadowToast.getTextOfLatestToast()));
		// No post was created, and the screen stays open.
		assertEquals(5, newestPost().get("id").getAsInt());
		assertFalse(create.isFinishing());
	}

	/** Drags the list down from its top and lets go. */
	private static void pullDown(BaseListView list) {
		long t = android.os.SystemClock.uptimeMillis();
		// One down event at y 100, moves in 50 px steps to 900, then up: an 800 px drag, all
		// events with the same timestamp.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 150; y <= 900; y += 50) {
			list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int weiboId(BaseListView list, int position) {
		// -1 marks a position past the end, so waits can compare ids before the list has grown.
		return list.getListData().size() <= position ? -1 : ((Weibo) list.getListData().get(position)).getWeiboId();
	}

	@Test
	public void feedPagesOlderPostsOnMoreRefreshesOnPullAndShowsTheCacheFirst() {
		// Ten extra posts in class 101 get ids 6 to 15, so the first page of 10 starts with 15.
		for (int i = 1; i <= 10; i++) {
			server.addPost(101, 3, 1, "作业 " + i);
		}
		MainAct main = openMain();
		click(main.findViewById(R.id.fl_tab_homework));
		BaseListView feed = feed(main);
		waitUntil(() -> feed.getListData() != null && feed.getListData().size() == 10);
		assertEquals(15, weiboId(feed, 0));

		// The last adapter position is the footer; the clickable part is the text view's parent.
		View footer = feed.getAdapter().getView(feed.getAdapter().getCount() - 1, null, feed);
		ArrayList<View> found = new ArrayList<>();
		footer.findViewsWithText(found, "查看更多", View.FIND_VIEWS_WITH_TEXT);
		TextView more = (TextView) found.get(0);
		click((View) more.getParent());
		// The second page holds the remaining three seed posts: 13 rows, the last with id 2.
		waitUntil(() -> feed.getListData().size() == 13);
		assertEquals(2, weiboId(feed, 12));
		// The footer text changes while a page loads; waiting for it to return avoids clicking
		// during a load.
		waitUntil(() -> "查看更多".equals(more.getText().toString()));
		click((View) more.getParent());
		// A further request finds nothing; the footer says so and no rows are added.
		waitUntil(() -> "没有更多了".equals(more.getText().toString()));
		assertEquals(13, feed.getListData().size());

		server.addPost(101, 3, 1, "新作业");
		pullDown(feed);
		// Pulling refreshes to the first page only: 10 rows, with new post 16 on top.
		waitUntil(() -> feed.getListData().size() == 10 && weiboId(feed, 0) == 16);

		// the next start shows the cached first page although the server can't be reached
		BaseWeb.API_URL = server.url() + "/unreachable";
		// A fresh MainAct, with the API address unreachable, still lists the 10 cached posts.
		MainAct again = Robolectric.buildActivity(MainAct.class).setup().get();
		click(again.findViewById(R.id.fl_tab_homework));
		BaseListView cached = feed(again);
		waitUntil(() -> cached.getListData() != null && cached.getListData().size() == 10);
		assertEquals(16, weiboId(cached, 0));
	}

	/** Signs the seed teacher in and opens the homework tab of the class 一(1)班. */
	private static MainAct openFeedAsTeacher(int posts) {
		signInAs("13800000001", "teacher123");
		AppLocalCache.setGuideReaded(true);
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		click(main.findViewById(R.id.fl_tab_homework));
		BaseListView feed = feed(main);
		waitUntil(() -> feed.getListData() != null && feed.getListData().size() == posts);
		return main;
	}

	/** Picks a class in the header's popup. */
	private static void switchClass(MainAct main, int position) {
		click(main.findViewById(R.id.tv_header_center));
		// The class list is a PopupWindow; the latest one the app created is used.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView orgs = (ListView) popup.getContentView().findViewById(R.id.lv_org_list);
		orgs.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void teacherSwitchesClassInTheHeaderPopup() {
		MainAct main = openFeedAsTeacher(3);
		BaseListView feed = feed(main);
		switchClass(main, 1);
		// Position 1 is class 102, whose only post is id 5. The choice is also stored as the
		// user's default org.
		waitUntil(() -> feed.getListData().size() == 1 && weiboId(feed, 0) == 5);
		assertEquals("一(2)班", ((TextView) main.findViewById(R.id.tv_header_center)).getText().toString());
		assertEquals(102, App.getCurrentUser().getDefaultOrgId());
	}

	/** The row view of the feed's item at a position, as the list shows it. */
	private static View row(BaseListView feed, int position) {
		// Adapter positions count the header views first, so they are added to the data position.
		return feed.getAdapter().getView(feed.getHeaderViewsCount() + position, null, feed);
	}

	/** Taps a feed row and opens the detail screen it starts. */
	private static WeiboDetailAct openDetail(MainAct main, int position) {
		click(row(feed(main), position));
		// The row starts the detail screen for a result.
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(WeiboDetailAct.class.getName(), startedClass(started));
		WeiboDetailAct detail = Robolectric.buildActivity(WeiboDetailAct.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return detail;
	}

	private static int rows(ListView list) {
		ListAdapter a = list.getAdapter();
		// Counts only data rows; a HeaderViewListAdapter would also count headers and footers.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter().getCount() : a.getCount();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Stores a file on the stand-in's upload storage and returns its address. */
	private String stored(String key) {
		synchronized (server) {
			if (!server.state.has("uploads")) {
				server.state.add("uploads", new JsonObject());
			}
			// The stored content is the key's own bytes in Base64, so fetching the address returns
			// the key, e.g. f1.doc downloads as the text f1.doc.
			server.state.getAsJsonObject("uploads").addProperty(key, java.util.Base64.getEncoder().encodeToString(key.getBytes()));
		}
		return server.url() + "/uploads/" + key;
	}

	/**
	 * Images carry their address under picurl and the other types under url, as the callers below
	 * pass it.
	 */
	private static JsonObject attachment(String type, String urlKey, String url) {
		JsonObject a = new JsonObject();
		a.addProperty("type", type);
		a.addProperty("name", "附件");
		a.addProperty("id", "1");
		a.addProperty(urlKey, url);
		return a;
	}

	@Test
	public void detailShowsThePostItsAttachmentsAndCommentsAndLikesAndFavourites() throws Exception {
		// The new post gets one attachment of each type and one comment; its comment field is set
		// to 1 to match the comments table.
		int id = server.addPost(101, 3, 1, "今天的作业：朗读课文");
		synchronized (server) {
			JsonObject post = server.find("weibos", id);
			com.google.gson.JsonArray data = new com.google.gson.JsonArray();
			data.add(attachment("image", "picurl", stored("p1.jpg")));
			data.add(attachment("sound", "url", stored("a1.amr")));
			data.add(attachment("video", "url", stored("v1.mp4")));
			data.add(attachment("file", "url", stored("f1.doc")));
			post.add("type_data", data);
			JsonObject c = new JsonObject();
			c.addProperty("id", 1);
			c.addProperty("weibo_id", id);
			c.addProperty("uid", 1);
			c.addProperty("content", "请家长签字");
			c.addProperty("timestamp", 1717459300);
			server.table("comments").add(c);
			post.addProperty("comment", 1);
		}
		// Four posts now, the new one on top.
		MainAct main = openFeed(4);
		WeiboDetailAct detail = openDetail(main, 0);
		assertEquals("今天的作业：朗读课文", text(detail, R.id.tv_weibo_content));
		assertEquals("王老师", text(detail, R.id.tv_name));
		ListView comments = (ListView) detail.findViewById(R.id.lv_comment);
		waitUntil(() -> rows(comments) == 1);
		View comment = comments.getAdapter().getView(comments.getHeaderViewsCount(), null, comments);
		assertEquals("请家长签字", ((TextView) comment.findViewById(R.id.tv_weibo_content)).getText().toString());
		// The tab label is the comment string followed by the count, e.g. the string plus 1.
		assertEquals(detail.getString(R.string.comment) + 1, text(detail, R.id.tv_comment_tab));

		// pictures open the viewer, the video its player; the voice clip and the file are listed
		ViewGroup pics = (ViewGroup) detail.findViewById(R.id.hs_attach_pic_module);
		// Only the image attachment becomes a thumbnail, and the viewer's pager has one page.
		assertEquals(1, pics.getChildCount());
		click(pics.getChildAt(0));
		Intent image = shadowOf(detail).getNextStartedActivity();
		assertEquals(ImageAct.class.getName(), startedClass(image));
		ImageAct viewer = Robolectric.buildActivity(ImageAct.class, image).setup().get();
		assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
		ViewGroup videos = (ViewGroup) detail.findViewById(R.id.ll_videoMp4);
		click(videos.getChildAt(0));
		Intent video = shadowOf(detail).getNextStartedActivity();
		// The video attachment's url reaches the player screen unchanged.
		assertEquals(server.url() + "/uploads/v1.mp4", video.getStringExtra("url"));
		assertNotNull(Robolectric.buildActivity(ShowVideoAct.class, video).setup().get().findViewById(R.id.play_video_webview));
		// the voice clip is fetched and played (the device's decoder knows it lasts a second)
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
		View voice = ((ViewGroup) detail.findViewById(R.id.ll_video)).getChildAt(0);
		click(voice);
		// The row's ZYAudio is kept in the view's tag under R.string.about.
		ZYAudio audio = (ZYAudio) voice.getTag(R.string.about);
		File audioCache = new File(cn.evmeza.util.FileUtil.getAppRootCacheDir(), "audio");
		// Playing starts only after the clip has been downloaded into the app's audio cache as
		// exactly one file; a second tap stops it.
		waitUntil(() -> audioCache.listFiles() != null && audioCache.listFiles().length == 1
				&& audio.getStatus() == ZYAudio.AudioStatus.PLAYING);
		click(voice);
		assertEquals(ZYAudio.AudioStatus.IDLE, audio.getStatus());
		ViewGroup files = (ViewGroup) detail.findViewById(R.id.ll_attach_file_module);
		assertEquals("附件", ((TextView) files.getChildAt(0)).getText().toString());
		click(files.getChildAt(0));
		// The file is fetched first and the ACTION_VIEW Intent follows. Peeking lets the wait poll
		// without taking the Intent off the record.
		waitUntil(() -> {
			Intent open = shadowOf(detail).peekNextStartedActivity();
			return open != null && Intent.ACTION_VIEW.equals(open.getAction());
		});
		File got = new File(shadowOf(detail).getNextStartedActivity().getData().getPath());
		// The downloaded file holds what stored put there: the key f1.doc.
		assertEquals("f1.doc", new String(java.nio.file.Files.readAllBytes(got.toPath())));

		// like, then the like tab lists the parent
		click(detail.findViewById(R.id.relative_like));
		// The post's likes array holds one entry per liking user; the button shows the count in
		// brackets.
		waitUntil(() -> server.find("weibos", id).getAsJsonArray("likes").size() == 1);
		assertEquals(detail.getString(R.string.like_with_space) + "(1)", text(detail, R.id.tv_action_like));
		click(detail.findViewById(R.id.tv_like_tab));
		ListView likes = (ListView) detail.findViewById(R.id.lv_like);
		// Waits for the like list to get an adapter and one row after the tab is opened.
		waitUntil(() -> likes.getAdapter() != null && rows(likes) == 1);
		click(detail.findViewById(R.id.relative_like));
		waitUntil(() -> server.find("weibos", id).getAsJsonArray("likes").size() == 0);

		// long press copies the text; "more" favourites the post
		detail.findViewById(R.id.tv_weibo_content).performLongClick();
		// Item 0 of the long-press dialog copies the text.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		ClipboardManager cm = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("今天的作业：朗读课文", cm.getPrimaryClip().getItemAt(0).getText().toString());
		click(detail.findViewById(R.id.btn_more));
		// Item 0 of the more menu favourites the post.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		waitUntil(() -> server.find("weibos", id).has("favorited_by"));
		// favorited_by records the signed-in parent's uid, 2.
		assertEquals(2, server.find("weibos", id).getAsJsonArray("favorited_by").get(0).getAsInt());
	}

	@Test
	public void postDeletedOnTheServerClosesTheDetailWithItsMessage() {
		MainAct main = openFeed();
		// Position 0 is post 4, which is removed on the server after the detail opens.
		WeiboDetailAct detail = openDetail(main, 0);
		synchronized (server) {
			server.table("weibos").remove(server.find("weibos", 4));
		}
		// Opening the comment tab makes a request about the removed post; the error code closes
		// the screen.
		click(detail.findViewById(R.id.tv_comment_tab));
		waitUntil(() -> detail.isFinishing());
		// the app's message for the code 00022
		assertEquals(detail.getString(AppConfig.CodeMsg.codeMsgMap.get("00022")), ShadowToast.getTextOfLatestToast());
		// The result Intent carries the post, flagged as deleted.
		assertTrue(((Weibo) shadowOf(detail).getResultIntent().getParcelableExtra("weibo")).isDel());
	}

	@Test
	public void authorDeletesOwnPostFromTheMoreMenu() {
		// The third argument 2 makes the signed-in parent the author, so the more menu offers
		// delete at item 1.
		int id = server.addPost(101, 3, 2, "我的作业心得");
		MainAct main = openFeed(4);
		WeiboDetailAct detail = openDetail(main, 0);
		click(detail.findViewById(R.id.btn_more));
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> detail.isFinishing());
		assertNull(server.find("weibos", id));
		assertEquals(detail.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		// back on the homework tab the post is gone
		assertEquals(3, feed(main).getListData().size());
		// The feed shows the three seed posts again, newest id 4, although no result was handed to
		// MainAct.
		assertEquals(4, weiboId(feed(main), 0));
	}

	/** Sends from the write screen; it closes and its result goes back at once to the screen that started it. */
	private static void sendAndReturn(CreateWeiboAct from, Activity to, Intent started) {
		send(from);
		returnResult(from, to, started);
	}

	private static void send(CreateWeiboAct from) {
		from.findViewById(R.id.btn_send).performClick();
		// The write screen finishes on the click itself; the sending goes on afterwards, and the
		// tests wait for it on the server.
		assertTrue(from.isFinishing());
	}

	/** Taps a button of the detail screen and opens the write screen it starts. */
	private static CreateWeiboAct startWrite(Activity from, View button, Intent[] started) {
		click(button);
		// Write screens opened from the detail are started for a result, and the Intent is kept in
		// started[0] for returnResult.
		started[0] = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(CreateWeiboAct.class.getName(), startedClass(started[0]));
		return Robolectric.buildActivity(CreateWeiboAct.class, started[0]).setup().get();
	}

	@Test
	public void commentReplyAndForwardFromTheDetailAreStoredAndListed() {
		MainAct main = openFeed();
		WeiboDetailAct detail = openDetail(main, 0);
		ListView comments = (ListView) detail.findViewById(R.id.lv_comment);
		waitUntil(() -> comments.getAdapter() != null);
		Intent[] started = new Intent[1];

		CreateWeiboAct write = startWrite(detail, detail.findViewById(R.id.relative_comment), started);
		((EditText) write.findViewById(R.id.edt_weibo_content)).setText("已背熟");
		send(write);
		waitUntil(() -> server.find("weibos", 4).get("comment").getAsInt() == 1);
		// Waits until the newest row carries a positive comment id from the server.
		waitUntil(() -> rows(comments) == 1 && ((Comment) comments.getAdapter().getItem(comments.getHeaderViewsCount())).getCommentId() > 0);
		// the write screen's result comes back after the list was reloaded with the stored comment
		returnResult(write, detail, started[0]);
		assertEquals(1, rows(comments));
		assertEquals(detail.getString(R.string.comment) + 1, text(detail, R.id.tv_comment_tab));

		// reply: tap the comment
		write = startWrite(detail, comments.getAdapter().getView(comments.getHeaderViewsCount(), null, comments), started);
		EditText reply = (EditText) write.findViewById(R.id.edt_weibo_content);
		assertEquals("回复@李妈妈:  ", reply.getText().toString());
		// The prefilled reply prefix alone counts as no content, so sending it shows the
		// empty-text toast.
		click(write.findViewById(R.id.btn_send));
		assertEquals(write.getString(R.string.please_input_content), ShadowToast.getTextOfLatestToast());
		reply.append("谢谢老师");
		sendAndReturn(write, detail, started[0]);
		waitUntil(() -> server.find("weibos", 4).get("comment").getAsInt() == 2);
		waitUntil(() -> rows(comments) == 2 && ((Comment) comments.getAdapter().getItem(comments.getHeaderViewsCount())).getCommentId() > 0);
		// Newest first: the reply is the first data row and the earlier comment sits one below;
		// the reply's reply_comment_id points to that comment.
		int firstComment = ((Comment) comments.getAdapter().getItem(comments.getHeaderViewsCount() + 1)).getCommentId();
		assertEquals(firstComment, server.find("comments", 2).get("reply_comment_id").getAsInt());

		// forward, also commenting
		write = startWrite(detail, detail.findViewById(R.id.tv_action_transpond), started);
		((EditText) write.findViewById(R.id.edt_weibo_content)).setText("转给大家");
		// Turns on commenting along with the forward, which adds comment 3 to post 4.
		click(write.findViewById(R.id.tv_mark_prompt_info));
		sendAndReturn(write, detail, started[0]);
		// A forward answers with result code 30.
		assertEquals(30, shadowOf(write).getResultCode());
		waitUntil(() -> newestPost().has("transpond_id"));
		assertEquals(4, newestPost().get("transpond_id").getAsInt());
		assertEquals("转给大家", newestPost().get("content").getAsString());
		waitUntil(() -> server.find("weibos", 4).get("comment").getAsInt() == 3 && rows(comments) == 3
				&& ((Comment) comments.getAdapter().getItem(comments.getHeaderViewsCount())).getCommentId() == 3);

		// long press deletes one's own comment
		comments.getAdapter().getView(comments.getHeaderViewsCount(), null, comments).performLongClick();
		// Confirming the long-press dialog deletes the newest comment, the user's own, and the
		// count drops from 3 to 2.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> server.find("weibos", 4).get("comment").getAsInt() == 2 && rows(comments) == 2);
	}

	@Test
	public void likeAndUnlikeFromTheFeedRow() {
		MainAct main = openFeed();
		BaseListView feed = feed(main);
		// The like control of the first row, rebuilt from the current data each time row is
		// called.
		TextView like = (TextView) row(feed, 0).findViewById(R.id.tv_wb_action_like);
		click(like);
		waitUntil(() -> server.find("weibos", 4).getAsJsonArray("likes").size() == 1);
		assertTrue(((Weibo) feed.getListData().get(0)).hasLike());
		assertEquals(1, ((Weibo) feed.getListData().get(0)).getLikes());
		like = (TextView) row(feed, 0).findViewById(R.id.tv_wb_action_like);
		// A freshly built row shows the liked state as selected.
		assertTrue(like.isSelected());
		click(like);
		waitUntil(() -> server.find("weibos", 4).getAsJsonArray("likes").size() == 0);
		assertFalse(((Weibo) feed.getListData().get(0)).hasLike());

		// a post that is gone: the app's message for the code 00022, and the like is taken back
		synchronized (server) {
			server.table("weibos").remove(server.find("weibos", 4));
		}
		// Liking a post removed on the server shows the 00022 message and leaves the post unliked
		// in the list.
		click((TextView) row(feed, 0).findViewById(R.id.tv_wb_action_like));
		String gone = main.getString(AppConfig.CodeMsg.codeMsgMap.get("00022"));
		waitUntil(() -> gone.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(((Weibo) feed.getListData().get(0)).hasLike());
	}

	/** Starts a screen from a button of the write screen, lets it answer, and hands its result back. */
	private static <T extends Activity> T pickFrom(CreateWeiboAct create, int buttonId, Class<T> picker, Intent[] started) {
		click(create.findViewById(buttonId));
		// Each picker the write screen starts is built from its own Intent, which is kept for
		// handing its result back.
		started[0] = shadowOf(create).getNextStartedActivityForResult().intent;
		assertEquals(picker.getName(), startedClass(started[0]));
		return Robolectric.buildActivity(picker, started[0]).setup().get();
	}

	private static void answer(Activity picker, CreateWeiboAct create, Intent started) {
		// btn_ok makes the picker answer and close; its code and data go to the write screen with
		// the original Intent.
		click(picker.findViewById(R.id.btn_ok));
		assertTrue(picker.isFinishing());
		shadowOf(create).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void teacherPostsWithAMentionATopicAVoiceClipAndASyncToTheOtherClass() throws Exception {
		// A class 101 post containing a topic gives the topic screen exactly one entry and the
		// feed four posts.
		server.addPost(101, 3, 1, "#春游# 下周三出发");
		// no class switch first: the @ screen fetches the class's contacts itself
		MainAct main = openFeedAsTeacher(4);
		CreateWeiboAct create = openCreate(main);
		EditText text = (EditText) create.findViewById(R.id.edt_weibo_content);
		text.setText("请准备好春游用品 ");
		// The cursor is put at the end, and the mention is added after the typed text.
		text.setSelection(text.length());
		Intent[] started = new Intent[1];

		ChooseMembersListAct members = pickFrom(create, R.id.ll_add_mention, ChooseMembersListAct.class, started);
		ListView lv = (ListView) members.findViewById(R.id.lv_member_list);
		waitUntil(() -> lv.getAdapter().getCount() > 0);
		int parent = -1;
		// Finds the member row by its shown name; if none matches, parent stays -1.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			if ("李妈妈".equals(((TextView) v.findViewById(R.id.tv_name)).getText().toString())) {
				parent = i;
			}
		}
		lv.performItemClick(null, parent, parent);
		answer(members, create, started[0]);

		ChooseTopicAct topics = pickFrom(create, R.id.ll_add_topic, ChooseTopicAct.class, started);
		ListView lt = (ListView) topics.findViewById(R.id.lv_topics);
		waitUntil(() -> lt.getAdapter().getCount() == 1);
		lt.performItemClick(null, 0, 0);
		// The topic screen has no ok step: tapping a topic sets its result, which is handed
		// straight back.
		shadowOf(create).receiveResult(started[0], shadowOf(topics).getResultCode(), shadowOf(topics).getResultIntent());

		SyncListAct sync = pickFrom(create, R.id.ll_sync_to, SyncListAct.class, started);
		ListView ls = (ListView) sync.findViewById(R.id.lv_sync_select);
		assertEquals(1, ls.getAdapter().getCount());
		ls.performItemClick(ls.getAdapter().getView(0, null, ls), 0, 0);
		answer(sync, create, started[0]);
		// The sync screen lists one other class; choosing it shows a sync count of 1.
		assertEquals("1", text(create, R.id.tv_sync_count));

		// hold the record button; the microphone writes the clip
		View record = create.findViewById(R.id.btn_record);
		long t = android.os.SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 2000, 0));
		// Holds the button for 600 ms on the paused clock before the clip gets its content.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		// the microphone's part: the recorder's output file gets the sound
		java.lang.reflect.Field f = CreateWeiboAct.class.getDeclaredField("recorder");
		f.setAccessible(true);
		Object recorder = f.get(create);
		// Reaches the private recorder and its audioFile by reflection; the bytes written are what
		// the server later serves for the clip.
		f = recorder.getClass().getDeclaredField("audioFile");
		f.setAccessible(true);
		java.nio.file.Files.write(((File) f.get(recorder)).toPath(), "#!AMR\n".getBytes());
		record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 2000, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// Releasing the button adds one clip to the write screen.
		assertEquals(1, ((ViewGroup) create.findViewById(R.id.ll_added_video_container)).getChildCount());

		click(create.findViewById(R.id.btn_send));
		// One send makes two posts: id 7 in the synced class 102, then id 8 in class 101.
		waitUntil(() -> newestPost().get("id").getAsInt() == 8);
		String content = "【作业】请准备好春游用品 @李妈妈 #春游#";
		JsonObject in102 = server.find("weibos", 7), in101 = server.find("weibos", 8);
		assertEquals(102, in102.get("org_id").getAsInt());
		assertEquals(101, in101.get("org_id").getAsInt());
		// The stored text is the typed text with the homework prefix, followed by the mention and
		// the chosen topic.
		assertEquals(content, in101.get("content").getAsString());
		JsonObject clip = in101.getAsJsonArray("type_data").get(0).getAsJsonObject();
		assertEquals("sound", clip.get("type").getAsString());
		// The uploaded clip's address returns the same bytes the test wrote.
		try (InputStream in = new URL(clip.get("url").getAsString()).openStream()) {
			assertEquals("#!AMR\n", new String(in.readAllBytes()));
		}
	}

	@Test
	public void oldHomeAndClassFragmentsOpenWhenHosted() {
		MainAct main = openFeed();
		HomeFragment home = new HomeFragment();
		// The older fragments are added over MainAct's content, to check they still build with the
		// signed-in class.
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		View homeView = home.getView();
		assertEquals("一(1)班", ((TextView) homeView.findViewById(R.id.tv_header_center)).getText().toString());
		// Waits for the homework entry to become visible before reading its label.
		waitUntil(() -> homeView.findViewById(R.id.ll_homework).getVisibility() == View.VISIBLE);
		assertEquals("作业", ((TextView) homeView.findViewById(R.id.ll_homework).findViewById(R.id.tv_tab_name)).getText().toString());

		ClassFragment classes = new ClassFragment();
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, classes).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("一(1)班", ((TextView) classes.getView().findViewById(R.id.tv_header_center)).getText().toString());
		assertTrue(classes.getView().findViewById(R.id.btn_notice).isShown());
	}

	@Test
	public void sharedSourceOfAPostOpensItsScreen() {
		int id = server.addPost(101, 3, 1, "招聘信息，欢迎转告");
		synchronized (server) {
			JsonObject share = new JsonObject(), value = new JsonObject();
			// The share item's value names the shared source: relevancy 7 arrives as the id extra,
			// and with reltype 9 the button opens RecruitmentDetailAct.
			value.addProperty("relevancy", 7);
			value.addProperty("reltype", 9);
			share.addProperty("type", "share");
			share.add("value", value);
			com.google.gson.JsonArray data = new com.google.gson.JsonArray();
			data.add(share);
			server.find("weibos", id).add("type_data", data);
		}
		MainAct main = openFeed(4);
		WeiboDetailAct detail = openDetail(main, 0);
		click(detail.findViewById(R.id.btn_show_detail));
		Intent opened = shadowOf(detail).getNextStartedActivity();
		assertEquals(RecruitmentDetailAct.class.getName(), startedClass(opened));
		assertEquals(7, opened.getIntExtra("id", 0));
	}
}
