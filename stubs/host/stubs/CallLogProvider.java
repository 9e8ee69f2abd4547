package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;

/**
 * Stands in for the phone's own call log provider, which the Robolectric host does not have.
 * Authority call_log, on an in-memory SQLite database, with only what the app uses:
 * content://call_log/calls (CallLog.Calls.CONTENT_URI) with _id, number, name, date, type
 * (1 incoming, 2 outgoing, 3 missed), duration; query, insert, delete. Selections, their arguments
 * and sort orders go to SQL as given; changes notify the observers of the Uri.
 */
public class CallLogProvider extends ContentProvider {

	private static final int CALLS = 1;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, date INTEGER,"
						+ " type INTEGER, duration INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (MATCHER.match(uri) != CALLS)
			throw new IllegalArgumentException("Unknown URI " + uri);
		Cursor c = helper.getReadableDatabase().query("calls", projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != CALLS)
			throw new IllegalArgumentException("Unknown URI " + uri);
		long id = helper.getWritableDatabase().insert("calls", null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app does not update the call log");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (MATCHER.match(uri) != CALLS)
			throw new IllegalArgumentException("Unknown URI " + uri);
		int count = helper.getWritableDatabase().delete("calls", selection, selectionArgs);
		if (count > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
