/*
 * Mutable, serializable pair of a text tag and an int drawable resource id; the sticker tables
 * construct entries with it, and the mapping class reads the id through getResourse to load the
 * image.
 */
package com.lanmenex.yelo.stickers.data;

import java.io.Serializable;

public class Sticker implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tag;
	private int resourse;
	
	public Sticker(String tag, int resource) {
		super();
		this.tag = tag;
		this.resourse = resource;
	}
	
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public int getResourse() {
		return resourse;
	}
	public void setResourse(int resourse) {
		this.resourse = resourse;
	}
	
	
}
