package com.lanmenex.yelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.lanmenex.yelo.utils.State;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

/**
 * Conversations as a user runs them (J4, J8, J9, J10): from the thread list into the pager, the
 * compose screen, one thread, and the quick-reply dialog, sending through SmsManager to the
 * stand-in SMS store.
 */
public class ConversationJobsTest extends AppTest {

	private static final Uri SMS = Uri.parse("content://sms");

	/** An SMS from {@code from} in the phone's inbox, unread, {@code minutesAgo} old. */
	private void inbox(String from, String body, int minutesAgo) {
		ContentValues v = new ContentValues();
		v.put("address", from);
		v.put("body", body);
		v.put("date", System.currentTimeMillis() - minutesAgo * 60000L);
		v.put("type", 1);
		v.put("read", 0);
		app.getContentResolver().insert(SMS, v);
	}

	private String threadOf(String address) {
		return query("address=?", address, "thread_id");
	}

	/** The first row's column for the selection, or null. */
	private String query(String selection, String arg, String column) {
		Cursor c = app.getContentResolver().query(SMS, null, selection, new String[] { arg }, "date DESC");
		String value = c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
		c.close();
		return value;
	}

	private static void type(View screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	@Test
	public void j4_openSecondThreadSwipeAndReply() {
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
		assertEquals(3, threads.getAdapter().getCount());
		threads.performItemClick(null, 1, 1);
		Intent open = shadowOf(app).getNextStartedActivity();

		ConversationActivity screen = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
		settle();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(screen.getActionBar().getTitle().toString().startsWith("Bob"));
		ListView shown = (ListView) State.SystemData.getInstance().getConversationPagerAdapter().getConversation(1)
				.getView().findViewById(R.id.chat_thread);
		assertEquals(2, shown.getAdapter().getCount());

		pager.setCurrentItem(2);
		settle();
		assertTrue(screen.getActionBar().getTitle().toString().startsWith("Ann"));
		type(screen.getWindow().getDecorView(), R.id.message_text, "hi ann");
		screen.findViewById(R.id.send).performClick();
		settle();
		assertEquals(threadOf("03001111111"), query("body=?", "hi ann", "thread_id"));
		assertEquals("2", query("body=?", "hi ann", "type"));
	}
}
