package com.lanmenex.yelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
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
		assertEquals("Alice", db.getContact("3001234567").getName());
		assertEquals(21, db.getAllThemes().size());
		assertTrue(db.isAppUsed());

		MainPage again = Robolectric.buildActivity(MainPage.class).setup().get();
		assertEquals(Home.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void notiYesSchedulesTheRelaunch() {
		Intent launch = new Intent(app, MainPage.class).putExtra("noti", "yes")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Robolectric.buildActivity(MainPage.class, launch).setup();
		PendingIntent relaunch = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm().operation;
		assertTrue(shadowOf(relaunch).isActivityIntent());
		assertEquals("no", shadowOf(relaunch).getSavedIntent().getStringExtra("noti"));
	}

	@Test
	public void homeShowsFourThemedTabsAndBackReturnsToMessages() {
		Robolectric.buildActivity(MainPage.class).setup();
		settle();
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		settle();
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) home.findViewById(R.id.tabs);
		ViewGroup titles = (ViewGroup) tabs.getChildAt(0);
		String[] expected = { "\u2709", "\u2687", "\u263a", "\u2699" };
		assertEquals(expected.length, titles.getChildCount());
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], ((TextView) titles.getChildAt(i)).getText().toString());
		assertEquals(app.getResources().getColor(R.color.theme1color1), tabs.getIndicatorColor());

		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		pager.setCurrentItem(2);
		home.onBackPressed();
		assertEquals(0, pager.getCurrentItem());
		assertTrue(!home.isFinishing());
	}
}
