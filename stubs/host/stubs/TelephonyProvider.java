package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the phone's own SMS store (the system's telephony provider), which the Robolectric
 * host does not have. Authorities "sms" and "mms-sms", on an in-memory SQLite database, with only
 * what the app uses (../shared/PROVIDERS.md):
 * <ul>
 * <li>content://sms, content://sms/&lt;id&gt;, content://sms/inbox, /sent, /outbox, /draft: the sms
 * table (query, insert, update, delete). The boxes show and insert their own type; updates, as on
 * the phone, are not limited to the box.</li>
 * <li>content://sms/conversations: one row per thread (thread_id, msg_count, snippet, address, date)
 * taken from the thread's newest message.</li>
 * <li>content://mms-sms/conversations?simple=true: the threads (_id, date, message_count,
 * recipient_ids, snippet, read).</li>
 * <li>content://mms-sms/threadID?recipient=A&amp;recipient=B: the id of the thread of exactly those
 * recipients, made if new; content://mms-sms/canonical-address/&lt;id&gt;: one recipient's address.</li>
 * </ul>
 * An SMS inserted without a thread joins its address's thread. A thread follows its messages (date
 * and snippet of the newest, count without drafts, read when no unread inbox message is left) and is
 * gone with its last message. Selections, their arguments and sort orders (which may carry LIMIT and
 * OFFSET) go to SQL as given. Every change notifies the observers of its Uri.
 */
public class TelephonyProvider extends ContentProvider {

	private static final int SMS_ALL = 1, SMS_ID = 2, SMS_INBOX = 3, SMS_SENT = 4, SMS_DRAFT = 5,
			SMS_OUTBOX = 6, SMS_CONVERSATIONS = 7, THREADS = 8, THREAD_ID = 9, CANONICAL_ADDRESS = 10;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("sms", null, SMS_ALL);
		MATCHER.addURI("sms", "#", SMS_ID);
		MATCHER.addURI("sms", "inbox", SMS_INBOX);
		MATCHER.addURI("sms", "sent", SMS_SENT);
		MATCHER.addURI("sms", "draft", SMS_DRAFT);
		MATCHER.addURI("sms", "outbox", SMS_OUTBOX);
		MATCHER.addURI("sms", "conversations", SMS_CONVERSATIONS);
		MATCHER.addURI("mms-sms", "conversations", THREADS);
		MATCHER.addURI("mms-sms", "threadID", THREAD_ID);
		MATCHER.addURI("mms-sms", "canonical-address/#", CANONICAL_ADDRESS);
	}

	// The message type each box holds: 1 inbox, 2 sent, 3 draft, 4 outbox.
	private static int boxType(int match) {
		switch (match) {
		case SMS_INBOX:
			return 1;
		case SMS_SENT:
			return 2;
		case SMS_DRAFT:
			return 3;
		case SMS_OUTBOX:
			return 4;
		}
		return 0;
	}

	// One row per thread, from its newest message (SQLite takes the bare columns from the MAX row).
	private static final String SMS_CONVERSATIONS_TABLE = "(SELECT thread_id, COUNT(*) AS msg_count, body AS snippet, address, MAX(date) AS date FROM sms GROUP BY thread_id)";

	private static final Uri THREADS_URI = Uri.parse("content://mms-sms/conversations");

	private SQLiteOpenHelper helper;

	/** Brings thread t (an SQL expression) up to date with its messages, or removes it with its last one. */
	private static String followMessages(String t) {
		String newest = "FROM sms WHERE thread_id = " + t + " ORDER BY date DESC, _id DESC LIMIT 1";
		return "UPDATE threads SET date = (SELECT date " + newest + "), snippet = (SELECT body " + newest + "),"
				+ " message_count = (SELECT COUNT(*) FROM sms WHERE thread_id = " + t + " AND type != 3),"
				+ " read = NOT EXISTS (SELECT 1 FROM sms WHERE thread_id = " + t + " AND type = 1 AND read = 0)"
				+ " WHERE _id = " + t + ";"
				+ " DELETE FROM threads WHERE _id = " + t + " AND NOT EXISTS (SELECT 1 FROM sms WHERE thread_id = " + t + ");";
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
						+ " date INTEGER, protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER,"
						+ " reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, date INTEGER DEFAULT 0,"
						+ " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, read INTEGER DEFAULT 1)");
				db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
				db.execSQL("CREATE TRIGGER sms_inserted AFTER INSERT ON sms BEGIN " + followMessages("new.thread_id") + " END");
				db.execSQL("CREATE TRIGGER sms_updated AFTER UPDATE ON sms BEGIN " + followMessages("old.thread_id")
						+ " " + followMessages("new.thread_id") + " END");
				db.execSQL("CREATE TRIGGER sms_deleted AFTER DELETE ON sms BEGIN " + followMessages("old.thread_id") + " END");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String table = "sms";
		int match = MATCHER.match(uri);
		switch (match) {
		case SMS_ALL:
			break;
		case SMS_ID:
			selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
			break;
		case SMS_INBOX:
		case SMS_SENT:
		case SMS_DRAFT:
		case SMS_OUTBOX:
			selection = DatabaseUtils.concatenateWhere(selection, "type = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { "" + boxType(match) });
			break;
		case SMS_CONVERSATIONS:
			table = SMS_CONVERSATIONS_TABLE;
			break;
		case THREADS:
			table = "threads";
			break;
		case THREAD_ID:
			long threadId = getOrCreateThreadId(db, uri.getQueryParameters("recipient"));
			return db.rawQuery("SELECT ? AS _id", new String[] { "" + threadId });
		case CANONICAL_ADDRESS:
			table = "canonical_addresses";
			selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int match = MATCHER.match(uri);
		ContentValues values = new ContentValues(initialValues);
		switch (match) {
		case SMS_ALL:
			// As on the phone, a message given no type is a received one.
			if (values.getAsInteger("type") == null)
				values.put("type", 1);
			break;
		case SMS_INBOX:
		case SMS_SENT:
		case SMS_DRAFT:
		case SMS_OUTBOX:
			values.put("type", boxType(match));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id;
		db.beginTransaction();
		try {
			Long threadId = values.getAsLong("thread_id");
			String address = values.getAsString("address");
			if ((threadId == null || threadId == 0) && address != null)
				values.put("thread_id", getOrCreateThreadId(db, Collections.singletonList(address)));
			if (values.getAsLong("date") == null)
				values.put("date", System.currentTimeMillis());
			// As on the phone, every message that is not a received one is stored read.
			if (values.getAsInteger("type") != 1)
				values.put("read", 1);
			id = db.insert("sms", null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(Uri.parse("content://sms"), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		switch (MATCHER.match(uri)) {
		case SMS_ALL:
		case SMS_INBOX:
		case SMS_SENT:
		case SMS_DRAFT:
		case SMS_OUTBOX:
			break;
		case SMS_ID:
			selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		int count = helper.getWritableDatabase().update("sms", values, selection, selectionArgs);
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		switch (MATCHER.match(uri)) {
		case SMS_ALL:
			break;
		case SMS_ID:
			selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		int count = helper.getWritableDatabase().delete("sms", selection, selectionArgs);
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(THREADS_URI, null);
	}

	/** The thread of exactly these recipients (their canonical ids, sorted, space-separated), made if new. */
	private long getOrCreateThreadId(SQLiteDatabase db, List<String> recipients) {
		db.beginTransaction();
		try {
			List<Long> ids = new ArrayList<Long>();
			for (String recipient : recipients) {
				long id = getOrCreateAddressId(db, recipient);
				if (!ids.contains(id))
					ids.add(id);
			}
			Collections.sort(ids);
			String recipientIds = TextUtils.join(" ", ids);
			long threadId;
			Cursor c = db.query("threads", new String[] { "_id" }, "recipient_ids = ?", new String[] { recipientIds },
					null, null, null);
			if (c.moveToFirst()) {
				threadId = c.getLong(0);
			} else {
				ContentValues values = new ContentValues();
				values.put("recipient_ids", recipientIds);
				values.put("date", System.currentTimeMillis());
				values.put("message_count", 0);
				threadId = db.insert("threads", null, values);
			}
			c.close();
			db.setTransactionSuccessful();
			return threadId;
		} finally {
			db.endTransaction();
		}
	}

	/** As on the phone, phone numbers are the same address when PhoneNumberUtils.compare says so; others must be equal. */
	private long getOrCreateAddressId(SQLiteDatabase db, String address) {
		boolean phoneNumber = Patterns.PHONE.matcher(address).matches();
		Cursor c = db.query("canonical_addresses", new String[] { "_id", "address" }, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				String known = c.getString(1);
				if (phoneNumber && Patterns.PHONE.matcher(known).matches() ? PhoneNumberUtils.compare(address, known)
						: address.equals(known))
					return c.getLong(0);
			}
		} finally {
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("address", address);
		return db.insert("canonical_addresses", null, values);
	}
}
