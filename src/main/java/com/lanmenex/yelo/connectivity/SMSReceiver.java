package com.lanmenex.yelo.connectivity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.util.Log;

import com.lanmenex.yelo.FragmentScreen;
import com.lanmenex.yelo.FragmentThreads;
import com.lanmenex.yelo.Yelo;
import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.model.ConversationEntity;
import com.lanmenex.yelo.model.ThreadEntity;
import com.lanmenex.yelo.services.ChatHeadService;
import com.lanmenex.yelo.utils.ContactHash;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.FileIO;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.State;

import java.util.Date;

/**
 * Handles incoming SMS. A message goes either to the screen list (screened senders, kept in the
 * app database) or to the normal thread list and the system inbox.
 */
@SuppressLint({ "NewApi", "SimpleDateFormat" })
public class SMSReceiver extends BroadcastReceiver {

	private String phoneNumber = "", message = "", thread_id;
	private Database database;
	private int msgCount;
	private long date;
	private String TAG = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		// Before API 19 there is no default SMS app, so the receiver always acts. From 19 on it
		// acts only when its package is the default.
		boolean yeloDefault = true;

		// Respond to current default sms app is Yelo or not
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& !(Telephony.Sms.getDefaultSmsPackage(context)
						.equals(Yelo.myPackageName))) {
			yeloDefault = false;
		} else {
			yeloDefault = true;
		}

		// Getting message data from intent
		Bundle bundle = intent.getExtras();

		// Aborting stops lower-priority receivers of the ordered SMS_RECEIVED broadcast.
		if (action.equals("android.provider.Telephony.SMS_RECEIVED")
				&& yeloDefault) {

			// Stop ReceiveSMS Broadcasting
			this.abortBroadcast();

			if (bundle != null) {
				database = Database.getInstance(context);

				// Retrieving message from broadcasted stuff
				Object[] pdusObj = (Object[]) bundle.get("pdus");
				// A long SMS arrives as several PDUs. Bodies are joined in order and the sender is
				// taken from the last PDU.
				for (int i = 0; i < pdusObj.length; i++) {
					SmsMessage currentMessage = SmsMessage
							.createFromPdu((byte[]) pdusObj[i]);
					phoneNumber = currentMessage.getDisplayOriginatingAddress();
					message = message + currentMessage.getDisplayMessageBody();
				}

				// Checking Message is a Varification message or not
				if (message
						.equals("This number is being varified by yelo sms app for free messages service!")) {
					if (phoneNumber
							.equals(State.SystemData.numberToBeVarified)) {
						if (State.SystemData.numberVarificationListener != null) {
							if (State.SystemData.isVerifing) {
								Log.v(TAG, phoneNumber + "/"
										+ State.SystemData.numberToBeVarified);
								State.SystemData.numberVarificationListener
										.onNumberVerify(true);
							}
						}

					}

				} else {

					// An empty body becomes a single space, so snippets and stored rows never hold
					// an empty string.
					if (message == null) {
						message = " ";
					} else if (message.isEmpty() || message.equals("")) {
						message = " ";
					}

					Date tempDate = new Date();
					date = tempDate.getTime();

					// The trimmed number is the key for screen-list, mute and contact lookups. The
					// raw number is later formatted for the provider.
					String trimmedSender = Helper
							.getTrimmedNumber(phoneNumber);

					// A non-null result means the sender is screened.
					if (database.checkAlreadyScreenedNum(trimmedSender) != null) {
						// Message from the number added in screen list.
						ContactEntity cont = ContactHash.getContact(context,
								trimmedSender);

						String name;
						Bitmap image;

						if (cont != null) {
							// If it has been saved previously
							name = cont.getName();
							image = cont.getBitmap();
						} else {
							// Contact has not been saved
							name = phoneNumber;
							image = null;
						}

						String t_id = database
								.getThreadIdFromConvInScreen(trimmedSender);
						int count = database
								.getMsgCountFromSnippetInScreen(trimmedSender);

						// With no screen thread yet, the thread id comes from the mms-sms provider
						// for this recipient. It stays null if the cursor is empty.
						if (t_id == null) {
							// Thread id has not been found. New conversation
							// with the new number
							Uri threadIdUri = Uri
									.parse("content://mms-sms/threadID");
							Uri.Builder builder = threadIdUri.buildUpon();
							// phoneNumber is replaced by its formatted form, which the SD-card
							// writes below then use.
							phoneNumber = PhoneNumberUtils
									.formatNumber(phoneNumber);
							builder.appendQueryParameter("recipient",
									phoneNumber);
							Uri idUri = builder.build();
							Cursor cursor = context.getContentResolver().query(
									idUri, new String[] { "_id" }, null, null,
									null);

							if (cursor != null) {
								try {
									if (cursor.moveToFirst()) {
										t_id = cursor.getString(0);
									}
								} finally {
									cursor.close();
								}
							}
						}

						ThreadEntity threadEntity = new ThreadEntity();
						threadEntity.setDate(date);
						threadEntity.setSnippet(message);
						// Adds this message to the stored count, e.g. 3 becomes 4.
						threadEntity.setMessageCount(count + 1);
						threadEntity.setSenderAddress(trimmedSender);
						threadEntity.setThread_id(t_id);
						threadEntity.setUserFullName(name);
						threadEntity.setIconBitmap(image);

						// CHeck case when this is not in database for any
						// reason.
						if (database.isMuted(trimmedSender)) {
							threadEntity.setMute(true);
						}

						State.SystemData.getInstance()
								.putInLatestThreadListScreen(threadEntity);
						String currentThreadId = State.SystemData
								.getInstance().getCurrentThreadId();

						// Check Screen Conv is Visible
						if (Yelo.isConverstionVisible()
								&& currentThreadId.equals(t_id)) {

							ConversationEntity received = new ConversationEntity(0,
									Telephony.Sms.MESSAGE_TYPE_INBOX, date, message, 1);

							database.insertintoScreenConv(t_id, trimmedSender,
									received);

							State.SystemData.getInstance()
									.addToConversation(received);

							if (FileIO.isSdPresent()) {
								FileIO.writeConversationToSD(received, phoneNumber,
										FileIO.ScreenDirectoy);
							}
							threadEntity.setIsRead(1);

							// Play ringtone and vibrate it
							Cursor tonecursor = database.gettone(context);
							// Column 1 holds the chosen tone URI. "0" selects the system default
							// notification sound.
							String uri = tonecursor.getString(1);
							tonecursor.close();
							Uri toneUri;
							if (!uri.equals("0")) {
								toneUri = Uri.parse(uri);
							} else {
								toneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
							}
							vibrate(context);
							RingtoneManager ringtoneManager = new RingtoneManager(
									context);
							Ringtone ringtone = ringtoneManager.getRingtone(context,
									toneUri);
							ringtone.play();
						} else {

							ConversationEntity received = new ConversationEntity(0,
									Telephony.Sms.MESSAGE_TYPE_INBOX, date, message, 0);

							database.insertintoScreenConv(t_id, trimmedSender,
									received);
							threadEntity.setIsRead(0);

							if (FileIO.isSdPresent()) {
								FileIO.writeConversationToSD(received, phoneNumber,
										FileIO.ScreenDirectoy);
							}

						}

						// Check Screen home is visible
						if (Yelo.isHomeVisibleScreen()) {

							// Play ringtone and vibrate it
							Cursor tonecursor = database.gettone(context);
							String uri = tonecursor.getString(1);
							tonecursor.close();
							Uri toneUri;
							if (!uri.equals("0")) {
								toneUri = Uri.parse(uri);
							} else {
								toneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
							}
							vibrate(context);
							RingtoneManager ringtoneManager = new RingtoneManager(
									context);
							Ringtone ringtone = ringtoneManager.getRingtone(context,
									toneUri);
							ringtone.play();

							// Change status changed to true- When user comes
							// back to
							// the tab screen adapter will be reset
							State.SystemData.getInstance().isChanged = true;

							// Update layout views if home is visible-
							// hard
							// check
							FragmentScreen.addNewThread(threadEntity);

						} else {
							// Screen is not visible. Put in the standard thread
							// list of
							// screen.
							State.SystemData.getInstance()
									.putInLatestThreadListScreen(threadEntity);
						}

						// Delete the previous content for this message
						database.deleteRowFromSnippetInScreen(trimmedSender);
						// Insert into Screen Snippet
						database.insertintoScreenSnippet(threadEntity);

						if (FileIO.isSdPresent()) {
							FileIO.writeMessageEntityToSD(threadEntity,
									FileIO.ScreenDirectoy);
						}

					} else {
						// Messege received for the normal thread list

						ThreadEntity threadEntity = new ThreadEntity();
						// Check the contact previously downloaded before or
						// not.
						ContactEntity cont = database
								.getContact(trimmedSender);

						if (cont == null)
							cont = ContactHash.getContact(context, trimmedSender);

						phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
						String name;
						Bitmap image;

						if (cont != null) {
							name = cont.getName();
							image = cont.getBitmap();
						} else {
							name = phoneNumber;
							image = null;
						}

						final String finalName = name;
						final Bitmap finalImage = image;

						Uri threadIdUri = Uri
								.parse("content://mms-sms/threadID");
						Uri.Builder builder = threadIdUri.buildUpon();
						builder.appendQueryParameter("recipient", phoneNumber);
						Uri idUri = builder.build();
						Cursor cursor = context.getContentResolver().query(
								idUri, new String[] { "_id" }, null, null,
								null);

						if (cursor != null) {
							try {
								if (cursor.moveToFirst()) {
									thread_id = cursor.getString(0);
								}
							} finally {
								cursor.close();
							}
						}

						// The thread's messages with this one, drafts left out as the thread list counts
						Cursor countCursor = context.getContentResolver().query(
								Uri.parse("content://sms"), new String[] { "_id" },
								"thread_id=? AND type!=?", new String[] { thread_id, "3" },
								null);
						msgCount = countCursor.getCount() + 1;
						countCursor.close();

						// Row for the system inbox: type "1" is a received message, and the date
						// is epoch milliseconds as a string.
						ContentValues values = new ContentValues();
						values.put("thread_id", thread_id);
						values.put("address", phoneNumber);
						values.put("body", message);
						values.put("date", date + "");
						values.put("type", "1");

						String currentThreadId = State.SystemData.getInstance()
								.getCurrentThreadId();

						// Check Conversation is visible to user
						if (Yelo.isConverstionVisible()
								&& thread_id.equals(currentThreadId + "")) {

							Log.v(TAG, "IsConversationVisible:"
									+ Yelo.isConverstionVisible());
							values.put("read", "1");
							threadEntity.setIsRead(1);
							ConversationEntity ce = new ConversationEntity(0,
									Telephony.Sms.MESSAGE_TYPE_INBOX, date, message, 1);
							State.SystemData.getInstance()
									.addToConversation(ce);

							// When the conversation is open, muting silences only the tone and
							// vibration.
							if (!database.isMuted(trimmedSender)) {
								// Play ringtone and vibrate it
								Cursor tonecursor = database.gettone(context);
								String uri = tonecursor.getString(1);
								tonecursor.close();
								Uri toneUri;
								if (!uri.equals("0")) {
									toneUri = Uri.parse(uri);
								} else {
									toneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
								}
								vibrate(context);
								RingtoneManager ringtoneManager = new RingtoneManager(
										context);
								Ringtone ringtone = ringtoneManager.getRingtone(
										context, toneUri);
								ringtone.play();
							}

						} else {
							// When the conversation is not open, muting suppresses vibration, the
							// notification and the screen wake-up.
							Log.v(TAG, "Conversation not Opened!");
							values.put("read", "0");
							threadEntity.setIsRead(0);
							// Vibrates if the thread is not muted
							if (!database.isMuted(trimmedSender)) {

								vibrate(context);

								Helper.messageNotification(context, thread_id,
										phoneNumber, finalName, message,
										msgCount, finalImage,
										database.getMergeNotification());

								// Fire WakeLock
								PowerManager pm = (PowerManager) context
										.getSystemService(Context.POWER_SERVICE);
								// Turns the screen on. ReleaseLock frees it about 3.5 s later.
								WakeLock wakeLock = pm.newWakeLock(
										(PowerManager.ACQUIRE_CAUSES_WAKEUP
												| PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE),
										"MyWakeLock");
								wakeLock.acquire();

								ReleaseLock releaseLock = new ReleaseLock(
										wakeLock);
								releaseLock.execute();
								context.startService(new Intent(context, ChatHeadService.class));
							}
						}

						threadEntity.setDate(date);
						threadEntity.setSnippet(message);
						threadEntity.setMessageCount(msgCount);
						threadEntity.setSenderAddress(phoneNumber);
						threadEntity.setThread_id(thread_id);
						threadEntity.setUserFullName(name);
						threadEntity.setIconBitmap(image);

						// CHeck case when this is not in database for any
						// reason.
						if (database.isMuted(trimmedSender)) {
							threadEntity.setMute(true);
						}

						// Check Thread List is visible or not
						// If visible then update views if not the put it in
						// separate threadlist singleton
						if (Yelo.isHomeVisible()) {

							// Change status changed to true- When user comes
							// back to
							// the tab HOme adapter will be reset
							State.SystemData.getInstance().isChanged = true;

							// Update layout views if home is visible-
							// hard
							// check
							FragmentThreads.addNewThread(threadEntity);

						} else {
							// Screen is not visible. Put in the standard thread
							// list.
							State.SystemData.getInstance()
									.putInLatestThreadList(threadEntity);
						}

						// Putting data into the local SMS Database.
						context.getContentResolver().insert(
								Uri.parse("content://sms/inbox"), values);

					}

				}

			}

		}

	}

	// Releases the wake lock after a short delay
	private class ReleaseLock extends AsyncTask<Void, Void, Void> {

		/**
		 * Holds a wake lock for 2500 + 1000 = 3500 ms off the main thread, then releases it in
		 * onPostExecute on the main thread. An interrupt ends the wait early but the lock is still
		 * released.
		 */
		private WakeLock wlock;

		public ReleaseLock(WakeLock wakelock) {
			wlock = wakelock;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				Thread.sleep(2500 + 1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			wlock.release();
			super.onPostExecute(result);
		}
	}

	// Method to vibrate
	private void vibrate(Context context) {
		// Vibrates only when VIBRATION_STATUS is "1". VIBRATION holds the duration in
		// milliseconds, e.g. "500" gives 500 ms.
		if (database.getSettings(context, "VIBRATION_STATUS").equals("1")) {
			String vibintesity = database.getSettings(context, "VIBRATION");
			if (vibintesity != null) {
				Vibrator vib = (Vibrator) context
						.getSystemService(Context.VIBRATOR_SERVICE);
				vib.vibrate(Long.parseLong(vibintesity));
			}
		}
	}
}
