/*
 * Saves draft text for an address in the system SMS store and, when the address matches an
 * existing conversation, builds a ThreadEntity for it. doInBackground looks up a thread id by
 * address, then either inserts a new draft row or updates the thread's existing one. With no match
 * it inserts a draft without a thread id. onPostExecute puts any built entity into
 * State.SystemData's latest thread list before calling the listener.
 */
package com.lanmenex.yelo.async.tasks;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;
import android.util.Log;

import com.lanmenex.yelo.model.ThreadEntity;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.State;

import java.util.Date;

@SuppressLint({ "NewApi", "SimpleDateFormat" })
public class InsertInDraft extends AsyncTask<String, Void, ThreadEntity> 
	{
		private Context context;
		private int msgCount;
		private String name;
		private Bitmap image;
		private DraftSaveListener listener;
	
	/** The listener hears once the draft is stored, whether or not a thread matched. */
	public InsertInDraft(Context context, int msgCount, String name, Bitmap image, DraftSaveListener listener)
	{
		this.context=context;
		this.msgCount=msgCount;
		this.name=name;
		this.image=image;
		this.listener=listener;
	}
	@Override
	protected ThreadEntity doInBackground(String... params) 
	{
		// params[0] is the draft body and params[1] the address; the row values are filled before
		// the address is shortened, so the stored row keeps the full address.
		String draft=params[0];
		String address=params[1];
		ThreadEntity entity = null;
		Cursor canonicalCursor;
		Date tempDate=new Date();
		long t=tempDate.getTime();
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", draft);
		values.put("read", "0");
		// The date is the current time in milliseconds, and the same value is set on the returned
		// entity.
		values.put("date", t+"");
		String[] selection;
		// Addresses of 10 or more characters lose their last character, are trimmed and are
		// matched anywhere in the address; shorter ones are matched only as a prefix, so "12345"
		// gives the pattern "12345%".
		if(address.length()>=10)
		{
			address=params[1].substring(0, address.length()-1);
			String trimmedNumber=Helper.getTrimmedNumber(address);
			selection=new String[]{"%"+trimmedNumber+"%"};
		}
		else
		{
			selection=new String[]{address+"%"};
		}
		Log.v("selection",selection[0]);
		canonicalCursor=context.getContentResolver().query(Telephony.Sms.CONTENT_URI, null,"address LIKE ?", selection, null);
		if(canonicalCursor.moveToFirst())
		{
			String thread_id=canonicalCursor.getString(canonicalCursor.getColumnIndex(Telephony.Sms.THREAD_ID));
			Cursor c=context.getContentResolver().query(Telephony.Sms.Draft.CONTENT_URI,new String[]{Telephony.Sms._ID,Telephony.Sms.BODY},"thread_id =? ", new String[]{thread_id}, null);
			c.moveToFirst();
			values.put("thread_id", thread_id);

			// With no draft in the thread a new one is inserted; otherwise the first draft row
			// found is overwritten by its _id, so repeated saves update that row instead of adding
			// another.
			if(c.getCount()<1)
				context.getContentResolver().insert(Uri.parse("content://sms/draft"), values);
			else
			{
				long _id=c.getLong(c.getColumnIndexOrThrow(Telephony.Sms._ID));
				Log.v("draft id", _id+" "+c.getString(c.getColumnIndexOrThrow(Telephony.Sms.BODY)));
				context.getContentResolver().update(Uri.parse("content://sms/draft"), values, "_id=?", new String[]{String.valueOf(_id)});
			}
			c.close();
			canonicalCursor.close();
			entity=new ThreadEntity();
			entity.setDate(t);
			// The entity is marked read and its snippet is the draft text.
			entity.setIsRead(1);
			entity.setSnippet(draft);
			// The entity carries the shortened address from above, not the address stored in the
			// draft row.
			entity.setSenderAddress(address);
			entity.setThread_id(thread_id);
			entity.setUserFullName(name);
			entity.setIconBitmap(image);
		}
		else
		{
			context.getContentResolver().insert(Uri.parse("content://sms/draft"), values);
			canonicalCursor.close();
		}
		return entity;
	}
	
	@Override
	protected void onPostExecute(ThreadEntity result) 
	{
		if(result!=null)
			State.SystemData.getInstance().putInLatestThreadList(result);
		listener.onDraftsaved();
		super.onPostExecute(result);
	}
	public interface DraftSaveListener
	{
		void onDraftsaved();
	}

}
