/*
 * Moves whole conversations out of the system SMS store into the app's archive storage, or only
 * reports them, depending on arc_scr. For each thread id, doInBackground loads all the thread's
 * messages, newest first, into ConversationEntity objects. When arc_scr is 0 it saves the thread's
 * ThreadEntity and messages through Database, writes them to external storage if present, and
 * deletes the thread from the SMS store. Each thread is then published with its list position, and
 * onProgressUpdate passes position, thread id and arc_scr to the listener on the UI thread.
 */
package com.lanmenex.yelo.async.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;
import android.util.Log;

import com.lanmenex.yelo.model.ConversationEntity;
import com.lanmenex.yelo.model.ThreadEntity;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.FileIO;

import java.util.ArrayList;

@SuppressLint("SimpleDateFormat")
public class MoveToArchieveAsyncTask extends AsyncTask<Void, Object, Void>
{
	private Context context;
	/**
	 * thread_ids and positions are paired by index, and positions.get(i) indexes meList to find
	 * the entity for thread_ids.get(i).
	 */
	private ArrayList<String> thread_ids; 
	private ArrayList<ConversationEntity> convArr;
	private OnMovedToArchieveListener moveListener;
	private ArrayList<Integer> positions;
	private int arc_scr;
	private ArrayList<ThreadEntity> meList;

	public MoveToArchieveAsyncTask(Context context,ArrayList<String> thread_ids,ArrayList<Integer> positions,ArrayList<ThreadEntity> meList,OnMovedToArchieveListener moveListener,int arc_scr)
	{
		this.context=context;
		this.thread_ids=thread_ids;
		this.moveListener=moveListener;
		this.positions=positions;
		this.arc_scr=arc_scr;
		// A copy taken now, so the positions still name their rows when a thread comes on top
		// before the task runs.
		this.meList=new ArrayList<ThreadEntity>(meList);
		convArr=new ArrayList<ConversationEntity>();
	}
	@Override
	protected Void doInBackground(Void... arg0)
	{
		for(int i=0;i<this.thread_ids.size();i++)
		{
			String[] args = {thread_ids.get(i)};
			// The message list is rebuilt for each thread, so a thread's archive holds none of the
			// previous thread's messages.
			convArr=new ArrayList<ConversationEntity>();
			// A null thread id is skipped entirely, with no listener call for it.
			if(thread_ids.get(i)!=null)
			{
				Uri uriSMSURI = Uri.parse("content://sms");
				String[] projection=new String[]{Telephony.Sms._ID,Telephony.Sms.BODY,Telephony.Sms.READ,Telephony.Sms.DATE,Telephony.Sms.TYPE};
				Cursor cur = context.getContentResolver().query(uriSMSURI, projection, "thread_id=?", args, "date DESC ");
				if (cur.moveToFirst()) 
				{
					int id_col=cur.getColumnIndexOrThrow(Telephony.Sms._ID);
					int body_col=cur.getColumnIndexOrThrow(Telephony.Sms.BODY);
					int read_col=cur.getColumnIndex(Telephony.Sms.READ);
					int date_col=cur.getColumnIndexOrThrow(Telephony.Sms.DATE);
					int type_col=cur.getColumnIndexOrThrow(Telephony.Sms.TYPE);
					do
					{
						String id=cur.getString(id_col);
						String body=cur.getString(body_col);
						String read=cur.getString(read_col);
						long dateLong=cur.getLong(date_col);

						int type=cur.getInt(type_col);
						ConversationEntity convEntity=new ConversationEntity(Integer.parseInt(id),type,dateLong,body,Integer.parseInt(read));
						convArr.add(convEntity);
						
					}while (cur.moveToNext());
				}
				ThreadEntity me=meList.get(positions.get(i));
				// For any arc_scr other than 0, nothing is stored or deleted; the messages are
				// read, but the listener is still told about the thread.
				if(arc_scr==0)
				{
					// If a snippet row exists for this address and date, the snippet rows for the
					// address are deleted before the archived snippet is inserted.
					if(Database.getInstance(context).checkAlreadyCreatedSnippet(meList.get(positions.get(i)).getSenderAddress(), meList.get(positions.get(i)).getDate())!=null)
					{
						Database.getInstance(context).deleteRowFromSnippet(meList.get(positions.get(i)).getSenderAddress());
					}
					Database.getInstance(context).insertintoArchivedSnippet(me);
					if(FileIO.isSdPresent())
					{
						Log.v("Move to Archive","SdCardPresent");
						FileIO.writeMessageEntityToSD(me, FileIO.ArchieveDirectoy);
						for(int j=0;j<this.convArr.size();j++)
							FileIO.writeConversationToSD(convArr.get(j), me.getSenderAddress(), FileIO.ArchieveDirectoy);
					}
					// The thread is deleted from the SMS store before its messages go into the
					// archived conversation table; they were already copied into convArr, so they
					// survive the delete.
					context.getContentResolver().delete(Uri.parse("content://sms"), "thread_id=?", new String[]{thread_ids.get(i)});
					for(int j=0;j<this.convArr.size();j++)
						Database.getInstance(context).insertintoArchivedConv(thread_ids.get(i),meList.get(positions.get(i)).getSenderAddress(),convArr.get(j));
				}
				cur.close();
				// Published after the thread's work is done, whether or not it was archived.
				publishProgress(thread_ids.get(i),positions.get(i));
			}

		}
		return null;
	}
	@Override
	protected void onProgressUpdate(Object... values) {
		String id=(String) values[0];
		int pos=(Integer) values[1];
		this.moveListener.onMovedToArchieve(pos,id,
				this.arc_scr); 
		super.onProgressUpdate(values);
	}
	public interface OnMovedToArchieveListener
	{
		void onMovedToArchieve(int position,String thread_id,int ArcScreen);
	}
}
