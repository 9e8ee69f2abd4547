/*
 * Describes a contact entry for settings: name, number, a flag taken from the isYelo argument, a
 * selection state and a Bitmap. setImage_byte_arr decodes raw image bytes into a square scaled
 * Bitmap and keeps the bytes with it. Null bytes leave both unchanged.
 */
package com.lanmenex.yelo.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanmenex.yelo.utils.Helper;

import java.io.ByteArrayInputStream;

public class SettingsContact {

	private Bitmap bitmap = null;
	private String name;
	private String number;
	private boolean isSelected;
	private byte[] Image_byte_arr;
	private boolean isYeloUser;

	public SettingsContact() {

	}

	/**
	 * Starts unselected; the image byte array stays null until setImage_byte_arr is called.
	 */
	public SettingsContact(String name, String number, boolean isYelo,
			Bitmap bitmap, String contID) {

		super();
		this.name = name;
		this.number = number;
		this.isYeloUser = isYelo;
		this.bitmap = bitmap;
		this.setSelected(false);
	}

	public void setImage_byte_arr(Context context, byte[] _image_byte_arr) {
		if (_image_byte_arr != null) {
			ByteArrayInputStream imageStream = new ByteArrayInputStream(
					_image_byte_arr);
			// The same value is used for width and height: the result of Helper.dpToPix for 100.
			int res = Helper.dpToPix(context, 100);
			// The decoded image is stretched to res by res whatever its aspect ratio, with
			// filtering on.
			this.bitmap = Bitmap.createScaledBitmap(
					BitmapFactory.decodeStream(imageStream), res, res, true);
			// The bytes are stored only after the Bitmap is built, so a throw while scaling leaves
			// the previous bytes in place.
			this.Image_byte_arr = _image_byte_arr;
		}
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

	public boolean isYeloUser() {
		return isYeloUser;
	}

	public void setYeloUser(boolean isYeloUser) {
		this.isYeloUser = isYeloUser;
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
}
