/*
 * Carries one phone contact: name, number, starred and selected flags, a thumbnail Bitmap and an
 * optional image URI. getOriginalImage uses the thumbnail only as a gate. With no thumbnail it
 * returns null. Otherwise it loads the full image through FileIO.getImageFromStorage, keyed by the
 * number after Helper.getTrimmedNumber, or through the media content resolver when a URI is set.
 */
package com.lanmenex.yelo.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanmenex.yelo.utils.FileIO;
import com.lanmenex.yelo.utils.Helper;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ContactEntity {

	private String name;
	private String number;
	private boolean isStarred;
	private boolean isSelected;
	private Bitmap bitmap = null;
	private String bitmapUri;

	public ContactEntity() {
	}

	/**
	 * Copy constructor. A null name falls back to the number, selection is always cleared, and the
	 * same Bitmap reference and image URI are shared with the source.
	 */
	public ContactEntity(ContactEntity other) {
		if(other.getName()==null){
			this.name = other.getNumber();
		}else{
			this.name = other.getName();
		}
		this.isStarred = other.isStarred();
		this.number = other.getNumber();
		this.setSelected(false);
		this.bitmap = other.getBitmap();
		this.bitmapUri = other.getBitmapUri();
	}

	/**
	 * Starts unselected and unstarred, and bitmapUri stays null, so getOriginalImage reads this
	 * contact's image through FileIO.
	 */
	public ContactEntity(String name, String number, Bitmap bitmap) {
		super();
		this.name = name;
		this.number = number;
		this.setSelected(false);
		this.setStarred(false);
		this.bitmap = bitmap;
	}

	public Bitmap getOriginalImage(Context context) {
		// A contact without a thumbnail never loads a full image, even if a URI was set.
		if (bitmap == null) {
			return null;
		} else if (bitmapUri == null) {
			return FileIO.getImageFromStorage(context,
					Helper.getTrimmedNumber(number));
		} else {
			// Any read failure is printed and falls through to the null return below.
			try {
				return MediaStore.Images.Media.getBitmap(
						context.getContentResolver(), Uri.parse(bitmapUri));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	// GETTERS AND SETTERS
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setbitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public boolean isStarred() {
		return isStarred;
	}

	public void setStarred(boolean isStarred) {
		this.isStarred = isStarred;
	}

	public String getBitmapUri() {
		return bitmapUri;
	}

	public void setBitmapUri(String bitmapUri) {
		this.bitmapUri = bitmapUri;
	}

}
