/*
 * Holds a fixed table of 20 stickers, built like the other sticker tables: each entry pairs a tag
 * with a drawable id from the emojicon package's R class, and the number ending both the tag and
 * the drawable name equals the entry's array index, 0 through 19. Here the set name in the tag is
 * lowercase, and the drawable names put the digits straight after the name with no underscore.
 */
package com.lanmenex.yelo.stickers.data;

import com.lanmenex.rockerhieu.emojicon.R;

public class Madagascar {
	public static final Sticker[] DATA = new Sticker[] {
		new Sticker("[yeloSticker] madagascar 0", R.drawable.madagascar0),
		new Sticker("[yeloSticker] madagascar 1", R.drawable.madagascar1),
		new Sticker("[yeloSticker] madagascar 2", R.drawable.madagascar2),
		new Sticker("[yeloSticker] madagascar 3", R.drawable.madagascar3),
		new Sticker("[yeloSticker] madagascar 4", R.drawable.madagascar4),
		new Sticker("[yeloSticker] madagascar 5", R.drawable.madagascar5),
		new Sticker("[yeloSticker] madagascar 6", R.drawable.madagascar6),
		new Sticker("[yeloSticker] madagascar 7", R.drawable.madagascar7),
		new Sticker("[yeloSticker] madagascar 8", R.drawable.madagascar8),
		new Sticker("[yeloSticker] madagascar 9", R.drawable.madagascar9),
		new Sticker("[yeloSticker] madagascar 10", R.drawable.madagascar10),
		new Sticker("[yeloSticker] madagascar 11", R.drawable.madagascar11),
		new Sticker("[yeloSticker] madagascar 12", R.drawable.madagascar12),
		new Sticker("[yeloSticker] madagascar 13", R.drawable.madagascar13),
		new Sticker("[yeloSticker] madagascar 14", R.drawable.madagascar14),
		new Sticker("[yeloSticker] madagascar 15", R.drawable.madagascar15),
		new Sticker("[yeloSticker] madagascar 16", R.drawable.madagascar16),
		new Sticker("[yeloSticker] madagascar 17", R.drawable.madagascar17),
		new Sticker("[yeloSticker] madagascar 18", R.drawable.madagascar18),
		new Sticker("[yeloSticker] madagascar 19", R.drawable.madagascar19),
	};
}
