package com.lanmenex.yelo.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The device owner's own entry ("Me") of the contacts, ContactsContract.Profile.
 */
public class AccountUtils {

	/**
	 * The owner's name and photo. Both are null when the phone has no profile or it lacks them.
	 */
	public static class UserProfile {
		public String name;
		public Uri photoUri;
	}

	/**
	 * Reads the profile's display name and photo URI. The result is never null.
	 */
	public static UserProfile getUserProfile(Context context) {
		UserProfile profile = new UserProfile();

		Cursor cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
				new String[] { ContactsContract.Profile.DISPLAY_NAME, ContactsContract.Profile.PHOTO_URI }, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				profile.name = cursor.getString(0);
				String photo = cursor.getString(1);
				if (photo != null)
					profile.photoUri = Uri.parse(photo);
			}
			cursor.close();
		}

		return profile;
	}
}
