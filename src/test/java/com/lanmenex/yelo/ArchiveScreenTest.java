package com.lanmenex.yelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmenex.yelo.adapters.ThreadsAdapter;
import com.lanmenex.yelo.model.ThreadEntity;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.State;

/** J16-J18: the archive behind its password, its two tabs, and the screened senders. */
public class ArchiveScreenTest extends AppTest {

	/**
	 * Shared by the helpers and the tests; a test that builds its own Home stores it here so
	 * settingsRows and openArchive reuse it instead of starting a second Home.
	 */
	private Home home;

	/**
	 * Turns the pager to index 3 and returns the list found there; settle runs before and after so
	 * page creation and background loading are done before the list is read.
	 */
	private ListView settingsRows() {
		if (home == null)
			home = Robolectric.buildActivity(Home.class).setup().get();
		settle();
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(3);
		settle();
		return (ListView) home.findViewById(R.id.settingslist);
	}

	/**
	 * Passes the row's child view with position as both index and id, as a tap would; getChildAt
	 * counts from the first visible row, so this matches position only while the list is
	 * unscrolled.
	 */
	private static void tapRow(ListView rows, int position) {
		rows.performItemClick(rows.getChildAt(position), position, position);
		settle();
	}

	/** Types into the fields of the latest dialog, in order, and presses its button. */
	private static void fill(int button, int[] fields, String... texts) {
		// ShadowDialog keeps only the last dialog shown, so this must follow the tap that opened
		// it; fields and texts are paired by index, and texts must be at least as long as fields.
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (int i = 0; i < fields.length; i++)
			((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
		dialog.findViewById(button).performClick();
		settle();
	}

	/** Sets the password at the first tap on Archive and opens the archive, as Settings does. */
	private ActivityController<ArchiveHome> openArchive() {
		// On first use row 0 asks for a new password and its confirmation; the start intent
		// recorded on success is what ArchiveHome is built from.
		tapRow(settingsRows(), 0);
		fill(R.id.setpassword, new int[] { R.id.passwordfield, R.id.conpassfirst }, "1234", "1234");
		ActivityController<ArchiveHome> archive = Robolectric.buildActivity(ArchiveHome.class, next()).setup();
		settle();
		return archive;
	}

	/** A long press on a row starts the list's action mode; then the mode's item is chosen. */
	private static void act(ListView list, int position, AbsListView.MultiChoiceModeListener owner, int item) {
		// Checking a row of a multi-choice modal list starts its action mode, which the app keeps
		// on SystemData; owner must be the fragment that owns that list, because
		// onActionItemClicked is called on it directly.
		list.setItemChecked(position, true);
		ActionMode mode = State.SystemData.getInstance().homeActionMode;
		owner.onActionItemClicked(mode, mode.getMenu().findItem(item));
		settle();
	}

	/** How many messages of the SMS store match. */
	private int sms(String selection, String... args) {
		// The args fill the ? placeholders of selection in order.
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, selection, args, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Each call takes the intent off the shadow's queue, so a second call returns the next start,
	 * or null when there is none.
	 */
	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * The first pair of entries here starts nothing, while the longer matching pair opens the
	 * archive, whose two tab titles and empty text are checked. Later taps on row 0 ask for the
	 * password alone. Row 1 changes it, and from then on only the new password opens the archive.
	 */
	@Test
	public void passwordGuardsTheArchive() {
		ListView rows = settingsRows();
		tapRow(rows, 0);
		fill(R.id.setpassword, new int[] { R.id.passwordfield, R.id.conpassfirst }, "12", "12");
		assertNull(next());
		fill(R.id.setpassword, new int[] { R.id.passwordfield, R.id.conpassfirst }, "1234", "1234");
		ArchiveHome archive = Robolectric.buildActivity(ArchiveHome.class, next()).setup().get();
		ViewPager pager = (ViewPager) archive.findViewById(R.id.archivepager);
		assertEquals("\u25a4", pager.getAdapter().getPageTitle(0));
		assertEquals("\u2298", pager.getAdapter().getPageTitle(1));
		// With nothing archived, the archive tab shows its empty text in the theme's first colour.
		TextView empty = (TextView) archive.findViewById(R.id.textViewarc);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(Helper.YeloTheme.getTheme(app).getColor1(), empty.getCurrentTextColor());

		// Once a password is set, row 0's dialog has only the password field, and a wrong entry
		// starts no activity.
		tapRow(rows, 0);
		fill(R.id.setpassword, new int[] { R.id.passwordfield }, "4321");
		assertNull(next());

		// Row 1's dialog takes the old, new and confirmed passwords; afterwards the old one fails
		// at row 0 and the new one opens ArchiveHome.
		tapRow(rows, 1);
		fill(R.id.setpass, new int[] { R.id.oldpass, R.id.newpass, R.id.confirmpass }, "1234", "abcdef", "abcdef");
		tapRow(rows, 0);
		fill(R.id.setpassword, new int[] { R.id.passwordfield }, "1234");
		assertNull(next());
		fill(R.id.setpassword, new int[] { R.id.passwordfield }, "abcdef");
		assertEquals(ArchiveHome.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void archivedThreadOpensAndRestores() {
		stubs.Phone.receiveSms(app, "+923001112223", "first thread");
		stubs.Phone.receiveSms(app, "+923004445556", "second thread");
		home = Robolectric.buildActivity(Home.class).setup().get();
		settle();
		ListView threads = (ListView) home.findViewById(R.id.threads_listview);
		assertEquals(2, threads.getCount());
		// The SMS check below shows that row 1 is the first sender's thread, and that item5 takes
		// its messages out of the SMS store as well as off the list.
		act(threads, 1, (FragmentThreads) FragmentThreads.newInstance(app), R.id.item5);
		assertEquals(1, threads.getCount());
		assertEquals(0, sms("address LIKE ?", "%3001112223"));

		ActivityController<ArchiveHome> archive = openArchive();
		ListView archived = (ListView) archive.get().findViewById(R.id.message_list_archive);
		assertEquals(1, archived.getCount());
		archived.setItemChecked(0, true);
		ViewPager pager = (ViewPager) archive.get().findViewById(R.id.archivepager);
		// Checking a row starts the action mode, and turning to the second tab must end it, so the
		// mode cannot act on a tab other than the one it began on.
		pager.setCurrentItem(1);
		assertNull(State.SystemData.getInstance().homeActionMode);
		pager.setCurrentItem(0);
		archived.performItemClick(null, 0, 0);
		Intent open = next();
		// The archive opens its thread as conversation type 4; the test further down builds the
		// same intent by hand.
		assertEquals(4, open.getIntExtra("CONVERSATION_TYPE", 0));
		// ArchiveHome is paused while the conversation covers it and resumed after that is
		// destroyed, so whatever the archive does on resume runs as it would on the phone.
		archive.pause();
		ActivityController<ConversationActivity> conversation = Robolectric.buildActivity(ConversationActivity.class, open).setup();
		settle();
		((EditText) conversation.get().findViewById(R.id.message_text)).setText("reply");
		conversation.get().findViewById(R.id.send).performClick();
		settle();
		// The reply goes out through SmsManager's multipart send; this short text is its first
		// part.
		assertEquals("reply", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().get(0));
		conversation.pause().stop().destroy();
		archive.resume();

		// Restoring empties the archive and puts the thread back at the top of the inbox. Its
		// thread id then holds two messages, the received one and the reply, so a reply written
		// while archived is restored too.
		act(archived, 0, (FragmentArchive) FragmentArchive.newInstance(app), R.id.item5);
		assertEquals(0, archived.getCount());
		assertEquals(2, threads.getCount());
		ThreadEntity restored = ((ThreadsAdapter) threads.getAdapter()).getItem(0);
		assertEquals(2, sms("thread_id=?", restored.getThread_id()));
	}

	@Test
	public void screenedSenderListsAndRestores() {
		stubs.Phone.receiveSms(app, "+923001112223", "hello");
		home = Robolectric.buildActivity(Home.class).setup().get();
		settle();
		ListView threads = (ListView) home.findViewById(R.id.threads_listview);
		// getView builds a fresh row view rather than the one shown; its caption's click handler
		// opens the row's pop-up.
		threads.getAdapter().getView(0, null, threads).findViewById(R.id.userCaption).performClick();
		View screen = ShadowDialog.getLatestDialog().findViewById(R.id.pop_op4);
		// pop_op4 is clicked twice, with settle only after both, and the thread then leaves the
		// list; screenRow below repeats these steps.
		screen.performClick();
		screen.performClick();
		settle();
		assertEquals(0, threads.getCount());

		// A later message from the screened number reaches neither the thread list nor the SMS
		// store; the screened tab lists it, with that newest text as its snippet.
		stubs.Phone.receiveSms(app, "+923001112223", "still there?");
		settle();
		assertEquals(0, threads.getCount());
		assertEquals(0, sms("address LIKE ?", "%3001112223"));
		ArchiveHome archive = openArchive().get();
		((ViewPager) archive.findViewById(R.id.archivepager)).setCurrentItem(1);
		settle();
		ListView screened = (ListView) archive.findViewById(R.id.message_list_screen);
		assertEquals(1, screened.getCount());
		assertEquals("still there?", ((ThreadEntity) screened.getItemAtPosition(0)).getSnippet());

		// The lookup is given the sender's last ten digits, not the full address the message came
		// from, and still finds the screened number.
		assertNotNull(Database.getInstance(app).checkAlreadyScreenedNum("3001112223"));
		act(screened, 0, (FragmentScreen) FragmentScreen.newInstance(app), R.id.item5);
		assertEquals(0, screened.getCount());
		assertEquals(1, threads.getCount());
		// Restoring puts both messages, the first and the one screened later, back in the SMS
		// store, relists the thread and unscreens the number.
		assertEquals(2, sms("address LIKE ?", "%3001112223"));
		assertNull(Database.getInstance(app).checkAlreadyScreenedNum("3001112223"));
	}

	@Test
	public void restoringAScreenedSenderKeepsItsArchivedThread() {
		stubs.Phone.receiveSms(app, "8888", "archived");
		home = Robolectric.buildActivity(Home.class).setup().get();
		settle();
		ListView threads = (ListView) home.findViewById(R.id.threads_listview);
		// The only thread is archived; the next message from the same sender starts a thread that
		// is listed again at row 0 and is then screened.
		act(threads, 0, (FragmentThreads) FragmentThreads.newInstance(app), R.id.item5);
		stubs.Phone.receiveSms(app, "8888", "hello");
		settle();
		screenRow(threads, 0);
		ArchiveHome archive = openArchive().get();
		((ViewPager) archive.findViewById(R.id.archivepager)).setCurrentItem(1);
		settle();
		act((ListView) archive.findViewById(R.id.message_list_screen), 0, (FragmentScreen) FragmentScreen.newInstance(app), R.id.item5);
		// Only the screened message returns to the SMS store; the archived thread and its message
		// stay in the archive database.
		assertEquals(1, sms("address=?", "8888"));
		assertEquals(1, Database.getInstance(app).getMessageEntitiesForArchive().size());
		assertEquals("archived", Database.getInstance(app).getArchivedMessagesOfThread("8888").get(0).getBody());
	}

	/** Screens the number of the thread list's row by its pop-up. */
	private static void screenRow(ListView threads, int position) {
		threads.getAdapter().getView(position, null, threads).findViewById(R.id.userCaption).performClick();
		View screen = ShadowDialog.getLatestDialog().findViewById(R.id.pop_op4);
		screen.performClick();
		screen.performClick();
		settle();
	}

	@Test
	public void emptyTabsShowThreadsThatCameWhilePaused() {
		stubs.Phone.receiveSms(app, "+923001112223", "to archive");
		stubs.Phone.receiveSms(app, "+923004445556", "to screen");
		// openArchive builds Home through settingsRows, so home is set from here on; the archive
		// opens with both tabs empty and is paused while threads are moved into them.
		ActivityController<ArchiveHome> archive = openArchive();
		archive.pause();
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(0);
		settle();
		ListView threads = (ListView) home.findViewById(R.id.threads_listview);
		screenRow(threads, 0);
		// Once the first thread is screened, the other sender's thread is row 0, and it is
		// archived.
		act(threads, 0, (FragmentThreads) FragmentThreads.newInstance(app), R.id.item5);
		// a reply in the archived thread, opened as the Archive tab opens it
		ThreadEntity archived = Database.getInstance(app).getMessageEntitiesForArchive().get(0);
		// The extras are the ones the archive's own tap sends when it opens a thread.
		Intent open = new Intent(app, ConversationActivity.class).putExtra("CONVERSATION_TYPE", 4)
				.putExtra("NUMBER", archived.getSenderAddress()).putExtra("THREAD_ID", archived.getThread_id())
				.putExtra("USERNAME", archived.getUserFullName()).putExtra("MESSAGE_COUNT", archived.getMessageCount());
		ActivityController<ConversationActivity> conversation = Robolectric.buildActivity(ConversationActivity.class, open).setup();
		settle();
		((EditText) conversation.get().findViewById(R.id.message_text)).setText("reply");
		conversation.get().findViewById(R.id.send).performClick();
		settle();
		conversation.pause().stop().destroy();
		archive.resume();
		settle();
		// Each pair is a tab's list and its empty text. After the resume, each list holds one row
		// and is shown, and each empty text is gone, so both tabs refresh on resume and not only
		// when created.
		for (int[] tab : new int[][] { { R.id.message_list_archive, R.id.textViewarc }, { R.id.message_list_screen, R.id.textViewscr } }) {
			ListView list = (ListView) archive.get().findViewById(tab[0]);
			assertEquals(1, list.getCount());
			assertEquals(View.VISIBLE, list.getVisibility());
			assertEquals(View.GONE, archive.get().findViewById(tab[1]).getVisibility());
		}
	}

	@Test
	public void screenedThreadNewerThanItsListedThreadRestores() {
		stubs.Phone.receiveSms(app, "+923001112223", "hello");
		ActivityController<Home> homeScreen = Robolectric.buildActivity(Home.class).setup();
		home = homeScreen.get();
		settle();
		ListView threads = (ListView) home.findViewById(R.id.threads_listview);
		screenRow(threads, 0);
		// the user writes to the screened number: its thread is listed again
		homeScreen.pause();
		// Type 1 opens the compose screen; the number is typed in a different form from the
		// received address, and after the send the thread is listed again.
		Conversation compose = Robolectric.buildActivity(Conversation.class,
				new Intent(app, Conversation.class).putExtra("CONVERSATION_TYPE", 1)).setup().get();
		((EditText) compose.findViewById(R.id.searchEditText)).setText("03001112223");
		((EditText) compose.findViewById(R.id.message_text)).setText("are you there?");
		compose.findViewById(R.id.send).performClick();
		settle();
		homeScreen.resume();
		settle();
		assertEquals(1, threads.getCount());

		stubs.Phone.receiveSms(app, "+923001112223", "still there?");
		ArchiveHome archive = openArchive().get();
		((ViewPager) archive.findViewById(R.id.archivepager)).setCurrentItem(1);
		settle();
		ListView screened = (ListView) archive.findViewById(R.id.message_list_screen);
		act(screened, 0, (FragmentScreen) FragmentScreen.newInstance(app), R.id.item5);
		assertEquals(0, screened.getCount());
		// Three messages for the sender: the first received, the sent one and the screened one.
		// The list still has one row, so the restore joins the listed thread rather than adding a
		// second.
		assertEquals(3, sms("address LIKE ?", "%3001112223"));
		assertEquals(1, threads.getCount());
		assertNull(Database.getInstance(app).checkAlreadyScreenedNum("3001112223"));
	}
}
