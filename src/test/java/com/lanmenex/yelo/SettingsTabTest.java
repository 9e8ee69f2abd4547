/*
 * Drives rows of Home's Settings tab: each test taps a row, chooses an option in the dialog it
 * opens, and checks both the stored setting and the row's description text. openSettings must run
 * first in every test. It completes a first launch through MainPage, opens the Home activity that
 * MainPage started, switches the pager to the settings page and sets the rows field. The helpers
 * tap, pick and shown all work on that field. The row numbers used here are positions in the
 * settings adapter: 2 theme, 3 day or night mode, 4 font size, 5 tone, 6 vibration, 14 contact
 * sync and 15 keyboard.
 */
package com.lanmenex.yelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.astuetz.PagerSlidingTabStrip;
import com.lanmenex.yelo.model.SettingsModel;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;
import com.larswerkman.holocolorpicker.ColorPicker;

/** J22: the rows of Home's Settings tab. */
public class SettingsTabTest extends AppTest {

	/**
	 * Both fields are null until openSettings has run.
	 */
	private Home home;
	private ListView rows;

	/** First run through MainPage, then Home on its Settings tab. */
	private void openSettings() {
		// Only the first run through MainPage starts Home. Its Intent is taken from the
		// started-activity queue so that Home is built with the same extras.
		Robolectric.buildActivity(MainPage.class).setup();
		settle();
		Intent next = shadowOf(app).getNextStartedActivity();
		home = Robolectric.buildActivity(Home.class, next).setup().get();
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(3);
		settle();
		rows = (ListView) home.findViewById(R.id.settingslist);
	}

	private Dialog tap(int row) {
		rows.performItemClick(null, row, row);
		settle();
		// Returns the dialog shown most recently, which is the one the row opened if the tap
		// opened a dialog.
		return ShadowDialog.getLatestDialog();
	}

	private String shown(int row) {
		return ((SettingsModel) rows.getAdapter().getItem(row)).getSettingDesc();
	}

	/**
	 * Clicks an item at a position inside a dialog's list or grid; viewId selects which adapter
	 * view is clicked.
	 */
	private static void pick(Dialog dialog, int viewId, int position) {
		((AdapterView<?>) dialog.findViewById(viewId)).performItemClick(null, position, position);
		settle();
	}

	@Test
	public void themesModeFontAndCustomTheme() {
		openSettings();
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) home.getActionBar().getCustomView().findViewById(R.id.tabs);

		pick(tap(2), R.id.gridview, 2);
		// Theme index 2 is the third entry, so the row reads "Theme 3" and the tab indicator takes
		// that theme's first colour.
		assertEquals(home.getResources().getColor(Yelo.Themes.themeColors[2][0]), tabs.getIndicatorColor());
		assertEquals("Theme 3", shown(2));

		pick(tap(3), R.id.PopupListView, 0);
		assertEquals(home.getResources().getColor(R.color.rowNormalNight), ((ColorDrawable) tabs.getBackground()).getColor());
		assertEquals("Night mode", shown(3));

		pick(tap(4), R.id.PopupListView, 3);
		assertEquals("Large", shown(4));
		// CONVERSATION_TYPE 1 opens a Conversation only to read its message box. After Large is
		// chosen, the text size must equal 19 dp converted to pixels with the current display
		// metrics.
		Intent compose = new Intent(app, Conversation.class).putExtra("CONVERSATION_TYPE", 1);
		Conversation conversation = Robolectric.buildActivity(Conversation.class, compose).setup().get();
		EditText message = (EditText) conversation.findViewById(R.id.message_text);
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 19,
				app.getResources().getDisplayMetrics()), message.getTextSize(), 0.01f);

		// "+" after the 21 built-in themes opens the colour picker; its colour is stored as Theme 22.
		Dialog themes = tap(2);
		pick(themes, R.id.gridview, 21);
		Dialog picker = ShadowDialog.getLatestDialog();
		((ColorPicker) picker.findViewById(R.id.picker)).setColor(Color.rgb(200, 40, 120));
		picker.findViewById(R.id.save).performClick();
		// The saved custom colour adds one theme to the 21 built-in ones, making 22. Picking
		// position 21 again selects that theme, so its colour becomes both the current first
		// colour and the tab indicator colour.
		assertEquals(22, Database.getInstance(app).getAllThemes().size());
		pick(themes, R.id.gridview, 21);
		assertEquals(Color.rgb(200, 40, 120), Helper.YeloTheme.getTheme(app).getColor1());
		assertEquals(Color.rgb(200, 40, 120), tabs.getIndicatorColor());
	}

	@Test
	public void vibrationKeyboardAndSync() {
		openSettings();
		Database database = Database.getInstance(app);

		tap(5);
		// The stubbed picker answers with a tone whose id is 7; its URI string is what the
		// settings store.
		Uri tone = stubs.Phone.pickTone(home, 7);
		assertEquals(tone.toString(), database.getSettings(app, "ringtone"));
		// the host has no media store to name it, so the row shows the tone by its id
		assertEquals("7", shown(5));
		// "Silent" in the picker answers with no tone: the chosen one stays
		tap(5);
		// Delivers an OK result with a null URI to the picker activity that tap(5) started.
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
		assertEquals(tone.toString(), database.getSettings(app, "ringtone"));
		assertEquals("7", shown(5));

		tap(6);
		// A single tap toggles vibration off, which is stored as "0" and shown as Off.
		assertEquals("0", database.getSettings(app, "VIBRATION_STATUS"));
		assertEquals("Off", shown(6));

		assertEquals("Keyboard", ((SettingsModel) rows.getAdapter().getItem(15)).getSettingTitle());
		assertEquals("Default Keyboard", shown(15));
		String hideText = shown(8);
		// The leftkey button in the keyboard dialog stores keyboard type 2, which the row shows as
		// "Left AlphaNumeric Keypad". Row 8's text must stay the same as before the change.
		tap(15).findViewById(R.id.leftkey).performClick();
		assertEquals(2, database.getKeyboardStrings(app));
		assertEquals("Left AlphaNumeric Keypad", shown(15));
		assertEquals(hideText, shown(8));

		addContact("Newly Added", "+92 300 7654321");
		// The contact just added to the phone is missing from the app's table until the sync row
		// at position 14 runs.
		assertTrue(!database.isContactExists(Helper.getTrimmedNumber("+923007654321")));
		tap(14);
		assertTrue(database.isContactExists(Helper.getTrimmedNumber("+923007654321")));
		// the row restarts the app once the contacts are read
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
