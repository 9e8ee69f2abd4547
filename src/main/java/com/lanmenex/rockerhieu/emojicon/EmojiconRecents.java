package com.lanmenex.rockerhieu.emojicon;

import java.util.ArrayList;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmenex.rockerhieu.emojicon.emoji.Emojicon;

/**
 * The emoji picked last, newest first, kept in the app's preferences as their texts joined by
 * commas (no emoji text holds a comma).
 */
class EmojiconRecents {

	static final String PREFERENCES = "emojicon";
	static final String RECENTS = "recents";
	private static final int MAX = 40;

	static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	static ArrayList<Emojicon> get(Context context) {
		ArrayList<Emojicon> recents = new ArrayList<Emojicon>();
		for (String emoji : getPreferences(context).getString(RECENTS, "").split(",")) {
			Emojicon emojicon = EmojiconHandler.getEmojicon(emoji);
			if (emojicon != null) {
				recents.add(emojicon);
			}
		}
		return recents;
	}

	/**
	 * Puts the emoji first, once, and keeps the newest MAX.
	 */
	static void push(Context context, Emojicon emojicon) {
		StringBuilder joined = new StringBuilder(emojicon.getEmoji());
		int count = 1;
		for (Emojicon recent : get(context)) {
			if (count == MAX) {
				break;
			}
			if (!recent.getEmoji().equals(emojicon.getEmoji())) {
				joined.append(',').append(recent.getEmoji());
				count++;
			}
		}
		getPreferences(context).edit().putString(RECENTS, joined.toString()).commit();
	}
}
