package com.lanmenex.rockerhieu.emojicon;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.lanmenex.rockerhieu.emojicon.emoji.Emojicon;

/**
 * The emoji set the app has pictures for: every emoji_<hex> and emoji_<hex>_<hex> drawable of R
 * (the emoji_0x... drawables are Yelo stickers, not emoji). A name's code points give the emoji's
 * text; a lone ASCII code point (# and the digits) is its keycap, so U+20E3 follows it.
 */
class EmojiconHandler {

	static final int PEOPLE = 0;
	static final int NATURE = 1;
	static final int OBJECTS = 2;
	static final int PLACES = 3;
	static final int SYMBOLS = 4;

	/**
	 * {first, last, category} by Unicode block, and by the sections of a block that mixes them
	 * (Miscellaneous Symbols and Pictographs, Miscellaneous Symbols, Dingbats). The first range
	 * holding an emoji's first code point wins; any other emoji is a symbol. Within a category the
	 * emoji keep the order of these ranges, then of their code points.
	 */
	private static final int[][] RANGES = {
		{0x1F600, 0x1F64F, PEOPLE}, // Emoticons
		{0x1F440, 0x1F487, PEOPLE}, // body parts, clothing, persons
		{0x1F48F, 0x1F48F, PEOPLE}, {0x1F491, 0x1F491, PEOPLE}, {0x1F4A9, 0x1F4AA, PEOPLE},
		{0x261D, 0x261D, PEOPLE}, {0x263A, 0x263A, PEOPLE}, {0x270A, 0x270C, PEOPLE},
		{0x1F300, 0x1F344, NATURE}, // weather, landscape, plants
		{0x1F400, 0x1F43E, NATURE}, // animals
		{0x1F490, 0x1F490, NATURE},
		{0x2600, 0x2601, NATURE}, {0x2614, 0x2614, NATURE}, {0x26A1, 0x26A1, NATURE},
		{0x26C4, 0x26C5, NATURE}, {0x2744, 0x2744, NATURE},
		{0x1F345, 0x1F3CF, OBJECTS}, // food, celebration, entertainment, sport
		{0x1F488, 0x1F492, OBJECTS}, {0x1F4A1, 0x1F4A1, OBJECTS}, {0x1F4A3, 0x1F4A3, OBJECTS},
		{0x1F4B0, 0x1F4FF, OBJECTS}, // money, office, media
		{0x1F50B, 0x1F517, OBJECTS}, {0x1F525, 0x1F52E, OBJECTS}, // tools
		{0x1F004, 0x1F0FF, OBJECTS}, // Mahjong Tiles, Playing Cards
		{0x231A, 0x231B, OBJECTS}, {0x23F0, 0x23F3, OBJECTS}, {0x260E, 0x260E, OBJECTS},
		{0x2615, 0x2615, OBJECTS}, {0x26BD, 0x26BE, OBJECTS}, {0x2702, 0x2702, OBJECTS},
		{0x2709, 0x2709, OBJECTS}, {0x270F, 0x270F, OBJECTS}, {0x2712, 0x2712, OBJECTS},
		{0x1F680, 0x1F6FF, PLACES}, // Transport and Map Symbols
		{0x1F3E0, 0x1F3F0, PLACES}, // buildings
		{0x1F5FB, 0x1F5FF, PLACES}, // landmarks
		{0x1F1E6, 0x1F1FF, PLACES}, // regional indicator pairs: flags
		{0x2693, 0x2693, PLACES}, {0x26EA, 0x26FD, PLACES}, {0x2708, 0x2708, PLACES},
	};

	/** Emoji text to its emoji. */
	private static HashMap<String, Emojicon> emojis;
	/** The five categories, indexed by PEOPLE..SYMBOLS. */
	private static ArrayList<ArrayList<Emojicon>> categories;

	private static synchronized void load() {
		if (emojis != null) {
			return;
		}
		HashMap<String, Emojicon> all = new HashMap<String, Emojicon>();
		ArrayList<TreeMap<Long, Emojicon>> sorted = new ArrayList<TreeMap<Long, Emojicon>>();
		for (int i = 0; i <= SYMBOLS; i++) {
			sorted.add(new TreeMap<Long, Emojicon>());
		}
		try {
			for (Field field : R.drawable.class.getFields()) {
				String name = field.getName();
				if (!name.matches("emoji_[0-9a-f]+(_[0-9a-f]+)?")) {
					continue;
				}
				String[] hex = name.substring("emoji_".length()).split("_");
				int first = Integer.parseInt(hex[0], 16);
				int second = hex.length > 1 ? Integer.parseInt(hex[1], 16) : 0;
				StringBuilder text = new StringBuilder().appendCodePoint(first);
				if (hex.length > 1) {
					text.appendCodePoint(second);
				} else if (first < 0x80) {
					text.append('\u20E3');
				}
				int range = RANGES.length;
				int category = SYMBOLS;
				for (int i = 0; i < RANGES.length; i++) {
					if (first >= RANGES[i][0] && first <= RANGES[i][1]) {
						range = i;
						category = RANGES[i][2];
						break;
					}
				}
				Emojicon emojicon = new Emojicon(field.getInt(null), text.toString());
				all.put(emojicon.getEmoji(), emojicon);
				sorted.get(category).put(((long) range << 42) | ((long) first << 21) | second, emojicon);
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		categories = new ArrayList<ArrayList<Emojicon>>();
		for (TreeMap<Long, Emojicon> category : sorted) {
			categories.add(new ArrayList<Emojicon>(category.values()));
		}
		emojis = all;
	}

	/**
	 * The emoji of one category, PEOPLE to SYMBOLS.
	 */
	static ArrayList<Emojicon> getCategory(int category) {
		load();
		return categories.get(category);
	}

	/**
	 * The emoji with this text, or null when the app has no picture for it.
	 */
	static Emojicon getEmojicon(String emoji) {
		load();
		return emojis.get(emoji);
	}

	/**
	 * Covers every emoji of text with its picture, size by size pixels. The pictures put here
	 * before are replaced; other spans stay. A U+FE0F after an emoji (or inside a keycap) is
	 * covered with it.
	 */
	static void addEmojis(Context context, Spannable text, int size) {
		load();
		for (EmojiconSpan span : text.getSpans(0, text.length(), EmojiconSpan.class)) {
			text.removeSpan(span);
		}
		int length = text.length();
		int i = 0;
		while (i < length) {
			int cp = Character.codePointAt(text, i);
			int end = i + Character.charCount(cp);
			Emojicon emojicon = null;
			int next = (end < length && text.charAt(end) == '\uFE0F') ? end + 1 : end;
			if (next < length) {
				int cp2 = Character.codePointAt(text, next);
				emojicon = emojis.get(new StringBuilder().appendCodePoint(cp).appendCodePoint(cp2).toString());
				if (emojicon != null) {
					end = next + Character.charCount(cp2);
				}
			}
			if (emojicon == null) {
				emojicon = emojis.get(new String(Character.toChars(cp)));
			}
			if (emojicon != null) {
				if (end < length && text.charAt(end) == '\uFE0F') {
					end++;
				}
				Drawable drawable = context.getResources().getDrawable(emojicon.getIcon());
				drawable.setBounds(0, 0, size, size);
				text.setSpan(new EmojiconSpan(drawable), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			i = end;
		}
	}

	/**
	 * The picture of one emoji, told apart from the other image spans of a text.
	 */
	static class EmojiconSpan extends ImageSpan {
		EmojiconSpan(Drawable drawable) {
			super(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
		}
	}
}
