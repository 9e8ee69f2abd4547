package com.lanmenex.rockerhieu.emojicon.emoji;

import java.io.Serializable;

/**
 * One emoji of the keyboard: its text and the drawable that shows it.
 */
public class Emojicon implements Serializable {

	private static final long serialVersionUID = 1L;

	private int icon;
	private String emoji;

	public Emojicon(int icon, String emoji) {
		this.icon = icon;
		this.emoji = emoji;
	}

	/**
	 * Drawable resource id of the emoji's picture.
	 */
	public int getIcon() {
		return icon;
	}

	/**
	 * The emoji's text, as it is typed into a message.
	 */
	public String getEmoji() {
		return emoji;
	}
}
