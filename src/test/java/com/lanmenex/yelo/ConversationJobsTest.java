package com.lanmenex.yelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSmsManager;

import com.lanmenex.yelo.model.ConversationEntity;
import com.lanmenex.yelo.utils.State;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Conversations as a user runs them (J4, J8, J9, J10, J12): from the thread list into the pager, the
 * compose screen, one thread, and the quick-reply dialog, sending through SmsManager to the
 * stand-in SMS store.
 */
public class ConversationJobsTest extends AppTest {

	/**
	 * The provider root, not one box, so queries see inbox, sent, draft and failed rows alike and
	 * the type column tells them apart.
	 */
	private static final Uri SMS = Uri.parse("content://sms");

	/** An SMS from {@code from} in the phone's inbox, unread, {@code minutesAgo} old. */
	private void inbox(String from, String body, int minutesAgo) {
		ContentValues v = new ContentValues();
		v.put("address", from);
		v.put("body", body);
		// The long literal keeps the product in long arithmetic; 30 minutes gives 1,800,000 ms
		// before now, so larger minutesAgo means an older message.
		v.put("date", System.currentTimeMillis() - minutesAgo * 60000L);
		// In the Telephony SMS columns, type 1 is the inbox box and read 0 marks the message
		// unread.
		v.put("type", 1);
		v.put("read", 0);
		app.getContentResolver().insert(SMS, v);
	}

	private String threadOf(String address) {
		// Thread of the newest message for that address, or null when the provider has none.
		return query("address=?", address, "thread_id");
	}

	/** The first row's column for the selection, or null. */
	private String query(String selection, String arg, String column) {
		// Sorting by date DESC makes the first row the newest match, and the null projection
		// returns every column.
		Cursor c = app.getContentResolver().query(SMS, null, selection, new String[] { arg }, "date DESC");
		// An empty cursor yields null, which the draft tests use to prove a row is gone.
		String value = c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
		c.close();
		return value;
	}

	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	@Test
	public void j4_openSecondThreadReplyAndSwipe() {
		// Dates of 30, 21, 20 and 10 minutes ago put Cid's thread first, Bob's second and Ann's
		// third; Bob's two messages share one thread.
		addContact("Ann", "03001111111");
		addContact("Bob", "03002222222");
		addContact("Cid", "03003333333");
		inbox("03001111111", "from ann", 30);
		inbox("03002222222", "from bob 1", 21);
		inbox("03002222222", "from bob 2", 20);
		inbox("03003333333", "from cid", 10);
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		settle();
		ListView threads = (ListView) home.findViewById(R.id.threads_listview);
		// Three threads, not four messages, because Bob's pair counts once.
		assertEquals(3, threads.getAdapter().getCount());
		// Position 1 is Bob's thread in that newest-first order, and the pager must open on the
		// same index.
		threads.performItemClick(null, 1, 1);
		// Home only records the intent, so the test builds the next screen from it itself.
		Intent open = shadowOf(app).getNextStartedActivity();

		ConversationActivity screen = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
		settle();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(screen.getActionBar().getTitle().toString().startsWith("Bob"));
		// The page fragment is reached through the shared State singleton's pager adapter, since
		// the pager holds the page's view.
		ListView shown = (ListView) State.SystemData.getInstance().getConversationPagerAdapter().getConversation(1)
				.getView().findViewById(R.id.chat_thread);
		assertEquals(2, shown.getAdapter().getCount());
		send(screen, "hi bob");
		// A reply from the pager is stored in Bob's existing thread, not a new one.
		assertEquals(threadOf("03002222222"), query("body=?", "hi bob", "thread_id"));
		// the radio's answer reaches the shown page: its new row turns from outbox to sent
		assertEquals(1, stubs.Phone.answerSends(app, Activity.RESULT_OK));
		assertEquals(3, shown.getAdapter().getCount());
		// Index 2 is the new row after Bob's two, and type 2 is the Telephony sent box.
		assertEquals(2, ((ConversationEntity) shown.getAdapter().getItem(2)).getType());

		// Page 2 matches list position 2, which is Ann's oldest thread.
		pager.setCurrentItem(2);
		settle();
		assertTrue(screen.getActionBar().getTitle().toString().startsWith("Ann"));
	}

	@Test
	public void j12_draftInThePagerKeptShownRestoredDeletedAndSent() {
		inbox("03001111111", "from ann", 10);
		// The controller is kept so Home can be paused and resumed between each opening of the
		// pager.
		ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
		settle();
		ListView threads = (ListView) home.get().findViewById(R.id.threads_listview);

		ConversationActivity screen = openFirst(home, threads);
		type(screen, R.id.message_text, "typed in the pager");
		screen.onBackPressed();
		settle();
		assertTrue(screen.isFinishing());
		// Type 3 is the Telephony draft box, so back with text saves it as a draft row.
		assertEquals("typed in the pager", query("type=?", "3", "body"));
		// Resuming Home reloads the list, and its snippet now shows the draft instead of the last
		// message.
		home.resume();
		settle();
		TextView snippet = (TextView) threads.getAdapter().getView(0, null, threads).findViewById(R.id.last_message_text);
		assertEquals("typed in the pager", snippet.getText().toString());

		// reopened, the draft is back; emptied, back deletes it
		screen = openFirst(home, threads);
		assertEquals("typed in the pager", ((EditText) screen.findViewById(R.id.message_text)).getText().toString());
		// Emptying the field and pressing back must delete the stored draft, not keep an empty
		// one.
		type(screen, R.id.message_text, "");
		screen.onBackPressed();
		settle();
		assertTrue(screen.isFinishing());
		assertEquals(null, query("type=?", "3", "body"));

		// a restored draft, sent, leaves the drafts and joins the thread
		type(screen = openFirst(home, threads), R.id.message_text, "kept");
		screen.onBackPressed();
		settle();
		screen = openFirst(home, threads);
		assertEquals("kept", ((EditText) screen.findViewById(R.id.message_text)).getText().toString());
		// Send is tapped without retyping, so the restored draft text itself is what gets sent.
		screen.findViewById(R.id.send).performClick();
		settle();
		assertEquals(null, query("type=?", "3", "body"));
		assertEquals(threadOf("03001111111"), query("body=?", "kept", "thread_id"));
	}

	/** Taps the thread list's first thread from a paused Home and builds the pager it opens. */
	private ConversationActivity openFirst(ActivityController<Home> home, ListView threads) {
		// The null view is enough for the click listener, and pausing Home matches the user
		// leaving it; each call consumes the next started activity.
		threads.performItemClick(null, 0, 0);
		home.pause();
		ConversationActivity screen = Robolectric
				.buildActivity(ConversationActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		settle();
		return screen;
	}

	/** A compose screen (type 1) with the recipient typed in the search field and the text in the message field, sent. */
	private Conversation compose(String search, String text, boolean pickFirst) {
		Intent intent = new Intent(app, Conversation.class).putExtra("CONVERSATION_TYPE", 1);
		Conversation screen = Robolectric.buildActivity(Conversation.class, intent).setup().get();
		type(screen, R.id.searchEditText, search);
		if (pickFirst) {
			ListView found = (ListView) screen.findViewById(R.id.searched_contacts);
			// The search text must match exactly one contact, e.g. "lee" finds only "Ann Lee".
			assertEquals(1, found.getAdapter().getCount());
			found.performItemClick(null, 0, 0);
		}
		send(screen, text);
		return screen;
	}

	private static void send(Activity screen, String text) {
		type(screen, R.id.message_text, text);
		screen.findViewById(R.id.send).performClick();
		settle();
	}

	@Test
	public void j8_composeToContactAndNumberWithRadioAnswers() throws Exception {
		addContact("Ann Lee", "03001111111");
		// The shadow keeps the last multipart send, including the sent PendingIntents the app
		// passed to it.
		ShadowSmsManager radio = shadowOf(SmsManager.getDefault());

		Conversation screen = compose("lee", "first", true);
		ShadowSmsManager.TextMultipartParams first = radio.getLastSentMultipartTextMessageParams();
		assertEquals("03001111111", first.getDestinationAddress());
		assertEquals("first", first.getParts().get(0));
		send(screen, "second");
		assertEquals("second", radio.getLastSentMultipartTextMessageParams().getParts().get(0));
		// The radio answers the first send last: a failure marks that message, not the second.
		first.getSentIntents().get(0).send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		assertEquals(1, stubs.Phone.answerSends(app, Activity.RESULT_OK));
		// Type 5 is the failed box and 2 the sent box, so each result lands on the message whose
		// intent carried it.
		assertEquals("5", query("body=?", "first", "type"));
		assertEquals("2", query("body=?", "second", "type"));

		// Without picking from the list, the typed search text itself is taken as the recipient
		// number.
		compose("03005555555", "to a number", false);
		assertEquals("03005555555", radio.getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals("03005555555", query("body=?", "to a number", "address"));
		// A no-service result also leaves the message in the failed box.
		assertEquals(1, stubs.Phone.answerSends(app, SmsManager.RESULT_ERROR_NO_SERVICE));
		assertEquals("5", query("body=?", "to a number", "type"));
	}

	@Test
	public void j8_smsLinkWithEncodedPlus92SendsToLocalNumber() {
		// %2B decodes to a plus sign, and the test expects the +92 prefix to become a leading 0.
		Intent link = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:%2B923001234567")).setClass(app, Conversation.class);
		send(Robolectric.buildActivity(Conversation.class, link).setup().get(), "via link");
		assertEquals("03001234567", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams()
				.getDestinationAddress());
	}

	@Test
	public void j9_openFromNotificationMarksReadCancelsItAndReplies() {
		addContact("Ann", "03001111111");
		stubs.Phone.receiveSms(app, "03001111111", "are you there");
		settle();
		// The shadow counts the notifications currently posted.
		ShadowNotificationManager shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(1, shown.size());
		// getSavedIntent returns the intent wrapped in the notification's PendingIntent, which
		// builds the screen the tap would open.
		Intent tap = shadowOf(shown.getAllNotifications().get(0).contentIntent).getSavedIntent();

		Conversation screen = Robolectric.buildActivity(Conversation.class, tap).setup().get();
		settle();
		// Opening from the notification must cancel it, mark the message read and show the one
		// message of the thread.
		assertEquals(0, shown.size());
		assertEquals("1", query("body=?", "are you there", "read"));
		assertEquals(1, ((ListView) screen.findViewById(R.id.chat_thread)).getAdapter().getCount());
		send(screen, "yes");
		// the app keeps the number as the phone formats it
		assertEquals("03001111111", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams()
				.getDestinationAddress().replace("-", ""));
		assertEquals(query("body=?", "are you there", "thread_id"), query("body=?", "yes", "thread_id"));
	}

	@Test
	public void j10_quickReplyDialogFromContactSends() {
		addContact("Ann", "03001111111");
		// The earlier message gives the thread, so the chat holds two rows after the reply.
		inbox("03001111111", "earlier", 5);
		// as the Contacts tab's pop-up opens it
		Intent open = new Intent(app, ConversationDialog.class).putExtra("CONVERSATION_TYPE", 5)
				.putExtra("SESSION_TYPE", 0).putExtra("NUMBER", "03001111111").putExtra("USERNAME", "Ann");
		ConversationDialog dialog = Robolectric.buildActivity(ConversationDialog.class, open).setup().get();
		settle();
		send(dialog, "quick");
		assertEquals("03001111111", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams()
				.getDestinationAddress());
		assertEquals(threadOf("03001111111"), query("body=?", "quick", "thread_id"));
		ListView chat = (ListView) dialog.findViewById(R.id.chat_thread);
		assertEquals(2, chat.getAdapter().getCount());

		// forward from the dialog's message pop-up gives a working compose with the text
		chat.performItemClick(chat.getAdapter().getView(1, null, chat), 1, 1);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.PopupListView)).performItemClick(null, 0, 0);
		// Forward must start Conversation, which is then built to check the text arrives
		// prefilled.
		Intent forward = shadowOf(app).getNextStartedActivity();
		assertEquals(Conversation.class.getName(), forward.getComponent().getClassName());
		Conversation compose = Robolectric.buildActivity(Conversation.class, forward).setup().get();
		assertEquals("quick", ((EditText) compose.findViewById(R.id.message_text)).getText().toString());
		compose.onBackPressed();
		assertTrue(compose.isFinishing());
	}
}
