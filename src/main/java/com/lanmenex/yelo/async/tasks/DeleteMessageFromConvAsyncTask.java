/*
 * Deletes one SMS row by its id off the main thread, then reports it to one of two listeners
 * chosen by where. The row id and count given to the constructor travel through publishProgress,
 * so the listener runs on the UI thread with values[0] as the id and values[1] as the count.
 */
package com.lanmenex.yelo.async.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

public class DeleteMessageFromConvAsyncTask extends AsyncTask<String, Integer, Void>
{
	private Context context;
	/**
	 * count is not used here except to be passed back as the second progress value.
	 */
	private int count;
	private int id,where;
	private OnMessageIdRowsMoveToArchiveListener archiveListener;
	private OnMessageIdRowsFetchedListener fetchedListener;
	public DeleteMessageFromConvAsyncTask(int count,int where,OnMessageIdRowsMoveToArchiveListener archiveListener,OnMessageIdRowsFetchedListener fetchedListener,Context context,int id)
	{
		this.context=context;
		this.count=count;
		this.id=id;
		this.fetchedListener=fetchedListener;
		this.archiveListener=archiveListener;
		this.where=where;
	}
	@Override
	protected Void doInBackground(String... arg0) 
	{
		// The arguments passed to execute are ignored; the row comes only from the id given to the
		// constructor.
		Uri uriSMSURI = Uri.parse("content://sms/"+id);		
		context.getContentResolver().delete(uriSMSURI, null, null);		
		publishProgress(id, count);
		return null;
	}
	@Override
	protected void onProgressUpdate(Integer... values) 
	{
		// where 0 calls fetchedListener and any other value calls archiveListener; only the selected
		// listener is used.
		if(where==0)
		fetchedListener.OnMsgIdRowsFetched(values[0]);
		else
		archiveListener.OnMsgIdRowsMoveToArchive(values[0], values[1]);
		super.onProgressUpdate(values);
	}
	public interface OnMessageIdRowsFetchedListener
	{
		void OnMsgIdRowsFetched(int id);
	}
	public interface OnMessageIdRowsMoveToArchiveListener
	{
		void OnMsgIdRowsMoveToArchive(int id,int row);
	}


}
