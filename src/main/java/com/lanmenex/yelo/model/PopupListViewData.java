package com.lanmenex.yelo.model;

/**
 * One row of an icon pop-up list: the fontello glyph, its text size and the row's label.
 */
public class PopupListViewData {

	private String iconText;
	private int iconSize;
	private String text;

	public PopupListViewData(String iconText, int iconSize, String text) {
		this.iconText = iconText;
		this.iconSize = iconSize;
		this.text = text;
	}

	// GETTERS
	public String getIconText() {
		return iconText;
	}

	public int getIconSize() {
		return iconSize;
	}

	public String getText() {
		return text;
	}

}
