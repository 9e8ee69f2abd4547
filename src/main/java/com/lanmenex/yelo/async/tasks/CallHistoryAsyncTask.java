/*
 * Reads the device call log newest first and reports up to ten distinct numbers as ContactEntity
 * objects, one per progress update, to a listener on the UI thread. Numbers are compared after
 * Helper.getTrimmedNumber. A number found in the ContactHash map is reported as a copy of that
 * stored contact; any other number becomes an entity whose name and number are both the raw
 * number.
 */
package com.lanmenex.yelo.async.tasks;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CallLog;

import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.utils.ContactHash;
import com.lanmenex.yelo.utils.Helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class CallHistoryAsyncTask extends AsyncTask<Integer, ContactEntity, Void> {

	private Context context;
	private CallHistorysRowFetchedListener listener;
	/**
	 * Holds the trimmed numbers already reported, so each number is published only for its newest
	 * call.
	 */
	HashMap<String, Boolean> hash;

	public interface CallHistorysRowFetchedListener {
		public void onCallHistoryRowFetched(ContactEntity cont);
	}

	public CallHistoryAsyncTask(Context context,
			CallHistorysRowFetchedListener listener) {
		this.context = context;
		hash = new HashMap<String, Boolean>();
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Integer... params)  {
		
		// offset and limit are read from the first two params, so execute needs at least two
		// values.
		int offset = params[0];
		int limit = params[1];
		LinkedHashMap<String, ContactEntity> contactHash = ContactHash.getInstance(context).getHash();
		String strOrder = android.provider.CallLog.Calls.DATE + " DESC";

		String[] projection = { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
				CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.DURATION };
		
		Uri callUri = Uri.parse("content://call_log/calls");
		int index = 0;
		Cursor cur = context.getContentResolver().query(callUri, projection,
				null, null, strOrder);
		
		// Stops once ten distinct numbers have been published or the log runs out; repeated calls
		// from one number do not count toward the ten.
		while (cur.moveToNext() && index < 10) {
			String callNumber = cur.getString(cur
					.getColumnIndex(CallLog.Calls.NUMBER));
			String callName = cur.getString(cur
					.getColumnIndex(CallLog.Calls.CACHED_NAME));
			String callDate = cur.getString(cur
					.getColumnIndex(CallLog.Calls.DATE));
			
			SimpleDateFormat formatterDate = new SimpleDateFormat(
					"dd-MMM-yyyy");
			Date date = new Date(Long.parseLong(callDate));

			// The formatted date splits into day, month abbreviation and year; finalDate keeps the
			// day name, the day and the month, then the time text, and drops the year.
			String[] dateChunk = formatterDate.format(date).split("-");
			
			String finalDate = "";
			finalDate += Helper.getDayName(date) + " ";
			finalDate += dateChunk[0] + ", " + dateChunk[1];
			finalDate += Helper.getTimeFormate(date);
			String callType = cur.getString(cur.getColumnIndex(CallLog.Calls.TYPE));
			String callDuration = cur.getString(cur.getColumnIndex(CallLog.Calls.DURATION));

			String tmpNumber = Helper.getTrimmedNumber(callNumber);
			
			ContactEntity contObj;
			// The lookup uses the trimmed number, while a new entity keeps the number as the log
			// stored it.
			if (contactHash.get(tmpNumber) == null) {
				contObj = new ContactEntity(callNumber, callNumber, null);
			} else {
				contObj = new ContactEntity(contactHash.get(tmpNumber));
			}
			
			if(!hash.containsKey(tmpNumber)){ 
				publishProgress(contObj);
				// The number is marked after publishing, and this is the only place index grows.
				hash.put(tmpNumber, true);
				index++;
			}
		}
		
		cur.close();

		return null;
	}

	@Override
	protected void onProgressUpdate(ContactEntity... values) {
		listener.onCallHistoryRowFetched(values[0]);

		super.onProgressUpdate(values);
	}
	
	

}
