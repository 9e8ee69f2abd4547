/*
 * A started service watches the contacts phone table and, on each change, copies every phone row
 * into the app database. Each row goes through updateContact, or through addContact when that
 * returns false. Its image source is recorded as the provider photo, an image already stored in
 * the database, or none. The observer is registered once, on the first start, and unregistered in
 * onDestroy. START_STICKY asks the system to restart the service after it is killed.
 */
package com.lanmenex.yelo.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;

import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;

public class ContentObserverService extends Service {
	private MyContentObserver mContentObserver;
	private Context context;

	private class MyContentObserver extends ContentObserver {
		public MyContentObserver() {
			// With a null Handler, onChange is called directly on the thread that delivers the
			// notification rather than being posted to a Looper.
			super(null);

		}

		@Override
		public void onChange(boolean selfChange) {

			String name = null;
			String phoneNumber = null;
			String image_uri = null;
			// Self-changes are ignored; any other change rescans the whole phone table, not just
			// the row that changed.
			if (!selfChange) {
				String[] projection = new String[] {
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.PHOTO_URI };
				final Cursor phones = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						projection, null, null,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				while (phones.moveToNext()) {
					name = phones
							.getString(phones
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					phoneNumber = phones
							.getString(phones
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					image_uri = phones
							.getString(phones
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

					String trimmedNumber = Helper
							.getTrimmedNumber(phoneNumber);
					// 2: photo from the contacts provider, 1: image stored in the app database
					int imageType = Database.CONTACT_IMAGE_DONT_EXIST;
					if (image_uri != null) {
						imageType = Database.CONTACT_IMAGE_SYSTEM;
					} else {
						// With no provider photo, an image URI already stored in the database for
						// this trimmed number is reused.
						image_uri = Database.getInstance(context)
								.getContactImageURI(trimmedNumber);
						if (image_uri != null) {
							imageType = Database.CONTACT_IMAGE_LOCAL;
						}
					}

					boolean isUpdated = Database.getInstance(context)
							.updateContact(name, trimmedNumber, phoneNumber,
									image_uri, imageType);

					if (!isUpdated) {
						Database.getInstance(context).addContact(
								name,
								trimmedNumber,
								phoneNumber,
								image_uri,
								imageType);
						Log.v(getClass().getSimpleName(),
								"+++++++++ADDED++++++++ Name: " + name
										+ " #:" + phoneNumber);
					} else {
						Log.v(getClass().getSimpleName(),
								"=======UPDATED======= Name: " + name
										+ " #:" + phoneNumber);
					}
				}
				phones.close();
				Log.v(getClass().getSimpleName(),
						"Yelo Observer LESS than JellyBean.");
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mContentObserver == null) {
			mContentObserver = new MyContentObserver();
			getContentResolver()
					.registerContentObserver(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							true, mContentObserver);
		}
		context = this;
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check covers a service destroyed before onStartCommand ever registered the
		// observer.
		if (mContentObserver != null)
			getContentResolver().unregisterContentObserver(mContentObserver);
	}
}
