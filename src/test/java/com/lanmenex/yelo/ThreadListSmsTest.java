package com.lanmenex.yelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.lanmenex.yelo.adapters.ThreadsAdapter;
import com.lanmenex.yelo.model.ConversationEntity;
import com.lanmenex.yelo.model.ThreadEntity;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.FileIO;
import com.lanmenex.yelo.utils.State;

/** J3, J5, J6, J7: the thread list on Home's first tab and the SMS the phone receives. */
public class ThreadListSmsTest extends AppTest {

	/**
	 * Writes one inbox row directly through the content resolver; its date decides where the
	 * thread appears in the newest-first list.
	 */
	private void putSms(String address, String body, long date) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
	}

	/** Bodies in the SMS store's inbox, newest first. */
	private String smsStore() {
		// The date DESC order lets tests compare against fixed strings such as "quiet;one;". Each
		// body ends with ";", so an empty inbox gives "".
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, "date DESC");
		String bodies = "";
		while (c.moveToNext())
			bodies += c.getString(c.getColumnIndex("body")) + ";";
		c.close();
		return bodies;
	}

	private ListView openThreads() {
		// Settling after setup lets the thread list load before the ListView is read.
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		settle();
		return (ListView) home.findViewById(R.id.threads_listview);
	}

	private ThreadEntity row(ListView list, int position) {
		return (ThreadEntity) list.getItemAtPosition(position);
	}

	/** Holds a finger on a row for the long-press time. */
	private void longPress(ListView list, int position) {
		// getChildAt counts only visible children, so the position matches the row index only
		// while the list is not scrolled.
		View row = list.getChildAt(position);
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getWidth() / 2f,
				row.getTop() + row.getHeight() / 2f, 0));
		// Idling the main looper past the tap timeout plus the long-press timeout, with a 10 ms
		// margin, lets the ListView's pending long-press fire.
		shadowOf(Looper.getMainLooper()).idleFor(
				Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 10));
	}

	/** Taps the picture of a row, then twice (to confirm) an option of its pop-up. */
	private void popup(ListView list, int position, int option) {
		// userCaption is the row's picture; tapping it opens the pop-up dialog used below.
		list.getChildAt(position).findViewById(R.id.userCaption).performClick();
		View view = ShadowDialog.getLatestDialog().findViewById(option);
		view.performClick();
		view.performClick();
		settle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void threadsNewestFirstAndNewSmsMovesToTop() {
		addContact("Alice Khan", "+923001234567");
		addContact("Bilal", "03007654321");
		putSms("+923001234567", "hello", 1000);
		putSms("03007654321", "hey", 3000);
		putSms("8888", "code 12", 2000);
		ListView list = openThreads();
		// The newest thread comes first: Bilal at 3000, then 8888 at 2000, then Alice at 1000. The
		// short code 8888 matches no contact, so its row shows the number itself.
		assertEquals(3, list.getCount());
		assertTrue(State.SystemData.getInstance().isMessageListDataExists());
		assertEquals("Bilal", row(list, 0).getUserFullName());
		assertEquals("8888", row(list, 1).getUserFullName());
		assertEquals("Alice Khan", row(list, 2).getUserFullName());

		// The new SMS moves Alice's thread to the top instead of adding a fourth row; its snippet
		// becomes "again" and its count rises from 1 to 2.
		stubs.Phone.receiveSms(app, "+923001234567", "again");
		settle();
		assertEquals(3, list.getCount());
		assertEquals("Alice Khan", row(list, 0).getUserFullName());
		assertEquals("again", row(list, 0).getSnippet());
		assertEquals(2, row(list, 0).getMessageCount());
	}

	@Test
	public void checkedThreadsAreDeletedOrArchived() {
		putSms("3001111111", "one", 1000);
		putSms("3002222222", "two", 2000);
		putSms("3003333333", "three", 3000);
		ListView list = openThreads();
		// This FragmentThreads instance is used only to call onActionItemClicked; the action mode
		// itself is read from State.SystemData after the long press.
		FragmentThreads threads = (FragmentThreads) FragmentThreads.newInstance(app);

		// The long press checks row 0 (3003333333), and the click adds row 2 (3001111111), giving
		// "2 Selected". After the delete, only 3002222222 remains.
		longPress(list, 0);
		list.performItemClick(list.getChildAt(2), 2, 0);
		ActionMode mode = State.SystemData.getInstance().homeActionMode;
		assertEquals("2 Selected", mode.getTitle());
		// item1 deletes the checked threads from both the list and the SMS store. item5 further
		// down archives instead: the inbox is emptied too, and the thread and its messages go to
		// the Database archive.
		threads.onActionItemClicked(mode, mode.getMenu().findItem(R.id.item1));
		settle();
		assertEquals(1, list.getCount());
		assertEquals("3002222222", row(list, 0).getSenderAddress());
		assertEquals("two;", smsStore());

		longPress(list, 0);
		mode = State.SystemData.getInstance().homeActionMode;
		threads.onActionItemClicked(mode, mode.getMenu().findItem(R.id.item5));
		settle();
		assertEquals(0, list.getCount());
		assertEquals("", smsStore());
		Database db = Database.getInstance(app);
		assertEquals("3002222222", db.getMessageEntitiesForArchive().get(0).getSenderAddress());
		assertEquals("two", db.getArchivedMessagesOfThread("3002222222").get(0).getBody());
	}

	/** Snippets of the shared list the conversation pager pages, in order. */
	private static String shared() {
		String senders = "";
		for (ThreadEntity t : State.SystemData.getInstance().getMessageListData())
			senders += t.getSnippet() + ";";
		return senders;
	}

	@Test
	public void rowsOfAFilteredOrMovedListChangeTheirOwnThreads() {
		putSms("3001111111", "one", 1000);
		putSms("3002222222", "two", 2000);
		putSms("3003333333", "three", 3000);
		ListView list = openThreads();
		ThreadsAdapter adapter = (ThreadsAdapter) list.getAdapter();

		// by position in the searched list: mute, read, remove
		adapter.filter("3002", 1);
		// After filter("3002", 1), position 0 is 3002222222. Mute, markAsRead and remove at
		// position 0 must act on that thread; the checks after the reset show that 3003333333,
		// position 0 of the full list, stayed unmuted and unread.
		adapter.Mute(0);
		adapter.markAsRead(0);
		adapter.remove(0);
		adapter.resetAdapter();
		assertEquals(2, list.getCount());
		assertEquals("3003333333", row(list, 0).getSenderAddress());
		assertFalse(row(list, 0).isMute());
		assertEquals(0, row(list, 0).getIsRead());

		// deleted from the pop-up of the searched list
		State.SystemData.getInstance().removeFromMessageListData(1);
		adapter.filter("3001", 1);
		settle();
		popup(list, 0, R.id.pop_op0);
		adapter.resetAdapter();
		settle();
		assertEquals(1, list.getCount());
		assertEquals("3003333333", row(list, 0).getSenderAddress());
		assertEquals("three;", shared());

		// deleted, then archived, while an SMS from a new number puts its thread on top
		heldPopup(list, R.id.pop_op0, "03219998877", "new");
		assertEquals(1, list.getCount());
		assertEquals("new", row(list, 0).getSnippet());
		assertEquals("new;", shared());
		heldPopup(list, R.id.pop_op2, "03215556677", "newer");
		assertEquals("newer;", shared());
		// The archived thread is "new", the one picked in the pop-up, and not "newer", which sat
		// at position 0 by the time the task ran.
		assertEquals("new", Database.getInstance(app).getMessageEntitiesForArchive().get(0).getSnippet());
	}

	/** A pop-up option of row 0 whose task waits until an SMS from a new number has come. */
	private void heldPopup(ListView list, int option, String from, String body) {
		// The latch keeps one task on AsyncTask's default serial executor waiting until countDown.
		// Any work the pop-up queues on that executor therefore waits until after receiveSms.
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		list.getChildAt(0).findViewById(R.id.userCaption).performClick();
		View view = ShadowDialog.getLatestDialog().findViewById(option);
		view.performClick();
		view.performClick();
		// The SMS arrives after the confirming clicks but before the held task is released.
		stubs.Phone.receiveSms(app, from, body);
		hold.countDown();
		settle();
	}

	@Test
	public void screenedNumberAndMutedThreadFromThePopup() {
		putSms("3001111111", "one", 1000);
		putSms("3002222222", "two", 2000);
		ListView list = openThreads();
		Database db = Database.getInstance(app);

		// pop_op4 screens the top thread, 3002222222. It leaves both the list and the inbox, and a
		// later SMS from it skips the inbox, so its screened messages number 2.
		popup(list, 0, R.id.pop_op4);
		assertEquals(1, list.getCount());
		assertNotNull(db.checkAlreadyScreenedNum("3002222222"));
		assertEquals("one;", smsStore());
		stubs.Phone.receiveSms(app, "3002222222", "two again");
		settle();
		assertEquals("one;", smsStore());
		assertEquals(2, db.getScreenMessagesOfThread("3002222222").size());
		assertEquals(1, list.getCount());

		// A muted thread's SMS still reaches the inbox, newest first, but posts no notification.
		popup(list, 0, R.id.pop_mute);
		assertTrue(row(list, 0).isMute());
		stubs.Phone.receiveSms(app, "3001111111", "quiet");
		settle();
		assertEquals("quiet;one;", smsStore());
		assertTrue(notifications().isEmpty());

		// a new number, arrived while the list shows, is offered as a contact to add
		stubs.Phone.receiveSms(app, "03219998877", "who am I");
		settle();
		list.getChildAt(0).findViewById(R.id.userCaption).performClick();
		// A visible pop_op3 means the pop-up offers to add the new number, whose row is now at the
		// top.
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.pop_op3).getVisibility());
	}

	@Test
	public void smsFromContactIsStoredAndNotifiedByName() {
		addContact("Alice Khan", "+923001234567");
		stubs.Phone.receiveSms(app, "+923001234567", "see you at 5");
		settle();
		assertEquals("see you at 5;", smsStore());
		Notification n = notifications().get(0);
		assertEquals("Alice Khan", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("see you at 5", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// With textmessagenotification set to "1", neither the text nor the ticker may show the
		// body. The tap intent still carries the count 2 and the contact's name.
		Database.getInstance(app).updatenotificationsetting("textmessagenotification", "1");
		stubs.Phone.receiveSms(app, "+923001234567", "the secret");
		settle();
		n = notifications().get(0);
		assertFalse(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("secret"));
		assertFalse(String.valueOf(n.tickerText).contains("secret"));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(2, tap.getIntExtra("MESSAGE_COUNT", 0));
		assertEquals("Alice Khan", tap.getStringExtra("USERNAME"));
	}

	/** The body and read flag of the SMS store's row with this body. */
	private String stored(String body) {
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, "body=?", new String[] { body }, null);
		String row = c.moveToFirst() ? c.getString(c.getColumnIndex("body")) + " read=" + c.getString(c.getColumnIndex("read")) : null;
		c.close();
		return row;
	}

	/** The newest message an open screen's chat list shows. */
	private static String lastShown(View screen) {
		ListView chat = (ListView) screen.findViewById(R.id.chat_thread);
		// The last adapter item is the newest message shown.
		return ((ConversationEntity) chat.getAdapter().getItem(chat.getAdapter().getCount() - 1)).getBody();
	}

	@Test
	public void smsToTheOpenConversationShowsAtOnceReadSilentlyWithTheTone() {
		addContact("Alice Khan", "+923001234567");
		stubs.Phone.receiveSms(app, "+923001234567", "first");
		settle();
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects the shadow of each MediaPlayer created from here on, so the test can check that
		// the tone was started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// the pager's shown page, opened from the thread list
		openThreads().performItemClick(null, 0, 0);
		Intent open = shadowOf(app).getNextStartedActivity();
		ActivityController<ConversationActivity> pager = Robolectric.buildActivity(ConversationActivity.class, open).setup();
		settle();
		// Clears the notifications left from earlier SMS, so the empty check applies only to the
		// next message.
		manager.cancelAll();
		stubs.Phone.receiveSms(app, "+923001234567", "second");
		settle();
		// The pager adapter kept in State.SystemData holds the shown page at index 0; its chat
		// list must end with the new body at once.
		assertEquals("second", lastShown(State.SystemData.getInstance().getConversationPagerAdapter().getConversation(0).getView()));
		assertEquals("second read=1", stored("second"));
		assertTrue(notifications().isEmpty());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
		// The pager is torn down before Conversation opens on the same thread.
		pager.pause().stop().destroy();

		// one thread in Conversation, opened with the same extras
		Conversation one = Robolectric.buildActivity(Conversation.class, open.setClass(app, Conversation.class)).setup().get();
		settle();
		manager.cancelAll();
		players.clear();
		stubs.Phone.receiveSms(app, "+923001234567", "third");
		settle();
		assertEquals("third", lastShown(one.getWindow().getDecorView()));
		assertEquals("third read=1", stored("third"));
		assertTrue(notifications().isEmpty());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	@Test
	public void screenedSmsKeptOnTheCardAsItCameAndStoredWhenTheCardIsReadOnly() throws Exception {
		Database db = Database.getInstance(app);
		db.insertScreenNum("3002222222", "Bob");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		stubs.Phone.receiveSms(app, "3002222222", "50% off, today only");
		settle();
		// With the card mounted, a screened number's SMS is written to the screen directory with
		// its body unchanged.
		assertEquals("50% off, today only", FileIO.readConverstaionFromSD("3002222222", FileIO.ScreenDirectoy).get(0).getBody());

		// a card mounted but not writable
		File plain = new File(app.getCacheDir(), "card");
		// A plain file as the parent means no sd directory can exist under it. The second SMS must
		// still be stored, bringing the screened messages in the Database to 2.
		plain.createNewFile();
		ShadowEnvironment.setExternalStorageDirectory(new File(plain, "sd").toPath());
		stubs.Phone.receiveSms(app, "3002222222", "again");
		settle();
		assertEquals(2, db.getScreenMessagesOfThread("3002222222").size());
	}
}
