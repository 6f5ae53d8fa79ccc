/*
 * Drives the reading feature end to end under Robolectric, against the in-process fake server held
 * in `server`. Each test either signs in and reaches the read screen through the find tab
 * (openRead), or signs in and builds one activity directly. It then acts on views and checks both
 * the rendered rows and the server's tables. click and the dialog helpers idle the main looper
 * after every action, so posted UI work has run before the next assertion. waitUntil polls for
 * results that arrive asynchronously. Every read or change of server state is wrapped in
 * synchronized(server).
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
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.allrun.model.ImageInFolder;
import cn.evmeza.model.BookInfo;
import cn.evmeza.model.FindAppService;
import cn.evmeza.model.ReadDynamic;
import cn.evmeza.service.BackgroundJobService;
import cn.evmeza.stub.ReadEndpoints;
import cn.evmeza.ui.MainAct;
import cn.evmeza.ui.home.CreateWeiboAct;
import cn.evmeza.ui.listview.BaseListView;
import cn.evmeza.ui.read.ReadAddBookAct;
import cn.evmeza.ui.read.ReadBookDetailAct;
import cn.evmeza.ui.read.ReadBookReviewAct;
import cn.evmeza.ui.read.ReadClassBookBarAct;
import cn.evmeza.ui.read.ReadDynamicDetailAct;
import cn.evmeza.ui.read.ReadFragmentAct;
import cn.evmeza.util.ui.image.SelectPictureUtil;

/** 阅读：从发现页的“阅读”应用进入的动态、书架、阅读银行和书吧 */
@RunWith(RobolectricTestRunner.class)
public class ReadTest extends AppTestSupport {

	/**
	 * performClick only runs the listener; idling the main looper then runs whatever it posted
	 * (dialogs, activity starts, adapter updates), so callers can assert right after this returns.
	 */
	private static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 登录，在发现页点“阅读”，打开它启动的界面 */
	private static ReadFragmentAct openRead() {
		// openMain signs in and returns the main screen; switching to the find tab is what loads
		// the service grid.
		MainAct main = openMain();
		click(main.findViewById(R.id.fl_tab_find));
		GridView apps = (GridView) main.findViewById(R.id.gv_alleast_service);
		// The loop below would see an empty or partial grid if it ran before the adapter held all
		// six services the test expects.
		waitUntil(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == 6);
		// The read entry is found by the FindAppService tag's content rather than by position, and
		// each item view is built through the adapter so its tag exists whether or not it is laid
		// out.
		for (int i = 0; i < apps.getAdapter().getCount(); i++) {
			View item = apps.getAdapter().getView(i, null, apps);
			if ("read".equals(((FindAppService) item.getTag()).getAppContent())) {
				apps.performItemClick(item, i, i);
			}
		}
		// Robolectric records started activities instead of launching them, so the intent is taken
		// and ReadFragmentAct is built by hand with setup() (create, start, resume).
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ReadFragmentAct.class.getName(), startedClass(next));
		return Robolectric.buildActivity(ReadFragmentAct.class, next).setup().get();
	}

	private static View row(ListView list, int position) {
		// position is a data index; adapter positions count header views first, so a list with one
		// header needs getView(position + 1). A fresh view from getView reflects the current
		// model, not stale on-screen rows.
		return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** 数字前面的说明文字 */
	private static String caption(Activity act, int id) {
		// Relies on the layout placing the caption TextView immediately before the number in the
		// same parent; a number that is the first child would give index -1 and fail.
		View number = act.findViewById(id);
		ViewGroup row = (ViewGroup) number.getParent();
		return ((TextView) row.getChildAt(row.indexOfChild(number) - 1)).getText().toString();
	}

	private JsonObject shelfRow(int id) {
		synchronized (server) {
			// Copied under the lock so the caller can read the row after the lock is released
			// without seeing later server writes.
			return server.find("read_shelf", id).deepCopy();
		}
	}

	@Test
	public void feedShowsTheClassReviewsNewestFirstAndLoadsOlderOnes() {
		// Eleven new reviews by user 11 plus the one the feed already shows make 12. The
		// assertions expect a page size of 10, newest first, so 书11 tops the first page.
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

		// Loading the next page appends the remaining 2 (10 + 2 = 12); row 11 is the oldest, the
		// pre-existing 草房子 review with one like and one comment.
		feed.refreshFooter();
		waitUntil(() -> feed.getListData().size() == 12);
		View last = row(feed, 11);
		assertEquals("《草房子》", text(last, R.id.tv_book_name));
		// Like and comment counts are rendered with a leading U+3000 ideographic space before the
		// number.
		assertEquals("\u30001", text(last, R.id.tv_wb_action_like));
		assertEquals("\u30001", text(last, R.id.tv_wb_action_comment));

		// refreshNew replaces the list with a fresh first page rather than prepending, so the
		// newest review moves to the top and the size stays 10 instead of growing to 13.
		ReadEndpoints.addShelfBook(server, 11, "新书", 20000, "刚读完");
		feed.refreshNew();
		waitUntil(() -> "刚读完".equals(((ReadDynamic) feed.getListData().get(0)).getReviews()));
		assertEquals(10, feed.getListData().size());
	}

	@Test
	public void likingAReviewCountsAtOnceAndOnTheServerAndUnlikingTakesItBack() {
		ReadFragmentAct read = openRead();
		BaseListView feed = (BaseListView) read.findViewById(R.id.listViewReadDynamic);
		waitUntil(() -> feed.getListData().size() == 1);
		TextView like = (TextView) row(feed, 0).findViewById(R.id.tv_wb_action_like);
		assertFalse(like.isSelected());
		// The like is counted locally at once (1 becomes 2 and the view is selected) before the
		// server has answered; the server's likes array only reaches 2 later, hence the wait.
		click(like);
		TextView liked = (TextView) row(feed, 0).findViewById(R.id.tv_wb_action_like);
		assertEquals("\u30002", liked.getText().toString());
		assertTrue(liked.isSelected());
		waitUntil(() -> shelfRow(1).getAsJsonArray("likes").size() == 2);

		// A second click on the selected like toggles it off, both in the row model and,
		// asynchronously, on the server.
		click(liked);
		TextView unliked = (TextView) row(feed, 0).findViewById(R.id.tv_wb_action_like);
		assertEquals("\u30001", unliked.getText().toString());
		assertFalse(unliked.isSelected());
		waitUntil(() -> shelfRow(1).getAsJsonArray("likes").size() == 1);
	}

	/** 打开“我的书架”，等到书架上有 count 本书 */
	private static BaseListView openShelf(ReadFragmentAct read, int count) {
		// Switching to the personal tab shows the shelf list, which then loads its books from the
		// server.
		click(read.findViewById(R.id.textViewPersonal));
		BaseListView shelf = (BaseListView) read.findViewById(R.id.listViewReadPersonal);
		assertTrue(shelf.isShown());
		waitUntil(() -> shelf.getListData().size() == count);
		return shelf;
	}

	@Test
	public void bookshelfShowsTheBooksAndCountsAndOpensTheReviewOnlyForAnUnreadBook() {
		ReadFragmentAct read = openRead();
		BaseListView shelf = openShelf(read, 2);
		// The header shows book count 2 and reading points 12; caption checks that each number
		// sits after its own label.
		assertEquals("2", ((TextView) read.findViewById(R.id.textViewBookCount)).getText().toString());
		assertEquals(read.getString(R.string.read_book_count_150416), caption(read, R.id.textViewBookCount));
		assertEquals("12", ((TextView) read.findViewById(R.id.textViewReadIntegral)).getText().toString());
		assertEquals(read.getString(R.string.read_book_integral_150416), caption(read, R.id.textViewReadIntegral));
		View unread = row(shelf, 0);
		assertEquals("《小王子》", text(unread, R.id.textViewBookName));
		assertEquals("30000", text(unread, R.id.textViewBookText));
		// The note's background marks whether a book already has a review: read_no for none, read
		// once a review exists.
		assertEquals(R.drawable.read_no, shadowOf(unread.findViewById(R.id.textViewBookNote).getBackground()).getCreatedFromResId());
		View done = row(shelf, 1);
		assertEquals("《草房子》", text(done, R.id.textViewBookName));
		assertEquals(R.drawable.read, shadowOf(done.findViewById(R.id.textViewBookNote).getBackground()).getCreatedFromResId());

		// A reviewed book only raises a toast and starts nothing; an unreviewed one opens the
		// review screen.
		click(done);
		assertEquals("这本书已经添加过书评了", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(read).getNextStartedActivity());
		click(unread);
		Intent review = shadowOf(read).getNextStartedActivity();
		assertEquals(ReadBookReviewAct.class.getName(), startedClass(review));
		// book_id carries 2, the same id later used to look up the read_shelf row that this review
		// writes.
		assertEquals(2, review.getIntExtra("book_id", 0));
		assertEquals("小王子", review.getStringExtra("book_name"));
	}

	@Test
	public void editingABookRenamesItOnTheServerAndTheShelfAndDeletingRemovesIt() {
		ReadFragmentAct read = openRead();
		BaseListView shelf = openShelf(read, 2);
		// The long-click menu has edit at item 0 and delete at item 1.
		row(shelf, 0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent edit = shadowOf(read).getNextStartedActivity();
		assertEquals(ReadAddBookAct.class.getName(), startedClass(edit));
		ReadAddBookAct act = Robolectric.buildActivity(ReadAddBookAct.class, edit).setup().get();
		EditText name = (EditText) act.findViewById(R.id.edt_read_add_book_name);
		EditText words = (EditText) act.findViewById(R.id.edt_read_add_book_word_num);
		assertEquals("小王子", name.getText().toString());
		assertEquals("30000", words.getText().toString());
		name.setText("小王子（注音版）");
		words.setText("35000");
		// Submitting the edit updates the catalog row read_books 5 and closes the activity. The
		// open shelf is updated in place by broadcast and then reloaded.
		click(act.findViewById(R.id.btn_read_add_book_add));
		waitUntil(() -> act.isFinishing());
		// 广播一到，书架就地显示新书名和新字数（随后再从服务器重新加载）
		assertEquals("35000", text(row(shelf, 0), R.id.textViewBookText));
		assertEquals("《小王子（注音版）》", text(row(shelf, 0), R.id.textViewBookName));
		synchronized (server) {
			JsonObject book = server.find("read_books", 5);
			assertEquals("小王子（注音版）", book.get("bookname").getAsString());
			assertEquals(35000, book.get("word_number").getAsInt());
		}
		// Waits for the reload triggered by the edit to settle, so it cannot replace the list
		// after the delete below.
		waitUntil(() -> !shelf.isRefreshOrLoading());

		// Row 1 is the reviewed 草房子. Deleting it leaves one book, drops the points from 12 to 0,
		// and removes read_shelf 1 on the server.
		row(shelf, 1).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitUntil(() -> shelf.getListData().size() == 1);
		assertEquals("《小王子（注音版）》", text(row(shelf, 0), R.id.textViewBookName));
		assertEquals("1", ((TextView) read.findViewById(R.id.textViewBookCount)).getText().toString());
		assertEquals("0", ((TextView) read.findViewById(R.id.textViewReadIntegral)).getText().toString());
		synchronized (server) {
			assertEquals(null, server.find("read_shelf", 1));
		}
	}

	/** 在选图的对话框里选“拍照”，又取消了相机 */
	private static void cancelCamera(Activity act) {
		// Item 0 of the picture chooser is the camera. The camera result comes back
		// RESULT_CANCELED with null data, which the activity must accept without keeping a
		// picture.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		Intent camera = shadowOf(act).getNextStartedActivityForResult().intent;
		shadowOf(act).receiveResult(camera, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 等界面拿到七牛上传凭证（开始时的 tokens 张），再让服务器不认任何凭证：之后的上传都失败 */
	private void refuseUploads(int tokens) {
		// The activity fetches an upload token after it is created. Clearing before that fetch
		// lands would let the new token survive, so this waits for one more token than the count
		// taken before the activity existed.
		waitUntil(() -> {
			synchronized (server) {
				return server.table("upload_tokens").size() > tokens;
			}
		});
		synchronized (server) {
			JsonArray issued = server.table("upload_tokens");
			// Empties the array the server holds in place, so every token already handed to the
			// app is unknown to the server and each later upload is refused.
			while (issued.size() > 0) {
				issued.remove(0);
			}
		}
	}

	private int uploadTokens() {
		synchronized (server) {
			return server.table("upload_tokens").size();
		}
	}

	@Test
	public void addingABookPutsItOnTheShelf() throws Exception {
		ReadFragmentAct read = openRead();
		BaseListView shelf = openShelf(read, 2);
		// The create button on the read screen opens ReadAddBookAct for a new book.
		click(read.findViewById(R.id.btn_create));
		Intent add = shadowOf(read).getNextStartedActivity();
		assertEquals(ReadAddBookAct.class.getName(), startedClass(add));
		// Counted before the activity is built, because building it is what requests a new token.
		int tokens = uploadTokens();
		ReadAddBookAct act = Robolectric.buildActivity(ReadAddBookAct.class, add).setup().get();
		((EditText) act.findViewById(R.id.edt_read_add_book_name)).setText("昆虫记");
		((EditText) act.findViewById(R.id.edt_read_add_book_word_num)).setText("150000");
		// 选了封面，上传失败：提示，等待视图收起，界面还能用，书没有添加
		refuseUploads(tokens);
		pickCover(act);
		click(act.findViewById(R.id.btn_read_add_book_add));
		// A failed cover upload shows the upload-failed toast, hides the waiting view and leaves
		// the activity open with no book added.
		waitUntil(() -> "文件上传失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(act.findViewById(R.id.waiting_view).isShown());
		assertFalse(act.isFinishing());
		// 改选拍照又取消了相机：不带封面添加
		act.frontCover(null);
		// Choosing the camera and cancelling clears the previously chosen cover, so this submit
		// sends the book with no cover.
		cancelCamera(act);
		click(act.findViewById(R.id.btn_read_add_book_add));
		waitUntil(() -> act.isFinishing());
		assertEquals("图书添加成功!", ShadowToast.getTextOfLatestToast());
		// The open shelf reloads with the new book on top and the count goes from 2 to 3.
		waitUntil(() -> shelf.getListData().size() == 3);
		assertEquals("《昆虫记》", text(row(shelf, 0), R.id.textViewBookName));
		assertEquals("3", ((TextView) read.findViewById(R.id.textViewBookCount)).getText().toString());
		synchronized (server) {
			// cover is stored as JSON array text; with no picture it is the empty array text.
			assertEquals("[]", server.find("read_books", 6).get("cover").getAsString());
		}
	}

	@Test
	public void addBookRefusesAnEmptyNameOrCountAndATooLargeCount() {
		// Signs in without going through the read screen; an activity built with no intent is in
		// new-book mode.
		signInAsParent();
		ReadAddBookAct act = Robolectric.buildActivity(ReadAddBookAct.class).setup().get();
		EditText name = (EditText) act.findViewById(R.id.edt_read_add_book_name);
		EditText words = (EditText) act.findViewById(R.id.edt_read_add_book_word_num);
		View add = act.findViewById(R.id.btn_read_add_book_add);
		// With both fields wrong, the name check wins, so the name is tested first and then the
		// count.
		words.setText("1000");
		click(add);
		assertEquals("请输入书名!", ShadowToast.getTextOfLatestToast());
		name.setText("昆虫记");
		words.setText("");
		click(add);
		assertEquals("请输入字数!", ShadowToast.getTextOfLatestToast());
		// One above the 2100000000 limit named in the message.
		words.setText("2100000001");
		click(add);
		assertEquals("输入数字大于限制字数(2100000000)!", ShadowToast.getTextOfLatestToast());
		// drain lets any pending work finish, so a request wrongly sent after a refusal would show
		// up as a sixth read_books row.
		drain();
		assertFalse(act.isFinishing());
		synchronized (server) {
			assertEquals(5, server.table("read_books").size());
		}
	}

	@Test
	public void readingBankShowsTheRankingTotalsAndRecords() {
		// Adds a 150000-word book with a review for user 11, so the bank lists two records, newest
		// first.
		ReadEndpoints.addShelfBook(server, 11, "昆虫记", 150000, "法布尔观察得真仔细");
		ReadFragmentAct read = openRead();
		click(read.findViewById(R.id.textViewBank));
		BaseListView bank = (BaseListView) read.findViewById(R.id.listViewReadBank);
		assertTrue(bank.isShown());
		waitUntil(() -> bank.getListData().size() == 2);
		// Ranking 1, 2 books, 270000 words and 27 gold. The numbers fit one gold per 10000 words:
		// 150000 gives 15 and 270000 gives 27.
		assertEquals("1", ((TextView) read.findViewById(R.id.textViewReadRanking)).getText().toString());
		assertEquals(read.getString(R.string.read_ranking), caption(read, R.id.textViewReadRanking));
		assertEquals("2", ((TextView) read.findViewById(R.id.textViewReadBookCount)).getText().toString());
		assertEquals(read.getString(R.string.read_book_count), caption(read, R.id.textViewReadBookCount));
		assertEquals("270000", ((TextView) read.findViewById(R.id.textViewReadTextCount)).getText().toString());
		assertEquals(read.getString(R.string.read_text_count), caption(read, R.id.textViewReadTextCount));
		assertEquals("27", ((TextView) read.findViewById(R.id.textViewReadGold)).getText().toString());
		assertEquals(read.getString(R.string.read_gold), caption(read, R.id.textViewReadGold));
		View newest = row(bank, 0);
		assertEquals("《昆虫记》", text(newest, R.id.textViewBookName));
		assertEquals("法布尔观察得真仔细", text(newest, R.id.textViewBookContent));
		assertEquals("15", text(newest, R.id.textViewBookGoldCount));
		assertEquals("150000", text(newest, R.id.textViewBookTextCount));
		assertEquals("《草房子》", text(row(bank, 1), R.id.textViewBookName));
	}

	@Test
	public void deletingAReadingRecordMarksTheBookUnreadOnTheShelf() {
		ReadFragmentAct read = openRead();
		BaseListView shelf = openShelf(read, 2);
		// The shelf list loaded above stays in memory while the bank tab is shown.
		click(read.findViewById(R.id.textViewBank));
		BaseListView bank = (BaseListView) read.findViewById(R.id.listViewReadBank);
		waitUntil(() -> bank.getListData().size() == 1);
		click(row(bank, 0).findViewById(R.id.iv_delete));
		// Item 1 of the delete dialog confirms removing the reading record.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitUntil(() -> bank.getListData().isEmpty());
		// Deleting the record resets read_finish to 0 on the server and in the in-memory shelf
		// BookInfo, without a shelf reload. Switching back then redraws the row with read_no.
		assertEquals(0, shelfRow(1).get("read_finish").getAsInt());
		assertEquals(0, ((BookInfo) shelf.getListData().get(1)).getRead_finish());
		click(read.findViewById(R.id.textViewPersonal));
		assertEquals(R.drawable.read_no, shadowOf(row(shelf, 1).findViewById(R.id.textViewBookNote).getBackground()).getCreatedFromResId());
	}

	/** 书吧里当前显示的书名 */
	private static String bookNames(GridView grid) {
		StringBuilder names = new StringBuilder();
		// The adapter is checked on every pass, so this returns an empty string before the grid
		// has data; names are space-joined and the trailing space trimmed.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			names.append(text(grid.getAdapter().getView(i, null, grid), R.id.textViewBookCountName)).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void classBookBarListsBooksByCategoryAndADetailAddsOneToTheShelf() {
		ReadFragmentAct read = openRead();
		BaseListView shelf = openShelf(read, 2);
		// Book categories in App.bookCa are filled after the read screen opens, and the bar is
		// built only once all three are present.
		waitUntil(() -> App.bookCa.size() == 3);
		// 代码里没有界面打开书吧：直接打开它（它不读 extra）
		ReadClassBookBarAct bar = Robolectric.buildActivity(ReadClassBookBarAct.class).setup().get();
		// The pull-to-refresh wrapper holds a real GridView; items and clicks go through that
		// inner view.
		GridView grid = ((PullToRefreshGridView) bar.findViewById(R.id.pullToRefreshGridViewBooks)).getRefreshableView();
		waitUntil(() -> "西游记 草房子".equals(bookNames(grid)));
		TextView category = (TextView) bar.findViewById(R.id.tv_book_category);
		assertEquals("文学", category.getText().toString());
		// Row 1 is 草房子, showing its borrow count in the bracketed format.
		assertEquals("( 1人次 )", text(grid.getAdapter().getView(1, null, grid), R.id.textViewBookBorrowCount));

		// Tapping the category opens a popup window, whose list comes from the application shadow.
		// Picking entry 1 switches to 科普 and reloads the grid with that category's books.
		click(category);
		ListView categories = (ListView) shadowOf(read.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lv_category_list);
		categories.performItemClick(categories.getAdapter().getView(1, null, categories), 1, 1);
		waitUntil(() -> "十万个为什么".equals(bookNames(grid)));
		assertEquals("科普", category.getText().toString());

		// The grid starts the detail screen with a plain startActivity, so the intent is taken
		// from the bar's shadow.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent detail = shadowOf(bar).getNextStartedActivity();
		assertEquals(ReadBookDetailAct.class.getName(), startedClass(detail));
		ReadBookDetailAct act = Robolectric.buildActivity(ReadBookDetailAct.class, detail).setup().get();
		// Detail fields are filled only after the book loads, so the name is polled.
		waitUntil(() -> "《十万个为什么》".equals(((TextView) act.findViewById(R.id.book_name)).getText().toString()));
		assertEquals("科普", ((TextView) act.findViewById(R.id.book_category)).getText().toString());
		assertEquals("300000", ((TextView) act.findViewById(R.id.book_wordcount)).getText().toString());
		assertEquals("回答孩子们关于自然的问题。", ((TextView) act.findViewById(R.id.book_introduction)).getText().toString());
		// Each pair is a value view id and the string id expected on the label just before it,
		// checked through caption.
		int[][] captions = { { R.id.book_id, R.string.read_book_id }, { R.id.book_author, R.string.read_book_author },
				{ R.id.book_category, R.string.read_book_category }, { R.id.book_publisher, R.string.read_book_publisher },
				{ R.id.book_version, R.string.read_book_version }, { R.id.book_wordcount, R.string.read_book_wordcount },
				{ R.id.book_introduction, R.string.read_book_introduction } };
		for (int[] c : captions) {
			assertEquals(act.getString(c[1]), caption(act, c[0]));
		}
		// Adding from the detail closes it with a success toast. The already-open shelf reloads on
		// its own and shows the new book first.
		click(act.findViewById(R.id.btn_addbook));
		waitUntil(() -> act.isFinishing());
		assertEquals("添加成功！", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> shelf.getListData().size() == 3);
		assertEquals("《十万个为什么》", text(row(shelf, 0), R.id.textViewBookName));

		// 已在书架上的书再加一次：服务器拒绝，界面提示失败且不关闭
		ReadBookDetailAct again = Robolectric.buildActivity(ReadBookDetailAct.class, detail).setup().get();
		// Waits for the book to load so the add request carries it. The server rejects a book
		// already on the shelf, so the activity only shows the failure toast.
		waitUntil(() -> ((TextView) again.findViewById(R.id.book_name)).getText().length() > 0);
		click(again.findViewById(R.id.btn_addbook));
		waitUntil(() -> "添加失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
	}

	/** 写书评的界面绑定的后台任务服务 */
	private static void bindJobService() {
		// A real service instance is created and its binder registered with the application
		// shadow, so a bindService call for this component connects to this instance.
		BackgroundJobService jobs = Robolectric.buildService(BackgroundJobService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), BackgroundJobService.class), jobs.onBind(null));
	}

	/** 点书架上第一本书，打开写书评的界面（后台任务服务已绑定） */
	private static ReadBookReviewAct openReview(ReadFragmentAct read, BaseListView shelf) {
		// Row 0 is the unreviewed 小王子, so the click opens the review screen. The service is bound
		// before the activity is built so its bind finds the binder.
		click(row(shelf, 0));
		Intent next = shadowOf(read).getNextStartedActivity();
		bindJobService();
		ReadBookReviewAct review = Robolectric.buildActivity(ReadBookReviewAct.class, next).setup().get();
		// Idling delivers the service connection queued during setup.
		shadowOf(Looper.getMainLooper()).idle();
		return review;
	}

	@Test
	public void aReviewWithoutPicturesIsSentAfterTheConfirmationAndTheFeedShowsIt() throws Exception {
		ReadFragmentAct read = openRead();
		BaseListView shelf = openShelf(read, 2);
		// Counted before the review screen is built, since building it requests a token.
		int tokens = uploadTokens();
		ReadBookReviewAct review = openReview(read, shelf);
		((EditText) review.findViewById(R.id.edt_book_review)).setText("小王子和玫瑰的故事");
		// 配的图上传失败：提示，等待视图收起，界面还能用
		refuseUploads(tokens);
		pickPicture(review, review.findViewById(R.id.iv_book_review_upload_phone));
		// save is the save button's click handler, called directly with a null view. The positive
		// button of the dialog it shows starts the send that then fails on upload.
		review.save(null);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitUntil(() -> "文件上传失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(review.findViewById(R.id.waiting_view).isShown());
		assertFalse(review.isFinishing());
		// 删掉那张图，思维导图选了拍照又取消了相机：只发文字
		click(review.findViewById(R.id.iv_delete_phone));
		click(review.findViewById(R.id.iv_book_review_upload_file));
		cancelCamera(review);
		review.save(null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// This confirmation appears when neither a review picture nor a mind map is attached.
		assertEquals("您还没有上传书评图片及思维导图，确定现在添加书评？", shadowOf(confirm).getMessage().toString());
		click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		// The activity finishes as soon as the send is confirmed. The shelf's BookInfo is already
		// marked read while the background service still sends.
		assertTrue(review.isFinishing());
		// 发送中：书架上这本书已标为读过
		assertEquals(1, ((BookInfo) shelf.getListData().get(0)).getRead_finish());
		waitUntil(() -> shelfRow(2).get("read_finish").getAsInt() == 1);
		assertEquals("小王子和玫瑰的故事", shelfRow(2).get("reviews").getAsString());
		// Empty picture lists are stored as empty JSON array text.
		assertEquals("[]", shelfRow(2).get("reviews_image").getAsString());
		assertEquals("[]", shelfRow(2).get("mind_map").getAsString());

		click(read.findViewById(R.id.textViewDynamic));
		BaseListView feed = (BaseListView) read.findViewById(R.id.listViewReadDynamic);
		// The feed may still show its earlier first page, so this waits until the new review, id
		// 2, is on top.
		waitUntil(() -> feed.getListData().size() == 2
				&& ((ReadDynamic) feed.getListData().get(0)).getId() == 2);
		assertEquals("《小王子》", text(row(feed, 0), R.id.tv_book_name));
		assertEquals("小王子和玫瑰的故事", text(row(feed, 0), R.id.tv_weibo_content));
	}

	@Test
	public void aReviewStillSendingStaysOnTopOfTheFeedAndTheBankOnceEvenWhenARefreshFails() {
		ReadFragmentAct read = openRead();
		BaseListView feed = (BaseListView) read.findViewById(R.id.listViewReadDynamic);
		waitUntil(() -> feed.getListData().size() == 1);
		// 书评界面交给后台发送时发出的广播
		ReadDynamic sending = new ReadDynamic();
		sending.setId(-1);
		sending.setBookid(2);
		sending.setBookName("小王子");
		sending.setReviews("还在路上的书评");
		sending.setSendingFlag(true);
		// The action string and the readDynamic extra key must match what the read screen's
		// receiver registers and reads.
		read.sendBroadcast(new Intent("evmeza.action.refresh.dynamic.sending").putExtra("readDynamic", sending));
		shadowOf(Looper.getMainLooper()).idle();
		// 第一次打开的阅读银行也把它放在最上面
		click(read.findViewById(R.id.textViewBank));
		BaseListView bank = (BaseListView) read.findViewById(R.id.listViewReadBank);
		waitUntil(() -> bank.getListData().size() == 2);
		assertEquals(read.getString(R.string.sending_weibo), text(row(bank, 0), R.id.textViewTime));
		assertEquals("《草房子》", text(row(bank, 1), R.id.textViewBookName));
		// the sending row hides its delete icon; reused for a kept record, it shows it again
		View sendingRow = row(bank, 0);
		assertEquals(View.INVISIBLE, sendingRow.findViewById(R.id.iv_delete).getVisibility());
		// The sending row is passed back as convertView, checking that binding a kept record
		// resets the delete icon rather than inheriting INVISIBLE.
		View reused = bank.getAdapter().getView(1 + bank.getHeaderViewsCount(), sendingRow, bank);
		assertEquals(View.VISIBLE, reused.findViewById(R.id.iv_delete).getVisibility());
		click(read.findViewById(R.id.textViewDynamic));
		waitUntil(() -> feed.getListData().size() == 2);
		View top = row(feed, 0);
		assertEquals("还在路上的书评", text(top, R.id.tv_weibo_content));
		assertEquals(read.getString(R.string.sending_weibo), text(top, R.id.tv_time_and_frome));
		assertEquals("《草房子》", text(row(feed, 1), R.id.tv_book_name));

		// With the server stopped the refresh fails. The in-flight review is still on top and not
		// duplicated, so the size stays 2.
		server.stop();
		feed.refreshNew();
		waitUntil(() -> !feed.isRefreshOrLoading());
		assertEquals(2, feed.getListData().size());
		assertEquals("还在路上的书评", text(row(feed, 0), R.id.tv_weibo_content));
	}

	@Test
	public void aReviewsDetailShowsItsCommentsAndLikesTakesALikeAndACommentAndTheFeedRowFollows() {
		ReadFragmentAct read = openRead();
		BaseListView feed = (BaseListView) read.findViewById(R.id.listViewReadDynamic);
		waitUntil(() -> feed.getListData().size() == 1);
		// The feed opens the detail for a result, so changes made there can flow back to the row.
		click(row(feed, 0));
		Intent opened = shadowOf(read).getNextStartedActivityForResult().intent;
		assertEquals(ReadDynamicDetailAct.class.getName(), startedClass(opened));
		ReadDynamicDetailAct detail = Robolectric.buildActivity(ReadDynamicDetailAct.class, opened).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("《草房子》", ((TextView) detail.findViewById(R.id.tv_book_name)).getText().toString());
		ListView comments = (ListView) detail.findViewById(R.id.lv_comment);
		// The adapter count includes header and footer views, so one comment means 1 plus both
		// counts.
		waitUntil(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 1 + comments.getHeaderViewsCount() + comments.getFooterViewsCount());
		assertEquals("写得很好！", text(row(comments, 0), R.id.tv_weibo_content));
		assertEquals("王老师", text(row(comments, 0), R.id.tv_name));
		TextView likeTab = (TextView) detail.findViewById(R.id.ll_tab_container).findViewById(R.id.tv_like_tab);
		// Tab labels are the like or comment string followed directly by the count.
		assertEquals(detail.getString(R.string.like) + "1", likeTab.getText().toString());

		click(likeTab);
		ListView likes = (ListView) detail.findViewById(R.id.lv_like);
		waitUntil(() -> likes.getAdapter() != null && likes.getAdapter().getCount() == 1 + likes.getHeaderViewsCount() + likes.getFooterViewsCount());
		assertEquals("王老师", text(row(likes, 0), R.id.tv_name));
		// Liking from the detail bumps the tab to 2 at once; the like list and the server's likes
		// array follow asynchronously.
		click(detail.findViewById(R.id.relative_like));
		assertEquals(detail.getString(R.string.like) + "2", likeTab.getText().toString());
		waitUntil(() -> likes.getAdapter().getCount() == 2 + likes.getHeaderViewsCount() + likes.getFooterViewsCount());
		assertEquals(2, shelfRow(1).getAsJsonArray("likes").size());

		// Commenting opens CreateWeiboAct for a result with action code 100. A successful send
		// finishes it with result code 101.
		click(detail.findViewById(R.id.relative_comment));
		Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(CreateWeiboAct.class.getName(), startedClass(started));
		assertEquals(100, started.getIntExtra(AppConfig.ActionCode.ACTION_KEY, 0));
		CreateWeiboAct write = Robolectric.buildActivity(CreateWeiboAct.class, started).setup().get();
		((EditText) write.findViewById(R.id.edt_weibo_content)).setText("我也想读");
		click(write.findViewById(R.id.btn_send));
		waitUntil(() -> write.isFinishing());
		assertEquals(101, shadowOf(write).getResultCode());
		// returnResult hands that result back to the detail, which raises the comment tab from 1
		// to 2.
		returnResult(write, detail, started);
		TextView commentTab = (TextView) detail.findViewById(R.id.ll_tab_container).findViewById(R.id.tv_comment_tab);
		assertEquals(detail.getString(R.string.comment) + "2", commentTab.getText().toString());
		synchronized (server) {
			assertEquals(2, server.table("read_comments").size());
		}

		// Going back finishes the detail. The feed row, rebuilt from its model, already shows 2
		// comments and 2 likes without a reload.
		click(detail.findViewById(R.id.btn_back));
		assertTrue(detail.isFinishing());
		View updated = row(feed, 0);
		assertEquals("\u30002", text(updated, R.id.tv_wb_action_comment));
		assertEquals("\u30002", text(updated, R.id.tv_wb_action_like));
	}

	/** 点选图的按钮，选“从相册选择”，相册带回一张图片 */
	private static void pickPicture(Activity act, View button) throws Exception {
		click(button);
		chooseFromAlbum(act);
		// drain lets the picked picture finish processing before the caller checks the screen.
		drain();
	}

	/** 在选图的对话框里选“从相册选择”，相册带回一张图片 */
	private static void chooseFromAlbum(Activity act) throws Exception {
		// Item 1 of the chooser is the album. The picker's result is answered with RESULT_SELECTED
		// and an ImageInFolder under selected_image_list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		Intent picker = shadowOf(act).getNextStartedActivityForResult().intent;
		File f = File.createTempFile("pic", ".jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A real 40x30 JPEG is written so that code reading the chosen file gets a decodable
			// image.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(act).receiveResult(picker, SelectPictureUtil.RESULT_SELECTED, new Intent().putExtra("selected_image_list", new ImageInFolder(f.getAbsolutePath())));
	}

	@Test
	public void aReviewWithAPhotoAndAMindMapUploadsBothAndTheFeedShowsThePictures() throws Exception {
		ReadFragmentAct read = openRead();
		ReadBookReviewAct review = openReview(read, openShelf(read, 2));
		pickPicture(review, review.findViewById(R.id.iv_book_review_upload_phone));
		// Picking a review photo shows its delete icon; the mind map is picked next through its
		// own button.
		assertEquals(View.VISIBLE, review.findViewById(R.id.iv_delete_phone).getVisibility());
		pickPicture(review, review.findViewById(R.id.iv_book_review_upload_file));
		((EditText) review.findViewById(R.id.edt_book_review)).setText("配了图的读后感");
		// With both pictures attached, save sends at once without a confirmation and finishes.
		review.save(null);
		waitUntil(() -> review.isFinishing());
		waitUntil(() -> shelfRow(2).get("read_finish").getAsInt() == 1);
		JsonObject row = shelfRow(2);
		// reviews_image and mind_map hold JSON array text. The key of each first object must name
		// an upload the server received.
		String photo = JsonParser.parseString(row.get("reviews_image").getAsString()).getAsJsonArray().get(0)
				.getAsJsonObject().get("key").getAsString();
		String mind = JsonParser.parseString(row.get("mind_map").getAsString()).getAsJsonArray().get(0)
				.getAsJsonObject().get("key").getAsString();
		synchronized (server) {
			assertTrue(server.state.getAsJsonObject("uploads").has(photo));
			assertTrue(server.state.getAsJsonObject("uploads").has(mind));
		}

		click(read.findViewById(R.id.textViewDynamic));
		BaseListView feed = (BaseListView) read.findViewById(R.id.listViewReadDynamic);
		waitUntil(() -> feed.getListData().size() == 2 && ((ReadDynamic) feed.getListData().get(0)).getId() == 2);
		// The feed row combines the photo and the mind map into two attached pictures and shows
		// the attachment strip.
		assertEquals(2, ((ReadDynamic) feed.getListData().get(0)).getAttachPics().size());
		assertEquals(View.VISIBLE, row(feed, 0).findViewById(R.id.hs_attach_pic_module).getVisibility());
	}

	/** Chooses a cover from the album: the picker answers with a picture file. */
	private static void pickCover(ReadAddBookAct act) throws Exception {
		// frontCover is the cover button's click handler; calling it with null opens the same
		// picture chooser.
		act.frontCover(null);
		chooseFromAlbum(act);
	}

	@Test
	public void aChosenCoverIsUploadedAndSentWithTheNewBook() throws Exception {
		// Runs in new-book mode with no intent. The cover is uploaded first, and the new
		// read_books 6 row holds its key, which must be among the server's uploads.
		signInAsParent();
		ReadAddBookAct act = Robolectric.buildActivity(ReadAddBookAct.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) act.findViewById(R.id.edt_read_add_book_name)).setText("昆虫记");
		((EditText) act.findViewById(R.id.edt_read_add_book_word_num)).setText("150000");
		pickCover(act);
		click(act.findViewById(R.id.btn_read_add_book_add));
		waitUntil(() -> act.isFinishing());
		synchronized (server) {
			JsonObject book = server.find("read_books", 6);
			assertEquals("昆虫记", book.get("bookname").getAsString());
			String key = JsonParser.parseString(book.get("cover").getAsString()).getAsJsonArray().get(0)
					.getAsJsonObject().get("key").getAsString();
			assertTrue(server.state.getAsJsonObject("uploads").has(key));
		}
	}
}
