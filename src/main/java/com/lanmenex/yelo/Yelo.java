/*
 * Process-wide setup and shared constants for the app. When the process starts, onCreate hands the
 * application to the State.SystemState singleton, swaps the MONOSPACE font for an asset font,
 * creates an AutoUpdateApk with this object registered as its observer, and starts
 * ContentObserverService. The nested classes and interfaces hold the keys, codes, colour tables
 * and callback contracts that the rest of the app refers to. Static flags record whether the
 * conversation and home screens are in the foreground; each one is true only between its resumed
 * and paused calls.
 */
package com.lanmenex.yelo;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.lanmenex.yelo.autoupdate.AutoUpdateApk;
import com.lanmenex.yelo.model.ConversationEntity;
import com.lanmenex.yelo.services.ContentObserverService;
import com.lanmenex.yelo.utils.FontsOverride;
import com.lanmenex.yelo.utils.State;

import java.util.Observable;
import java.util.Observer;

public class Yelo extends Application implements Observer {

	/**
	 * String keys kept as named constants so that whoever writes a value and whoever reads it use
	 * the same text. Three values differ from their constant names: COUNTRY_LOCAL_NAME is
	 * "COUNTRY_LOCAL", MESSAGE_TYPE is "TYPE" and MESSAGE_SESSION_TYPE is "SESSION_TYPE".
	 */
	public class Tokens {

		public static final String USERNAME = "USERNAME";

		public static final String NUMBER = "NUMBER";

		public static final String MESSAGE_ID = "MESSAGE_ID";

		public static final String MESSAGE_BODY = "MESSAGE_BODY";

		public static final String MESSAGE_DATE = "MESSAGE_DATE";

		public static final String GROUP_NAME = "GROUP_NAME";

		public static final String GROUP_THREAD_ID = "GROUP_THREAD_ID";

		public static final String GROUP_IMAGE = "GROUP_IMAGE";

		public static final String USER_IMAGE = "USER_IMAGE";

		public static final String MESSAGE_LIST_POSITION = "MESSAGE_LIST_POSITION";

		public static final String CONVERSATION_TYPE = "CONVERSATION_TYPE";

		public static final String GROUP_ID = "GROUP_ID";

		public static final String THREAD_ID = "THREAD_ID";

		public static final String MESSAGE_COUNT = "MESSAGE_COUNT";

		public static final String COUNTRY_CODE = "COUNTRY_CODE";

		public static final String COUNTRY_LOCAL_NAME = "COUNTRY_LOCAL";

		public static final String COUNTRY_NAME = "COUNTRY_NAME";

		public static final String MESSAGE_TYPE = "TYPE";

		public static final String MESSAGE_SESSION_TYPE = "SESSION_TYPE";

		public static final String CONTACT_SETTINGS = "CONTACT_SETTINGS";

	}

	/**
	 * Codes 1 to 8 that tell how a conversation screen was reached or what kind it is; they are
	 * all distinct and none is zero.
	 */
	public class ConversationType {

		public static final int COMPOSE = 1;

		public static final int NORMAL = 2;

		public static final int FROM_NOTIFICATION = 3;

		public static final int ARCHIVE = 4;

		public static final int FROM_CONTACTS = 5;

		public static final int SCREEN = 6;

		public static final int FROM_CALL_LOG = 7;
		
		public static final int YELO_GROUPS = 8;

	}

	public class URIs {

		/**
		 * Standard Android content URI for the received-SMS folder of the telephony provider.
		 */
		public static final String inboxURIString = "content://sms/inbox";

	}

	/**
	 * Text sizes that ContactAdapter uses as a base size; for MEDIUM (16), the adapter draws the
	 * number at 16, the name at 20 and the initials at 22 dip.
	 */
	public class FontSize {

		public static final int EXTRA_SMALL = 12;

		public static final int SMALL = 14;

		public static final int MEDIUM = 16;

		public static final int LARGE = 18;

		public static final int EXTRA_LARGE = 20;

	}

	/**
	 * ContactAdapter compares the stored theme mode with NIGHT_MODE or DAY_MODE to pick its row
	 * layout and text colours.
	 */
	public class ThemeMode {

		public static final int DAY_MODE = 0;

		public static final int NIGHT_MODE = 1;

	}

	public class SwitchToggle {

		public static final int ON = 1;

		public static final int OFF = 0;

	}

	/**
	 * Request codes 1 to 7; they must stay distinct so that each returned result can be matched to
	 * the request that caused it.
	 */
	public class RequestCodes {

		public static final int CREATE_GROUP = 1;

		public static final int UPDATE_GROUP = 2;

		public static final int SELECT_CONTACTS = 3;

		public static final int GET_GALLERY_PIC = 4;

		public static final int CROP_IMAGE = 5;

		public static final int ARCHIVE_CONVERSATION = 6;
		
		public static final int SCREEN_CONVERSATION = 7;

	}

	public class Swipe {

		public static final int SWIPE_MIN_DISTANCE = 120;

		public static final int SWIPE_MAX_OFF_PATH = 250;

		public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	}

	public static interface ConversationFragmentCreatedListener {
		/**
		 * Gives the listener the conversation type, the send and add-message callbacks, and the
		 * fragment itself, once a conversation fragment has been created.
		 */
		public void SetOnConversationFragmentCreated(int conversationType,
				SendMessageListener sendMessageListener,
				AddNewMessageListener addNewMessageListener,
				FragmentConversation fragmentConversation);
	}

	public static interface AddNewMessageListener {
		public void addNewMessage(ConversationEntity data);
	}

	public static interface SendMessageListener {
		public void onSendMessage(ConversationEntity data,
				boolean showRating);
	}

	public static interface OnConversationRowsFetchedListener {
		public void OnConversationRowsFetched(ConversationEntity data);
	}

	public static interface WaitingListener {
		public void onWaitCompeleted();

		public void onTimePassed(long millisUntilFinished);
	}

	public static interface OnConvEntityDeletedListener {
		public void onConvEntityDeleted(int threadId);
	}

	public static interface NumberVerificationListener {
		public void onNumberVerify(boolean isCorrect);
	}

	/**
	 * Reports that sending a message has finished, together with the message text and its thread
	 * id.
	 */
	public static interface SmsSendListener {
		public void onSmsSendProcessComplete(String message, int threadId);
	}

	public static final class Themes {

		/**
		 * Twenty-two themes, each a row of four colour resource ids; the first index picks the
		 * theme, so it must be in 0 to 21, and the second must be in 0 to 3.
		 */
		public static final int[][] themeColors = {

				{ R.color.theme1color1, R.color.theme1color2,
						R.color.theme1color3, R.color.theme1color4 },

				{ R.color.theme2color1, R.color.theme2color2,
						R.color.theme2color3, R.color.theme2color4 },

				{ R.color.theme3color1, R.color.theme3color2,
						R.color.theme3color3, R.color.theme3color4 },

				{ R.color.theme4color1, R.color.theme4color2,
						R.color.theme4color3, R.color.theme4color4 },

				{ R.color.theme5color1, R.color.theme5color2,
						R.color.theme5color3, R.color.theme5color4 },

				{ R.color.theme6color1, R.color.theme6color2,
						R.color.theme6color3, R.color.theme6color4 },

				{ R.color.theme7color1, R.color.theme7color2,
						R.color.theme7color3, R.color.theme7color4 },

				{ R.color.theme8color1, R.color.theme8color2,
						R.color.theme8color3, R.color.theme8color4 },

				{ R.color.theme9color1, R.color.theme9color2,
						R.color.theme9color3, R.color.theme9color4 },

				{ R.color.theme10color1, R.color.theme10color2,
						R.color.theme10color3, R.color.theme10color4 },

				{ R.color.theme11color1, R.color.theme11color2,
						R.color.theme11color3, R.color.theme11color4 },

				{ R.color.theme12color1, R.color.theme12color2,
						R.color.theme12color3, R.color.theme12color4 },

				{ R.color.theme13color1, R.color.theme13color2,
						R.color.theme13color3, R.color.theme13color4 },

				{ R.color.theme14color1, R.color.theme14color2,
						R.color.theme14color3, R.color.theme14color4 },

				{ R.color.theme15color1, R.color.theme15color2,
						R.color.theme15color3, R.color.theme15color4 },

				{ R.color.theme16color1, R.color.theme16color2,
						R.color.theme16color3, R.color.theme16color4 },

				{ R.color.theme17color1, R.color.theme17color2,
						R.color.theme17color3, R.color.theme17color4 },

				{ R.color.theme18color1, R.color.theme18color2,
						R.color.theme18color3, R.color.theme18color4 },

				{ R.color.theme19color1, R.color.theme19color2,
						R.color.theme19color3, R.color.theme19color4 },

				{ R.color.theme20color1, R.color.theme20color2,
						R.color.theme20color3, R.color.theme20color4 },

				{ R.color.theme21color1, R.color.theme21color2,
						R.color.theme21color3, R.color.theme21color4 },

				{ R.color.theme22color1, R.color.theme22color2,
						R.color.theme22color3, R.color.theme22color4 }

		};

	}

	/**
	 * Column positions 0 to 13 in an SMS cursor; reading by these indexes gives the right fields
	 * only if the query returns its columns in exactly this order.
	 */
	public class SmsColumns {

		public static final int _id = 0;

		public static final int thread_id = 1;

		public static final int address = 2;

		public static final int person = 3;

		public static final int date = 4;

		public static final int protocol = 5;

		public static final int read = 6;

		public static final int status = 7;

		public static final int type = 8;

		public static final int reply_path_present = 9;

		public static final int subject = 10;

		public static final int body = 11;

		public static final int service_center = 12;

		public static final int locked = 13;

	}

	public class SettingsContactType {

		public static final int MUTE = 1;

		public static final int SCREENED = 2;

	}

	/**
	 * Static but not final, so any code can reassign it.
	 */
	public static String myPackageName = "com.lanmenex.yelo";

	/**
	 * Three list kinds (main list, archive, screened) numbered 0 to 2.
	 */
	public static final int Type_Msg_List = 0;

	public static final int Type_Msg_Archive = 1;

	public static final int Type_Msg_Screen = 2;

	// --------------------------------- auto update
	// -------------------------------------------

	private AutoUpdateApk aua;

	/**
	 * Process-wide foreground flags, all false until the matching resumed method is called.
	 */
	private static boolean conversationVisible = false;
	private static boolean home = false;
	private static boolean homeScreen = false;

	/**
	 * Tab indexes 0 to 3, in display order.
	 */
	public static final int MessageListTab = 0;

	public static final int ContactsTab = 1;

	public static final int CallHistoryTab = 2;

	public static final int SettingsTab = 3;

	/**
	 * Holds a listener only while a conversation screen is resumed; at other times it is null, so
	 * callers must check it before use.
	 */
	public static SmsSendListener smsSendListener = null;

	public Yelo() {

	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onCreate() {

		// Hands the application instance to the State.SystemState singleton, before any other
		// setup step runs.
		State.SystemState.getInstance().setDefaultApp(this);

		FontsOverride.setDefaultFont(this, "MONOSPACE",
				"calibril.ttf");

		// The updater gets the application context rather than an activity, so it can outlive any
		// single screen.
		aua = new AutoUpdateApk(getApplicationContext());
		// Registering this object routes the updater's notifications to update().
		aua.addObserver(this);

		// Keeps the app's contact table in step with the phone's contacts while the app runs.
		startService(new Intent(this, ContentObserverService.class));

		super.onCreate();

	}

	/**
	 * Logs the two known updater messages and ignores any other string. The argument is cast to
	 * String, so a notification of another type throws ClassCastException, and a null one throws
	 * NullPointerException.
	 */
	public void update(Observable observable, Object data) {
		if (((String) data).equalsIgnoreCase("autoupdate_got_update"))
			Log.i("AutoUpdateApkActivity", "Have just received update!");
		else if (((String) data).equalsIgnoreCase("autoupdate_have_update"))
			Log.i("AutoUpdateApkActivity", "There's an update available!");
	}

	public static boolean isConverstionVisible() {
		return conversationVisible;
	}

	/**
	 * Marks the conversation screen as visible and keeps the given listener so that send results
	 * can reach it.
	 */
	public static void converstionActivityResumed(SmsSendListener listener) {
		conversationVisible = true;
		smsSendListener = listener;
	}

	/**
	 * Clears both the flag and the listener, so no callback is kept for a screen that is no longer
	 * in front.
	 */
	public static void converstionActivityPaused() {
		conversationVisible = false;
		smsSendListener = null;
	}

	public static boolean isHomeVisible() {
		return home;
	}

	/**
	 * Calls to setHomeResumed and setHomePaused must be paired; otherwise isHomeVisible keeps a
	 * stale value.
	 */
	public static void setHomeResumed() {
		home = true;
	}

	public static void setHomePaused() {
		home = false;
	}

	public static boolean isHomeVisibleScreen() {
		return homeScreen;
	}

	/**
	 * A second visibility flag, separate from home; it is set and read only through its own three
	 * methods.
	 */
	public static void homeActivityResumedScreen() {
		homeScreen = true;
	}

	public static void homeActivityPausedScreen() {
		homeScreen = false;
	}

}
