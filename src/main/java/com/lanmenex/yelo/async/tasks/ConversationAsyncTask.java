/*
 * Pages through the non-draft messages of one SMS thread, newest first, and streams each one as a
 * ConversationEntity to the listener through progress updates on the UI thread. When the task
 * ends, onPostExecute sends null to mark the end of the page. This happens even when the thread id
 * is null and no query is made.
 */
package com.lanmenex.yelo.async.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;

import com.lanmenex.yelo.Yelo;
import com.lanmenex.yelo.model.ConversationEntity;

@SuppressLint("SimpleDateFormat")
public class ConversationAsyncTask extends	AsyncTask<Integer, ConversationEntity, Void> {

	private Context context;
	private Yelo.OnConversationRowsFetchedListener listener;
	private String thread_id;

	public ConversationAsyncTask(Context context, Yelo.OnConversationRowsFetchedListener listener, String thread_id) {
		this.context = context;
		this.listener = listener;
		this.thread_id = thread_id;
	}

	@Override
	protected Void doInBackground(Integer... params)  {
		
		// The first param is the limit and the second the offset, so execute(20, 40) returns
		// messages 41 to 60, counted from the newest.
		int limit = params[0];
		int offset = params[1];

		// Drafts are left out.
		final String[] selectionArgs = { this.thread_id, String.valueOf(Telephony.Sms.MESSAGE_TYPE_DRAFT) };

		if (thread_id != null) {
			Uri uriSMSURI = Uri.parse("content://sms");
			
			String[] projection = new String[] { "_id", "body", "read", "date",
					"type" };
			/**
			 * Querying the ContentProvider
			 */
			Cursor cur = context.getContentResolver().query(uriSMSURI,
					projection, "thread_id=? AND type!=?", selectionArgs,
					"date DESC" + " LIMIT " + limit + " OFFSET " + offset);
			
			// Column indexes are looked up once before the loop; with no rows nothing is
			// published.
			if (cur.moveToFirst()) {
				int id_column   = cur.getColumnIndexOrThrow("_id");
				int body_column = cur.getColumnIndexOrThrow("body");
				int read_column = cur.getColumnIndex("read");
				int date_column = cur.getColumnIndexOrThrow("date");
				int type_column = cur.getColumnIndexOrThrow("type");
				do {
					String id = cur.getString(id_column);
					String body = cur.getString(body_column);
					String read = cur.getString(read_column);
					long dateLong = cur.getLong(date_column);
					int type = cur.getInt(type_column);
					
					ConversationEntity convEntity = new ConversationEntity(Integer.parseInt(id), type, dateLong, body, Integer.parseInt(read));
					
					// Each row is sent on its own, so the listener can receive items before the
					// query finishes.
					publishProgress(convEntity);
					
				} while (cur.moveToNext());
			}
			
			cur.close();
		}

		return null;

	}

	@Override
	protected void onProgressUpdate(ConversationEntity... values) {
		listener.OnConversationRowsFetched(values[0]);

		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// null is the end marker, so the listener must tell it apart from real rows.
		listener.OnConversationRowsFetched(null);
		super.onPostExecute(result);
	}

}
