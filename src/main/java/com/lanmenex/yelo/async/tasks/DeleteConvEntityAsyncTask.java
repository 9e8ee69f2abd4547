/*
 * Deletes a set of messages by id from the archive table, the screened table or the system SMS
 * store, depending on the conversation type given to the constructor. Each id is reported to the
 * listener on the UI thread right after its deletion, so rows can be dropped one by one.
 */
package com.lanmenex.yelo.async.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.SparseBooleanArray;

import com.lanmenex.yelo.Yelo;
import com.lanmenex.yelo.utils.Database;

public class DeleteConvEntityAsyncTask extends
		AsyncTask<String, Integer, Void> {

	private Context context;
	private Yelo.OnConvEntityDeletedListener listener;
	private int conversationType;
	private String sender;
	/**
	 * The keys are the message ids; the boolean values are not read.
	 */
	private SparseBooleanArray ids;

	public DeleteConvEntityAsyncTask(Context context, Yelo.OnConvEntityDeletedListener listener,
			SparseBooleanArray ids, int conversationType, String sender) {
		this.context = context;
		this.listener = listener;
		this.ids = ids;
		this.conversationType = conversationType;
		this.sender = sender;
	}

	@Override
	protected Void doInBackground(String... params)  {
		
		if(conversationType == Yelo.ConversationType.ARCHIVE) {
			for(int i = 0; i < ids.size(); i++) {
				Database.getInstance(context).deleteSingleArchieveConvEntity(sender, ids.keyAt(i));
				publishProgress(ids.keyAt(i));
			}
			return null;
		} 
		
		if(conversationType == Yelo.ConversationType.SCREEN) {
			for(int i = 0; i < ids.size(); i++) {
				Database.getInstance(context).deleteSingleScreenedConveEntity(sender, ids.keyAt(i));
				publishProgress(ids.keyAt(i));
			}
			
		} else {
			for(int i = 0; i < ids.size(); i++) {
				context.getContentResolver().delete(Uri.parse("content://sms/" + ids.keyAt(i)), null, null);
				publishProgress(ids.keyAt(i));
			}
		}
		
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		listener.onConvEntityDeleted(values[0]);
	}
}
