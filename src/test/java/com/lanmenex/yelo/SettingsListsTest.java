/*
 * Tests two settings screens by running their activities under Robolectric. The first is the
 * muted-numbers list, where unmuting a contact must bring back SMS notifications. The second is
 * the country picker, whose chosen row must finish the activity and return the dialling code and
 * country names as result extras. Each test sets up its state, opens the activity, acts on its
 * ListView directly and then checks the outcome.
 */
package com.lanmenex.yelo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ActionMode;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.model.CountryCode;
import com.lanmenex.yelo.utils.Database;

/** J23 (muted list) and J24 (country picker). */
public class SettingsListsTest extends AppTest {

	/**
	 * Counts all notifications the shadowed NotificationManager has posted so far, so a test can
	 * compare the count before and after an SMS arrives.
	 */
	private int notifications() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications().size();
	}

	@Test
	public void unmute() {
		addContact("Alice", "555-0101");
		Database.getInstance(app).muteNumber("5550101", "Alice");
		stubs.Phone.receiveSms(app, "5550101", "quiet");
		settle();
		// An SMS from a muted number posts nothing; this zero is the baseline for the final
		// assertion, where one notification must appear after unmuting.
		assertEquals(0, notifications());

		SettingsContacts muted = Robolectric.buildActivity(SettingsContacts.class,
				new Intent(app, SettingsContacts.class).putExtra(Yelo.Tokens.CONTACT_SETTINGS, 1)).setup().get();
		ListView list = (ListView) muted.findViewById(R.id.contact_list);
		assertEquals("Alice", ((ContactEntity) list.getItemAtPosition(0)).getName());
		list.setItemChecked(0, true);
		// The ListView keeps the action mode started by the checked item in a private field;
		// reading it by reflection lets the test click the unmute menu item as a user would.
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		muted.onActionItemClicked(mode, mode.getMenu().findItem(R.id.unmute));
		assertEquals(0, list.getCount());

		stubs.Phone.receiveSms(app, "5550101", "hello again");
		settle();
		assertEquals(1, notifications());
	}

	@Test
	public void countries() {
		CountriesActivity picker = Robolectric.buildActivity(CountriesActivity.class).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.countryList);
		int row = 0;
		// Finds Germany's row by its ISO code instead of a fixed index, so the test does not
		// depend on the order of the list.
		while (!"DE".equals(((CountryCode) list.getItemAtPosition(row)).ISO))
			row++;
		View shown = list.getAdapter().getView(row, null, list);
		assertEquals("Germany", ((TextView) shown.findViewById(R.id.country_name)).getText().toString());
		assertEquals("+49", ((TextView) shown.findViewById(R.id.country_code)).getText().toString());
		list.performItemClick(null, row, row);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		// The returned code extra holds only the digits "49", while the row shows "+49".
		assertEquals("49", result.getStringExtra("COUNTRY_CODE"));
		assertEquals("Germany", result.getStringExtra("COUNTRY_NAME"));
		assertEquals("Deutschland", result.getStringExtra("COUNTRY_LOCAL"));
	}
}
