/*
 * Holds a fixed table of 32 stickers, each pairing a tag string with a drawable resource id from
 * the R class of the com.lanmenex.rockerhieu.emojicon package rather than this one. The number
 * ending each tag equals the entry's position in the array, so DATA[n] carries tag suffix n and a
 * drawable whose name ends in _n. The class only declares data; other code reads DATA by index.
 */
package com.lanmenex.yelo.stickers.data;

import com.lanmenex.rockerhieu.emojicon.R;

public class DespicableMe2 {
	/**
	 * The array is built once when the class initializes. final fixes only the reference, so
	 * elements can still be reassigned, and each Sticker's tag and resource can change through its
	 * setters, which every reader of DATA would then see. A new entry needs a matching drawable or
	 * the R.drawable reference fails to compile, and its tag suffix should equal its new index to
	 * keep the numbering rule.
	 */
	public static final Sticker[] DATA = new Sticker[] {
		new Sticker("[yeloSticker] DespicableMe2 0", R.drawable.despicable_me2_0),
		new Sticker("[yeloSticker] DespicableMe2 1", R.drawable.despicable_me2_1),
		new Sticker("[yeloSticker] DespicableMe2 2", R.drawable.despicable_me2_2),
		new Sticker("[yeloSticker] DespicableMe2 3", R.drawable.despicable_me2_3),
		new Sticker("[yeloSticker] DespicableMe2 4", R.drawable.despicable_me2_4),
		new Sticker("[yeloSticker] DespicableMe2 5", R.drawable.despicable_me2_5),
		new Sticker("[yeloSticker] DespicableMe2 6", R.drawable.despicable_me2_6),
		new Sticker("[yeloSticker] DespicableMe2 7", R.drawable.despicable_me2_7),
		new Sticker("[yeloSticker] DespicableMe2 8", R.drawable.despicable_me2_8),
		new Sticker("[yeloSticker] DespicableMe2 9", R.drawable.despicable_me2_9),
		new Sticker("[yeloSticker] DespicableMe2 10", R.drawable.despicable_me2_10),
		new Sticker("[yeloSticker] DespicableMe2 11", R.drawable.despicable_me2_11),
		new Sticker("[yeloSticker] DespicableMe2 12", R.drawable.despicable_me2_12),
		new Sticker("[yeloSticker] DespicableMe2 13", R.drawable.despicable_me2_13),
		new Sticker("[yeloSticker] DespicableMe2 14", R.drawable.despicable_me2_14),
		new Sticker("[yeloSticker] DespicableMe2 15", R.drawable.despicable_me2_15),
		new Sticker("[yeloSticker] DespicableMe2 16", R.drawable.despicable_me2_16),
		new Sticker("[yeloSticker] DespicableMe2 17", R.drawable.despicable_me2_17),
		new Sticker("[yeloSticker] DespicableMe2 18", R.drawable.despicable_me2_18),
		new Sticker("[yeloSticker] DespicableMe2 19", R.drawable.despicable_me2_19),
		new Sticker("[yeloSticker] DespicableMe2 20", R.drawable.despicable_me2_20),
		new Sticker("[yeloSticker] DespicableMe2 21", R.drawable.despicable_me2_21),
		new Sticker("[yeloSticker] DespicableMe2 22", R.drawable.despicable_me2_22),
		new Sticker("[yeloSticker] DespicableMe2 23", R.drawable.despicable_me2_23),
		new Sticker("[yeloSticker] DespicableMe2 24", R.drawable.despicable_me2_24),
		new Sticker("[yeloSticker] DespicableMe2 25", R.drawable.despicable_me2_25),
		new Sticker("[yeloSticker] DespicableMe2 26", R.drawable.despicable_me2_26),
		new Sticker("[yeloSticker] DespicableMe2 27", R.drawable.despicable_me2_27),
		new Sticker("[yeloSticker] DespicableMe2 28", R.drawable.despicable_me2_28),
		new Sticker("[yeloSticker] DespicableMe2 29", R.drawable.despicable_me2_29),
		new Sticker("[yeloSticker] DespicableMe2 30", R.drawable.despicable_me2_30),
		new Sticker("[yeloSticker] DespicableMe2 31", R.drawable.despicable_me2_31),
	};
}
