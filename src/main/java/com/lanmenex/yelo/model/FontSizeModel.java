package com.lanmenex.yelo.model;

/**
 * One row of the font size dialog: its label and the size in dip. Not selected until set.
 */
public class FontSizeModel {

	private String text;
	private int size;
	private boolean isSelected;

	public FontSizeModel(String text, int size) {
		this.text = text;
		this.size = size;
		this.setSelected(false);
	}

	// GETTERS AND SETTERS
	public String getText() {
		return text;
	}

	public int getSize() {
		return size;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

}
