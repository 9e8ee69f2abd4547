/*
 * Deletes the stored draft of the conversation whose messages match a given address, on a
 * background thread. doInBackground finds a thread id through the SMS table and then the first
 * draft row of that thread. It deletes that row by its id and records the thread id in
 * State.SystemData.
 */
package com.lanmenex.yelo.async.tasks;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;

import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.State;

@SuppressLint("InlinedApi")
public class DeleteDraft extends AsyncTask<String, Void, String> 
{
	private Context context;
	public DeleteDraft(Context context)
	{
		this.context=context;
	}
	@TargetApi(19)
	@Override
	protected String doInBackground(String... params) 
	{
		// The last character of params[0] is dropped, so the argument must be at least one
		// character long; for example "98765432101" becomes "9876543210".
		String address=params[0].substring(0,params[0].length()-1);
		String trimmedNumber=Helper.getTrimmedNumber(address);
		// The trimmed number is wrapped in % on both sides, so any SMS row whose address contains
		// it matches; only the first row's thread id is used.
		Cursor canonicalCursor=context.getContentResolver().query(Telephony.Sms.CONTENT_URI, null,"address LIKE ?", new String[]{"%"+trimmedNumber+"%"}, null);
		if(canonicalCursor.moveToFirst())
		{
			String thread_id=canonicalCursor.getString(canonicalCursor.getColumnIndex(Telephony.Sms.THREAD_ID));
			Uri uriSms=Uri.parse("content://sms/draft");
			Cursor c=context.getContentResolver().query(uriSms,new String[]{Telephony.Sms._ID},"thread_id =? ", new String[]{thread_id}, null);
			if(c.moveToFirst())
			{
				long id=c.getLong(0);
				c.close();
				canonicalCursor.close();
				// Both cursors are closed before the delete, and only the first draft row found in
				// the thread is removed.
				context.getContentResolver().delete(Uri.parse("content://sms/"+id),null, null);
				State.SystemData.getInstance().setUpdateDraft_ThreadId(thread_id);
				return "success";
			}
			c.close();
		}
		canonicalCursor.close();
		// "fail" covers both cases: no message matched the address, or the matched thread had no
		// draft.
		return "fail";

	}
	
	@Override
	protected void onPostExecute(final String result) 
	{
		super.onPostExecute(result);
	}
}
