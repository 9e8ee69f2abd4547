package com.lanmenex.yelo.async.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;

public class DeleteWholeThreadAsyncTask extends AsyncTask<Object, Integer, Void>
{
	Context mContext;
	private OnDeletingThreadListener listener;
	private ArrayList<String> tids;
	private ArrayList<Integer> positions;
	public DeleteWholeThreadAsyncTask(Context context,OnDeletingThreadListener listener,ArrayList<String> tids,ArrayList<Integer> positions)
	{
		this.mContext=context;
		this.listener=listener;
		this.tids=tids;
		this.positions=positions;
	}
	@Override
	protected Void doInBackground(Object... params) 
	{
		// tids and positions are paired by index, so positions must be at least as long as tids.
		// Each position and its thread id are reported right after the thread is deleted.
		for(int i=0;i<tids.size();i++)
		{
			mContext.getContentResolver().delete(Uri.parse("content://sms"), "thread_id=?", new String[]{tids.get(i)});
			publishProgress(i);
		}
		return null;
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
		listener.onThreadDeletedReturned(positions.get(values[0]), tids.get(values[0]));
	}
	public interface OnDeletingThreadListener
	{
		void onThreadDeletedReturned(int position, String thread_id);
	}
}
