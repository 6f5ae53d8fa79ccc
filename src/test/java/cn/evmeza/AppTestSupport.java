package cn.evmeza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;

import cn.evmeza.api.web.BaseWeb;
import cn.evmeza.stub.SchoolServer;

/** Starts the stand-in server, points the app at it and waits for background work. */
public abstract class AppTestSupport {

	protected SchoolServer server;

	/** The app's singletons live for one process; each test is a new start, so they go after it. */
	private static final String[] SINGLETONS = { "local.data.SqlHelper", "local.data.UserSqlHelper",
			"local.data.ContactSqlHelper", "local.data.PLMsgGroupSqlHelper", "local.data.PLMsgSqlHelper",
			"local.data.WeiboActivitySqlHelper", "local.data.WeiboHomeworkSqlHelper",
			"local.data.WeiboInformationSqlHelper", "local.data.WeiboNoticeSqlHelper", "poll.MessageCountPollThread",
			"service.job.BackgroundJobTaskManager" };

	@After
	public void resetSingletons() throws Exception {
		for (String name : SINGLETONS) {
			Field f = Class.forName("cn.evmeza." + name).getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	protected void startServer() throws Exception {
		server = new SchoolServer();
		BaseWeb.API_URL = server.url();
	}

	protected void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Runs the main looper until the condition holds (background tasks run on real threads). */
	public static void waitUntil(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	protected static String startedClass(Intent intent) {
		return intent == null ? null : intent.getComponent().getClassName();
	}
}
