package com.lanmenex.yelo.model;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A group of the app: its row in the groups table with the members read from the group details
 * table. A new GroupEntity is not selected.
 */
public class GroupEntity {

	private int id;
	private Long date;
	private Long threadId;
	private String name;
	private int count;
	private Bitmap image;
	private ArrayList<ContactEntity> members;
	private boolean isSelected;

	public GroupEntity(int id, Long date, Long threadId, String name, int count, Bitmap image,
			ArrayList<ContactEntity> members) {
		this.id = id;
		this.date = date;
		this.threadId = threadId;
		this.name = name;
		this.count = count;
		this.image = image;
		this.members = members;
		this.setSelected(false);
	}

	// GETTERS AND SETTERS
	public int getId() {
		return id;
	}

	public Long getDate() {
		return date;
	}

	public Long getThreadId() {
		return threadId;
	}

	public String getName() {
		return name;
	}

	public Bitmap getImage() {
		return image;
	}

	public ArrayList<ContactEntity> getMembers() {
		return members;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

}
