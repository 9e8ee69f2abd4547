package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stands in for the phone's own contacts provider, which the Robolectric host does not have.
 * Authority com.android.contacts, on an in-memory SQLite database, with only what the app uses:
 * <ul>
 * <li>Phone.CONTENT_URI (content://com.android.contacts/data/phones): the phone numbers with their
 * contact's display_name, starred and photo_uri (_id, contact_id, display_name, data1, data2, starred,
 * photo_uri); query, insert, delete. An insert takes display_name and data1 (the number), and
 * optionally data2 (the number's type), starred and data15 (Photo.PHOTO: the picture's bytes); a
 * number joins the contact of the same display_name, made if new.</li>
 * <li>Contacts.CONTENT_URI (content://com.android.contacts/contacts): update (starred,
 * display_name).</li>
 * <li>content://com.android.contacts/contacts/&lt;id&gt;/photo (a phone row's photo_uri): opened for
 * reading.</li>
 * <li>Profile.CONTENT_URI (content://com.android.contacts/profile): query, always empty.</li>
 * </ul>
 * Selections, their arguments and sort orders go to SQL as given. Changes notify the observers of
 * their Uri, and of Phone.CONTENT_URI when a contact's own columns change.
 */
public class ContactsProvider extends ContentProvider {

	private static final int PHONES = 1, CONTACTS = 2, CONTACT_PHOTO = 3, PROFILE = 4;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "profile", PROFILE);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, starred INTEGER DEFAULT 0, photo BLOB)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER DEFAULT 2)");
				db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, contact_id, display_name, data1, data2, starred,"
						+ " CASE WHEN photo IS NULL THEN NULL ELSE '" + Contacts.CONTENT_URI
						+ "/' || contact_id || '/photo' END AS photo_uri FROM data JOIN contacts ON contacts._id = data.contact_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The phone's owner has no profile card here.
		if (MATCHER.match(uri) == PROFILE)
			return new MatrixCursor(projection);
		if (MATCHER.match(uri) != PHONES)
			throw new IllegalArgumentException("Unknown URI " + uri);
		Cursor c = helper.getReadableDatabase().query("phones", projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != PHONES)
			throw new IllegalArgumentException("Unknown URI " + uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		long id;
		db.beginTransaction();
		try {
			String name = values.getAsString(Phone.DISPLAY_NAME);
			ContentValues contact = new ContentValues();
			if (values.containsKey(Phone.STARRED))
				contact.put(Contacts.STARRED, values.getAsInteger(Phone.STARRED));
			if (values.containsKey(Photo.PHOTO))
				contact.put("photo", values.getAsByteArray(Photo.PHOTO));
			long contactId;
			Cursor c = db.query("contacts", new String[] { "_id" }, "display_name = ?", new String[] { name }, null, null, null);
			if (c.moveToFirst()) {
				contactId = c.getLong(0);
				if (contact.size() > 0)
					db.update("contacts", contact, "_id = ?", new String[] { "" + contactId });
			} else {
				contact.put(Contacts.DISPLAY_NAME, name);
				contactId = db.insert("contacts", null, contact);
			}
			c.close();
			ContentValues data = new ContentValues();
			data.put("contact_id", contactId);
			data.put(Phone.NUMBER, values.getAsString(Phone.NUMBER));
			if (values.containsKey(Phone.TYPE))
				data.put(Phone.TYPE, values.getAsInteger(Phone.TYPE));
			id = db.insert("data", null, data);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (MATCHER.match(uri) != CONTACTS)
			throw new IllegalArgumentException("Unknown URI " + uri);
		int count = helper.getWritableDatabase().update("contacts", values, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver().notifyChange(Phone.CONTENT_URI, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (MATCHER.match(uri) != PHONES)
			throw new IllegalArgumentException("Unknown URI " + uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		int count;
		db.beginTransaction();
		try {
			count = db.delete("data", "_id IN (SELECT _id FROM phones" + (selection == null ? "" : " WHERE " + selection) + ")",
					selectionArgs);
			// A contact goes with its last number.
			db.delete("contacts", "_id NOT IN (SELECT contact_id FROM data)", null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (MATCHER.match(uri) != CONTACT_PHOTO)
			throw new FileNotFoundException(uri.toString());
		String contactId = uri.getPathSegments().get(1);
		Cursor c = helper.getReadableDatabase().query("contacts", new String[] { "photo" }, "_id = ?",
				new String[] { contactId }, null, null, null);
		byte[] photo = c.moveToFirst() ? c.getBlob(0) : null;
		c.close();
		if (photo == null)
			throw new FileNotFoundException(uri.toString());
		File file = new File(getContext().getCacheDir(), "contact-photo-" + contactId);
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(photo);
			out.close();
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
