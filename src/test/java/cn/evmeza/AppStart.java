/*
 * Walks the app's first start as one Robolectric test against a SchoolServer and saves a picture
 * of each screen reached. Each step takes the Intent the current screen started and builds that
 * activity with open. shot then idles the main looper and draws the decor view into a PNG. drain
 * waits for background work before the main screen and each tab are drawn, so the pictures show
 * loaded data. NATIVE graphics mode makes the drawing produce real pixels.
 */
package cn.evmeza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.evmeza.ui.LoginAct;
import cn.evmeza.ui.MainAct;
import cn.evmeza.ui.WelcomeAct;

/**
 * The start: plays the phone's part against the stand-in server. Launches the launcher screen,
 * waits out the welcome delay, opens the login screen it started, signs in with the seed parent,
 * passes the guide, opens each tab of the main screen and writes a PNG of each screen to
 * target/screens/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestSupport {

	@Test
	public void start() throws Exception {
		// The broker address is set before any screen starts, so the app connects to the server's
		// broker.
		AppConfig.MQTT_SERVER = server.startBroker();
		WelcomeAct welcome = Robolectric.buildActivity(WelcomeAct.class).setup().get();
		shot(welcome, "welcome");
		// Advances the paused main looper's clock by 1.5 s, so the welcome screen's delayed start
		// of the login screen runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		LoginAct login = (LoginAct) open(shadowOf(welcome).getNextStartedActivity());
		shot(login, "login");

		// 用种子账号登录：第一次先看引导页，最后一页的按钮进入主界面
		Activity guide = open(signInAsParent());
		shot(guide, "guide");
		((ViewPager) guide.findViewById(R.id.hvp_guide)).setCurrentItem(3);
		// Index 3 is the guide's last page; idling lets the pager show it, so the start button is
		// on screen when it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		MainTest.findShown(guide.getWindow().getDecorView(), R.id.btn_start).performClick();
		MainAct main = (MainAct) open(shadowOf(guide).getNextStartedActivity());
		// Waits for the main screen's background loading before the picture is taken.
		drain();
		shot(main, "main");
		// Paired by index with names: each tab id is clicked and drawn into the file named at the
		// same position.
		int[] tabs = { R.id.fl_tab_message, R.id.fl_tab_homework, R.id.fl_tab_find, R.id.fl_tab_my };
		String[] names = { "tab_message", "tab_homework", "tab_find", "tab_my" };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			drain();
			shot(main, names[i]);
		}
	}

	/**
	 * The Intent must name an explicit component. Its class is loaded by name, and the activity is
	 * built with that Intent and taken through setup; an unknown class fails the test.
	 */
	static Activity open(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static void shot(Activity activity, String name) throws Exception {
		// Idles first so posted layout and UI updates are drawn; the bitmap takes the decor view's
		// laid-out size.
		shadowOf(Looper.getMainLooper()).idle();
		View v = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// Relative to the working directory; a file of the same name is overwritten.
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream o = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the quality value 100 has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
