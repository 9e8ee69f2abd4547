/*
 * Describes one conversation thread: id, message count, snippet, read state, date, sender address,
 * contact name and icon, mute and selection flags, a group id and one of five process modes. The
 * constructor fills in the non-zero defaults. getOriginalImage resolves the full-size picture the
 * same way as the contact model: nothing without an icon, FileIO by trimmed sender address when
 * there is no URI, and the media provider otherwise.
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

public class ThreadEntity {
	/**
	 * Values for processMode; the constructor starts every thread at NONE.
	 */
	public static int NONE = 0;
	public static int DELETING = 1;
	public static int MOVING = 2;
	public static int SCREENING = 3;
	public static int RESTORING = 4;

	private int messageCount;
	private String thread_id;
	private String userFullName;
	private String snippet;
	private int isRead;
	private long date;
	private Bitmap iconBitmap;
	private String senderAddress;
	private int processMode;
	private boolean isSelected;
	private boolean isMute;
	/**
	 * Holds -1 from the constructor until setYeloGroupId is called.
	 */
	private int yeloGroupId;
	private String bitmapUri;

	/**
	 * Defaults are mode NONE, unselected, not muted and group id -1. Every other field keeps its
	 * Java default: null, 0 or false.
	 */
	public ThreadEntity() {
		this.setProcessMode(ThreadEntity.NONE);
		this.setSelected(false);
		this.setMute(false);
		this.setYeloGroupId(-1);
	}

	public Bitmap getOriginalImage(Context context) {
		// Without an icon no lookup happens, even if bitmapUri is set.
		if (iconBitmap == null) {
			return null;
		} else if (bitmapUri == null) {
			// With no URI the image is read through FileIO using the sender address trimmed by
			// Helper, so this path depends on senderAddress having been set.
			return FileIO.getImageFromStorage(context,
					Helper.getTrimmedNumber(senderAddress));
		} else {
			// Read failures are printed and fall through to the null return.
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

	// GETTTERS AND SETTERS
	public String getUserFullName() {
		return userFullName;
	}

	public void setUserFullName(String userFullName) {
		this.userFullName = userFullName;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public Bitmap getIconBitmap() {
		return iconBitmap;
	}

	public void setIconBitmap(Bitmap iconBitmap) {
		this.iconBitmap = iconBitmap;
	}

	public String getThread_id() {
		return thread_id;
	}

	public void setThread_id(String thread_id) {
		this.thread_id = thread_id;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public int getMessageCount() {
		return messageCount;
	}

	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}

	public String getSenderAddress() {
		return senderAddress;
	}

	public void setSenderAddress(String senderAddress) {
		this.senderAddress = senderAddress;
	}

	public int getProcessMode() {
		return processMode;
	}

	public void setProcessMode(int mode) {
		this.processMode = mode;
	}

	public boolean isMute() {
		return isMute;
	}

	public void setMute(boolean isMute) {
		this.isMute = isMute;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public int getYeloGroupId() {
		return yeloGroupId;
	}

	public void setYeloGroupId(int yeloGroupId) {
		this.yeloGroupId = yeloGroupId;
	}

	public String getBitmapUri() {
		return bitmapUri;
	}

	public void setBitmapUri(String bitmapUri) {
		this.bitmapUri = bitmapUri;
	}

}
