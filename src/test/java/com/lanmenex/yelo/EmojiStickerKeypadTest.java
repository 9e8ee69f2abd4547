/*
 * Exercises the emoji panel, sticker panel and on-screen sensing keypad inside the conversation
 * screens. touch and tap build MotionEvents at a point, and page taps a tab of a panel's strip and
 * then finds the selected page's grid through the EmojiconsFragment's child fragment manager,
 * using the tag FragmentPagerAdapter gives its pages ("android:switcher:" + pager id + ":" +
 * position). Tests assert on the message field's text, cursor and ImageSpans, on the SmsManager
 * shadow's last send, and for the keypad on its visibility, gravity and the sensor listeners still
 * registered.
 */
package com.lanmenex.yelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanmenex.rockerhieu.emojicon.EmojiconsFragment;
import com.lanmenex.rockerhieu.emojicon.emoji.Emojicon;
import com.lanmenex.yelo.utils.Database;

/** J13 emoji keyboard, J14 stickers, J15 sensing keypad, in the conversation screens. */
public class EmojiStickerKeypadTest extends AppTest {

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down and event time are equal and metaState is 0; the event goes back to the pool after
		// dispatch.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
		settle();
	}

	/** Taps a tab of a panel's tab strip; returns that page's grid. */
	private static GridView page(FragmentActivity a, int tabsId, int pagerId, int position, int gridId) {
		// The strip's first child holds one view per tab, so position picks the tab to click.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(tabsId)).getChildAt(0);
		tabs.getChildAt(position).performClick();
		settle();
		ViewPager pager = (ViewPager) a.findViewById(pagerId);
		assertEquals(position, pager.getCurrentItem());
		// The first EmojiconsFragment found is used for both emoji and sticker grids; with none
		// present the test fails with an AssertionError.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof EmojiconsFragment)
				return (GridView) f.getChildFragmentManager()
						.findFragmentByTag("android:switcher:" + pagerId + ":" + position).getView().findViewById(gridId);
		throw new AssertionError("no emoji panel");
	}

	private void putSms(String address, String body) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", 1000L);
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
	}

	@Test
	public void j13EmojiFromCategoryAtCursorAsPictureThenBackspace() {
		addContact("Ann", "+15550001111");
		Intent i = new Intent(app, ConversationDialog.class);
		i.putExtra("CONVERSATION_TYPE", 5);
		i.putExtra("SESSION_TYPE", 0);
		i.putExtra("NUMBER", "+15550001111");
		i.putExtra("USERNAME", "Ann");
		FragmentActivity a = Robolectric.buildActivity(ConversationDialog.class, i).setup().get();
		settle();
		EditText field = (EditText) a.findViewById(R.id.message_text);
		// The cursor is placed between "a" and "b" at offset 1.
		field.setText("ab");
		field.requestFocus();
		field.setSelection(1);
		a.findViewById(R.id.emoticons_keyboard_button).performClick();
		settle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.emojicons).getVisibility());
		// The emoji strip must show six category tabs.
		assertEquals(6, ((ViewGroup) ((ViewGroup) a.findViewById(R.id.emojiTabs)).getChildAt(0)).getChildCount());

		GridView nature = page(a, R.id.emojiTabs, R.id.emojis_pager, 2, R.id.Emoji_GridView);
		String emoji = ((Emojicon) nature.getAdapter().getItem(0)).getEmoji();
		nature.performItemClick(null, 0, 0);
		Editable text = field.getText();
		// For an emoji of length L the text becomes "a", the emoji, "b", the cursor moves to 1+L,
		// and one ImageSpan covers exactly [1, 1+L) so it shows as a picture.
		assertEquals("a" + emoji + "b", text.toString());
		assertEquals(1 + emoji.length(), field.getSelectionStart());
		ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		assertEquals(1, text.getSpanStart(spans[0]));
		assertEquals(1 + emoji.length(), text.getSpanEnd(spans[0]));

		// One backspace removes all L characters of the emoji along with its span.
		a.findViewById(R.id.emojis_backspace).performClick();
		assertEquals("ab", field.getText().toString());
		assertEquals(0, field.getText().getSpans(0, 2, ImageSpan.class).length);
	}

	@Test
	public void j14StickerSendsItsTagAndTheRowShowsItsPicture() {
		putSms("+15550001111", "hello");
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		settle();
		ListView threads = (ListView) home.findViewById(R.id.threads_listview);
		threads.performItemClick(threads.getChildAt(0), 0, 0);
		FragmentActivity a = Robolectric.buildActivity(ConversationActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		settle();
		a.findViewById(R.id.stickers_keyboard_button).performClick();
		settle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.stickersKeyboardLayout).getVisibility());
		GridView yelo = page(a, R.id.stickerTabs, R.id.sticker_pager, 0, R.id.StickerGridView);
		// Item 74 of the first sticker page; the message sent is a text tag naming the set and the
		// index.
		yelo.performItemClick(null, 74, 74);
		settle();

		assertEquals("[yeloSticker] yelo 74",
				shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().get(0));
		ListView chat = null;
		// The visible FragmentConversation page holds the chat, and its last row is the sticker
		// just sent.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof FragmentConversation && f.getView() != null && f.getUserVisibleHint())
				chat = (ListView) f.getView().findViewById(R.id.chat_thread);
		int last = chat.getAdapter().getCount() - 1;
		ImageView sticker = (ImageView) chat.getAdapter().getView(last, null, chat).findViewById(R.id.sticker);
		assertEquals(View.VISIBLE, sticker.getVisibility());
		// The row shows the sticker as an image built from a drawable resource, not as the tag
		// text.
		assertEquals(R.drawable.emoji_0x1f07a, shadowOf(sticker.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void j14StickerWithoutRecipientKeepsTypedTextAndBackCloses() {
		// Both screens are opened for compose with no recipient.
		for (Class<? extends FragmentActivity> screen : Arrays.asList(Conversation.class, ConversationDialog.class)) {
			Intent i = new Intent(app, screen).putExtra("CONVERSATION_TYPE", 1).putExtra("SESSION_TYPE", 0);
			FragmentActivity a = Robolectric.buildActivity(screen, i).setup().get();
			settle();
			EditText field = (EditText) a.findViewById(R.id.message_text);
			field.setText("hi");
			tap(field, 5, 5);
			a.findViewById(R.id.stickers_keyboard_button).performClick();
			settle();
			// With no recipient, picking a sticker must leave the typed text as it was.
			page(a, R.id.stickerTabs, R.id.sticker_pager, 0, R.id.StickerGridView).performItemClick(null, 74, 74);
			settle();
			assertEquals("hi", field.getText().toString());
			// Up to three back presses, stopping once the screen finishes; the assert fails if
			// three are not enough.
			for (int n = 0; n < 3 && !a.isFinishing(); n++)
				a.onBackPressed();
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void j15LeftKeypadTypesIntoTheMessageAndSearchFields() {
		// Stores the sensing-keypad setting under which the test expects the keypad on the left.
		Database.getInstance(app).updatesensekeyboard("sensingkeyboard", "2");
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The shadow gets an orientation sensor so the keypad has one to register a listener on.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		Intent i = new Intent(app, Conversation.class);
		i.putExtra("CONVERSATION_TYPE", 1);
		ActivityController<Conversation> screen = Robolectric.buildActivity(Conversation.class, i).setup();
		FragmentActivity a = screen.get();
		settle();
		EditText field = (EditText) a.findViewById(R.id.message_text);
		KeyboardView keypad = (KeyboardView) a.findViewById(R.id.keyboardview);
		tap(field, 5, 5);
		assertEquals(View.VISIBLE, keypad.getVisibility());
		assertEquals(Gravity.LEFT,
				((LinearLayout.LayoutParams) a.findViewById(R.id.keyboardlayout).getLayoutParams()).gravity);

		// Each key whose first code matches is tapped at its centre; typing h, i, 1 then delete
		// leaves "hi".
		for (int code : new int[] { 'h', 'i', '1', Keyboard.KEYCODE_DELETE })
			for (Keyboard.Key key : keypad.getKeyboard().getKeys())
				if (key.codes[0] == code)
					tap(keypad, key.x + key.width / 2, key.y + key.height / 2);
		assertEquals("hi", field.getText().toString());

		// Back hides the keypad first and keeps the typed text.
		a.onBackPressed();
		assertEquals(View.GONE, keypad.getVisibility());
		assertEquals("hi", field.getText().toString());

		// the first tap on the search field shows the keypad too, and it types there
		EditText search = (EditText) a.findViewById(R.id.searchEditText);
		tap(search, 5, 5);
		assertEquals(View.VISIBLE, keypad.getVisibility());
		for (Keyboard.Key key : keypad.getKeyboard().getKeys())
			if (key.codes[0] == 'a')
				tap(keypad, key.x + key.width / 2, key.y + key.height / 2);
		assertEquals("a", search.getText().toString());

		// closed, the screen's keypads stop their orientation readings
		screen.pause().stop().destroy();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}
}
