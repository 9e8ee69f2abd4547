/*
 * Handles the sent-result broadcast for each outgoing SMS and records its outcome. Its extras come
 * from the intent that SMS.sendSMS attaches to each send: message id, thread id, date and
 * conversation type. The id is first removed from the shared sending list, then the result code
 * picks the path: on a failure the message is marked failed, in the system SMS provider for
 * ordinary threads or in the app's archive or screen tables, and both success and failure report
 * to the shared sent-status listener.
 */
package com.lanmenex.yelo.connectivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.util.Log;

import com.lanmenex.yelo.Yelo;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.State;

@SuppressLint("NewApi")
public class Sent extends BroadcastReceiver {
	long date;
	int id;
	String threadId, strUriOutbox = "content://sms/outbox",
			strUriAll = "content://sms", strUriSent = "content://sms/sent";
	private String TAG = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		id = intent.getIntExtra("MESSAGE_ID", 0);
		// Done before the switch so the id leaves the sending list whatever result code arrives.
		State.SystemData.getInstance().removeFromSendingIdList(id);
		threadId = intent.getStringExtra("THREAD_ID");
		date = intent.getLongExtra("MESSAGE_DATE", 0);
		int type = intent.getIntExtra("CONVERSATION_TYPE", -1);
		// Only the failure path changes this; the success log always prints 0.
		int updatedRows = 0;

		ContentValues values = new ContentValues();
		// Stays false, so the listener always receives false as its third argument.
		boolean check = false;
		// A result code that matches none of these cases does nothing beyond the removal above.
		switch (getResultCode()) {
		case Activity.RESULT_OK:

			Log.v(TAG, "tid:" + threadId + " type:" + type + " (null check)");

			try {
				// Archive, screened and "share" messages are not given provider fields here.
				if (!threadId.equals("share") && type != Yelo.ConversationType.ARCHIVE && type != Yelo.ConversationType.SCREEN) {
					values.put("date", date);
					Log.v(TAG, "Normal Message");

					values.put("type", Sms.MESSAGE_TYPE_SENT);
				}

				if (type == Yelo.ConversationType.ARCHIVE) {
					Log.v(TAG, "Archeive Message");
				} else if (type == Yelo.ConversationType.SCREEN) {
					Log.v(TAG, "Screeded Message");
				}

				// Any exception, including one from an absent listener, is ignored.
				State.SystemState.getInstance().updateSentStatusListener
						.onMsgSentStatusListener(id, Sms.MESSAGE_TYPE_SENT, check);

				Log.v(TAG, "ThreadID:" + threadId + " Id:" + id + " Date:"
						+ date + "  (SENT) " + updatedRows);
			} catch (Exception ex) {
			}

			break;
		// These four failure codes share one path.
		case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
		case SmsManager.RESULT_ERROR_RADIO_OFF:
		case SmsManager.RESULT_ERROR_NULL_PDU:
		case SmsManager.RESULT_ERROR_NO_SERVICE:

			if (!threadId.equals("share") && type != Yelo.ConversationType.ARCHIVE && type != Yelo.ConversationType.SCREEN) {
				values.put("type", Sms.MESSAGE_TYPE_FAILED);

				// Matches on both thread id and message id, so the id must be the provider _id in
				// that thread; a count of 0 means no row matched.
				updatedRows = context.getContentResolver().update(
						Sms.CONTENT_URI, values, "thread_id=? AND _id=?",
						new String[] { threadId, "" + id });

			}
			// Archive and screened messages are kept in the app's own database, keyed by thread id
			// and the message id as a string.
			if (type == Yelo.ConversationType.ARCHIVE) {
				Database.getInstance(context).updateConvRowInArchive(threadId,
						"" + id, Sms.MESSAGE_TYPE_FAILED);
			} else if (type == Yelo.ConversationType.SCREEN) {
				Database.getInstance(context).updateConvRowInScreen(threadId,
						"" + id, Sms.MESSAGE_TYPE_FAILED);
			}

			try {
				State.SystemState.getInstance().updateSentStatusListener
						.onMsgSentStatusListener(id, Sms.MESSAGE_TYPE_FAILED, check);

				Log.v(TAG, "ThreadID:" + threadId + " Id:" + id + " Date:"
						+ date + " (FAILED)");

			} catch (Exception ex) {
			}

			break;
		}
	}

	/**
	 * Looks up this message's row in the provider; if it is an inbox row, sets its date to the
	 * sent date and returns the old date, otherwise returns 0.
	 */
	private long checkValidity(Context context) {
		long previousDate;
		Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
				null, "thread_id=? AND _id=?",
				new String[] { threadId, "" + id }, null);
		try {
			if (c.moveToFirst()) {
				int type = c.getInt(c.getColumnIndex("type"));
				previousDate = c.getLong(c.getColumnIndex("date"));
				if (type == Sms.MESSAGE_TYPE_INBOX) {
					c.close();
					ContentValues values = new ContentValues();
					values.put("date", date);
					context.getContentResolver().update(
							Telephony.Sms.CONTENT_URI, values,
							"thread_id=? AND _id=?",
							new String[] { threadId, "" + id });
					Log.v("msg Date", "" + previousDate);
					return previousDate;
				}
			}
		} catch (Exception e) {
			Log.e("msg Validaion", e.getLocalizedMessage());
		}
		c.close();
		return 0;
	}
}
