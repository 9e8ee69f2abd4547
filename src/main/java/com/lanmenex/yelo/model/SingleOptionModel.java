package com.lanmenex.yelo.model;

/**
 * One row of a single-choice dialog. Not selected until set.
 */
public class SingleOptionModel {

	private String text;
	private boolean isSeleted;

	public SingleOptionModel(String text) {
		this.text = text;
		this.setSeleted(false);
	}

	// GETTERS AND SETTERS
	public String getText() {
		return text;
	}

	public boolean isSeleted() {
		return isSeleted;
	}

	public void setSeleted(boolean isSeleted) {
		this.isSeleted = isSeleted;
	}

}
