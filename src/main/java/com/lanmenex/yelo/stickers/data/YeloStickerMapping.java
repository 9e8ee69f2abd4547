/*
 * Lazily builds one static table from text smileys to indices into Yelo.DATA and uses it to lay
 * image spans over matching runs of a string. getIndex builds the table on its first call and
 * looks up one exact key; getSmiledText forces that build, then scans the text left to right. At
 * each position whose character can begin a key, it tries every key longest first, spans the first
 * match with that entry's drawable at textSize square, and resumes after the match.
 */
package com.lanmenex.yelo.stickers.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Maps text smileys to indices in {@link Yelo#DATA} and replaces them in text with image spans.
 */
public class YeloStickerMapping {
	/**
	 * Stays null until the first getIndex call; both public methods test it before use, so neither
	 * relies on the other having run.
	 */
	private static Map<String, Integer> hashmap = null;

	/**
	 * Returns the index for an exact, case-sensitive key, or null when absent, as for the empty
	 * string getSmiledText passes only to force the build: ":P" gives 3 while ":p" gives 27. A
	 * null key throws NullPointerException, because the comparator calls length on it.
	 */
	public static Integer getIndex(String characterSmiley) {
		if (hashmap == null) {
			// Longer keys come first, so getSmiledText tries ":o)" before ":o".
			hashmap = new TreeMap<String, Integer>(new Comparator<String>() {
				public int compare(String a, String b) {
					// Example: ":o)" against ":o" gives 2 - 3 = -1, so ":o)" sorts first; equal
					// lengths fall back to natural order. The result is zero only for equal
					// strings, so distinct keys never merge.
					return a.length() != b.length() ? b.length() - a.length() : a.compareTo(b);
				}
			});
			// Several keys share an index, such as ":-D" and ":D" both giving 1. Values run 0 to
			// 73 and index Yelo.DATA directly, so that array needs at least 74 entries.
			hashmap.put(":)", 0);
			hashmap.put(":-D", 1);
			hashmap.put(":D", 1);
			hashmap.put(":'D", 2);
			hashmap.put(":P", 3);
			hashmap.put(":-P", 3);
			hashmap.put(":@", 4);
			hashmap.put(":-@", 4);
			hashmap.put("B-)", 5);
			hashmap.put("B)", 5);
			hashmap.put(":(", 6);
			hashmap.put(":'(", 7);
			hashmap.put(";)", 8);
			hashmap.put(":*", 9);
			hashmap.put("$_$", 10);
			hashmap.put("^_^", 11);
			hashmap.put(":-O", 12);
			hashmap.put(":O", 12);
			hashmap.put("3:)", 13);
			hashmap.put("(y)", 14);
			hashmap.put("(Y)", 14);
			hashmap.put(":$", 15);
			hashmap.put(":[", 16);
			hashmap.put(":'{", 17);
			hashmap.put(":-)", 18);
			hashmap.put(":]]", 19);
			hashmap.put("O:)", 20);
			hashmap.put(":\\", 21);
			hashmap.put(">:)", 22);
			hashmap.put(":o)", 23);
			hashmap.put(":>", 24);
			hashmap.put(":x", 25);
			hashmap.put(":X", 25);
			hashmap.put(":-X", 25);
			hashmap.put(":-x", 25);
			hashmap.put(":-(", 26);
			hashmap.put(":p", 27);
			hashmap.put(":-p", 27);
			// Repeats the key ":-@" from above. The map keeps the last value, so ":-@" resolves to
			// 28, which matches the Yelo tag at that index.
			hashmap.put(":-@", 28);
			hashmap.put("8/", 29);
			hashmap.put("%)", 30);
			hashmap.put(":s", 31);
			hashmap.put(":S", 31);
			hashmap.put(";-)", 32);
			hashmap.put("O_O", 33);
			hashmap.put("o_o", 33);
			hashmap.put("o.o", 33);
			hashmap.put("O.O", 33);
			hashmap.put("!luv", 34);
			hashmap.put("^sun", 35);
			hashmap.put("^flw", 36);
			hashmap.put("O:-)", 37);
			hashmap.put("o:-)", 37);
			hashmap.put(":-*", 38);
			hashmap.put(":}", 39);
			hashmap.put("='(", 40);
			hashmap.put("|8)", 41);
			hashmap.put("%-)", 42);
			hashmap.put("(t)", 43);
			hashmap.put("(T)", 43);
			hashmap.put("%s", 44);
			hashmap.put("%S", 44);
			hashmap.put("@_@", 45);
			hashmap.put(":]", 46);
			hashmap.put("^meh", 47);
			hashmap.put("^zZZ", 48);
			hashmap.put("(:", 49);
			hashmap.put("^smk", 50);
			hashmap.put("*smk", 51);
			hashmap.put("#smk", 52);
			hashmap.put("%(", 53);
			hashmap.put("8)", 54);
			hashmap.put("8-)", 54);
			hashmap.put(";]", 55);
			hashmap.put("xP", 56);
			hashmap.put(":-[", 57);
			hashmap.put(":<", 58);
			hashmap.put("-_-Z", 59);
			hashmap.put("-_-z", 59);
			hashmap.put("*luv", 60);
			hashmap.put("#luv", 61);
			hashmap.put("^luv", 62);
			hashmap.put(":'[", 63);
			hashmap.put(":{", 64);
			hashmap.put("}:)", 65);
			hashmap.put("^dvl", 66);
			hashmap.put(":o", 67);
			hashmap.put(":-o", 67);
			hashmap.put(":'|", 68);
			hashmap.put(":-]", 69);
			hashmap.put("*_*", 70);
			hashmap.put("^heh", 71);
			hashmap.put("<3", 72);
			hashmap.put("</3", 73);
		}
		return hashmap.get(characterSmiley);
	}

	/**
	 * Returns a builder holding the same characters as originalString, with image spans added over
	 * matched smileys; the text is never changed. textSize sets each icon's square bounds, and
	 * context is used only to load drawables.
	 */
	public static Spannable getSmiledText(String originalString, Context context, int textSize) {
		if (hashmap == null) {
			// force init hashmap.
			getIndex("");
		}
		final SpannableStringBuilder ssb = new SpannableStringBuilder(originalString);
		for (int i = 0; i < ssb.length(); i++) {
			String curChar = Character.toString(ssb.charAt(i));
			// Every key's first character passes this test, with x, O and B matched in either case
			// for keys like "xP", "o_o" and "B)". A new key starting with any other character
			// would never be tried.
			if (curChar.equals(";") || curChar.equals(">") || curChar.equals("(") || curChar.equals(":") || curChar.equals("<") || curChar.equals("*") || curChar.equals("#") || curChar.equals("-") || curChar.equals("8") || curChar.equals("}") || curChar.equals("=") || curChar.equals("|") || curChar.equalsIgnoreCase("x") ||
				curChar.equals("@") || curChar.equals("^") || curChar.equals("$") || curChar.equals("3") || curChar.equals("^") || curChar.equals("!") || curChar.equals("%") || curChar.equalsIgnoreCase("O") || curChar.equalsIgnoreCase("B")) {
				// Keys are tried longest first, so where keys share a prefix, such as ":o" and
				// ":o)", the longest one that matches here wins.
				for (Map.Entry<String, Integer> e : hashmap.entrySet()) {
					int end = i + e.getKey().length();
					// The end check keeps subSequence in range near the end: in "a:" the key ":-D"
					// at i = 1 needs end 4, past length 2, so it is skipped.
					if (end <= ssb.length() && ssb.subSequence(i, i + e.getKey().length()).toString().equals(e.getKey())) {
				        Drawable myIcon = context.getResources().getDrawable(Yelo.DATA[e.getValue()].getResourse());
				        // ImageSpan sizes and draws the drawable by its bounds, so each icon
				        // becomes a textSize square whatever its own shape.
				        myIcon.setBounds(0, 0, textSize, textSize);
				        ImageSpan imgSpan = new ImageSpan(myIcon, DynamicDrawableSpan.ALIGN_BASELINE);
				        ssb.setSpan(imgSpan, i, i + e.getKey().length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						// Minus one because the loop's i++ adds the last step: ":-D" matched at i
						// = 4 sets i to 6, the loop moves to 7, just past the key, so its
						// characters are never rescanned. The break stops shorter keys from
						// spanning the same start.
						i += e.getKey().length() - 1;
						break;
					}
				}
			}
		}
		return ssb;
	}
}
