/*
 * Inserts one message row into the SMS inbox in the background. When built with a sender and
 * listener, it afterwards looks up the conversation for that sender. The context-only constructor
 * leaves the listener null, so onPostExecute does no lookup. The sender constructor marks the task
 * NEW_THREAD. The lookup runs in onPostExecute, after the insert has finished, so the conversation
 * can include the row just inserted.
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

@TargetApi(19)
public class InsertInInboxTask extends AsyncTask<ContentValues, Void, Void> {

	private Context context;
	private String TAG=this.getClass().getSimpleName();
	public static final int NORMAL_THREAD=1;
	public static final int NEW_THREAD=0;
	private int threadType;
	private ThreadIdFoundFromInboxListener listener;
	private String tmpSender = null;

	public InsertInInboxTask(Context context)
	{
		this.context=context;
		this.threadType=NORMAL_THREAD;
	}

	public InsertInInboxTask(Context context, String tmpSender,
			ThreadIdFoundFromInboxListener listener)
	{
		this.context=context;
		this.tmpSender=tmpSender;
		this.threadType=NEW_THREAD;
		this.listener=listener;
	}

	@Override
	protected Void doInBackground(ContentValues... params) 
	{
		Log.v(TAG, params[0].getAsString(Telephony.Sms.THREAD_ID)+","+params[0].getAsString(Telephony.Sms.ADDRESS));
		// Only params[0] is inserted; any further ContentValues passed to execute are ignored.
		context.getContentResolver().insert(Uri.parse("content://sms/inbox"), params[0]);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) 
	{
		if(listener!=null)
		{
			// The sender is matched anywhere in the conversation address. Only the first matching
			// conversation is reported, with its thread id and msg_count.
			Cursor cur=context.getContentResolver().query(Telephony.Sms.Conversations.CONTENT_URI, null, "address LIKE ?", new String[]{"%"+tmpSender+"%"}, null);
			if(cur.moveToFirst())
			{
				String thread_id=cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms.THREAD_ID));
				int msgCount=cur.getInt(cur.getColumnIndexOrThrow("msg_count"));
				Log.v(TAG, thread_id);
				this.listener.ThreadIdFoundFromInbox(thread_id, msgCount);
			}
			cur.close();
		}
		super.onPostExecute(result);
	}

	public interface ThreadIdFoundFromInboxListener
	{
		void ThreadIdFoundFromInbox(String threadId, int msgCount);
	}
}
