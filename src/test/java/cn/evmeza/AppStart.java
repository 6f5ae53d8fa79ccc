package cn.evmeza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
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
import cn.evmeza.ui.WelcomeAct;

/**
 * The start: plays the phone's part against the stand-in server. Launches the launcher screen,
 * waits out the welcome delay, opens the login screen it started and writes a PNG of each screen
 * to target/screens/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestSupport {

	@Test
	public void start() throws Exception {
		startServer();
		try {
			WelcomeAct welcome = Robolectric.buildActivity(WelcomeAct.class).setup().get();
			shot(welcome, "welcome");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			LoginAct login = (LoginAct) open(shadowOf(welcome).getNextStartedActivity());
			shot(login, "login");
		} finally {
			stopServer();
		}
	}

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
		shadowOf(Looper.getMainLooper()).idle();
		View v = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream o = new FileOutputStream(new File(dir, name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
