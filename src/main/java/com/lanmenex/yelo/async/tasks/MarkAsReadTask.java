/*
 * Marks unread inbox messages of one or more threads as read in the background, taking thread ids
 * as the execute arguments. After each thread's update its id is published, so the listener hears
 * about each thread on the UI thread. A toast is shown at the end if at least one update ran.
 */
package com.lanmenex.yelo.async.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

public class MarkAsReadTask extends AsyncTask<String, String, Void>
{

	private Context context;
	private UnreadMarkedListener listener;
	private boolean marked=false;

	public MarkAsReadTask(Context context, UnreadMarkedListener  listener) 
	{
		this.context=context;
		this.listener=listener;
	}

	@Override
	protected Void doInBackground(String... params) 
	{

		try
		{
			int i=0;
			while(i<params.length)
			{
				Uri uri =  Uri.parse("content://sms/inbox");
				String selection = "thread_id = ? AND read=?";
				// Only rows still having read=0 are matched, so a thread with nothing unread is
				// left unchanged but is still reported.
				String[] selectionArgs = {params[i], String.valueOf(0)};
				ContentValues values=new ContentValues();
				values.put("read", true);
				context.getContentResolver().update(uri, values, selection, selectionArgs);
				this.publishProgress(params[i]);
				marked=true;
				i++;
			}
		}
		catch(Exception e)
		{
			// An exception ends the loop; threads after the failing one are neither updated nor
			// reported, and marked keeps the value it had.
			Log.e("mark as Read",e.getMessage());
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) 
	{
		if(listener!=null)
		{
			// The toast needs both a listener and at least one completed update.
			if(marked)
				Toast.makeText(context, "All are marked as read", Toast.LENGTH_LONG).show();
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(String... values) 
	{
		if(listener!=null)
			listener.onUnreadMarkes(values[0]);
	}

	public interface UnreadMarkedListener
	{
		void onUnreadMarkes(String threadId);
	}



}
