package com.lanmenex.yelo.connectivity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.ArrayList;

/**
 * Sends one text to every recipient in a comma-separated number string.
 */
public class SMS {

	private String message, number;
	private Context context;
	String SENT = "SMS_SENT";
	String DELIVERED = "SMS_DELIVERED";
	PendingIntent sentPI, deliveredPI;
	private String TAG = getClass().getSimpleName();

	public SMS(Context context, String message, String num) {
		super();
		this.message = message;
		number = num;
		this.context = context;
	}

	public void sendSMS(String threadId, int id, long date, int type) {

		Log.v(TAG, "ThreadID:" + threadId + " ID:" + id + " Number:" + number);

		// Splits on commas only, so "A,B" sends twice and any spaces stay part of each number.
		String[] numbers = number.split(",");
		
		for(int i=0; i < numbers.length; i++){
		// Initialize sent pending intent

		ArrayList<PendingIntent> sentPI = new ArrayList<PendingIntent>();
		Intent sentIntent = new Intent(context, Sent.class);
		sentIntent.putExtra("THREAD_ID", threadId);
		sentIntent.putExtra("MESSAGE_ID", id);
		sentIntent.putExtra("MESSAGE_DATE", date);
		sentIntent.putExtra("CONVERSATION_TYPE", type);
		// The data (type and id) gives each message its own PendingIntent, so an answer carries its
		// own message's extras even while others are in flight; its recipients share it.
		sentIntent.setAction(SENT);
		sentIntent.setData(Uri.parse("sent:" + type + "/" + id));

		// Initialize delivered pending intent
		Intent deliveredIntent = new Intent(context, Sent.class);
		deliveredIntent.putExtra("mtag", "delivered tag");
		deliveredIntent.setAction(DELIVERED);

		// add intents to pending intent and send sms at the same time
		sentPI.add(PendingIntent.getBroadcast(context, 0, sentIntent,
				PendingIntent.FLAG_UPDATE_CURRENT));

		ArrayList<PendingIntent> deliveredPI = new ArrayList<PendingIntent>();
		deliveredPI.add(PendingIntent.getBroadcast(context, 0, deliveredIntent,
				PendingIntent.FLAG_UPDATE_CURRENT));

		SmsManager sms = SmsManager.getDefault();
		// Splits the body into parts that each fit one SMS; the multipart call is used even for a
		// single part.
		ArrayList<String> parts = sms.divideMessage(message);
		Log.v(TAG, "Sending...");

		sms.sendMultipartTextMessage(numbers[i], null, parts, sentPI, deliveredPI);

		}

	}
}
