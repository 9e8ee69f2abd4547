/*
 * Exercises the Contacts tab, groups and contact selection through real activities. Contacts and
 * call-log rows are inserted into Robolectric's providers, then Home or SelectContacts is built,
 * and the tests tap rows and pop-up views before checking list contents, provider rows and the
 * intents passed between screens. Started activities are only recorded, so each test takes the
 * recorded intent, builds that activity itself and hands results back with receiveResult. Home is
 * paused while another screen covers it. settle follows steps whose effects finish in background
 * tasks or on the main looper.
 */
package com.lanmenex.yelo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import java.io.ByteArrayInputStream;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.CallLog;
import android.widget.EditText;
import android.widget.GridView;
import com.lanmenex.yelo.model.GroupEntity;
import com.lanmenex.yelo.utils.Database;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.utils.FileIO;
import com.lanmenex.yelo.utils.Helper;

/** J19 (Contacts tab), J20 (groups), J21 (contact selection). */
public class ContactsGroupsTest extends AppTest {

	/**
	 * Reads STARRED for the phone contact with this display name; moveToFirst is not checked, so a
	 * missing contact makes the read throw.
	 */
	private int starred(String name) {
		Cursor c = app.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.STARRED }, Phone.DISPLAY_NAME + "=?",
				new String[] { name }, null);
		c.moveToFirst();
		int s = c.getInt(0);
		c.close();
		return s;
	}

	@Test
	public void contactsTab() {
		// Contacts are added out of name order; the list sorts by name, so rows 0 and 2 hold the
		// alphabetically first and last names.
		addContact("Carol", "5550103");
		addContact("Alice", "555-0101");
		addContact("Bob", "5550102");
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
		settle();
		ViewGroup page = (ViewGroup) FragmentContacts.newInstance(home).getView().findViewById(R.id.contactlistlayout);
		ListView list = (ListView) page.findViewById(R.id.contact_list);
		assertEquals(3, list.getCount());
		assertEquals("Alice", ((ContactEntity) list.getItemAtPosition(0)).getName());
		assertEquals("Carol", ((ContactEntity) list.getItemAtPosition(2)).getName());

		// a touch at the foot of the index bar goes to the last name and shows its letter
		View bar = page.findViewById(R.id.quickscroll);
		long t = SystemClock.uptimeMillis();
		// Height minus one is the bar's last pixel row, which maps to the last list position; the
		// same down and event times make a single tap.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() - 1, 0));
		assertEquals(2, list.getSelectedItemPosition());
		// The indicator is read as the page's last child, the text view QuickScroll adds after the
		// list, and it holds the indicator the adapter gives for that row.
		assertEquals("C", ((TextView) page.getChildAt(page.getChildCount() - 1)).getText().toString());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, bar.getHeight() - 1, 0));

		// message from the pop-up: the quick-reply dialog for that number
		list.performItemClick(null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.pop_open_conversation).performClick();
		Intent quickReply = shadowOf(home).getNextStartedActivity();
		assertEquals(ConversationDialog.class.getName(), quickReply.getComponent().getClassName());
		// The intent carries the tapped row's number as the contact stores it.
		assertEquals("5550102", quickReply.getStringExtra("NUMBER"));
		ConversationDialog dialog = Robolectric.buildActivity(ConversationDialog.class, quickReply).setup().get();
		// Built from that intent, the quick-reply dialog does not finish itself during setup.
		assertFalse(dialog.isFinishing());

		// star, then unstar: the phone's contact follows
		list.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.pop_op3).performClick();
		assertEquals(1, starred("Alice"));
		// Tapping the row again opens a new pop-up, so getLatestDialog returns that one; pop_op3
		// toggles the star back off.
		list.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.pop_op3).performClick();
		assertEquals(0, starred("Alice"));
	}

	/** A picked file that is no image leaves the contact without a picture, and the app running. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void contactPictureThatDoesNotDecode() {
		addContact("Alice", "555-0101");
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
		settle();
		ListView list = (ListView) FragmentContacts.newInstance(home).getView().findViewById(R.id.contact_list);
		Uri notAnImage = Uri.parse("content://media/external/images/media/9");
		// The resolver serves a few bytes of text for this URI, which native graphics cannot
		// decode into a picture.
		shadowOf(app.getContentResolver()).registerInputStream(notAnImage, new ByteArrayInputStream("text".getBytes()));
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// An exception thrown on a background thread does not fail a JUnit test by itself; this
		// handler records it for the assertion below, and the old handler is restored before
		// asserting.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		list.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.pop_contact_fontello_image).performClick();
		// The picker the pop-up started is answered at once with the text URI, as if the user had
		// picked that file.
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(notAnImage));
		settle();
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertNull(crash[0]);
		assertNull(((ContactEntity) list.getItemAtPosition(0)).getBitmap());
	}

	/** Picks the rows at these positions of a SelectContacts page's list. */
	private static void pick(View page, int... rows) {
		// Each click toggles a row, with the row index as its id; rows are toggled in the order
		// given.
		ListView list = (ListView) page.findViewById(R.id.contact_list);
		for (int row : rows)
			list.performItemClick(null, row, row);
	}

	/** Done in SelectContacts: the result it gives back. */
	private static Intent done(SelectContacts select) {
		// The done view sits in the action bar's custom view; its click sets RESULT_OK and a
		// result intent whose "result" extra lists the picked numbers.
		select.getActionBar().getCustomView().findViewById(R.id.done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		return shadowOf(select).getResultIntent();
	}

	/**
	 * The create and details screens keep their menu button in the action bar's custom view, not
	 * in the content view.
	 */
	private static View actionBar(Activity a, int id) {
		return a.getActionBar().getCustomView().findViewById(id);
	}

	@Test
	public void groups() {
		addContact("Alice", "555-0101");
		addContact("Bob", "5550102");
		addContact("Carol", "5550103");
		ActivityController<Home> homeScreen = Robolectric.buildActivity(Home.class).setup();
		Home home = homeScreen.get();
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
		settle();
		// newInstance hands back the page Home already shows, since its view is used at once; the
		// grid is read from this same view after the later resume.
		View grid = FragmentGroups.newInstance(home).getView();
		grid.findViewById(R.id.createNewGroup).performClick();
		Intent createIntent = shadowOf(home).getNextStartedActivity();
		// Home stays paused while the create screen covers it and resumes only after the result is
		// delivered, so its grid reloads with the new group.
		homeScreen.pause();
		CreateNewGroupActivity create = Robolectric.buildActivity(CreateNewGroupActivity.class, createIntent).setup().get();
		((EditText) create.findViewById(R.id.group_name)).setText("Friends");
		create.findViewById(R.id.add_members).performClick();
		Intent selectIntent = shadowOf(create).getNextStartedActivity();
		SelectContacts select = Robolectric.buildActivity(SelectContacts.class, selectIntent).setup().get();
		settle();
		pick(FragmentSelectContacts.newInstance(select).getView(), 0, 1);
		// The selection goes back to the create screen as its activity result; its menu view then
		// saves the group and sets the result Home receives.
		shadowOf(create).receiveResult(selectIntent, Activity.RESULT_OK, done(select));
		actionBar(create, R.id.menu).performClick();
		shadowOf(home).receiveResult(createIntent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
		homeScreen.resume();
		settle();

		GridView groups = (GridView) grid.findViewById(R.id.gridview);
		assertEquals(1, groups.getCount());
		assertEquals("Friends", ((GroupEntity) groups.getItemAtPosition(0)).getName());

		// details, edit the name
		groups.performItemClick(null, 0, 0);
		// Tapping the group starts its details screen; the details menu starts the create screen
		// again to edit, and the new name shows on details once the result is handed back.
		Intent detailsIntent = shadowOf(home).getNextStartedActivity();
		homeScreen.pause();
		GroupDetailsActivity details = Robolectric.buildActivity(GroupDetailsActivity.class, detailsIntent).setup().get();
		actionBar(details, R.id.menu).performClick();
		Intent editIntent = shadowOf(details).getNextStartedActivity();
		CreateNewGroupActivity edit = Robolectric.buildActivity(CreateNewGroupActivity.class, editIntent).setup().get();
		((EditText) edit.findViewById(R.id.group_name)).setText("Family");
		actionBar(edit, R.id.menu).performClick();
		shadowOf(details).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals("Family", ((TextView) details.findViewById(R.id.groupName)).getText().toString());

		// message the group: one message to both numbers
		details.findViewById(R.id.createGroupMessage).performClick();
		ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class,
				shadowOf(details).getNextStartedActivity()).setup().get();
		assertTrue(conversation.getActionBar().getTitle().toString().startsWith("Family"));
		((EditText) conversation.findViewById(R.id.message_text)).setText("Hello all");
		conversation.findViewById(R.id.send).performClick();
		settle();
		Cursor sms = app.getContentResolver().query(Uri.parse("content://sms"), new String[] { "address" }, "body=?",
				new String[] { "Hello all" }, null);
		assertTrue(sms.moveToFirst());
		// The group send stores a single SMS row whose address holds both members' numbers,
		// space-separated and in the form each contact stores.
		assertEquals("555-0101 5550102", sms.getString(0));
		sms.close();

		// back on Home, the edit shows; delete it
		details.onBackPressed();
		homeScreen.resume();
		settle();
		assertEquals("Family", ((GroupEntity) groups.getItemAtPosition(0)).getName());
		// The menu on a freshly built cell opens a confirmation; its positive button removes the
		// group from the grid and from the database.
		groups.getAdapter().getView(0, null, groups).findViewById(R.id.groupMenu).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(0, groups.getCount());
		assertTrue(Database.getInstance(app).getGroups().isEmpty());
	}

	private static Bitmap shown(Activity a, int id) {
		// The image must hold a BitmapDrawable, or the cast fails.
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
	}

	@Test
	public void groupPictureRoundAndCoverAreSeparateBitmaps() {
		// The picture is saved under the name FileIO forms from the group's name and the same
		// number passed to createGroup, so the details screen finds it for this group.
		int side = Helper.dpToPix(app, 200);
		Bitmap picture = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		FileIO.saveBitmapToSorage(app, picture, FileIO.formatPicNameForGroup("Friends", 1000));
		int id = Database.getInstance(app).createGroup("Friends", 1000);
		GroupDetailsActivity details = Robolectric.buildActivity(GroupDetailsActivity.class,
				new Intent(app, GroupDetailsActivity.class).putExtra("GROUP_ID", id)).setup().get();
		// the cover's blur writes into its own copy, not into the round picture
		assertNotSame(shown(details, R.id.groupImage), shown(details, R.id.coverImage));
	}

	@Test
	public void groupUnselectedOnceAMemberIs() {
		addContact("Alice", "555-0101");
		addContact("Bob", "5550102");
		Database database = Database.getInstance(app);
		int id = database.createGroup("Friends", 1000);
		// The members match the numbers in the selected extra exactly, so the group starts out
		// selected.
		database.addMemberToGroup(id, "5550101");
		database.addMemberToGroup(id, "5550102");
		Intent intent = new Intent(app, SelectContacts.class).putExtra("selected", "5550101,5550102");
		ActivityController<SelectContacts> screen = Robolectric.buildActivity(SelectContacts.class, intent).setup();
		settle();
		GridView groups = (GridView) FragmentSelectGroupContacts.newInstance(screen.get()).getView().findViewById(R.id.gridview);
		assertTrue(((GroupEntity) groups.getItemAtPosition(0)).isSelected());
		pick(FragmentSelectContacts.newInstance(screen.get()).getView(), 0);
		// Picking row 0 toggles the first contact off; the pause and resume let SelectContacts
		// refresh the group page before the check.
		screen.pause().resume();
		assertFalse(((GroupEntity) groups.getItemAtPosition(0)).isSelected());
	}

	private void call(String number, long date) {
		// Adds an incoming call-log row, the source of the Recent tab.
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, number);
		call.put(CallLog.Calls.DATE, date);
		call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
	}

	@Test
	public void selectContactAndCall() {
		addContact("Alice", "555-0101");
		// no picture: initials from a name with two spaces between its words
		addContact("Dan  Roe", "5550104");
		// The later call is listed first on Recent, so row 0 is the number with no contact and row
		// 1 the contact picked below.
		call("555-0101", 1000);
		call("5550199", 2000);

		SelectContacts select = Robolectric.buildActivity(SelectContacts.class).setup().get();
		settle();
		pick(FragmentSelectContacts.newInstance(select).getView(), 0);
		// the Recent tab, built before the pick, shows it picked once it is turned to
		((ViewPager) select.findViewById(R.id.pager)).setCurrentItem(0);
		ListView recent = (ListView) FragmentSelectRecentContacts.newInstance(select).getView().findViewById(R.id.contact_list);
		assertTrue(((ContactEntity) recent.getItemAtPosition(1)).isSelected());
		recent.performItemClick(null, 0, 0);
		// The result joins the picked numbers with commas in pick order, with the dash dropped
		// from the contact's number.
		assertEquals("5550101,5550199", done(select).getStringExtra("result"));
	}
}
