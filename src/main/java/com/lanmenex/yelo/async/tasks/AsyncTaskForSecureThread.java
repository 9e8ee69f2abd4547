/*
 * Loads every non-draft message of one SMS thread into a list of ConversationEntity, newest first,
 * on a background thread. The whole list is published once, together with the thread id and the
 * caller's list position. onProgressUpdate hands these, with the unchanged arc_scr value, to the
 * listener on the UI thread. With a null thread id nothing is queried and the listener is never
 * called.
 */
package com.lanmenex.yelo.async.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;

import com.lanmenex.yelo.model.ConversationEntity;

import java.util.ArrayList;

@SuppressLint("SimpleDateFormat")
public class AsyncTaskForSecureThread extends
		AsyncTask<Void, Object, Void> {

	private Context context;
	private String thread_id;
	private OnThreadRowsFetchedListener listener;
	private int position;
	private ArrayList<ConversationEntity> convArr;
	/**
	 * Not read by this task; it is passed through unchanged to the listener.
	 */
	private int arc_scr;
	
	public AsyncTaskForSecureThread(int position, OnThreadRowsFetchedListener listener, Context context, 
			String thread_id, int arc_scr) {
		this.context = context;
		this.thread_id = thread_id;
		this.listener = listener;
		this.position = position;
		this.arc_scr = arc_scr;
		convArr = new ArrayList<ConversationEntity>();
	}

	@Override
	protected Void doInBackground(Void... params){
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
					"date DESC ");
			
			while (cur.moveToNext()) {

				String id = cur.getString(cur.getColumnIndexOrThrow("_id"));
				String body = cur.getString(cur
						.getColumnIndexOrThrow("body"));
				String read = cur.getString(cur.getColumnIndex("read"));
				// The date column is read as text and then parsed to a long.
				long dateLong = Long.parseLong(cur.getString(cur.getColumnIndexOrThrow("date")));
				int type = cur.getInt(cur.getColumnIndexOrThrow("type"));
				
				// Both _id and read are parsed to int; read is the numeric read flag from the
				// store.
				ConversationEntity convEntity = new ConversationEntity(Integer.parseInt(id), type, dateLong, body, Integer.parseInt(read));
				convArr.add(convEntity);
				
			}
			cur.close();
			// One progress call carries all the rows; onProgressUpdate unpacks them by index, so
			// the order of thread id, list and position must match its casts.
			publishProgress(this.thread_id, convArr, position);
		}

		return null;

	}

	@Override
	protected void onProgressUpdate(Object... values) {
		String id = (String) values[0];
		ArrayList<ConversationEntity> ce = (ArrayList<ConversationEntity>) values[1];
		int pos = (Integer) values[2];
		listener.OnThreadRowsFetched(pos, id, ce, arc_scr);

		super.onProgressUpdate(values);
	}
	
	public interface OnThreadRowsFetchedListener {
		/**
		 * senderID receives the thread id given to the constructor.
		 */
		public void OnThreadRowsFetched(int position, String senderID, ArrayList<ConversationEntity> convEnt, int arc_scr);
	}

}
