package com.lanmenex.yelo;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.lanmenex.yelo.utils.CallHash;
import com.lanmenex.yelo.utils.ContactHash;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.SessionManager;
import com.lanmenex.yelo.utils.State;

/**
 * The app on the host stand-ins. Robolectric keeps the app's classes, and so their static
 * singletons, from one test to the next, while each test gets a new application and new stores:
 * after each test those singletons are dropped, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;

	@Before
	public void installPhone() {
		app = RuntimeEnvironment.getApplication();
		stubs.Phone.install(app);
	}

	@After
	public void dropSingletons() throws Exception {
		clear(Database.class, "db");
		clear(ContactHash.class, "contacts", "context", "database");
		clear(CallHash.class, "hash");
		clear(State.SystemState.class, "sysState");
		clear(State.SystemData.class, "sysData");
		clear(Helper.YeloTheme.class, "theme");
		clear(SessionManager.class, "session");
		for (Class<?> tab : new Class<?>[] { FragmentThreads.class, FragmentContacts.class, FragmentSettings.class,
				FragmentGroups.class, FragmentArchive.class, FragmentScreen.class, FragmentSelectContacts.class,
				FragmentSelectRecentContacts.class, FragmentSelectGroupContacts.class })
			clear(tab, "frag");
		clear(FragmentThreads.class, "adapter", "messageEntity");
		clear(FragmentScreen.class, "adapter");
		field(Helper.class, "notifiedThreads").set(null, new ArrayList<Object>());
		field(Helper.class, "mergedShown").set(null, false);
		Yelo.converstionActivityPaused();
		Yelo.setHomePaused();
		Yelo.homeActivityPausedScreen();
	}

	private static Field field(Class<?> owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void clear(Class<?> owner, String... names) throws Exception {
		for (String name : names)
			field(owner, name).set(null, null);
	}

	/** Puts a contact on the phone, as its contacts app does. */
	protected void addContact(String name, String number) {
		ContentValues values = new ContentValues();
		values.put(Phone.DISPLAY_NAME, name);
		values.put(Phone.NUMBER, number);
		app.getContentResolver().insert(Phone.CONTENT_URI, values);
	}

	/**
	 * Runs the main looper while the app's background tasks work, until both have nothing left
	 * to do (twenty seconds at most). A task the serial executor is handing on to a pool thread
	 * is neither active nor queued there yet, so its own slot is read too.
	 */
	protected static void settle() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		try {
			Field handingOn = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
			handingOn.setAccessible(true);
			while (quiet < 3 && System.currentTimeMillis() < end) {
				boolean busy = !main.isIdle() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
						|| handingOn.get(AsyncTask.SERIAL_EXECUTOR) != null;
				main.idleFor(Duration.ofMillis(10));
				quiet = busy ? 0 : quiet + 1;
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
