/*
 * Finds the highest thread id in the SMS store on a background thread and hands it to a listener
 * on the UI thread. The id travels through publishProgress, so onProgressUpdate delivers it before
 * the task finishes, while doInBackground itself returns null.
 */
package com.lanmenex.yelo.async.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.Telephony;

import com.lanmenex.yelo.model.ThreadEntity;

@SuppressLint({ "NewApi", "SimpleDateFormat" })
public class AsyncTaskForGettingLatestThreadId extends	AsyncTask<Void, String, ThreadEntity> {

	private Context context;
	GettingLatestThreadId listener;

	public AsyncTaskForGettingLatestThreadId(Context context, GettingLatestThreadId listener) {
		this.context = context;
		this.listener = listener;
	}

	public interface GettingLatestThreadId {
		public void onGettingLatestThreadID(String threadId);
	}
		
	@Override
	protected ThreadEntity doInBackground(Void... params) {
		// Appending "limit 1" to the sort order makes the provider return a single row, the one
		// with the largest THREAD_ID.
		Cursor canonicalCursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, 
				new String[] { Telephony.Sms.THREAD_ID }, 
				null, null, 
				Telephony.Sms.THREAD_ID + " " +
				"DESC limit 1");
		// With no SMS stored there is no first row, and the thread id is null.
		String thread_id = canonicalCursor.moveToFirst() ? canonicalCursor.getString(
				canonicalCursor.getColumnIndex(Telephony.Sms.THREAD_ID)) : null;
		canonicalCursor.close();
		
		publishProgress(thread_id);
		
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Runs on the UI thread with the one value published by doInBackground.
		listener.onGettingLatestThreadID(values[0]);
		super.onProgressUpdate(values);
	}
}
