package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.time.Duration;

/**
 * The app's start on the Robolectric host, standing in for a phone: installs the Phone (the
 * stand-in stores), puts on it the contacts and calls of the file given by -Dphone=FILE (lines
 * "contact|name|number" and "call|number|type|date"), launches the app as the launcher does,
 * follows the screens it starts to the one that ends up showing, prints that screen's visible
 * texts and writes its picture to target/start.png. Run by `mvn -q test -Dtest=Start`; the normal
 * test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	// How long the app may stay quiet before its screen counts as settled, and the most to wait.
	private static final long QUIET_MS = 3000, LIMIT_MS = 60000, STEP_MS = 50;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		stubs.Phone.install(app);
		String phoneFile = System.getProperty("phone");
		if (phoneFile != null)
			putOnPhone(app, phoneFile);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> shown = launch(app, launch);
		settle(app);
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			// As the system does: the old screen pauses, the new one comes up, the old one stops
			// (and goes if it finished).
			ActivityController<? extends Activity> previous = shown;
			previous.pause();
			shown = launch(app, next);
			previous.stop();
			if (previous.get().isFinishing())
				previous.destroy();
			settle(app);
		}

		Activity activity = shown.get();
		View decor = activity.getWindow().getDecorView();
		System.out.println("Showing " + activity.getClass().getName());
		printTexts(decor);
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		File out = new File("target/start.png");
		out.getParentFile().mkdirs();
		FileOutputStream stream = new FileOutputStream(out);
		picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("Screenshot " + out.getAbsolutePath());
	}

	private static void putOnPhone(Application app, String file) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(file));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().isEmpty())
				continue;
			String[] f = line.trim().split("\\|");
			ContentValues values = new ContentValues();
			if (f[0].equals("contact")) {
				values.put(Phone.DISPLAY_NAME, f[1]);
				values.put(Phone.NUMBER, f[2]);
				app.getContentResolver().insert(Phone.CONTENT_URI, values);
			} else if (f[0].equals("call")) {
				values.put(CallLog.Calls.NUMBER, f[1]);
				values.put(CallLog.Calls.TYPE, Integer.parseInt(f[2]));
				values.put(CallLog.Calls.DATE, Long.parseLong(f[3]));
				app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
			} else {
				throw new IllegalArgumentException(file + ": " + line);
			}
		}
		in.close();
	}

	private static ActivityController<? extends Activity> launch(Application app, Intent intent) throws Exception {
		ComponentName component = intent.getComponent();
		if (component == null)
			component = intent.resolveActivity(app.getPackageManager());
		Class<? extends Activity> activity = Class.forName(component.getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/**
	 * Runs the main looper, its clock going along with real time, while the app's background tasks
	 * finish: until a new screen is started, or nothing has been posted to run at once on the main
	 * looper for QUIET_MS.
	 */
	private static void settle(Application app) throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long start = System.currentTimeMillis(), lastBusy = start;
		while (System.currentTimeMillis() - lastBusy < QUIET_MS && System.currentTimeMillis() - start < LIMIT_MS) {
			if (!main.isIdle())
				lastBusy = System.currentTimeMillis();
			main.idleFor(Duration.ofMillis(STEP_MS));
			if (shadowOf(app).peekNextStartedActivity() != null)
				return;
			Thread.sleep(STEP_MS);
		}
	}

	/** Prints the text (or shown hint) of every TextView on the screen, in view-tree order. */
	private static void printTexts(View view) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0)
				System.out.println("  " + shown);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				printTexts(group.getChildAt(i));
		}
	}
}
