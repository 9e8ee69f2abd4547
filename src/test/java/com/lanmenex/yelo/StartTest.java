/*
 * Covers the launcher activity MainPage and the Home screen it opens. On a first run, MainPage
 * imports the phone's contacts, stores the 21 built-in themes and marks the app as used before
 * starting Home; on later runs it starts Home at once. A launch with the extra noti set to "yes"
 * schedules an alarm whose PendingIntent relaunches MainPage with noti set to "no". The last test
 * counts contact-photo streams opened and closed, first during the import and then while a rebuilt
 * ContactHash loads the contacts again.
 */
package com.lanmenex.yelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.lanmenex.yelo.utils.ContactHash;
import com.lanmenex.yelo.utils.Database;

/** J1 (first run and later runs, from the launcher) and J2 (Home's tabs). */
public class StartTest extends AppTest {

	@Test
	public void firstRunImportsContactsAndThemesThenLaterRunsGoStraightHome() {
		addContact("Alice", "+92 300 1234567");
		MainPage splash = Robolectric.buildActivity(MainPage.class).setup().get();
		settle();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(Home.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		Database db = Database.getInstance(app);
		// The contact stored from "+92 300 1234567" is found under the key "3001234567", without
		// the country code or spaces.
		assertEquals("Alice", db.getContact("3001234567").getName());
		assertEquals(21, db.getAllThemes().size());
		assertTrue(db.isAppUsed());
		// An imported contact is not marked as a Yelo user.
		assertFalse(db.isYeloUser(db.getContact("3001234567")));

		// The second launch starts Home without any settle() call.
		MainPage again = Robolectric.buildActivity(MainPage.class).setup().get();
		assertEquals(Home.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void notiYesSchedulesTheRelaunch() {
		Intent launch = new Intent(app, MainPage.class).putExtra("noti", "yes")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Robolectric.buildActivity(MainPage.class, launch).setup();
		// Takes the next alarm scheduled with the shadowed AlarmManager; its PendingIntent must
		// start an activity and carry noti set to "no".
		PendingIntent relaunch = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm().operation;
		assertTrue(shadowOf(relaunch).isActivityIntent());
		assertEquals("no", shadowOf(relaunch).getSavedIntent().getStringExtra("noti"));
	}

	@Test
	public void homeShowsFourThemedTabsAndBackReturnsToMessages() {
		Robolectric.buildActivity(MainPage.class).setup();
		settle();
		// Built without Intent extras, because MainPage's first run was needed only to prepare the
		// data.
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		settle();
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) home.findViewById(R.id.tabs);
		ViewGroup titles = (ViewGroup) tabs.getChildAt(0);
		String[] expected = { "\u2709", "\u2687", "\u263a", "\u2699" };
		assertEquals(expected.length, titles.getChildCount());
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], ((TextView) titles.getChildAt(i)).getText().toString());
		// With no theme chosen yet, the indicator uses the first theme's first colour.
		assertEquals(app.getResources().getColor(R.color.theme1color1), tabs.getIndicatorColor());

		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		pager.setCurrentItem(2);
		// Back on the third tab returns the pager to tab 0, and Home must not finish.
		home.onBackPressed();
		assertEquals(0, pager.getCurrentItem());
		assertTrue(!home.isFinishing());
	}

	@Test
	public void contactPhotoStreamsAreClosedOnImportAndLaterLoads() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40 by 40 bitmap compressed to PNG gives real image bytes, so the stored photo can
		// decode to a non-null bitmap.
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] bytes = png.toByteArray();
		ContentValues values = new ContentValues();
		values.put(Phone.DISPLAY_NAME, "Alice");
		values.put(Phone.NUMBER, "+92 300 1234567");
		values.put(Photo.PHOTO, bytes);
		app.getContentResolver().insert(Phone.CONTENT_URI, values);
		Cursor c = app.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.PHOTO_URI }, null, null, null);
		c.moveToFirst();
		// A one-element array lets both the lambda and the anonymous stream change the counter.
		// Each open adds one and each close subtracts one, so 0 at the end means every stream
		// opened was closed.
		final int[] open = { 0 };
		// Every read of the contact's photo URI goes through this supplier, so each stream that is
		// opened gets counted.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(Uri.parse(c.getString(0)), () -> {
			open[0]++;
			return new ByteArrayInputStream(bytes) {
				public void close() {
					open[0]--;
				}
			};
		});
		c.close();

		// first run imports the phone's contacts; a later process loads them from the app's table
		Robolectric.buildActivity(MainPage.class).setup();
		settle();
		assertNotNull(ContactHash.getInstance(app).getHash().get("3001234567").getBitmap());
		assertNotNull(Database.getInstance(app).getContact("3001234567").getBitmap());
		// Setting ContactHash's static contacts field to null makes the next getInstance build its
		// cache again from the app's table, as a new process would.
		Field cache = ContactHash.class.getDeclaredField("contacts");
		cache.setAccessible(true);
		cache.set(null, null);
		assertNotNull(ContactHash.getInstance(app).getHash().get("3001234567").getBitmap());
		assertEquals(0, open[0]);
	}
}
