/*
 * Covers the two background services, the update check and the threads screen.
 * ContentObserverService is expected to be started already, to register one observer on
 * Phone.CONTENT_URI however often it is started, and to copy phone contacts into the app database;
 * ChatHeadService is started for an SMS from a number that is not muted, adds one overlay view
 * that follows a drag, and removes it after ten seconds or on destroy. The update test serves an
 * apk and a version file from a temporary folder through UpdateServer and records what
 * AutoUpdateApk tells its observers.
 */
package com.lanmenex.yelo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lanmenex.yelo.autoupdate.AutoUpdateApk;
import com.lanmenex.yelo.services.ChatHeadService;
import com.lanmenex.yelo.services.ContentObserverService;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;

import stubs.UpdateServer;

/** J25 (the two services), J26 (the update check) and J27 (the threads screen). */
public class ServicesUpdateThreadsTest extends AppTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void contactAddedOnThePhoneReachesTheAppWhileTheServiceRuns() {
		// Before the test does anything, the next started service is already
		// ContentObserverService.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ContentObserverService.class.getName(), started.getComponent().getClassName());
		ServiceController<ContentObserverService> service = Robolectric.buildService(ContentObserverService.class, started)
				.create().startCommand(0, 1).startCommand(0, 2);
		addContact("Observed One", "0300 1234567");
		settle();
		// The contact was added with a space in its number, and is looked up by the trimmed form.
		assertTrue(Database.getInstance(app).isContactExists(Helper.getTrimmedNumber("03001234567")));
		// started twice, it watches once; destroyed, it stops watching
		assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(Phone.CONTENT_URI).size());
		service.destroy();
		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Phone.CONTENT_URI).isEmpty());
	}

	@Test
	public void chatHeadOfANewSmsShowsTenSecondsAndFollowsADrag() {
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// The muted number's SMS must start no service; the queue is cleared so only services from
		// that SMS are seen.
		Database.getInstance(app).muteNumber(Helper.getTrimmedNumber("03007654321"), "Bilal");
		shadowOf(app).clearStartedServices();
		stubs.Phone.receiveSms(app, "03007654321", "muted");
		assertNull(shadowOf(app).getNextStartedService());

		stubs.Phone.receiveSms(app, "03001234567", "wake up");
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ChatHeadService.class.getName(), started.getComponent().getClassName());
		ServiceController<ChatHeadService> service = Robolectric.buildService(ChatHeadService.class, started).create().startCommand(0, 1);
		assertEquals(1, windows.getViews().size());
		View head = windows.getViews().get(0);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) head.getLayoutParams();
		int x = params.x, y = params.y;
		// A drag from (300,300) to (270,340) is a move of -30 in x and +40 in y.
		head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
		head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 270, 340, 0));
		// x counts from the right edge: 30 to the left raises it
		assertEquals(x + 30, params.x);
		assertEquals(y + 40, params.y);

		// Advancing the main looper ten seconds runs the delayed removal of the head.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(windows.getViews().isEmpty());
		service.destroy();

		// stopped before the ten seconds: the head goes at once and the timer stays quiet
		Robolectric.buildService(ChatHeadService.class).create().startCommand(0, 1).destroy();
		assertTrue(windows.getViews().isEmpty());
		// Idling after destroy checks that no pending timer runs against the removed head.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	@Test
	public void updateCheckAgainstTheUpdateServer() throws Exception {
		// The served folder holds the package-named apk and a version file reading 2.
		File served = folder.newFolder();
		byte[] apk = "newer apk".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(served, app.getPackageName() + ".apk").toPath(), apk);
		Files.write(new File(served, "version.txt").toPath(), "2".getBytes(StandardCharsets.UTF_8));
		UpdateServer server = new UpdateServer(served);
		try {
			// AutoUpdateApk reads its server address from these preferences, so this points it at
			// the local server.
			app.getSharedPreferences(AutoUpdateApk.PREFS_NAME, Context.MODE_PRIVATE).edit()
					.putString(AutoUpdateApk.PREF_SERVER, server.getAddress()).commit();
			// A newer version reports both that an update exists and that it was downloaded, in
			// that order.
			assertEquals(Arrays.asList("autoupdate_have_update", "autoupdate_got_update"), check());
			// The downloaded file in the app's files dir must match the served bytes exactly.
			assertArrayEquals(apk, Files.readAllBytes(new File(app.getFilesDir(), app.getPackageName() + ".apk").toPath()));

			// With served version 1, nothing is reported and the check is logged instead.
			Files.write(new File(served, "version.txt").toPath(), "1".getBytes(StandardCharsets.UTF_8));
			ShadowLog.clear();
			assertEquals(new ArrayList<Object>(), check());
			assertEquals("installed 1, newest 1", ShadowLog.getLogsForTag("AutoUpdateApk").get(0).msg);
		} finally {
			server.stop();
		}
	}

	private List<Object> check() {
		// A new AutoUpdateApk is made per call; the observer collects each notification's data,
		// and settle lets the check finish before the list is returned.
		final List<Object> heard = new ArrayList<Object>();
		new AutoUpdateApk(app).addObserver(new Observer() {
			public void update(Observable observable, Object data) {
				heard.add(data);
			}
		});
		settle();
		return heard;
	}

	@Test
	public void threadsScreenOpensThemedAndUpClosesIt() {
		YeloThreadsActivity threads = Robolectric.buildActivity(YeloThreadsActivity.class).setup().get();
		// The root view's background must be the rowNormalDay colour.
		assertEquals(app.getResources().getColor(R.color.rowNormalDay),
				((ColorDrawable) threads.findViewById(R.id.parent).getBackground()).getColor());
		assertFalse(threads.isFinishing());
		// Selecting the home item must finish the screen.
		threads.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(threads.isFinishing());
	}
}
