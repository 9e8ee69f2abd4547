package com.lanmenex.yelo.async.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmenex.yelo.model.ConversationEntity;
import com.lanmenex.yelo.model.ThreadEntity;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.State;

import java.util.ArrayList;

/**
 * Screens the number of one thread: the number goes into the screened numbers that SMSReceiver
 * checks, the thread's messages move to the screened store and are deleted from the SMS store.
 * The listener hears of it on the main thread with the row position it was given, and the thread
 * is queued for the Screened tab.
 */
public class ScreenNumberAsyncTask extends AsyncTask<Void, Void, Void> implements
		AsyncTaskForSecureThread.OnThreadRowsFetchedListener,
		DeleteWholeThreadAsyncTask.OnDeletingThreadListener {

	private int position;
	private Context context;
	private OnNumberScreenedListener listener;
	private ThreadEntity me;
	private ThreadEntity screened;

	public interface OnNumberScreenedListener {
		void onNumberScreened(int position, String thread_id);
	}

	public ScreenNumberAsyncTask(int position, Context context,
			OnNumberScreenedListener listener, ThreadEntity me) {
		this.position = position;
		this.context = context;
		this.listener = listener;
		this.me = me;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Screened numbers are kept comma-stripped and trimmed, the form SMSReceiver looks up.
		String trimmed = Helper.getTrimmedNumber(me.getSenderAddress().replace(
				",", ""));
		Database.getInstance(context).insertScreenNum(trimmed,
				me.getUserFullName());
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// arc_scr 1: the fetched rows go to the screened store.
		AsyncTaskForSecureThread secureThread = new AsyncTaskForSecureThread(
				position, this, context, me.getThread_id(), 1);
		secureThread.execute();
	}

	@Override
	public void OnThreadRowsFetched(int pos, String thread_id,
			ArrayList<ConversationEntity> ce, int arc_scr) {
		Database database = Database.getInstance(context);

		// A copy of the row for the Screened tab, keyed by the trimmed number as the screened
		// store is.
		screened = new ThreadEntity();
		screened.setThread_id(thread_id);
		screened.setIconBitmap(me.getIconBitmap());
		screened.setDate(me.getDate());
		screened.setIsRead(me.getIsRead());
		screened.setSnippet(me.getSnippet());
		screened.setMessageCount(me.getMessageCount());
		screened.setSenderAddress(Helper.getTrimmedNumber(me.getSenderAddress()
				.replace(",", "")));
		screened.setUserFullName(me.getUserFullName());

		// An older snippet of the same number is replaced, so one snippet per number remains.
		if (database.checkAlreadyCreatedSnippetInScreen(me.getSenderAddress(),
				me.getDate()) != null) {
			database.deleteRowFromSnippetInScreen(me.getSenderAddress());
		}
		database.insertintoScreenSnippet(screened);

		for (int i = 0; i < ce.size(); i++) {
			database.insertintoScreenConv(thread_id, me.getSenderAddress(),
					ce.get(i));
		}

		ArrayList<String> tids = new ArrayList<String>();
		ArrayList<Integer> positions = new ArrayList<Integer>();
		tids.add(thread_id);
		positions.add(pos);
		DeleteWholeThreadAsyncTask DWTA = new DeleteWholeThreadAsyncTask(
				context, this, tids, positions);
		DWTA.execute();
	}

	@Override
	public void onThreadDeletedReturned(int position, String thread_id) {
		// Runs on the main thread once the thread is gone from the SMS store.
		listener.onNumberScreened(position, screened.getThread_id());
		State.SystemData.getInstance().putInLatestThreadListScreen(screened);
	}
}
