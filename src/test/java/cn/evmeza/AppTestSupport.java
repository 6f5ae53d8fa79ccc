/*
 * Base of the app tests. Before each test a fresh SchoolServer starts and every server address the
 * app reads is pointed at it. After each test, background work is finished, the app's singletons
 * are cleared and the server stops. App work runs on real threads, while the main looper runs only
 * when a test idles it. So it supplies the waiting helpers all tests need, plus sign-in,
 * unread-row and result-passing shortcuts.
 */
package cn.evmeza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;

import cn.evmeza.api.web.BaseWeb;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.poll.MessageCountPollThread;
import cn.evmeza.service.BackgroundJobService;
import cn.evmeza.service.job.BackgroundJobTaskManager;
import cn.evmeza.stub.SchoolServer;
import cn.evmeza.ui.LoginAct;
import cn.evmeza.ui.MainAct;

/** Starts the stand-in server, points the app at it and waits for background work. */
public abstract class AppTestSupport {

	/**
	 * Set anew in startServer for each test; subclasses read and change its tables.
	 */
	protected SchoolServer server;

	/** The app's singletons live for one process; each test is a new start, so they go after it. */
	private static final String[] SINGLETONS = { "local.data.SqlHelper", "local.data.UserSqlHelper",
			"local.data.ContactSqlHelper", "local.data.PLMsgGroupSqlHelper", "local.data.PLMsgSqlHelper",
			"local.data.WeiboActivitySqlHelper", "local.data.WeiboHomeworkSqlHelper",
			"local.data.WeiboInformationSqlHelper", "local.data.WeiboNoticeSqlHelper", "poll.MessageCountPollThread",
			"service.job.BackgroundJobTaskManager" };

	/** Background work ends against the running server first; then the singletons go and the server stops. */
	@After
	public void resetSingletons() throws Exception {
		// Null when nothing in the test started the poll thread.
		if (MessageCountPollThread.getInstance() != null) {
			MessageCountPollThread.getInstance().destroy();
		}
		drain();
		for (String name : SINGLETONS) {
			// Each listed class must have a static field named instance; a missing class or field
			// fails the teardown.
			Field f = Class.forName("cn.evmeza." + name).getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		stopServer();
	}

	@Before
	public void startServer() throws Exception {
		// A new server per test, so tables changed by one test do not reach the next.
		server = new SchoolServer();
		// Static fields the app reads are overridden before any screen is built, so all requests
		// and uploads go to this server.
		BaseWeb.API_URL = server.url();
		AppConfig.PROMPT_TEXT_URL = server.url() + "/prompt.txt";
		AppConfig.SCHOOL_HEADER_URL = server.url() + "/header.txt";
		AppConfig.ANDROID_TWO_DIMENSION_CODE_PARENT = server.url() + "/qrcode/parent/";
		AppConfig.LOAD_URL = server.pageUrl("load.school.example");
		AppConfig.BOOK_CITY = server.pageUrl("book.example") + "/city/";
		AppConfig.QINIU_UPLOAD_URL = server.url() + "/qiniu/upload";
		AppConfig.SERVER_STORAGE_UPLOAD_URL = server.url() + "/uploads/";
		// the system's part: bindService connects to the real background job service
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(),
				BackgroundJobService.class), Robolectric.buildService(BackgroundJobService.class).create().get().onBind(null));
	}

	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds (background tasks run on real threads). */
	public static void waitUntil(BooleanSupplier condition) {
		// Checked once before any sleep, so a condition that already holds returns at once.
		boolean held = condition.getAsBoolean();
		// At most 1500 rounds of 20 ms, about 30 s. Each round idles the main looper, so results
		// posted there by background threads are handled.
		for (int i = 0; i < 1500 && !held; i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
			held = condition.getAsBoolean();
		}
		if (!held) {
			// Reached only when the condition never held within the rounds.
			throw new AssertionError("timed out");
		}
	}

	/** Waits until no background task or job runs or waits to report on the main thread. */
	protected static void drain() {
		// what the main thread runs may start more, and a task a worker has just taken off the queue
		// counts as active only a moment later: idle is believed when it holds 20 ms apart
		boolean idle;
		// Example: if a result the main thread handles starts a new task, the second
		// backgroundIdle check fails and the loop runs again.
		do {
			waitUntil(AppTestSupport::backgroundIdle);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			idle = backgroundIdle();
		} while (!idle);
		// Runs whatever the last background work posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * AsyncTask's pool is idle, and so is each of BackgroundJobTaskManager's job threads: its queue
	 * (which keeps a job until it has run) is empty and the thread waits for the next one.
	 */
	private static boolean backgroundIdle() {
		// AsyncTask's shared pool: a running or queued task means not idle.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		if (pool.getActiveCount() != 0 || !pool.getQueue().isEmpty()) {
			return false;
		}
		// Without a manager instance, only the pool is checked.
		BackgroundJobTaskManager manager = BackgroundJobTaskManager.instance;
		if (manager == null) {
			return true;
		}
		try {
			// Fields are found by type, not name. Every non-static List must be empty and every
			// non-static Thread must be in WAITING. A thread that is running, sleeping with a
			// timeout, not started or ended counts as busy.
			for (Field f : BackgroundJobTaskManager.class.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				f.setAccessible(true);
				Object value = f.get(manager);
				if (value instanceof List && !((List<?>) value).isEmpty()
						|| value instanceof Thread && ((Thread) value).getState() != Thread.State.WAITING) {
					return false;
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	/** Signs the seed parent in through the login screen; returns the screen it started. */
	protected static Intent signInAsParent() {
		return signInAs("13800000002", "parent123");
	}

	/** Signs the account in through the login screen; returns the screen it started. */
	protected static Intent signInAs(String account, String password) {
		// A fresh login screen per call; after it finishes, its shadow tells which screen it
		// started.
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		((EditText) login.findViewById(R.id.edt_account)).setText(account);
		((EditText) login.findViewById(R.id.edt_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		// Finishing is taken as the sign of a completed sign-in. The Intent of the screen it
		// started is returned, e.g. the guide on a first sign-in.
		waitUntil(() -> login.isFinishing());
		return shadowOf(login).getNextStartedActivity();
	}

	/** Signs the seed parent in and opens the main screen, the guide already seen. */
	protected static MainAct openMain() {
		// The started Intent is ignored. Marking the guide as read lets MainAct be built directly.
		signInAsParent();
		AppLocalCache.setGuideReaded(true);
		return Robolectric.buildActivity(MainAct.class).setup().get();
	}

	/** One more unread row on the server: the user's count of a data type in an org. */
	protected void addUnread(int uid, int orgId, int dataType, int count) {
		// Example: addUnread(2, 101, 3, 5) adds a row with uid 2, org_id 101, data_type 3 and
		// unread_count 5 to the unread table.
		JsonObject unread = new JsonObject();
		unread.addProperty("uid", uid);
		unread.addProperty("org_id", orgId);
		unread.addProperty("data_type", dataType);
		unread.addProperty("unread_count", count);
		server.table("unread").add(unread);
	}

	/** Hands the closed screen's result to the screen that started it, as the system does. */
	protected static void returnResult(Activity from, Activity to, Intent started) {
		// The original Intent is passed so Robolectric can match it to the request code it was
		// started with. Idling lets the receiving screen act on the result.
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String startedClass(Intent intent) {
		// Null-safe, so a test can check a screen that started nothing.
		return intent == null ? null : intent.getComponent().getClassName();
	}
}
