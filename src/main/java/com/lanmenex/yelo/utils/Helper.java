package com.lanmenex.yelo.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.lanmenex.yelo.Conversation;
import com.lanmenex.yelo.R;
import com.lanmenex.yelo.Yelo;
import com.lanmenex.yelo.model.CountryCode;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Static helpers shared by the screens: the number key, unit conversion, date strings, countries,
 * the gallery intent and the new-message notifications. YeloTheme holds the selected theme.
 */
@SuppressLint({ "SimpleDateFormat", "NewApi" })
public class Helper {

	/**
	 * Id of the one combined notification kept when merging is on. Thread ids start at 1, so it
	 * never meets a thread's own notification.
	 */
	public static final int MERGED_NOTIFICATION_ID = 0;

	/**
	 * The messages notified and not yet seen, one entry per thread, the thread of the newest
	 * message last. CancelNotification drops a thread's entry.
	 */
	private static ArrayList<NotifiedThread> notifiedThreads = new ArrayList<NotifiedThread>();
	private static boolean mergedShown = false;

	private static class NotifiedThread {
		String threadId;
		String address;
		String name;
		int msgCount;
		Bitmap largeIcon;
		ArrayList<String> bodies = new ArrayList<String>();
	}

	/**
	 * The key a number is known by in the app's tables, files and caches. Spaces, dashes, dots,
	 * brackets and "+" are dropped; what is left of a phone number is digits, and a number longer
	 * than 10 digits keeps its last 10, so "+92 300-1234567" and "03001234567" both give
	 * "3001234567". Anything else that is left (an alphanumeric sender such as "AD-BANK", or
	 * several numbers joined by commas) comes back as given, trimmed, so it never matches
	 * "[0-9]+".
	 */
	public static String getTrimmedNumber(String number) {
		String digits = number.replaceAll("[\\s\\-\\.\\(\\)\\+]", "");

		if (!digits.matches("[0-9]+"))
			return number.trim();

		if (digits.length() > 10)
			return digits.substring(digits.length() - 10);

		return digits;
	}

	/**
	 * The first word of a name, e.g. "John" for "John Smith".
	 */
	public static String getTrimmedName(String name) {
		return name.trim().split("\\s+")[0];
	}

	/**
	 * Converts dp to pixels for this screen, rounded.
	 */
	public static int dpToPix(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	/**
	 * The full weekday name in the default locale, e.g. "Monday".
	 */
	public static String getDayName(Date date) {
		return new SimpleDateFormat("EEEE").format(date);
	}

	/**
	 * The clock time with AM/PM, e.g. "03:05 PM".
	 */
	public static String getTimeFormate(Date date) {
		return new SimpleDateFormat("hh:mm a").format(date);
	}

	/**
	 * Scales the image so its longer side is maxSize pixels, keeping its aspect ratio.
	 */
	public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
		int width = image.getWidth();
		int height = image.getHeight();

		float ratio = (float) width / (float) height;
		if (ratio > 1) {
			width = maxSize;
			height = (int) (width / ratio);
		} else {
			height = maxSize;
			width = (int) (height * ratio);
		}
		return Bitmap.createScaledBitmap(image, width, height, true);
	}

	/**
	 * The dialling code of the phone's country without "+", e.g. "92". The country is the SIM's,
	 * else the network's, else the default locale's. An unknown country gives "0".
	 */
	public static String getCountryZipCode(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String region = manager.getSimCountryIso();
		if (region == null || region.length() == 0)
			region = manager.getNetworkCountryIso();
		if (region == null || region.length() == 0)
			region = Locale.getDefault().getCountry();

		int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.toUpperCase(Locale.ENGLISH));
		return String.valueOf(code);
	}

	/**
	 * Every region libphonenumber knows, sorted by English name: its English name, its name in its
	 * own language, ISO code and dialling code (without "+").
	 *
	 * The own language is taken from the locales the system has for the region: the language whose
	 * code is the region's code (es for ES), else English when the region has it, else the
	 * language spoken in the most regions (zh for CN). A region without a locale keeps its English
	 * name.
	 */
	public static ArrayList<CountryCode> getCountries(Context context) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		// Languages per region, and the number of regions per language, as the locales list them
		HashMap<String, ArrayList<String>> regionLanguages = new HashMap<String, ArrayList<String>>();
		HashMap<String, Integer> languageRegions = new HashMap<String, Integer>();
		for (Locale locale : Locale.getAvailableLocales()) {
			String region = locale.getCountry();
			String language = locale.getLanguage();
			if (region.length() == 0 || language.length() == 0)
				continue;

			ArrayList<String> languages = regionLanguages.get(region);
			if (languages == null) {
				languages = new ArrayList<String>();
				regionLanguages.put(region, languages);
			}
			if (!languages.contains(language)) {
				languages.add(language);
				Integer count = languageRegions.get(language);
				languageRegions.put(language, count == null ? 1 : count + 1);
			}
		}

		ArrayList<CountryCode> countries = new ArrayList<CountryCode>();
		for (String region : phoneUtil.getSupportedRegions()) {
			Locale country = new Locale("", region);

			CountryCode cc = new CountryCode();
			cc.ISO = region;
			cc.Code = String.valueOf(phoneUtil.getCountryCodeForRegion(region));
			cc.Name = country.getDisplayCountry(Locale.ENGLISH);

			String language = null;
			ArrayList<String> languages = regionLanguages.get(region);
			if (languages != null) {
				Collections.sort(languages);
				if (languages.contains(region.toLowerCase(Locale.ENGLISH))) {
					language = region.toLowerCase(Locale.ENGLISH);
				} else if (languages.contains("en")) {
					language = "en";
				} else {
					for (String l : languages) {
						if (language == null || languageRegions.get(l) > languageRegions.get(language))
							language = l;
					}
				}
			}

			if (language == null) {
				cc.LocalName = cc.Name;
			} else {
				Locale local = new Locale(language, region);
				cc.LocalName = local.getDisplayCountry(local);
			}
			countries.add(cc);
		}

		final Collator collator = Collator.getInstance(Locale.ENGLISH);
		Collections.sort(countries, new Comparator<CountryCode>() {
			@Override
			public int compare(CountryCode lhs, CountryCode rhs) {
				return collator.compare(lhs.Name, rhs.Name);
			}
		});

		return countries;
	}

	/**
	 * Picks an image and crops it to the given aspect and output size. The picker returns the
	 * cropped bitmap in the result's extras under "data".
	 */
	public static Intent getCallGalleryIntent(int aspectX, int aspectY, int outputX, int outputY) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * Notifies a new message. Without merging each thread has its own notification, its id the
	 * thread id; with merge 1 one notification (MERGED_NOTIFICATION_ID) covers every thread with
	 * unseen messages. It plays the tone of the "ringtone" setting ("0" is the default sound),
	 * vibrates for the "VIBRATION" time when "VIBRATION_STATUS" is "1", and shows no message text
	 * when "textmessagenotification" is "1". A tap opens the thread of the newest message in
	 * Conversation (type FROM_NOTIFICATION).
	 */
	public static void messageNotification(Context context, String threadId, String address, String name, String body,
			int msgCount, Bitmap largeIcon, int merge) {

		NotifiedThread thread = null;
		for (int i = 0; i < notifiedThreads.size(); i++) {
			if (notifiedThreads.get(i).threadId.equals(threadId)) {
				thread = notifiedThreads.remove(i);
				break;
			}
		}
		if (thread == null) {
			thread = new NotifiedThread();
			thread.threadId = threadId;
		}
		thread.address = address;
		thread.name = name;
		thread.msgCount = msgCount;
		thread.largeIcon = largeIcon;
		thread.bodies.add(body);
		notifiedThreads.add(thread);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (merge == 1) {
			manager.notify(MERGED_NOTIFICATION_ID, buildMergedNotification(context, true));
			mergedShown = true;
		} else {
			manager.notify(Integer.parseInt(threadId), buildThreadNotification(context, thread));
		}
	}

	/**
	 * Removes the notification with this id, a thread id, and that thread's part of the combined
	 * notification, which goes when no thread is left and is otherwise updated without a sound.
	 */
	public static void CancelNotification(Context context, int id) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(id);

		for (int i = 0; i < notifiedThreads.size(); i++) {
			if (notifiedThreads.get(i).threadId.equals(String.valueOf(id))) {
				notifiedThreads.remove(i);
				break;
			}
		}

		if (mergedShown) {
			if (notifiedThreads.isEmpty()) {
				manager.cancel(MERGED_NOTIFICATION_ID);
				mergedShown = false;
			} else {
				manager.notify(MERGED_NOTIFICATION_ID, buildMergedNotification(context, false));
			}
		}
	}

	private static Notification buildThreadNotification(Context context, NotifiedThread thread) {
		boolean hideText = isTextHidden(context);
		int count = thread.bodies.size();

		Notification.Builder builder = newBuilder(context, thread, true);
		builder.setContentTitle(thread.name);
		if (hideText) {
			builder.setContentText(count == 1 ? "New message" : count + " new messages");
			builder.setTicker("New message from " + thread.name);
		} else {
			String body = thread.bodies.get(count - 1);
			builder.setContentText(body);
			builder.setTicker(thread.name + ": " + body);
		}
		if (count > 1)
			builder.setNumber(count);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (!hideText && count > 1) {
				Notification.InboxStyle style = new Notification.InboxStyle();
				for (String body : thread.bodies)
					style.addLine(body);
				style.setBigContentTitle(thread.name);
				builder.setStyle(style);
			}
			return builder.build();
		}
		return builder.getNotification();
	}

	private static Notification buildMergedNotification(Context context, boolean alert) {
		boolean hideText = isTextHidden(context);
		NotifiedThread newest = notifiedThreads.get(notifiedThreads.size() - 1);

		int count = 0;
		for (NotifiedThread thread : notifiedThreads)
			count += thread.bodies.size();

		Notification.Builder builder = newBuilder(context, newest, alert);
		if (notifiedThreads.size() == 1)
			builder.setContentTitle(newest.name);
		else
			builder.setContentTitle(count + " new messages");

		String newestBody = newest.bodies.get(newest.bodies.size() - 1);
		if (hideText) {
			builder.setContentText(count == 1 ? "New message" : count + " new messages from " + notifiedThreads.size()
					+ (notifiedThreads.size() == 1 ? " conversation" : " conversations"));
			builder.setTicker("New message from " + newest.name);
		} else {
			builder.setContentText(notifiedThreads.size() == 1 ? newestBody : newest.name + ": " + newestBody);
			builder.setTicker(newest.name + ": " + newestBody);
		}
		if (count > 1)
			builder.setNumber(count);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (!hideText && count > 1) {
				// newest first, the latest message of each thread
				Notification.InboxStyle style = new Notification.InboxStyle();
				for (int i = notifiedThreads.size() - 1; i >= 0; i--) {
					NotifiedThread thread = notifiedThreads.get(i);
					style.addLine(thread.name + ": " + thread.bodies.get(thread.bodies.size() - 1));
				}
				style.setBigContentTitle(count + " new messages");
				builder.setStyle(style);
			}
			return builder.build();
		}
		return builder.getNotification();
	}

	/**
	 * Icon, tone, vibration and the tap that opens the thread. Without alert the notification is
	 * only updated, silently.
	 */
	private static Notification.Builder newBuilder(Context context, NotifiedThread thread, boolean alert) {
		Database database = Database.getInstance(context);

		Intent intent = new Intent(context, Conversation.class);
		intent.putExtra(Yelo.Tokens.CONVERSATION_TYPE, Yelo.ConversationType.FROM_NOTIFICATION);
		intent.putExtra(Yelo.Tokens.THREAD_ID, thread.threadId);
		intent.putExtra(Yelo.Tokens.NUMBER, thread.address);
		intent.putExtra(Yelo.Tokens.USERNAME, thread.name);
		intent.putExtra(Yelo.Tokens.MESSAGE_COUNT, thread.msgCount);
		intent.putExtra("noti", "yes");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, Integer.parseInt(thread.threadId), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.app_icon);
		builder.setLargeIcon(thread.largeIcon);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(true);

		if (alert) {
			Cursor tonecursor = database.gettone(context);
			String tone = tonecursor.getString(1);
			tonecursor.close();
			if (tone.equals("0"))
				builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
			else
				builder.setSound(Uri.parse(tone));

			// as SMSReceiver vibrates: "VIBRATION" holds the time in milliseconds
			if ("1".equals(database.getSettings(context, Database.SETTINGS_VIBRATION_STATUS))) {
				String time = database.getSettings(context, Database.SETTINGS_VIBRATION_ITENSITY);
				if (time != null)
					builder.setVibrate(new long[] { 0, Long.parseLong(time) });
			}
		} else {
			builder.setOnlyAlertOnce(true);
		}
		return builder;
	}

	private static boolean isTextHidden(Context context) {
		return "1".equals(Database.getInstance(context).getSettings(context, "textmessagenotification"));
	}

	/**
	 * The selected theme: four colours, its name and the day (0) or night (1) mode. One instance
	 * is shared by every screen; getTheme loads it on first use and updateTheme reloads it in
	 * place after a change in Settings.
	 */
	public static class YeloTheme {

		private static YeloTheme theme = null;

		private int color1;
		private int color2;
		private int color3;
		private int color4;
		private int themeMode;
		private String themeName;

		public YeloTheme() {
		}

		public static YeloTheme getTheme(Context context) {
			if (theme == null)
				theme = Database.getInstance(context).initiateSelectedTheme();
			return theme;
		}

		/**
		 * Reads the selected theme and the theme mode again into this instance.
		 */
		public void updateTheme(Context context) {
			YeloTheme selected = Database.getInstance(context).initiateSelectedTheme();
			color1 = selected.getColor1();
			color2 = selected.getColor2();
			color3 = selected.getColor3();
			color4 = selected.getColor4();
			themeMode = selected.getThemeMode();
			themeName = selected.getThemeName();
		}

		// GETTERS AND SETTERS
		public int getColor1() {
			return color1;
		}

		public void setColor1(int color1) {
			this.color1 = color1;
		}

		public int getColor2() {
			return color2;
		}

		public void setColor2(int color2) {
			this.color2 = color2;
		}

		public int getColor3() {
			return color3;
		}

		public void setColor3(int color3) {
			this.color3 = color3;
		}

		public int getColor4() {
			return color4;
		}

		public void setColor4(int color4) {
			this.color4 = color4;
		}

		public int getThemeMode() {
			return themeMode;
		}

		public void setThemeMode(int themeMode) {
			this.themeMode = themeMode;
		}

		public String getThemeName() {
			return themeName;
		}

		public void setThemeName(String themeName) {
			this.themeName = themeName;
		}
	}
}
