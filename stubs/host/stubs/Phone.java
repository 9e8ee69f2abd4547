package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISmsImplBase;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Stands in for the phone itself on the Robolectric host: its stores (TelephonyProvider,
 * ContactsProvider, CallLogProvider), the app's granted permissions and default-SMS-app role, its
 * tones and ringtone picker, and the radio: an incoming SMS arrives as SMS_RECEIVED with real GSM SMS-DELIVER PDUs, and a send is
 * answered by firing the sent intents SmsManager was given. Contacts and calls are put on the phone
 * by inserting into the stand-ins through the ContentResolver.
 */
public class Phone {

	/** How long each of the phone's tones plays. */
	private static final int TONE_MILLIS = 1000;

	/**
	 * Registers the three stand-in providers, grants the permissions the app's manifest asks for and
	 * makes the app the default SMS app. Call once per test, before the app touches the phone.
	 */
	public static void install(Context context) {
		ProviderInfo telephony = new ProviderInfo();
		telephony.authority = "sms;mms-sms";
		Robolectric.buildContentProvider(TelephonyProvider.class).create(telephony);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);

		Application app = (Application) context.getApplicationContext();
		String[] requested;
		try {
			requested = app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(app).grantPermissions(requested);
		// The radio's side sends SMS_RECEIVED holding BROADCAST_SMS, which the app's receiver asks
		// of its sender; here the sender runs as the app.
		shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		// The phone's default notification tone, which a phone always has, plays, at the phone's
		// volume. Robolectric's MediaPlayer plays only the data sources it is told of, and the host's
		// sound streams start silent.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(TONE_MILLIS, 0));
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		for (int stream : new int[] { AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION })
			audio.setStreamVolume(stream, audio.getStreamMaxVolume(stream) / 2, 0);
		// The phone's SMS service, which the host lacks: SmsManager's divideMessage asks it which
		// subscription sends and whether SMS goes over IMS (no: this is a GSM phone), and throws
		// "Sms is not supported" without it. The sending itself is recorded by Robolectric's
		// ShadowSmsManager.
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISmsImplBase() {
			@Override
			public int getPreferredSmsSubscription() {
				return SubscriptionManager.getDefaultSmsSubscriptionId();
			}

			@Override
			public boolean isImsSmsSupportedForSubscriber(int subId) {
				return false;
			}
		});
	}

	/**
	 * The phone's ringtone picker: answers the ACTION_RINGTONE_PICKER that {@code activity} started
	 * last with the tone {@code id} of the media store, which from then on plays, and runs the main
	 * looper until it is idle. Returns the tone's Uri.
	 */
	public static Uri pickTone(Activity activity, long id) {
		Intent picker = shadowOf(activity).getNextStartedActivity();
		if (!RingtoneManager.ACTION_RINGTONE_PICKER.equals(picker.getAction()))
			throw new IllegalStateException("no ringtone picker was started: " + picker);
		Uri tone = ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, id);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, tone), new ShadowMediaPlayer.MediaInfo(TONE_MILLIS, 0));
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		shadowOf(Looper.getMainLooper()).idle();
		return tone;
	}

	/**
	 * Delivers an SMS from {@code from} (digits, "+" and digits, or an alphanumeric sender) as the
	 * radio does: the ordered SMS_RECEIVED broadcast, under RECEIVE_SMS, with the GSM SMS-DELIVER
	 * PDUs of the body (several, concatenated, for a long body) in "pdus" and "format" "3gpp". Then
	 * runs the main looper until it is idle.
	 */
	public static void receiveSms(Context context, String from, String body) {
		renewManifestReceivers(context, Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		byte[][] pdus = deliverPdus(from, body, System.currentTimeMillis());
		Object[] extra = new Object[pdus.length];
		for (int i = 0; i < pdus.length; i++)
			extra[i] = pdus[i];
		intent.putExtra("pdus", extra);
		intent.putExtra("format", "3gpp");
		context.sendOrderedBroadcast(intent, Manifest.permission.RECEIVE_SMS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * On the phone every broadcast reaches a manifest receiver through a new object of its class;
	 * Robolectric registers one object per manifest receiver at start and keeps it. Gives the app's
	 * manifest receivers of {@code action} a new object, so nothing carries over from an earlier
	 * broadcast.
	 */
	private static void renewManifestReceivers(Context context, String action) {
		Application app = (Application) context.getApplicationContext();
		ActivityInfo[] declared;
		try {
			declared = app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_RECEIVERS).receivers;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
			if (!registered.intentFilter.hasAction(action))
				continue;
			for (ActivityInfo receiver : declared) {
				if (receiver.name.equals(registered.broadcastReceiver.getClass().getName())) {
					app.unregisterReceiver(registered.broadcastReceiver);
					try {
						app.registerReceiver(registered.broadcastReceiver.getClass().newInstance(),
								registered.intentFilter, registered.flags);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}

	/**
	 * The radio's answer to the last send: fires each sent PendingIntent of the last
	 * sendMultipartTextMessage that SmsManager recorded with {@code resultCode}
	 * (Activity.RESULT_OK, or a failure such as SmsManager.RESULT_ERROR_GENERIC_FAILURE), forgets
	 * that send and runs the main looper until it is idle. Returns how many intents it fired (0 when
	 * nothing was sent since the last answer).
	 */
	public static int answerSends(Context context, int resultCode) {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
		if (sent == null)
			return 0;
		sms.clearLastSentMultipartTextMessageParams();
		int fired = 0;
		for (PendingIntent sentIntent : sent.getSentIntents()) {
			try {
				sentIntent.send(context, resultCode, null);
			} catch (PendingIntent.CanceledException e) {
				throw new IllegalStateException(e);
			}
			fired++;
		}
		shadowOf(Looper.getMainLooper()).idle();
		return fired;
	}

	// ---- GSM 03.40 SMS-DELIVER PDUs ----

	// GSM 03.38 default alphabet; index 27 is the escape to the extension table.
	private static final String GSM_BASIC = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
			+ "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
			+ " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
			+ "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
			+ "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
	private static final String GSM_EXTENSION_CHARS = "\f^{}\\[~]|\u20ac";
	private static final int[] GSM_EXTENSION_CODES = { 0x0A, 0x14, 0x28, 0x29, 0x2F, 0x3C, 0x3D, 0x3E, 0x40, 0x65 };

	private static int concatReference = 0;

	/**
	 * The SMS-DELIVER PDUs the radio hands over for one message: GSM 7-bit when every character is
	 * in the default alphabet or its extension, else UCS2; a body longer than one SMS (160 septets,
	 * 70 UCS2 units) is split into parts of 153 septets or 67 units, each with a concatenation
	 * header.
	 */
	static byte[][] deliverPdus(String from, String body, long time) {
		List<int[]> septets = gsmSeptets(body);
		List<byte[]> pdus = new ArrayList<byte[]>();
		if (septets != null) {
			int total = 0;
			for (int[] s : septets)
				total += s.length;
			if (total <= 160) {
				pdus.add(pdu(from, time, 0x00, false, 0, 0, 0, pack(flatten(septets, 0, septets.size()), 0),
						total));
			} else {
				// Parts of at most 153 septets, never splitting an escape and its character.
				List<int[]> parts = new ArrayList<int[]>();
				int start = 0, count = 0;
				for (int i = 0; i < septets.size(); i++) {
					if (count + septets.get(i).length > 153) {
						parts.add(new int[] { start, i });
						start = i;
						count = 0;
					}
					count += septets.get(i).length;
				}
				parts.add(new int[] { start, septets.size() });
				int ref = ++concatReference & 0xFF;
				for (int p = 0; p < parts.size(); p++) {
					int[] partSeptets = flatten(septets, parts.get(p)[0], parts.get(p)[1]);
					// 6 header octets take 7 septets with 1 fill bit, so the text starts on a septet.
					pdus.add(pdu(from, time, 0x00, true, ref, parts.size(), p + 1, pack(partSeptets, 1),
							7 + partSeptets.length));
				}
			}
		} else {
			if (body.length() <= 70) {
				byte[] ud = utf16(body);
				pdus.add(pdu(from, time, 0x08, false, 0, 0, 0, ud, ud.length));
			} else {
				List<String> parts = new ArrayList<String>();
				int start = 0;
				while (start < body.length()) {
					int end = Math.min(start + 67, body.length());
					if (end < body.length() && Character.isHighSurrogate(body.charAt(end - 1)))
						end--;
					parts.add(body.substring(start, end));
					start = end;
				}
				int ref = ++concatReference & 0xFF;
				for (int p = 0; p < parts.size(); p++) {
					byte[] ud = utf16(parts.get(p));
					pdus.add(pdu(from, time, 0x08, true, ref, parts.size(), p + 1, ud, 6 + ud.length));
				}
			}
		}
		return pdus.toArray(new byte[pdus.size()][]);
	}

	/**
	 * One PDU: no SMSC address, first octet SMS-DELIVER with no more messages waiting (and the
	 * user-data-header flag for a part), originating address, PID 0, the DCS, the service centre time
	 * stamp, then UDL and the user data (after the concatenation header for a part).
	 */
	private static byte[] pdu(String from, long time, int dcs, boolean part, int ref, int parts, int seq,
			byte[] text, int udl) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00);
		out.write(part ? 0x44 : 0x04);
		writeAddress(out, from);
		out.write(0x00);
		out.write(dcs);
		writeTimestamp(out, time);
		out.write(udl);
		if (part) {
			out.write(0x05);
			out.write(0x00);
			out.write(0x03);
			out.write(ref);
			out.write(parts);
			out.write(seq);
		}
		out.write(text, 0, text.length);
		return out.toByteArray();
	}

	/** A number as semi-octets (type 0x91 with "+", 0x81 without); any other sender alphanumeric (0xD0). */
	private static void writeAddress(ByteArrayOutputStream out, String from) {
		if (from.matches("\\+?[0-9]+")) {
			String digits = from.startsWith("+") ? from.substring(1) : from;
			out.write(digits.length());
			out.write(from.startsWith("+") ? 0x91 : 0x81);
			for (int i = 0; i < digits.length(); i += 2) {
				int low = digits.charAt(i) - '0';
				int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
				out.write(high << 4 | low);
			}
		} else {
			List<int[]> septets = gsmSeptets(from);
			int[] s = flatten(septets, 0, septets.size());
			byte[] packed = pack(s, 0);
			// The length counts the semi-octets the packed septets use.
			out.write((s.length * 7 + 3) / 4);
			out.write(0xD0);
			out.write(packed, 0, packed.length);
		}
	}

	/** Year, month, day, hour, minute, second (UTC) and zone 0, each two digits as swapped semi-octets. */
	private static void writeTimestamp(ByteArrayOutputStream out, long time) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(time);
		int[] fields = { c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0 };
		for (int v : fields)
			out.write((v % 10) << 4 | v / 10);
	}

	/** The septets of each character (one, or escape and one), or null when a character has none. */
	private static List<int[]> gsmSeptets(String text) {
		List<int[]> septets = new ArrayList<int[]>();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			int basic = GSM_BASIC.indexOf(ch);
			int extension = GSM_EXTENSION_CHARS.indexOf(ch);
			if (basic >= 0 && basic != 0x1B)
				septets.add(new int[] { basic });
			else if (extension >= 0)
				septets.add(new int[] { 0x1B, GSM_EXTENSION_CODES[extension] });
			else
				return null;
		}
		return septets;
	}

	private static int[] flatten(List<int[]> septets, int from, int to) {
		int n = 0;
		for (int i = from; i < to; i++)
			n += septets.get(i).length;
		int[] flat = new int[n];
		n = 0;
		for (int i = from; i < to; i++)
			for (int s : septets.get(i))
				flat[n++] = s;
		return flat;
	}

	/** Packs septets into octets, least significant bit first, after {@code fillBits} zero bits. */
	private static byte[] pack(int[] septets, int fillBits) {
		byte[] out = new byte[(fillBits + septets.length * 7 + 7) / 8];
		for (int i = 0; i < septets.length; i++) {
			int bit = fillBits + i * 7;
			int shift = bit % 8;
			out[bit / 8] |= (byte) (septets[i] << shift);
			if (shift > 1)
				out[bit / 8 + 1] |= (byte) (septets[i] >> (8 - shift));
		}
		return out;
	}

	private static byte[] utf16(String text) {
		try {
			return text.getBytes("UTF-16BE");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
