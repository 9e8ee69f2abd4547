/*
 * Holds a fixed table of nine stickers, indices 0 through 8, each pairing a tag with a drawable id
 * from the emojicon package's R class; the number ending each tag and drawable name equals the
 * entry's array position.
 */
package com.lanmenex.yelo.stickers.data;

import com.lanmenex.rockerhieu.emojicon.R;

public class Smurfs {
	public static final Sticker[] DATA = new Sticker[] {
		new Sticker("[yeloSticker] smurf 0", R.drawable.smurf0),
		new Sticker("[yeloSticker] smurf 1", R.drawable.smurf1),
		new Sticker("[yeloSticker] smurf 2", R.drawable.smurf2),
		new Sticker("[yeloSticker] smurf 3", R.drawable.smurf3),
		new Sticker("[yeloSticker] smurf 4", R.drawable.smurf4),
		new Sticker("[yeloSticker] smurf 5", R.drawable.smurf5),
		new Sticker("[yeloSticker] smurf 6", R.drawable.smurf6),
		new Sticker("[yeloSticker] smurf 7", R.drawable.smurf7),
		new Sticker("[yeloSticker] smurf 8", R.drawable.smurf8),
	};
}
