/*
 * Inserts one message row into the SMS store in the background and reports the new row's id and
 * thread id to a listener. doInBackground reads both values back through the URI returned by the
 * insert and joins them as "rowId,threadId". onPostExecute splits that string and passes both
 * parts to the listener. With the context-only constructor sender stays null, so no values are
 * read and "nil,nil" is produced.
 */
package com.lanmenex.yelo.async.tasks;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;
import android.util.Log;

public class InsertInSentTask extends AsyncTask<ContentValues, Void, String>
{
	private String sender = null;
	private Context context;
	private InsertInSentCompleteListener listener=null;
	private String TAG=this.getClass().getSimpleName();
	public InsertInSentTask(Context context, String sender, InsertInSentCompleteListener listener)
	{
		this.sender=sender;
		this.context=context;
		this.listener=listener;
	}
	public InsertInSentTask(Context context)
	{
		this.context=context;
	}
	@TargetApi(19)
	@Override
	protected String doInBackground(ContentValues... params) 
	{

		Log.v(TAG, "doInBackground");
		Uri insertUri = context.getContentResolver().insert(Uri.parse("content://sms"), params[0]);
		// The URI returned by insert names the new row, so this cursor holds just that message.
		Cursor insertCursor=context.getContentResolver().query(insertUri, null, null, null, null);
		Cursor idCursor=context.getContentResolver().query(Uri.parse("content://sms"), new String[]{"_id"}, null, null, "date DESC LIMIT 1");
		String threadId=null;
		String result=null;
		if(idCursor.moveToFirst())
		{
			idCursor.getString(idCursor.getColumnIndexOrThrow(Telephony.Sms._ID));
		}
		
		// The ids are read only when a sender was given; otherwise result stays null.
		if(sender!=null)
		{
				if(insertCursor.moveToFirst())
				{
				threadId=insertCursor.getString(insertCursor.getColumnIndexOrThrow(Telephony.Sms.THREAD_ID));
				String rowId=insertCursor.getString(insertCursor.getColumnIndex("_id"));
				result=rowId+","+threadId;
				}
		}
		insertCursor.close();
		idCursor.close();
		// The "nil,nil" fallback keeps two comma-separated parts, so onPostExecute still finds
		// results[0] and results[1] to index.
		if(result==null)
			result="nil,nil";
		return result;
	}

	@Override
	protected void onPostExecute(String result) 
	{
		String[] results=result.split(",");
		Log.v(TAG, "ThreadID:"+results[1]+" ID:"+results[0]+" Number:"+sender+"  (onPostExecute)");
		if(listener!=null)
			listener.insertInSentCompleted(results[0],results[1]);
		super.onPostExecute(result);
	}

	public interface InsertInSentCompleteListener
	{
		void insertInSentCompleted(String rowId, String threadId);
	}

}
