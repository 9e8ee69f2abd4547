/*
 * Rebuilds the conversation-list entry for one thread and finds its row number in the list sorted
 * by date, newest first. doInBackground walks the simple conversations query, counting rows until
 * the given thread id appears. It then reads that row's recipients, date, read flag, message count
 * and snippet into a ThreadEntity. Each recipient id is resolved to an address through the
 * canonical-address table and to a contact name through ContactHash. onPostExecute passes the row
 * number and the entity, or null, to the listener.
 */
package com.lanmenex.yelo.async.tasks;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.AsyncTask;

import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.model.ThreadEntity;
import com.lanmenex.yelo.utils.ContactHash;
import com.lanmenex.yelo.utils.Helper;

import java.util.LinkedHashMap;

@TargetApi(19)
public class MsgListAfterDeletingDraft extends AsyncTask < String, Void, ThreadEntity>
{
	private Context context;
	private MsgListAfterDeletingDraft.DeleteDraftUpdateListener listener;
	/**
	 * rowNumber counts the rows before the matching thread; for example, a thread in the third row
	 * gives 2.
	 */
	private int rowNumber=0;
	public MsgListAfterDeletingDraft(Context context,MsgListAfterDeletingDraft.DeleteDraftUpdateListener listener)
	{
		this.context=context;
		this.listener=listener;
	}
	@Override
	protected ThreadEntity doInBackground(String... params) 
	{
		Cursor threadCusor;
		String thread_id=params[0];
		Uri threadUri=Uri.parse("content://mms-sms/conversations?simple=true");
		threadCusor=context.getContentResolver().query(threadUri, null, null,null,"date DESC");
		// If the thread id never matches, the cursor ends past its last row and rowNumber equals
		// the row count. Reading recipient_ids then throws CursorIndexOutOfBoundsException, which
		// is caught below, so null is returned.
		while(threadCusor.moveToNext())
		{
			String id=threadCusor.getString(threadCusor.getColumnIndexOrThrow("_id"));
			if(!id.equals(thread_id))
				rowNumber++;
			else
				break;
		}
		try
		{
		LinkedHashMap<String, ContactEntity> contactHash=ContactHash.getInstance(context).getHash();
		String recipient_ids_string=threadCusor.getString(threadCusor.getColumnIndex("recipient_ids"));
		// recipient_ids holds space-separated ids, and each is looked up on its own.
		String[] recipient_ids=recipient_ids_string.split(" ");
		String name="";
		String all_addresses="";
		ContactEntity cont = null;
		for(int i=0;i<recipient_ids.length;i++)
		{
			Cursor canonicalCursor=context.getContentResolver().query(Uri.parse("content://mms-sms/canonical-address/"+recipient_ids[i]), null, null, null, null);
			canonicalCursor.moveToFirst();
			String address=canonicalCursor.getString(canonicalCursor.getColumnIndex("address"));
			canonicalCursor.close();
			all_addresses+=address+",";
			String tmpSender=Helper.getTrimmedNumber(address);
			// A contact found by the trimmed number supplies the name; otherwise the raw address
			// is used.
			cont=contactHash.get(tmpSender);
			if(cont!=null)	
				name+=cont.getName()+", ";
			else
				name+=address+", ";
		}
		// The trailing ", " and "," are cut off; for example, names "Ann, Bob, " become "Ann,
		// Bob".
		name=name.substring(0,name.length()-2);
		all_addresses=all_addresses.substring(0,all_addresses.length()-1);
		ThreadEntity entity=new ThreadEntity();
		// An icon is set only for a single-recipient thread whose contact has a bitmap.
		if(recipient_ids.length==1)
			if(cont!=null)
				if(cont.getBitmap()!=null)
					entity.setIconBitmap(cont.getBitmap());
		Long dateLong=Long.parseLong(threadCusor.getString(threadCusor.getColumnIndexOrThrow("date")));
		entity.setSenderAddress(all_addresses);
		entity.setDate(dateLong);
		entity.setUserFullName(name);
		entity.setIsRead(threadCusor.getInt(threadCusor.getColumnIndexOrThrow("read")));
		entity.setThread_id(thread_id);
		entity.setMessageCount(threadCusor.getInt(threadCusor.getColumnIndexOrThrow("message_count")));
		String snippet=threadCusor.getString(threadCusor.getColumnIndex("snippet"));
		entity.setSnippet(snippet);
		threadCusor.close();
		return entity;
		}
		catch(CursorIndexOutOfBoundsException e)
		{
			// thread not found in the conversation list
		}
		threadCusor.close();
		return null;
	}
	@Override
	protected void onPostExecute(ThreadEntity me) 
	{
		listener.onDeleteDraftUpdateComplete(rowNumber, me);
	}
public interface DeleteDraftUpdateListener
{
	void onDeleteDraftUpdateComplete(int rowNumber,ThreadEntity me);
}
}
