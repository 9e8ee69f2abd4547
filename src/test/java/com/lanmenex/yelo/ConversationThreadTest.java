/*
 * Opens one SMS thread in Conversation with the extras the thread list passes, and checks paging,
 * deletion, archiving and drafts against both the on-screen adapter and the content provider.
 * thread seeds n inbox rows with rising dates, column reads one provider column in date order, and
 * open builds and settles the activity. shown lists the adapter's bodies in display order and row
 * finds the position of one body. scrollTo and the bulk-archive step read private AbsListView
 * fields by reflection so they can call the scroll listener and the action-mode callback the way a
 * real scroll or selection would.
 */
package com.lanmenex.yelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmenex.yelo.model.ConversationEntity;
import com.lanmenex.yelo.utils.Database;

/** J9, J11, J12: one thread in Conversation, opened with the extras the thread list gives (type 2). */
public class ConversationThreadTest extends AppTest {

	private static final String NUMBER = "03001234567";

	/** Puts n received messages "m0".."m(n-1)" (oldest first) on the phone; returns their thread. */
	private String thread(int n) {
		// Dates 1,000,000 + i*1000 make m0 the oldest and, for n=20, m19 the newest at 1,019,000.
		for (int i = 0; i < n; i++) {
			ContentValues v = new ContentValues();
			v.put("address", NUMBER);
			v.put("body", "m" + i);
			v.put("date", 1000000L + i * 1000);
			v.put("read", 1);
			// Inserting through the inbox URI lets the provider set the box, so no type column is
			// given.
			app.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
		}
		// All rows share one address and so one thread; get(0) throws when n is 0.
		return column("content://sms", "thread_id", "address=?", NUMBER).get(0);
	}

	private List<String> column(String uri, String col, String where, String arg) {
		List<String> out = new ArrayList<String>();
		// Ascending date order, so lists compare oldest first with the expected bodies.
		Cursor c = app.getContentResolver().query(Uri.parse(uri), null, where, new String[] { arg }, "date");
		while (c.moveToNext())
			out.add(c.getString(c.getColumnIndexOrThrow(col)));
		c.close();
		return out;
	}

	private ActivityController<Conversation> open(String threadId, int count) {
		Intent i = new Intent(app, Conversation.class);
		i.putExtra("CONVERSATION_TYPE", 2);
		i.putExtra("USERNAME", "Ann");
		i.putExtra("NUMBER", NUMBER);
		i.putExtra("THREAD_ID", threadId);
		i.putExtra("MESSAGE_COUNT", count);
		i.putExtra("MESSAGE_LIST_POSITION", 0);
		i.putExtra("GROUP_ID", 0);
		ActivityController<Conversation> c = Robolectric.buildActivity(Conversation.class, i).setup();
		settle();
		return c;
	}

	private static ListView chat(Conversation a) {
		return (ListView) a.findViewById(R.id.chat_thread);
	}

	private static List<String> shown(Conversation a) {
		List<String> out = new ArrayList<String>();
		ListView l = chat(a);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			out.add(((ConversationEntity) l.getAdapter().getItem(i)).getBody());
		return out;
	}

	private static int row(Conversation a, String body) {
		return shown(a).indexOf(body);
	}

	/**
	 * Reads a private field declared on owner, which must be the declaring class rather than a
	 * subclass.
	 */
	private static Object field(Object o, Class<?> owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The user stops scrolling with the given row first on screen. */
	private static void scrollTo(ListView l, int first) throws Exception {
		// Selection, measure and a small 480x60 layout put the given row first on screen before
		// the scroll ends.
		l.setSelection(first);
		l.measure(0, 0);
		l.layout(0, 0, 480, 60);
		((AbsListView.OnScrollListener) field(l, AbsListView.class, "mOnScrollListener")).onScrollStateChanged(l,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
	}

	/** A tap on a message, then a choice of its pop-up (0 forward, 1 delete, 2 copy, 3 archive). */
	private static void popup(Conversation a, String body, int choice) {
		ListView l = chat(a);
		int pos = row(a, body);
		// The click passes the row's view so the screen's item listener gets the same arguments as
		// from a real tap.
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
		ListView popup = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.PopupListView);
		popup.performItemClick(null, choice, choice);
		settle();
	}

	@Test
	public void j9_newestPageThenOlderOnScrollWithoutRepeats() throws Exception {
		String tid = thread(20);
		ActivityController<Conversation> c = open(tid, 20);
		Conversation a = c.get();
		// The first page holds the 15 newest messages, m5 through m19, with m19 last.
		assertEquals("m19", shown(a).get(shown(a).size() - 1));
		assertEquals(15, shown(a).size());

		// Back from another screen: the newest page is loaded again.
		c.pause().resume();
		settle();
		assertEquals(15, shown(a).size());

		// Scrolling to row 10 and then to the top loads the five older messages; the full list
		// m0..m19 proves none is repeated or skipped.
		scrollTo(chat(a), 10);
		scrollTo(chat(a), 0);
		List<String> all = new ArrayList<String>();
		for (int i = 0; i < 20; i++)
			all.add("m" + i);
		assertEquals(all, shown(a));
	}

	@Test
	public void j11_deleteOneAndMoveToArchive() throws Exception {
		String tid = thread(5);
		ActivityController<Conversation> c = open(tid, 5);
		Conversation a = c.get();

		// m0 is deleted through the pop-up and m3 archived through it.
		popup(a, "m0", 1);
		popup(a, "m3", 3);
		ListView l = chat(a);
		// m1 and m2 are checked in the list's choice mode, and the item4 action is applied to both
		// at once.
		l.setItemChecked(row(a, "m1"), true);
		l.setItemChecked(row(a, "m2"), true);
		a.onActionItemClicked((ActionMode) field(l, AbsListView.class, "mChoiceActionMode"),
				new RoboMenuItem(R.id.item4));
		settle();

		// Only m4 remains, on screen and in the provider; the archive holds m1, m2 and m3 but not
		// the deleted m0.
		assertEquals(Arrays.asList("m4"), shown(a));
		assertEquals(Arrays.asList("m4"), column("content://sms", "body", "thread_id=?", tid));
		List<String> archived = new ArrayList<String>();
		for (ConversationEntity e : Database.getInstance(app).getArchivedMessagesOfThread(NUMBER))
			archived.add(e.getBody());
		assertEquals(Arrays.asList("m1", "m2", "m3"), archived);
	}

	@Test
	public void j12_draftKeptShownRestoredAndSent() throws Exception {
		String tid = thread(1);
		Conversation a = open(tid, 1).get();
		((TextView) a.findViewById(R.id.message_text)).setText("half a thought");
		a.onBackPressed();
		settle();
		assertTrue(a.isFinishing());
		// Back with text must write it to the draft box of this same thread.
		assertEquals(Arrays.asList("half a thought"),
				column("content://sms/draft", "body", "thread_id=?", tid));

		// The thread list shows the draft as its snippet.
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		settle();
		ListView threads = (ListView) home.findViewById(R.id.threads_listview);
		TextView snippet = (TextView) threads.getAdapter().getView(0, null, threads).findViewById(R.id.last_message_text);
		assertEquals("half a thought", snippet.getText().toString());

		Conversation again = open(tid, 1).get();
		TextView field = (TextView) again.findViewById(R.id.message_text);
		// Reopening restores the draft into the message field.
		assertEquals("half a thought", field.getText().toString());
		field.setText("whole thought");
		again.findViewById(R.id.send).performClick();
		settle();
		// Sending removes the draft, and the thread then holds m0 and the sent text in date order.
		assertEquals(0, column("content://sms/draft", "body", "thread_id=?", tid).size());
		assertEquals(Arrays.asList("m0", "whole thought"),
				column("content://sms", "body", "thread_id=?", tid));
	}
}
