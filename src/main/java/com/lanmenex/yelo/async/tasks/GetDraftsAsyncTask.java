/*
 * Reads the draft body of one conversation in the background and hands it to a
 * DraftFetchedListener on the UI thread. params[0] is the thread id, and the first draft row with
 * that thread id supplies the body.
 */
package com.lanmenex.yelo.async.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;
import android.util.Log;

@SuppressLint("InlinedApi")
public class GetDraftsAsyncTask extends AsyncTask<String ,String ,String>
{
	Context context;
	DraftFetchedListener listener;
	public GetDraftsAsyncTask(Context context,DraftFetchedListener listener)
	{
		this.context=context;
		this.listener=listener;
	}
	@Override
	protected String doInBackground(String... params) 
	{
		String draft = null;
		String thread_id=params[0];
		// A null thread id skips the query, and the listener receives null, the same as for a
		// thread with no draft.
		if(thread_id!=null)
		{
		Uri uriSMSURI = Uri.parse("content://sms/draft");
		
		Cursor cur = context.getContentResolver().query(uriSMSURI, null, "thread_id=?", new String[]{thread_id}, null);
		if (cur.moveToFirst()) 
		{
			// The row id and thread id are only logged; the body column alone is returned.
			Log.v("draft", "_id: "+cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms._ID)));
			Log.v("draft", "thread_id: "+cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms.THREAD_ID)));
			draft=(cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms.BODY)));
		}
		cur.close();
		}
		
		return  draft;
	}
	@Override
		protected void onPostExecute(String result) 
		{
			listener.onDraftFetchedListener(result);
			super.onPostExecute(result);
		}
	public interface DraftFetchedListener
	{
		void onDraftFetchedListener(String draft);
	}
}
