package com.lanmenex.yelo.async.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Reads the phone's contacts again into the app's contact table, as ContactHash's first import
 * does: contacts the table has are updated, new ones added, ones gone from the phone dropped. A
 * picture set in the app (IMAGE_TYPE 1) stays. The dialog is dismissed at the end.
 */
public class SyncContacts extends AsyncTask<Void, Void, Void> {

	private Context context;
	private ProgressDialog dialog;

	public SyncContacts(Context context, ProgressDialog dialog) {
		this.context = context;
		this.dialog = dialog;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Database database = Database.getInstance(context);

		// What the table holds now, by trimmed number: the picture's type and uri.
		HashMap<String, Integer> imageTypes = new HashMap<String, Integer>();
		HashMap<String, String> imageUris = new HashMap<String, String>();
		Cursor local = database.getAllContacts();
		int id_column = local.getColumnIndex(Database.CONTACT_COL_ID_NUMBER);
		int image_type_column = local.getColumnIndex(Database.CONTACT_COL_IMAGE_TYPE);
		int image_uri_column = local.getColumnIndex(Database.CONTACT_COL_IMAGE_URI);
		while (local.moveToNext()) {
			imageTypes.put(local.getString(id_column), local.getInt(image_type_column));
			imageUris.put(local.getString(id_column), local.getString(image_uri_column));
		}
		local.close();

		HashSet<String> onPhone = new HashSet<String>();

		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.PHOTO_URI };
		Cursor phones = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
				null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

		if (phones.moveToFirst()) {
			int name_column = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			int number_column = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			int photo_column = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);

			do {
				String name = phones.getString(name_column);
				String phoneNumber = phones.getString(number_column);
				String image_uri = phones.getString(photo_column);
				String tmpSender = Helper.getTrimmedNumber(phoneNumber);

				// As in the first import, the first contact in name order keeps a number that
				// several contacts share.
				if (!onPhone.add(tmpSender))
					continue;

				if (imageTypes.containsKey(tmpSender)) {
					if (imageTypes.get(tmpSender) == Database.CONTACT_IMAGE_LOCAL) {
						database.updateContact(name, tmpSender, phoneNumber,
								imageUris.get(tmpSender), Database.CONTACT_IMAGE_LOCAL);
					} else {
						database.updateContact(name, tmpSender, phoneNumber,
								image_uri, Database.CONTACT_IMAGE_SYSTEM);
					}
				} else {
					database.addContact(name, tmpSender, phoneNumber, image_uri,
							Database.CONTACT_IMAGE_SYSTEM);
				}
			} while (phones.moveToNext());
		}
		phones.close();

		for (String number : imageTypes.keySet()) {
			if (!onPhone.contains(number))
				database.deleteContact(number);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		dialog.dismiss();
	}
}
