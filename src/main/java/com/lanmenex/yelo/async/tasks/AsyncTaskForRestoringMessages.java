package com.lanmenex.yelo.async.tasks;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;
import android.util.Log;

import com.lanmenex.yelo.FragmentArchive;
import com.lanmenex.yelo.FragmentThreads;
import com.lanmenex.yelo.model.ConversationEntity;
import com.lanmenex.yelo.model.ThreadEntity;
import com.lanmenex.yelo.utils.Database;

import java.util.ArrayList;

public class AsyncTaskForRestoringMessages extends AsyncTask<ThreadEntity, Integer, Void> {
	
	private Context context;
	private ArrayList<ConversationEntity> convList;
	private String sender;
	private int position;
	private OnRestoringMessagesFromArchive listener;
	/**
	 * Set by the threadID lookup and written into every inserted message; it stays null if the
	 * lookup returns no row.
	 */
	private String thread_id;

	public AsyncTaskForRestoringMessages(Context context, ArrayList<ConversationEntity> convList, String sender, int position, OnRestoringMessagesFromArchive listener) {
		this.context = context;
		this.convList = convList;
		this.sender = sender;
		this.position = position;
		this.listener = listener;
	}

	@TargetApi(19)
	@Override
	protected Void doInBackground(ThreadEntity... params){
		
		Uri threadIdUri=Uri.parse("content://mms-sms/threadID"); 

		/* using builder to set multiple parameters */
		Uri.Builder builder = threadIdUri.buildUpon();
		
		// A comma-separated sender becomes one recipient parameter per part, so "a,b" gives
		// recipient=a&recipient=b.
		if(sender.contains(",")){
			String recpts[] = sender.split(",");
	        for (int i = 0; i < recpts.length; i++) {
	            builder.appendQueryParameter("recipient", recpts[i]);
	        }
		} else {
	        builder.appendQueryParameter("recipient", sender);
		}
	    
	    Uri idUri = builder.build();

	    Cursor cursor = context.getContentResolver().query(idUri, new String[] {"_id"}, null, null, null);
	    if (cursor!=null){
	        try {
	            // Only the first row is read; params[0] takes the id so that the thread entity
	            // added below refers to the restored thread.
	            if (cursor.moveToFirst()){
	            	thread_id = cursor.getString(0);
	            	params[0].setThread_id(thread_id);
	            }
	        }finally{
	            cursor.close();
	        }
	    }
		
		for(int i = 0; i<convList.size(); i++){
			Log.v("RestoreArchive", convList.get(i).getBody());
			ContentValues values = new ContentValues();
			values.put("thread_id", thread_id);
			// The address holds the whole trimmed sender string, commas included for a group.
			values.put("address", sender.trim());
			values.put("body", convList.get(i).getBody());
			values.put("read", convList.get(i).getRead());
			// The date is stored as its decimal string, so 1500 becomes "1500".
			values.put("date",""+convList.get(i).getDate());
			values.put("type", convList.get(i).getType());
			Uri inserted = context.getContentResolver().insert(Uri.parse("content://sms"),
					values);
			// A rejected insert (no row, or the store's row 0) keeps the archive copy: the task
			// stops before the deletion and the report below.
			if (inserted == null || ContentUris.parseId(inserted) <= 0)
				return null;
			
		}
		
		Log.v("RestoreArchive", "ThreadID: " + thread_id);
		
		// rowNumber counts the conversations newer than the restored thread. With conversation
		// dates 300, 200 and 100 and a thread date of 150, the walk stops at 100 and gives 2, so
		// the thread goes in at index 2.
		int rowNumber = 0;
		Uri threadUri = Uri.parse("content://mms-sms/conversations?simple=true");
		Cursor threadCusor = context.getContentResolver().query(threadUri, null, null, null, "date DESC");

		// Because the cursor is sorted by date descending, the first conversation that is not
		// newer than the thread ends the walk.
		while(threadCusor.moveToNext()){
			long date = threadCusor.getLong(threadCusor.getColumnIndexOrThrow("date"));
			if(date > params[0].getDate())
				rowNumber++;
			else 
				break;
		}
		threadCusor.close();
		
		// The restored thread is shown with no pending process mode.
		params[0].setProcessMode(ThreadEntity.NONE);
		FragmentThreads.addNewThreadAtPosition(rowNumber, params[0]);
		
		Log.v("itmapposition", "" + rowNumber);
		// The archive copy is deleted only after every message has been written to the SMS store;
		// a screened thread's restore leaves the sender's archive alone.
		if (listener instanceof FragmentArchive) {
			Database.getInstance(context).deleteRowFromSnippet(sender);
			Database.getInstance(context).deleteCompleteArchieveConversation(sender);
		}
		publishProgress(position);
		return null;
		
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		listener.OnRestoringReturnPosition(values[0]);
		super.onProgressUpdate(values);
	}
	
	/**
	 * Returns the largest thread id in the SMS store, or null when it has no rows, by sorting
	 * THREAD_ID descending and taking one row.
	 */
	@TargetApi(19)
	public String getLatestThreadId() {
		Cursor canonicalCursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, 
				new String[] { Telephony.Sms.THREAD_ID }, 
				null, null, 
				Telephony.Sms.THREAD_ID + " " + 
				"DESC limit 1");
		String thread_id = canonicalCursor.moveToFirst() ? canonicalCursor.getString(
				canonicalCursor.getColumnIndex(Telephony.Sms.THREAD_ID)) : null;
		canonicalCursor.close();
		
		return thread_id;
	}
	
	/**
	 * Implemented by the caller of the restore; it receives the list position passed to the
	 * constructor.
	 */
	public interface OnRestoringMessagesFromArchive {
		public void OnRestoringReturnPosition(int position);
	}

}
