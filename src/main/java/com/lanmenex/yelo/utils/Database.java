/*
 * Keeps the messaging app's local state in one SQLite database: a key/value settings table,
 * favorite, mute and screened number lists, recent contacts, groups with their member rows, custom
 * theme colors, per-contact wallpapers, a contact cache, and two parallel sets of snippet and
 * conversation tables for archived and screened threads. Callers share one instance through
 * getInstance, and each method opens the readable or writable database from SQLiteOpenHelper on
 * demand, so methods can be called in any order. Settings are stored as text and parsed to int
 * when read, and several writers update first and insert only when no row matched. Thread
 * summaries live in snippet tables keyed by sender address and thread id, with icons stored as PNG
 * blobs, while single messages live in conversation tables read back in date order. Contact
 * lookups that return ContactEntity objects go through ContactHash or the CONTACTS table.
 */
package com.lanmenex.yelo.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lanmenex.yelo.Yelo;
import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.model.ConversationEntity;
import com.lanmenex.yelo.model.GroupEntity;
import com.lanmenex.yelo.model.ThemesModel;
import com.lanmenex.yelo.model.ThreadEntity;
import com.ToxicBakery.viewpager.transforms.ABaseTransformer;
import com.ToxicBakery.viewpager.transforms.AccordionTransformer;
import com.ToxicBakery.viewpager.transforms.BackgroundToForegroundTransformer;
import com.ToxicBakery.viewpager.transforms.CubeInTransformer;
import com.ToxicBakery.viewpager.transforms.CubeOutTransformer;
import com.ToxicBakery.viewpager.transforms.DefaultTransformer;
import com.ToxicBakery.viewpager.transforms.DepthPageTransformer;
import com.ToxicBakery.viewpager.transforms.FlipHorizontalTransformer;
import com.ToxicBakery.viewpager.transforms.FlipVerticalTransformer;
import com.ToxicBakery.viewpager.transforms.ForegroundToBackgroundTransformer;
import com.ToxicBakery.viewpager.transforms.RotateDownTransformer;
import com.ToxicBakery.viewpager.transforms.RotateUpTransformer;
import com.ToxicBakery.viewpager.transforms.ScaleInOutTransformer;
import com.ToxicBakery.viewpager.transforms.StackTransformer;
import com.ToxicBakery.viewpager.transforms.TabletTransformer;
import com.ToxicBakery.viewpager.transforms.ZoomInTransformer;
import com.ToxicBakery.viewpager.transforms.ZoomOutSlideTransformer;
import com.ToxicBakery.viewpager.transforms.ZoomOutTranformer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Each public method runs its own query against the helper's database, and the stored context is
 * used for resources, the content resolver, file storage and ContactHash lookups.
 */
public class Database extends SQLiteOpenHelper {

	/** Table names */
	private static final int DATABASE_VERSION = 8;
	/**
	 * File name of the SQLite database on the device; together with DATABASE_VERSION it is passed
	 * to SQLiteOpenHelper in the constructor.
	 */
	private static final String DATABASE_NAME = "YELO_DB.db";
	/**
	 * CHAT is dropped in onUpgrade but onCreate creates no table with this name.
	 */
	public static final String TABLE_CHAT = "CHAT";
	public static final String TABLE_GROUPS = "GROUPS";
	public static final String TABLE_GROUPS_DETAILS = "GROUPS_DETAILS";
	public static final String TABLE_CONTACTS = "CONTACTS";
	public static final String TABLE_YELO_USERS = "YELO_USERS";
	/**
	 * The SCREEN_* and ARCHIVED_* tables come in matching pairs: a snippet table with one summary
	 * row per sender and thread, and a conversation table with one row per message.
	 */
	public static final String TABLE_SCREEN_SNIPPET = "SCREEN_TABLE_SNIPPET";
	public static final String TABLE_ARCHIVE_SNIPPET = "ARCHIVED_TABLE_SNIPPET";
	public static final String TABLE_ARCHIVE_CONV = "ARCHIVED_TABLE_CONV";
	public static final String TABLE_SCREEN_CONV = "SCREEN_TABLE_CONV";
	public static final String TABLE_SCREEN_NUMBERS = "SCREEN_NUMBERS";
	public static final String TABLE_MUTE_NUMBERS = "MUTE_NUMBERS";
	/**
	 * Despite its value, this table holds every key/value setting of the app, keyed by
	 * SETTING_NAME.
	 */
	public static final String TABLE_SETTINGS = "FONT_TABLE";
	public static final String TABLE_RECENT_CONTACTS = "RECENT_CONTACTS";
	public static final String TABLE_WALLPAPER = "WALLPAPERS";
	public static final String TABLE_FAVORITE_NUMBERS = "FAVORIT_NUMBERS";
	public static final String TABLE_THEMES_COLORS = "THEMES";

	/**
	 * Table column names, each String holds String value referring to column
	 * name
	 */
	public static final String MSG_ID = "_id";
	/**
	 * Message columns shared by ARCHIVED_TABLE_CONV and SCREEN_TABLE_CONV; MSG_ID is the
	 * autoincrement key of both.
	 */
	public static final String MSG_BODY = "msg_Body";
	public static final String MUTE_NUM = "mute_num";
	public static final String MUTE_NAME = "mute_name";
	/**
	 * Columns of SCREEN_NUMBERS; SCREEN_NUM is the primary key, so a number can be listed only
	 * once.
	 */
	public static final String SCREEN_NUM = "sc_num";
	public static final String SCREEN_NAME = "sc_name";
	public static final String MSG_TYPE = "msg_type";
	public static final String MSG_DATE = "msg_date";
	public static final String MSG_READ = "msg_read";
	public static final String THREAD_ID = "t_id";
	/**
	 * Snippet columns shared by the archive and screen snippet tables; SNIP_SEND_ADD together with
	 * SNIP_THREAD_ID forms their primary key.
	 */
	public static final String SNIP_DATE = "s_date";
	public static final String MSG_CONTENT = "MSG_CONTENT";
	public static final String SNIP_NAME = "s_name";
	public static final String SNIP_BITMAP = "s_Bitmap";
	public static final String SNIP_THREAD_ID = "s_t_id";
	public static final String SNIP_LAST_MSG = "s_lastmsg";
	public static final String SNIP_READ = "s_read";
	public static final String SNIP_COUNT = "s_count";
	public static final String SNIP_SEND_ADD = "s_send_add";

	public static final String SENDER = "SENDER";
	public static final String RECEIVER = "RECEIVER";
	public static final String DATE = "DATE";
	public static final String TIME = "TIME";

	/**
	 * The two columns of the settings table; the SETTINGS_* constants below are values stored in
	 * SETTING_NAME, not column names.
	 */
	public static final String SETTING_VALUE = "SETTING_VALUE";
	public static final String SETTING_NAME = "SETTING_NAME";
	/**
	 * Setting keys; several more keys ("defaultapp", "sensingkeyboard", "textmessagenotification",
	 * "archivepass") appear only as literals in onCreate and their getters and updaters, so both
	 * places must change together.
	 */
	public static final String SETTINGS_FONT_SIZE = "fontsize";

	public static final String SETTINGS_VIBRATION_STATUS = "VIBRATION_STATUS";
	/**
	 * Seeded by onCreate with the text "400".
	 */
	public static final String SETTINGS_VIBRATION_ITENSITY = "VIBRATION";

	/**
	 * Holds an index from 0 to 16 that getPagerTransfer turns into a page transformer.
	 */
	public static final String SETTINGS_PAGER_TRANSFER = "PAGER_TRANSFER";
	public static final String SETTINGS_THEME_MODE = "thememode";
	/**
	 * Holds the THEME_ID of the selected row in THEMES, seeded as "1".
	 */
	public static final String SETTINGS_THEME_COMBO = "theme_color";
	public static final String SETTINGS_RINGTONE = "ringtone";
	public static final String SETTINGS_QUICK_CHAT = "QUICK_CHAT";

	public static final String SETTINGS_LED_COLOR = "LED_COLOR";
	public static final String SETTINGS_MERGE_NOTIFICATION = "MERGE_NOTIFICTAION";
	public static final String SETTINGS_KEYBOARD_VIBRATIONS = "KEYBOARD_VIBRATIONS";

	/**
	 * Both flags start at "0" and are set to "1" by setAppUsed and setArchiveUsed.
	 */
	public static final String SETTINGS_FIRST_TIME_USE = "FIRST_TIME_USE";
	public static final String SETTINGS_FIRST_ARCHIVE_USE = "ARCHIVE_USED";

	/**
	 * CONTACT_COL_ID_NUMBER is the primary key and holds the trimmed number used for lookups,
	 * while CONTACT_COL_NUMBER keeps the complete number as given.
	 */
	public static final String CONTACT_COL_ID_NUMBER = "CONTACT_NUMBER";
	public static final String CONTACT_COL_NAME = "CONTACT_NAME";
	public static final String CONTACT_COL_IMAGE_TYPE = "IMAGE_TYPE";
	public static final String CONTACT_COL_IMAGE_URI = "IMAGE_URI";
	public static final String CONTACT_COL_NUMBER = "CONTACT_COMPLETE_NUMBER";

	/**
	 * Codes stored in IMAGE_TYPE; getContact reads the URI as a content URI for
	 * CONTACT_IMAGE_SYSTEM and as a storage file name for any other value.
	 */
	public static final int CONTACT_IMAGE_DONT_EXIST = 0;
	public static final int CONTACT_IMAGE_LOCAL = 1;
	public static final int CONTACT_IMAGE_SYSTEM = 2;

	/**
	 * Phone number column of both conversation tables; the screen methods store and match the
	 * trimmed number, the archive methods the number as passed.
	 */
	public static final String COL_NUM = "num";
	/**
	 * WALLPAPER_ID holds the number after saveWallpaper has replaced the "+country code" prefix
	 * with "0".
	 */
	public static final String WALLPAPER_ID = "ID";
	public static final String WALLPAPER_PATH = "PATH";

	/**
	 * FAVORITE_COL_ID is the primary key and holds the trimmed number; FAVORITE_COL_NUMBER keeps
	 * the number as passed to addToFavorite.
	 */
	public static final String FAVORITE_COL_ID = "ID";
	public static final String FAVORITE_COL_NUMBER = "NUMBER";

	/**
	 * The autoincrement RECENT_ID orders recent entries, so the lowest id is the oldest one.
	 */
	public static final String RECENT_COL_ID = "RECENT_ID";
	public static final String RECENT_COL_NUMBER = "RECENT_NUMBER";

	/**
	 * Columns of the THEMES table; THEME_ID is autoincrement and is the value stored under the
	 * theme_color setting.
	 */
	public static final String THEME_COL_ID = "THEME_ID";
	public static final String THEME_COL_NAME = "THEME_NAME";
	public static final String THEME_COL_COLOR1 = "COLOR1";
	public static final String THEME_COL_COLOR2 = "COLOR2";
	public static final String THEME_COL_COLOR3 = "COLOR3";
	public static final String THEME_COL_COLOR4 = "COLOR4";

	/**
	 * Columns of YELO_USERS, keyed by YELO_CONTACT_NUMBER; isYeloUser only checks for a row with
	 * the number.
	 */
	public static final String YELO_NAME = "YELO_NAME";
	public static final String YELO_PROFILE_PIC = "YELO_PROFILE_PIC";
	public static final String YELO_CONTACT_NUMBER = "YELO_CONTACT_NUMBER";

	/**
	 * GROUP_COL_ID is the key of GROUPS and also the link column in GROUPS_DETAILS, which pairs it
	 * with GROUP_COL_NUMBER for each member.
	 */
	public static final String GROUP_COL_ID = "GROUP_ID";
	public static final String GROUP_COL_NUMBER = "NUMBER";
	public static final String GROUP_COL_DATE_CREATED = "GROUP_DATE_CREATED";
	public static final String GROUP_COL_NUMBER_COUNT = "GROUP_NUMBER_COUNT";
	public static final String GROUP_COL_THREAD_ID = "GROUP_THREAD_ID";
	public static final String GROUP_COL_NAME = "GROUP_NAME";
	/**
	 * Shared instance handed out by getInstance; it lives for the rest of the process once
	 * created.
	 */
	private static Database db = null;
	/**
	 * Set in the constructor to the class's simple name and used as the log tag.
	 */
	private String TAG;
	/**
	 * Context given at construction; for the shared instance it is the one passed to the first
	 * getInstance call.
	 */
	private Context context;

	/**
	 * Building the helper does not open the database; the file is created or upgraded on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public Database(Context context) {
		// Passing a DATABASE_VERSION higher than the one stored in the file makes SQLiteOpenHelper
		// call onUpgrade when the database is next opened.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		TAG = this.getClass().getSimpleName();

		this.context = context;
	}

	/**
	 * Lazily creates the shared helper on the first call and returns that same object on every
	 * later call, ignoring the context passed then.
	 */
	public static Database getInstance(Context context) {

		if (db == null)
			db = new Database(context);

		return db;
	}

	/**
	 * Formats a millisecond timestamp as the helper's day name, the day of month, a comma, the
	 * short month name, then the helper's time text; the year is dropped.
	 */
	public static String getDateString(long dateLong) {

		Date date = new Date(dateLong);
		String day = Helper.getDayName(date);

		// SimpleDateFormat uses the default locale, so the month part is the locale's short month
		// name.
		SimpleDateFormat formatterDate = new SimpleDateFormat("dd-MMM-yyyy");
		String datePart = formatterDate.format(date);
		// Splitting "dd-MMM-yyyy" output on '-' puts the day number at index 0 and the month at
		// index 1, which assumes the month text itself holds no hyphen.
		String[] dateFrags = datePart.split("-");

		String dateString = day + " " + dateFrags[0] + ", " + dateFrags[1];
		String timePart = Helper.getTimeFormate(date);

		return dateString + " " + timePart;

	}

	/**
	 * Called by SQLiteOpenHelper only when the database file has no schema yet, and again from
	 * onUpgrade after all tables are dropped; it creates fifteen tables and then seeds the
	 * settings rows.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		// SETTING_NAME is the primary key, so inserting a key that already exists fails; that is
		// why the writers try an update first and insert only when it changed no rows.
		String CREATE_SETTING_TABLE = "create table " + TABLE_SETTINGS + " (" + SETTING_NAME + " text primary key , " + SETTING_VALUE + " text );";

		db.execSQL(CREATE_SETTING_TABLE);

		String CREATE_WALLPAPER_TABLE = "create table " + TABLE_WALLPAPER + " (" + WALLPAPER_ID + " text primary key , " + WALLPAPER_PATH
				+ " text );";

		db.execSQL(CREATE_WALLPAPER_TABLE);

		String CREATE_FOVORITES_TABLE = "create table " + TABLE_FAVORITE_NUMBERS + " (" + FAVORITE_COL_ID + " text primary key , "
				+ FAVORITE_COL_NUMBER + " text );";

		db.execSQL(CREATE_FOVORITES_TABLE);

		String CREATE_SCREEN_NUM_TABLE = "create table " + TABLE_SCREEN_NUMBERS + " (" + SCREEN_NUM + " text primary key , " + SCREEN_NAME
				+ " text );";

		db.execSQL(CREATE_SCREEN_NUM_TABLE);

		String CREATE_MUTE_NUM_TABLE = "create table " + TABLE_MUTE_NUMBERS + " (" + MUTE_NUM + " text primary key , " + MUTE_NAME + " text );";

		db.execSQL(CREATE_MUTE_NUM_TABLE);

		// NOT NULL plus primary key on the trimmed number means addContact can add a number only
		// once; changes to an existing contact go through updateContact.
		String CREATE_CONTACT_TABLE = "create table " + TABLE_CONTACTS + " (" + CONTACT_COL_ID_NUMBER + " text primary key not null , "
				+ CONTACT_COL_NUMBER + " text , " + CONTACT_COL_NAME + " text , " + CONTACT_COL_IMAGE_TYPE + " INTEGER , " + CONTACT_COL_IMAGE_URI
				+ " text );";

		db.execSQL(CREATE_CONTACT_TABLE);

		// Archived messages get their own autoincrement _id; the date is stored as the message's
		// long timestamp and sorts numerically.
		String CREATE_ARCHIVED_TABLE_CONV = "create table " + TABLE_ARCHIVE_CONV + " (" + MSG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT , " + COL_NUM
				+ " TEXT , " + THREAD_ID + " TEXT , " + MSG_READ + " INT , " + MSG_DATE + " LONG , " + MSG_BODY + " TEXT , " + MSG_TYPE + " INT );";

		db.execSQL(CREATE_ARCHIVED_TABLE_CONV);

		// Theme ids come from AUTOINCREMENT, so they only grow and deleted ids are not reused;
		// insertTheme relies on the newest row having the largest id.
		String CREATE_THEMES_TABLE = "create table " + TABLE_THEMES_COLORS + " (" + THEME_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ THEME_COL_NAME + " TEXT , " + THEME_COL_COLOR1 + " INTEGER , " + THEME_COL_COLOR2 + " INTEGER , " + THEME_COL_COLOR3 + " INTEGER , "
				+ THEME_COL_COLOR4 + " INTEGER );";

		db.execSQL(CREATE_THEMES_TABLE);

		// The composite key lets the same sender address appear in several rows if the thread ids
		// differ, and updates that match only on SNIP_SEND_ADD change all of them.
		String CREATE_ARCHIVED_TABLE_SNIP = "create table " + TABLE_ARCHIVE_SNIPPET + " (" + SNIP_THREAD_ID + " TEXT , " + SNIP_BITMAP + " BLOB , "
				+ SNIP_NAME + " TEXT , " + SNIP_DATE + " LONG , " + SNIP_LAST_MSG + " INT , " + SNIP_READ + " INT , " + SNIP_COUNT + " INT , "
				+ SNIP_SEND_ADD + " TEXT , PRIMARY KEY ( " + SNIP_SEND_ADD + " , " + SNIP_THREAD_ID + " ));";

		db.execSQL(CREATE_ARCHIVED_TABLE_SNIP);

		// Same layout as the archived conversation table, used for messages of screened numbers.
		String CREATE_SCREEN_TABLE_CONV = "create table " + TABLE_SCREEN_CONV + " (" + MSG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT , " + COL_NUM
				+ " TEXT , " + THREAD_ID + " TEXT , " + MSG_READ + " INT , " + MSG_DATE + " LONG , " + MSG_BODY + " TEXT , " + MSG_TYPE + " INT );";

		db.execSQL(CREATE_SCREEN_TABLE_CONV);

		String CREATE_SCREEN_TABLE_SNIP = "create table " + TABLE_SCREEN_SNIPPET + " (" + SNIP_THREAD_ID + " TEXT , " + SNIP_BITMAP + " BLOB , "
				+ SNIP_NAME + " TEXT , " + SNIP_DATE + " LONG , " + SNIP_LAST_MSG + " INT , " + SNIP_READ + " INT , " + SNIP_COUNT + " INT , "
				+ SNIP_SEND_ADD + " TEXT , PRIMARY KEY ( " + SNIP_SEND_ADD + " , " + SNIP_THREAD_ID + " ));";

		db.execSQL(CREATE_SCREEN_TABLE_SNIP);

		String CREATE_TABLE_RECENT_CONTACTS = "create table " + TABLE_RECENT_CONTACTS + " (" + RECENT_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ RECENT_COL_NUMBER + " TEXT );";

		db.execSQL(CREATE_TABLE_RECENT_CONTACTS);

		// Thread id and creation date are declared REAL and the member count TEXT, but the code
		// writes and reads them as long and int values.
		String CREATE_TABLE_GROUPS = "create table " + TABLE_GROUPS + " (" + GROUP_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + GROUP_COL_THREAD_ID
				+ " REAL , " + GROUP_COL_NAME + " TEXT , " + GROUP_COL_DATE_CREATED + " REAL ," + GROUP_COL_NUMBER_COUNT + " TEXT );";

		db.execSQL(CREATE_TABLE_GROUPS);

		// The (group id, number) key makes a second insert of the same member fail, which
		// addMemberToGroup uses to avoid counting a member twice.
		String CREATE_TABLE_GROUPS_DETAILS = "create table " + TABLE_GROUPS_DETAILS + " (" + GROUP_COL_ID + " INTEGER , " + GROUP_COL_NUMBER
				+ " TEXT , PRIMARY KEY ( " + GROUP_COL_ID + " , " + GROUP_COL_NUMBER + " ));";

		db.execSQL(CREATE_TABLE_GROUPS_DETAILS);

		String CREATE_TABLE_YELO_USERS = "create table " + TABLE_YELO_USERS + " (" + YELO_CONTACT_NUMBER + " text primary key , " + YELO_NAME
				+ " text , " + YELO_PROFILE_PIC + " BLOB );";

		db.execSQL(CREATE_TABLE_YELO_USERS);

		// Default setting rows; getFontSize, getThemeMode and getKeyboardStrings read their rows
		// without checking that they exist, so every key they read must be seeded here.
		ContentValues values1 = new ContentValues();
		values1.put(SETTING_NAME, SETTINGS_FONT_SIZE);
		// Default font size of 16, returned by getFontSize until changed.
		values1.put(SETTING_VALUE, "16");
		db.insert(TABLE_SETTINGS, null, values1);

		ContentValues values2 = new ContentValues();
		values2.put(SETTING_NAME, SETTINGS_VIBRATION_STATUS);
		values2.put(SETTING_VALUE, "1");
		db.insert(TABLE_SETTINGS, null, values2);

		ContentValues values3 = new ContentValues();
		values3.put(SETTING_NAME, SETTINGS_VIBRATION_ITENSITY);
		values3.put(SETTING_VALUE, "400");
		db.insert(TABLE_SETTINGS, null, values3);

		ContentValues values4 = new ContentValues();
		values4.put(SETTING_NAME, SETTINGS_PAGER_TRANSFER);
		values4.put(SETTING_VALUE, "0");
		db.insert(TABLE_SETTINGS, null, values4);

		ContentValues values5 = new ContentValues();
		values5.put(SETTING_NAME, SETTINGS_MERGE_NOTIFICATION);
		values5.put(SETTING_VALUE, Integer.toString(0));
		db.insert(TABLE_SETTINGS, null, values5);

		ContentValues values6 = new ContentValues();
		values6.put(SETTING_NAME, SETTINGS_FIRST_TIME_USE);
		values6.put(SETTING_VALUE, "0");
		db.insert(TABLE_SETTINGS, null, values6);

		ContentValues values7 = new ContentValues();
		values7.put(SETTING_NAME, SETTINGS_FIRST_ARCHIVE_USE);
		values7.put(SETTING_VALUE, "0");
		db.insert(TABLE_SETTINGS, null, values7);

		ContentValues values8 = new ContentValues();
		values8.put(SETTING_NAME, SETTINGS_KEYBOARD_VIBRATIONS);
		values8.put(SETTING_VALUE, Integer.toString(0));
		db.insert(TABLE_SETTINGS, null, values8);

		ContentValues values9 = new ContentValues();
		values9.put(SETTING_NAME, SETTINGS_QUICK_CHAT);
		values9.put(SETTING_VALUE, Integer.toString(0));
		db.insert(TABLE_SETTINGS, null, values9);

		ContentValues values10 = new ContentValues();
		values10.put(SETTING_NAME, SETTINGS_THEME_MODE);
		values10.put(SETTING_VALUE, Integer.toString(0));
		db.insert(TABLE_SETTINGS, null, values10);

		// The selected theme id starts at 1; while THEMES has no row with that id,
		// initiateSelectedTheme falls back to the built-in first theme.
		ContentValues values15 = new ContentValues();
		values15.put(SETTING_NAME, SETTINGS_THEME_COMBO);
		values15.put(SETTING_VALUE, Integer.toString(1));
		db.insert(TABLE_SETTINGS, null, values15);

		ContentValues values11 = new ContentValues();
		values11.put(SETTING_NAME, SETTINGS_RINGTONE);
		values11.put(SETTING_VALUE, Integer.toString(0));
		db.insert(TABLE_SETTINGS, null, values11);

		ContentValues values12 = new ContentValues();
		// These literal keys must match the strings used in getdefaultapp, getKeyboardStrings,
		// getnotificationsetting and getarchivepass.
		values12.put(SETTING_NAME, "defaultapp");
		values12.put(SETTING_VALUE, Integer.toString(1));
		db.insert(TABLE_SETTINGS, null, values12);

		ContentValues values13 = new ContentValues();
		values13.put(SETTING_NAME, "sensingkeyboard");
		values13.put(SETTING_VALUE, Integer.toString(0));
		db.insert(TABLE_SETTINGS, null, values13);

		ContentValues values14 = new ContentValues();
		values14.put(SETTING_NAME, "textmessagenotification");
		values14.put(SETTING_VALUE, Integer.toString(0));
		db.insert(TABLE_SETTINGS, null, values14);

		ContentValues values17 = new ContentValues();
		// The archive password row starts with the value "0".
		values17.put(SETTING_NAME, "archivepass");
		values17.put(SETTING_VALUE, Integer.toString(0));
		db.insert(TABLE_SETTINGS, null, values17);

		ContentValues values16 = new ContentValues();
		values16.put(SETTING_NAME, SETTINGS_LED_COLOR);
		// 0xFFFFFFFF is the int -1 in Java, so the LED color row is stored as the text "-1".
		values16.put(SETTING_VALUE, Integer.toString(0xFFFFFFFF));
		db.insert(TABLE_SETTINGS, null, values16);

	}

	/**
	 * Runs for any version change: it drops every table, including CHAT, and rebuilds the schema
	 * through onCreate, so all stored settings, groups, archives and contacts are lost and
	 * defaults return.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ARCHIVE_CONV);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ARCHIVE_SNIPPET);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCREEN_CONV);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCREEN_NUMBERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MUTE_NUMBERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCREEN_SNIPPET);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_YELO_USERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS_DETAILS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENT_CONTACTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_WALLPAPER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITE_NUMBERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_THEMES_COLORS);
		onCreate(db);
	}

	private void closeDB(SQLiteDatabase db) {
	}

	/**
	 * Close cursor
	 * */
	private void closeCursor(Cursor c) {
		if (c != null)
			c.close();
	}

	/**
	 * Returns one ContactEntity copy per favorite row, built from the ContactHash entry for the
	 * stored trimmed number; an empty table gives an empty list.
	 */
	public ArrayList<ContactEntity> getAllFavoriteContacts() {

		ArrayList<ContactEntity> contacts = new ArrayList<ContactEntity>();

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_FAVORITE_NUMBERS, null, null, null, null, null, null);

		if (cursor.moveToFirst()) {

			// Reads the ID column, which holds the trimmed number written by addToFavorite, not
			// the raw NUMBER column.
			int numberIndex = cursor.getColumnIndex(FAVORITE_COL_ID);

			do {
				String number = cursor.getString(numberIndex);
				ContactEntity ce = new ContactEntity(ContactHash.getContact(context, number));
				contacts.add(ce);
			}
			while (cursor.moveToNext());
		}

		return contacts;
	}

	/**
	 * Sets the starred flag directly on each object returned by ContactHash.getContact rather than
	 * on a copy, so whatever holds those objects sees the flag.
	 */
	public void markFavoriteContacts() {

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_FAVORITE_NUMBERS, null, null, null, null, null, null);

		if (cursor.moveToFirst()) {

			int numberIndex = cursor.getColumnIndex(FAVORITE_COL_ID);

			do {
				String number = cursor.getString(numberIndex);
				ContactEntity ce = ContactHash.getContact(context, number);
				ce.setStarred(true);
			}
			while (cursor.moveToNext());
		}

	}

	/**
	 * Update-then-insert on the settings table: the KEYBOARD_VIBRATIONS row is set to "1", and
	 * only if no row matched is a new row inserted with the same values.
	 */
	public void activateKeyboardVibration() {

		ContentValues cv = new ContentValues();

		SQLiteDatabase db = this.getWritableDatabase();

		cv.put(SETTING_NAME, SETTINGS_KEYBOARD_VIBRATIONS);
		cv.put(SETTING_VALUE, Integer.toString(1));

		String settingName = SETTINGS_KEYBOARD_VIBRATIONS;
		String selection = SETTING_NAME + "=?";
		String[] selectionArgs = { settingName };

		int result = db.update(TABLE_SETTINGS, cv, selection, selectionArgs);

		if (result == 0) {
			db.insert(TABLE_SETTINGS, null, cv);
		}

	}

	/**
	 * Same upsert as activateKeyboardVibration, writing "0" instead of "1".
	 */
	public void dectivateKeyboardVibration() {

		ContentValues cv = new ContentValues();

		SQLiteDatabase db = this.getWritableDatabase();

		cv.put(SETTING_NAME, SETTINGS_KEYBOARD_VIBRATIONS);
		cv.put(SETTING_VALUE, Integer.toString(0));

		String settingName = SETTINGS_KEYBOARD_VIBRATIONS;
		String selection = SETTING_NAME + "=?";
		String[] selectionArgs = { settingName };

		int result = db.update(TABLE_SETTINGS, cv, selection, selectionArgs);

		if (result == 0) {
			db.insert(TABLE_SETTINGS, null, cv);
		}

	}

	/**
	 * Upserts QUICK_CHAT to "1": the update runs first and the insert only when it changed zero
	 * rows.
	 */
	public void activateQuickChat() {

		ContentValues cv = new ContentValues();

		SQLiteDatabase db = this.getWritableDatabase();

		cv.put(SETTING_NAME, SETTINGS_QUICK_CHAT);
		cv.put(SETTING_VALUE, Integer.toString(1));

		String settingName = SETTINGS_QUICK_CHAT;
		String selection = SETTING_NAME + "=?";
		String[] selectionArgs = { settingName };

		int result = db.update(TABLE_SETTINGS, cv, selection, selectionArgs);

		if (result == 0) {
			db.insert(TABLE_SETTINGS, null, cv);
		}

	}

	/**
	 * Upserts QUICK_CHAT to "0" the same way.
	 */
	public void dectivateQuickChat() {

		ContentValues cv = new ContentValues();

		SQLiteDatabase db = this.getWritableDatabase();

		cv.put(SETTING_NAME, SETTINGS_QUICK_CHAT);
		cv.put(SETTING_VALUE, Integer.toString(0));

		String settingName = SETTINGS_QUICK_CHAT;
		String selection = SETTING_NAME + "=?";
		String[] selectionArgs = { settingName };

		int result = db.update(TABLE_SETTINGS, cv, selection, selectionArgs);

		if (result == 0) {
			db.insert(TABLE_SETTINGS, null, cv);
		}

	}

	/**
	 * Returns 0 when the KEYBOARD_VIBRATIONS row is missing; a stored value that is not an integer
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	public int getKeyboardVibrationSettings() {

		int vibrate = 0;

		SQLiteDatabase db = this.getReadableDatabase();

		String selection = SETTING_NAME + "=?";

		Cursor cursor = db.query(TABLE_SETTINGS, new String[] { SETTING_VALUE }, selection, new String[] { SETTINGS_KEYBOARD_VIBRATIONS }, null, null,
				null);

		if (cursor.moveToFirst()) {

			int valueIndex = cursor.getColumnIndex(SETTING_VALUE);

			String value = cursor.getString(valueIndex);

			vibrate = Integer.parseInt(value);

		}

		return vibrate;

	}

	/**
	 * Reads QUICK_CHAT the same way, returning 0 when the row is missing.
	 */
	public int getQuichChatSettings() {

		int quickChatSettings = 0;

		SQLiteDatabase db = this.getReadableDatabase();

		String selection = SETTING_NAME + "=?";

		Cursor cursor = db.query(TABLE_SETTINGS, new String[] { SETTING_VALUE }, selection, new String[] { SETTINGS_QUICK_CHAT }, null, null, null);

		if (cursor.moveToFirst()) {

			int valueIndex = cursor.getColumnIndex(SETTING_VALUE);

			String value = cursor.getString(valueIndex);

			quickChatSettings = Integer.parseInt(value);

		}

		return quickChatSettings;

	}

	/**
	 * Upserts MERGE_NOTIFICTAION to "1", inserting the row only when the update matched nothing.
	 */
	public void activateMergeNotification() {

		ContentValues cv = new ContentValues();

		SQLiteDatabase db = this.getWritableDatabase();

		cv.put(SETTING_NAME, SETTINGS_MERGE_NOTIFICATION);
		cv.put(SETTING_VALUE, Integer.toString(1));

		String settingName = SETTINGS_MERGE_NOTIFICATION;

		String selection = SETTING_NAME + "=?";

		String[] selectionArgs = { settingName };

		int result = db.update(TABLE_SETTINGS, cv, selection, selectionArgs);

		if (result == 0) {
			db.insert(TABLE_SETTINGS, null, cv);
		}

	}

	/**
	 * Upserts MERGE_NOTIFICTAION to "0" the same way.
	 */
	public void dectivateMergeNotification() {

		ContentValues cv = new ContentValues();

		SQLiteDatabase db = this.getWritableDatabase();

		cv.put(SETTING_NAME, SETTINGS_MERGE_NOTIFICATION);
		cv.put(SETTING_VALUE, Integer.toString(0));

		String settingName = SETTINGS_MERGE_NOTIFICATION;

		String selection = SETTING_NAME + "=?";

		String[] selectionArgs = { settingName };

		int result = db.update(TABLE_SETTINGS, cv, selection, selectionArgs);

		if (result == 0) {
			db.insert(TABLE_SETTINGS, null, cv);
		}

	}

	/**
	 * Returns the stored merge flag as an int, or 0 when the row is missing.
	 */
	public int getMergeNotification() {

		int merge = 0;

		SQLiteDatabase db = this.getReadableDatabase();

		String selection = SETTING_NAME + "=?";

		Cursor cursor = db.query(TABLE_SETTINGS, new String[] { SETTING_VALUE }, selection, new String[] { SETTINGS_MERGE_NOTIFICATION }, null, null,
				null);

		if (cursor.moveToFirst()) {

			int valueIndex = cursor.getColumnIndex(SETTING_VALUE);

			String value = cursor.getString(valueIndex);

			merge = Integer.parseInt(value);

		}

		return merge;

	}

	/**
	 * Stores the transformer index as text, for example 7 becomes "7"; values outside 0 to 16 are
	 * stored as given and map to the default transformer on read.
	 */
	public void setPagerTransfer(int transferSelection) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put(SETTING_NAME, SETTINGS_PAGER_TRANSFER);
		cv.put(SETTING_VALUE, "" + transferSelection);

		String selection = SETTING_NAME + "=?";

		String[] selectionArgs = { SETTINGS_PAGER_TRANSFER };

		int result = db.update(TABLE_SETTINGS, cv, selection, selectionArgs);

		if (result == 0) {
			db.insert(TABLE_SETTINGS, null, cv);
		}

		return;

	}

	/**
	 * Returns the stored PAGER_TRANSFER index, 0 when the row is missing.
	 */
	public int getPagerTransferIndex() {

		int transIndex = 0;

		SQLiteDatabase db = this.getReadableDatabase();

		String selection = SETTING_NAME + "=?";

		Cursor cursor = db.query(TABLE_SETTINGS, new String[] { SETTING_VALUE }, selection, new String[] { SETTINGS_PAGER_TRANSFER }, null, null, null);

		if (cursor.moveToFirst()) {

			int valueIndex = cursor.getColumnIndex(SETTING_VALUE);

			String value = cursor.getString(valueIndex);

			transIndex = Integer.parseInt(value);

		}

		return transIndex;

	}

	/**
	 * Builds a fresh transformer object on each call from the stored index; for example a stored
	 * "7" gives FlipHorizontalTransformer, and any index outside 0 to 16 gives DefaultTransformer.
	 */
	public ABaseTransformer getPagerTransfer() {

		int trans = getPagerTransferIndex();

		ABaseTransformer transformer;

		switch (trans) {

			case 0:

				transformer = new DefaultTransformer();

				break;

			case 1:

				transformer = new AccordionTransformer();

				break;
			case 2:

				transformer = new BackgroundToForegroundTransformer();

				break;
			case 3:

				transformer = new ForegroundToBackgroundTransformer();

				break;
			case 4:

				transformer = new CubeInTransformer();

				break;
			case 5:

				transformer = new CubeOutTransformer();

				break;
			case 6:

				transformer = new DepthPageTransformer();

				break;
			case 7:

				transformer = new FlipHorizontalTransformer();

				break;
			case 8:

				transformer = new FlipVerticalTransformer();

				break;
			case 9:

				transformer = new RotateDownTransformer();

				break;
			case 10:

				transformer = new RotateUpTransformer();

				break;
			case 11:

				transformer = new ScaleInOutTransformer();

				break;
			case 12:

				transformer = new StackTransformer();

				break;
			case 13:

				transformer = new TabletTransformer();

				break;
			case 14:

				transformer = new ZoomInTransformer();

				break;
			case 15:

				transformer = new ZoomOutTranformer();

				break;
			case 16:

				transformer = new ZoomOutSlideTransformer();

				break;

			// Covers out-of-range indexes, so the method never returns null.
			default:

				transformer = new DefaultTransformer();

				break;

		}

		return transformer;

	}

	/**
	 * The trimmed number is the primary key, so adding the same contact twice keeps one row; the
	 * second insert fails without an error reaching the caller.
	 */
	public void addToFavorite(String phone) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put(FAVORITE_COL_NUMBER, phone);
		cv.put(FAVORITE_COL_ID, Helper.getTrimmedNumber(phone));

		db.insert(TABLE_FAVORITE_NUMBERS, null, cv);

		return;
	}

	/**
	 * Inserts the four colors and the name, then returns the largest THEME_ID, which with
	 * AUTOINCREMENT is the new row's id; 0 comes back only when the table has no rows at all.
	 */
	public int insertTheme(int color1, int color2, int color3, int color4, String name) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put(THEME_COL_COLOR1, color1);
		cv.put(THEME_COL_COLOR2, color2);
		cv.put(THEME_COL_COLOR3, color3);
		cv.put(THEME_COL_COLOR4, color4);
		cv.put(THEME_COL_NAME, name);

		db.insert(TABLE_THEMES_COLORS, null, cv);

		// Sorting by id descending puts the newest theme first, so the first row's id is the one
		// just inserted.
		Cursor c = db.query(TABLE_THEMES_COLORS, null, null, null, null, null, THEME_COL_ID + " DESC");

		if (c.moveToFirst()) {
			int theme = c.getInt(c.getColumnIndex(THEME_COL_ID));
			return theme;
		}

		return 0;

	}

	/**
	 * Deletes the theme with this id and logs how many rows were removed; the theme_color setting
	 * is left as it is.
	 */
	public void deleteTheme(int id) {

		SQLiteDatabase db = this.getWritableDatabase();
		int rowdel = db.delete(TABLE_THEMES_COLORS, THEME_COL_ID + "=?", new String[] { id + "" });
		Log.v("itmapdeleterowsnip", "" + rowdel);

	}

	/**
	 * Looks up the theme whose id equals the theme_color setting; if no row has that id, it fills
	 * in the first entry of Yelo.Themes.themeColors and the name "Theme 1", and in both cases adds
	 * the current theme mode.
	 */
	public Helper.YeloTheme initiateSelectedTheme() {

		Log.v(TAG, "initiate Theme");

		int position = getSelectedThemeCombinition();

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.query(TABLE_THEMES_COLORS, null, THEME_COL_ID + "=?", new String[] { position + "" }, null, null, null);

		Helper.YeloTheme theme = new Helper.YeloTheme();

		if (c.moveToFirst()) {

			theme.setColor1(c.getInt(c.getColumnIndex(THEME_COL_COLOR1)));
			theme.setColor2(c.getInt(c.getColumnIndex(THEME_COL_COLOR2)));
			theme.setColor3(c.getInt(c.getColumnIndex(THEME_COL_COLOR3)));
			theme.setColor4(c.getInt(c.getColumnIndex(THEME_COL_COLOR4)));
			theme.setThemeName(c.getString(c.getColumnIndex(THEME_COL_NAME)));

		}
		else {

			// Fallback colors are resource ids turned into color ints through the context, so this
			// path needs a context whose resources hold them.
			theme.setColor1(context.getResources().getColor(Yelo.Themes.themeColors[0][0]));
			theme.setColor2(context.getResources().getColor(Yelo.Themes.themeColors[0][1]));
			theme.setColor3(context.getResources().getColor(Yelo.Themes.themeColors[0][2]));
			theme.setColor4(context.getResources().getColor(Yelo.Themes.themeColors[0][3]));
			theme.setThemeName("Theme 1");

		}

		// getThemeMode parses the "thememode" row and assumes it exists.
		theme.setThemeMode(getThemeMode());

		return theme;

	}

	/**
	 * Lists every stored theme in table order with three of its colors and its id, marking as
	 * selected the one whose id equals the theme_color setting and clearing the delete mark on
	 * each.
	 */
	public ArrayList<ThemesModel> getAllThemes() {

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.query(TABLE_THEMES_COLORS, null, null, null, null, null, null);

		ArrayList<ThemesModel> themes = new ArrayList<ThemesModel>();

		// Read once before the loop, so every model is compared with the same selected id.
		int index = getSelectedThemeCombinition();

		if (c.moveToFirst()) {

			int color1 = c.getColumnIndex(THEME_COL_COLOR1);
			int color2 = c.getColumnIndex(THEME_COL_COLOR2);
			int color3 = c.getColumnIndex(THEME_COL_COLOR3);
			int id = c.getColumnIndex(THEME_COL_ID);

			do {

				ThemesModel model = new ThemesModel();

				model.color1 = c.getInt(color1);
				model.color2 = c.getInt(color2);
				model.color3 = c.getInt(color3);
				model.id = c.getInt(id);

				if (index == model.id)
					model.isSelected = true;
				else
					model.isSelected = false;

				model.isSelectedForDelete = false;

				themes.add(model);
			}
			while (c.moveToNext());

		}

		return themes;

	}

	/**
	 * Normalizes the number by replacing "+" plus the country code with "0" (with code "33",
	 * "+33612" becomes "0612"), then upserts the path under that key.
	 */
	public void saveWallpaper(String num, String path) {

		// getWallpaper and clearWallpaper apply the same replacement, so all three methods agree
		// on the stored key.
		String number = num.replace("+" + Helper.getCountryZipCode(context), "0");

		Log.v(TAG, "savePath: " + path);

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put(WALLPAPER_ID, number);
		cv.put(WALLPAPER_PATH, path);

		String selection = WALLPAPER_ID + "=?";
		String[] selectionArgs = { number };

		// Update first, insert when nothing matched, so each normalized number keeps a single
		// wallpaper row.
		int result = db.update(TABLE_WALLPAPER, cv, selection, selectionArgs);

		if (result == 0) {
			db.insert(TABLE_WALLPAPER, null, cv);
		}
		return;
	}

	/**
	 * Loads the stored image URI through MediaStore and returns a copy halved on each side, for
	 * example 1080 by 1920 becomes 540 by 960; returns null when no row exists or loading fails.
	 */
	public Bitmap getWallpaper(String num) {

		String number = num.replace("+" + Helper.getCountryZipCode(context), "0");

		SQLiteDatabase db = this.getReadableDatabase();

		String selection = WALLPAPER_ID + "=?";
		String[] selectionArgs = { number };

		Cursor cursor = db.query(TABLE_WALLPAPER, null, selection, selectionArgs, null, null, null);

		Log.v(TAG, "wallpaper Number: " + number);

		if (cursor.moveToFirst()) {

			int pathIndex = cursor.getColumnIndex(WALLPAPER_PATH);

			String path = cursor.getString(pathIndex);

			try {

				Uri selectedImageUri = Uri.parse(path);

				Bitmap image = MediaStore.Images.Media.getBitmap(context.getContentResolver(), selectedImageUri);

				// Integer division halves each side; an image with a side of 1 pixel gives 0,
				// which createScaledBitmap rejects, and the generic catch below then leads to
				// null.
				Bitmap bimap = Bitmap.createScaledBitmap(image, image.getWidth() / 2, image.getHeight() / 2, false);

				// The full-size bitmap is released once the smaller copy exists, since only the
				// copy is returned.
				image.recycle();

				Log.v(TAG, "wallpaper Path: " + path);

				return bimap;

			}
			catch (FileNotFoundException e) {

				e.printStackTrace();

			}
			catch (IOException e) {

				e.printStackTrace();

			}
			catch (Exception e) {

				e.printStackTrace();

			}
			catch (OutOfMemoryError e) {

			}

		}

		return null;

	}

	/**
	 * Removes the wallpaper row for the normalized number; a missing row is not an error.
	 */
	public void clearWallpaper(String num) {

		String number = num.replace("+" + Helper.getCountryZipCode(context), "0");

		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_WALLPAPER, WALLPAPER_ID + "=?", new String[] { number });

		return;

	}

	/**
	 * Deletes by the trimmed number, the same key that addToFavorite writes.
	 */
	public void removeFromFavorite(String phone) {
		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_FAVORITE_NUMBERS, FAVORITE_COL_ID + "=?", new String[] { Helper.getTrimmedNumber(phone) });

		return;
	}

	/**
	 * Empties the favorites table.
	 */
	public void removeAllFavorites() {

		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_FAVORITE_NUMBERS, null, null);

		return;
	}

	/**
	 * Creates a group with a member count of 0 and no thread id, then returns the largest
	 * GROUP_ID, which with AUTOINCREMENT is the new group; -1 only if the table is empty.
	 */
	public int createGroup(String name, long created) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put(GROUP_COL_NAME, name);
		// The count goes into a TEXT column as an int; getGroups reads it back with getInt.
		cv.put(GROUP_COL_NUMBER_COUNT, 0);
		cv.put(GROUP_COL_DATE_CREATED, created);

		db.insert(TABLE_GROUPS, null, cv);

		Cursor cursor = db.query(TABLE_GROUPS, new String[] { GROUP_COL_ID }, null, null, null, null, GROUP_COL_ID + " DESC");

		if (cursor.moveToFirst()) {

			int indexId = cursor.getColumnIndex(GROUP_COL_ID);

			int id = cursor.getInt(indexId);

			return id;
		}

		return -1;

	}

	/**
	 * Rewrites name, creation date and thread id and also resets the stored member count to 0;
	 * member rows in GROUPS_DETAILS stay, and only addMemberToGroup raises the count again.
	 */
	public void updateGroup(int id, String name, long date, long threadId) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put(GROUP_COL_NAME, name);
		cv.put(GROUP_COL_NUMBER_COUNT, 0);
		cv.put(GROUP_COL_DATE_CREATED, date);
		cv.put(GROUP_COL_THREAD_ID, threadId);

		db.update(TABLE_GROUPS, cv, GROUP_COL_ID + "=?", new String[] { id + "" });

		return;

	}

	/**
	 * Renames the group and resets its count to 0, leaving the date, thread id and member rows
	 * unchanged.
	 */
	public void updateGroup(int id, String name) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put(GROUP_COL_NAME, name);
		cv.put(GROUP_COL_NUMBER_COUNT, 0);

		db.update(TABLE_GROUPS, cv, GROUP_COL_ID + "=?", new String[] { id + "" });

		return;

	}

	/**
	 * Links a group to a message thread; getSingleGroupWithThreadId and getGroupIdWithThread
	 * search by this value.
	 */
	public void updateGroupThreadId(int groupId, long threadId) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put(GROUP_COL_THREAD_ID, threadId);

		db.update(TABLE_GROUPS, cv, GROUP_COL_ID + "=?", new String[] { groupId + "" });

		return;
	}

	/**
	 * Returns all groups with the newest id first; each one gets its stored image, if any, and its
	 * members from a separate getGroupMembers query.
	 */
	public ArrayList<GroupEntity> getGroups() {

		ArrayList<GroupEntity> groups = new ArrayList<GroupEntity>();

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_GROUPS, null, null, null, null, null, GROUP_COL_ID + " DESC");

		if (cursor.moveToFirst()) {

			int nameIndex = cursor.getColumnIndex(GROUP_COL_NAME);
			int countIndex = cursor.getColumnIndex(GROUP_COL_NUMBER_COUNT);
			int idIndex = cursor.getColumnIndex(GROUP_COL_ID);
			int dateCreatedIndex = cursor.getColumnIndex(GROUP_COL_DATE_CREATED);
			int threadIdIndex = cursor.getColumnIndex(GROUP_COL_THREAD_ID);

			do {

				String name = cursor.getString(nameIndex);
				int count = cursor.getInt(countIndex);
				int id = cursor.getInt(idIndex);
				Long date = cursor.getLong(dateCreatedIndex);
				Long thread_id = cursor.getLong(threadIdIndex);

				// The image file name is "grp_" plus the creation date plus the name with spaces
				// turned into underscores, for example date 1000 and name "My Team" give
				// "grp_1000My_Team", so renaming a group changes which file is found.
				String fileName = "grp_" + date + name.replace(" ", "_");

				Bitmap bitmap = FileIO.getImageFromStorage(context, fileName);

				if (bitmap != null) {
					int res = Helper.dpToPix(context, 200);
					// Forced to a square of dpToPix(200) on both sides, so the aspect ratio is not
					// kept.
					bitmap = Bitmap.createScaledBitmap(bitmap, res, res, true);
				}

				// Each group's members are loaded with one extra query per group.
				GroupEntity group = new GroupEntity(id, date, thread_id, name, count, bitmap, getGroupMembers(id));
				groups.add(group);
			}
			while (cursor.moveToNext());
		}

		return groups;
	}

	/**
	 * Same row-to-entity mapping as getGroups for one id; returns null when no group has that id.
	 */
	public GroupEntity getSingleGroup(int groupId) {

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_GROUPS, null, GROUP_COL_ID + "=?", new String[] { groupId + "" }, null, null, GROUP_COL_ID + " DESC");

		GroupEntity group = null;

		if (cursor.moveToFirst()) {

			int nameIndex = cursor.getColumnIndex(GROUP_COL_NAME);
			int countIndex = cursor.getColumnIndex(GROUP_COL_NUMBER_COUNT);
			int idIndex = cursor.getColumnIndex(GROUP_COL_ID);
			int dateCreatedIndex = cursor.getColumnIndex(GROUP_COL_DATE_CREATED);
			int threadIdIndex = cursor.getColumnIndex(GROUP_COL_THREAD_ID);

			String name = cursor.getString(nameIndex);
			int count = cursor.getInt(countIndex);
			int id = cursor.getInt(idIndex);
			Long date = cursor.getLong(dateCreatedIndex);

			String fileName = "grp_" + date + name.replace(" ", "_");

			Long thread_id = cursor.getLong(threadIdIndex);

			Bitmap bitmap = FileIO.getImageFromStorage(context, fileName);

			if (bitmap != null) {
				int res = Helper.dpToPix(context, 200);
				bitmap = Bitmap.createScaledBitmap(bitmap, res, res, true);
			}

			group = new GroupEntity(id, date, thread_id, name, count, bitmap, getGroupMembers(groupId));

		}

		return group;

	}

	/**
	 * Finds the group linked to a thread id; if several groups share it, the highest group id wins
	 * because of the descending sort, and null is returned when none match.
	 */
	public GroupEntity getSingleGroupWithThreadId(Long groupThreadId) {

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_GROUPS, null, GROUP_COL_THREAD_ID + "=?", new String[] { groupThreadId + "" }, null, null, GROUP_COL_ID + " DESC");

		GroupEntity group = null;

		if (cursor.moveToFirst()) {

			int nameIndex = cursor.getColumnIndex(GROUP_COL_NAME);
			int countIndex = cursor.getColumnIndex(GROUP_COL_NUMBER_COUNT);
			int idIndex = cursor.getColumnIndex(GROUP_COL_ID);
			int dateCreatedIndex = cursor.getColumnIndex(GROUP_COL_DATE_CREATED);
			int threadIdIndex = cursor.getColumnIndex(GROUP_COL_THREAD_ID);

			String name = cursor.getString(nameIndex);
			int count = cursor.getInt(countIndex);
			int id = cursor.getInt(idIndex);
			Long date = cursor.getLong(dateCreatedIndex);

			String fileName = "grp_" + date + name.replace(" ", "_");

			Long thread_id = cursor.getLong(threadIdIndex);

			Bitmap bitmap = FileIO.getImageFromStorage(context, fileName);

			if (bitmap != null) {

				// Only images narrower than 300 px are rescaled, to a square of dpToPix(250).
				// Wider images are kept as loaded.
				if (bitmap.getWidth() < 300) {
					int res = Helper.dpToPix(context, 250);
					bitmap = Bitmap.createScaledBitmap(bitmap, res, res, true);
				}

			}

			// Members are loaded by the id read from the row, which equals the group found for
			// this thread.
			group = new GroupEntity(id, date, thread_id, name, count, bitmap, getGroupMembers(id));

		}

		return group;

	}

	/**
	 * Returns the id of the newest group linked to the thread, or -1 when no group has that thread
	 * id.
	 */
	public int getGroupIdWithThread(Long groupThreadId) {

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_GROUPS, null, GROUP_COL_THREAD_ID + "=?", new String[] { groupThreadId + "" }, null, null, GROUP_COL_ID + " DESC");

		if (cursor.moveToFirst() && cursor.getCount() > 0) {

			int idIndex = cursor.getColumnIndex(GROUP_COL_ID);
			int id = cursor.getInt(idIndex);

			return id;

		}

		return -1;

	}

	/**
	 * Resolves each member number, trimmed first, through ContactHash and returns copies; numbers
	 * with no ContactHash entry are left out, so the list can be shorter than the stored member
	 * rows.
	 */
	public ArrayList<ContactEntity> getGroupMembers(int groupId) {
		ArrayList<ContactEntity> groupMembers = new ArrayList<ContactEntity>();

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_GROUPS_DETAILS, null, GROUP_COL_ID + "=?", new String[] { groupId + "" }, null, null, null);

		if (cursor.moveToFirst()) {

			int numberIndex = cursor.getColumnIndex(GROUP_COL_NUMBER);

			do {
				String number = cursor.getString(numberIndex);
				ContactEntity contact = ContactHash.getContact(context, Helper.getTrimmedNumber(number));

				if (contact != null) {
					groupMembers.add(new ContactEntity(contact));
				}

			}
			while (cursor.moveToNext());
		}

		return groupMembers;
	}

	/**
	 * The count is kept by a read-then-write on GROUPS and is raised only when the insert added
	 * the number.
	 */
	public void addMemberToGroup(int groupId, String number) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put(GROUP_COL_NUMBER, number);
		cv.put(GROUP_COL_ID, groupId);

		// insert returns -1 when the (group id, number) pair already exists, so a repeated member
		// neither adds a row nor raises the count.
		if (db.insert(TABLE_GROUPS_DETAILS, null, cv) == -1)
			return;

		Cursor cursor = db.query(TABLE_GROUPS, new String[] { GROUP_COL_NUMBER_COUNT }, GROUP_COL_ID + "=?", new String[] { groupId + "" }, null, null,
				null);
		if (cursor.moveToFirst()) {

			int indexNumberCount = cursor.getColumnIndex(GROUP_COL_NUMBER_COUNT);

			int count = cursor.getInt(indexNumberCount);

			ContentValues cvForGroup = new ContentValues();

			// The stored count plus one is written back, for example 3 becomes 4.
			cvForGroup.put(GROUP_COL_NUMBER_COUNT, count + 1);

			db.update(TABLE_GROUPS, cvForGroup, GROUP_COL_ID + "=?", new String[] { groupId + "" });

		}
	}

	/**
	 * Deletes all member rows of the group; the count kept in GROUPS is not changed.
	 */
	public void clearGroupMembers(int groupId) {

		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_GROUPS_DETAILS, GROUP_COL_ID + "=?", new String[] { groupId + "" });

		return;
	}

	/**
	 * Deletes only the GROUPS row; member rows in GROUPS_DETAILS with this id remain.
	 */
	public void deleteGroup(int groupId) {

		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_GROUPS, GROUP_COL_ID + "=?", new String[] { groupId + "" });

		return;
	}

	/**
	 * Moves a number to the front of the recent list by deleting any earlier row for it and
	 * inserting a new one, which gets a higher id, and then caps the list.
	 */
	public void addToRecentContacts(String trimmedNumber) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put(RECENT_COL_NUMBER, trimmedNumber);

		db.delete(TABLE_RECENT_CONTACTS, RECENT_COL_NUMBER + "=?", new String[] { trimmedNumber });

		db.insert(TABLE_RECENT_CONTACTS, null, cv);

		// Ascending id order makes the first row the oldest entry, which is the one dropped when
		// the cap is passed.
		Cursor cursor = db.query(TABLE_RECENT_CONTACTS, new String[] { RECENT_COL_ID }, null, null, null, null, RECENT_COL_ID + " ASC");

		if (cursor.moveToFirst()) {

			int count = cursor.getCount();

			// keep at most 20 recent entries, dropping the oldest one
			if (count > 20) {
				// For example, with 21 rows after the insert, the row with the lowest id is
				// deleted and 20 remain; a single call removes at most one row.
				int indexId = cursor.getColumnIndex(RECENT_COL_ID);
				int id = cursor.getInt(indexId);
				db.delete(TABLE_RECENT_CONTACTS, RECENT_COL_ID + "=?", new String[] { id + "" });
				cursor.close();
			}

		}

	}

	/**
	 * Returns recent contacts with the newest first; unknown numbers become entities whose name
	 * and number are both the stored number, and entries whose trimmed number is in
	 * selectedContacts are marked selected.
	 */
	public ArrayList<ContactEntity> getRecentContacts(ArrayList<String> selectedContacts) {

		ArrayList<ContactEntity> contacts = new ArrayList<ContactEntity>();

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_RECENT_CONTACTS, null, null, null, null, null, RECENT_COL_ID + " DESC");

		if (cursor.moveToFirst()) {

			int numberIndex = cursor.getColumnIndex(RECENT_COL_NUMBER);

			do {
				String number = cursor.getString(numberIndex);
				ContactEntity contact = ContactHash.getContact(context, Helper.getTrimmedNumber(number));
				ContactEntity ce = null;

				if (contact != null)
					ce = new ContactEntity(contact);
				else
					ce = new ContactEntity(number, number, null);

				// A linear scan over the selected numbers for each row; selectedContacts must hold
				// trimmed numbers to match.
				for (int i = 0; i < selectedContacts.size(); i++) {
					if (selectedContacts.get(i).equals(Helper.getTrimmedNumber(number))) {
						ce.setSelected(true);
						break;
					}
				}

				contacts.add(ce);
			}
			while (cursor.moveToNext());
		}

		return contacts;
	}

	/**
	 * Adds a screened number; the number is the primary key, so a repeated insert fails and the
	 * first name stays.
	 */
	public void insertScreenNum(String scNum, String scName) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put(SCREEN_NUM, scNum);
		cv.put(SCREEN_NAME, scName);

		db.insert(TABLE_SCREEN_NUMBERS, null, cv);

		return;
	}

	/**
	 * Adds a muted number; as with screening, a repeated number is rejected by the primary key.
	 */
	public void muteNumber(String muteNum, String muteName) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put(MUTE_NUM, muteNum);
		cv.put(MUTE_NAME, muteName);

		db.insert(TABLE_MUTE_NUMBERS, null, cv);

		return;
	}

	/**
	 * Returns null, not an empty list, when no number is muted, so callers must check for null.
	 */
	public ArrayList<String> getAllMuteNumbers() {

		ArrayList<String> numbers = null;

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_MUTE_NUMBERS, new String[] { MUTE_NUM }, null, null, null, null, null);

		if (cursor.moveToFirst()) {

			numbers = new ArrayList<String>();

			int numberIndex = cursor.getColumnIndex(MUTE_NUM);

			do {
				numbers.add(cursor.getString(numberIndex));
			}

			while (cursor.moveToNext());

			cursor.close();

			return numbers;
		}

		return null;

	}

	/**
	 * Returns the screened numbers, or null when the table is empty.
	 */
	public ArrayList<String> getAllScreenedNumbers() {

		ArrayList<String> numbers = null;

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_SCREEN_NUMBERS, new String[] { SCREEN_NUM }, null, null, null, null, null);

		if (cursor.moveToFirst()) {

			numbers = new ArrayList<String>();

			int numberIndex = cursor.getColumnIndex(SCREEN_NUM);

			do {
				numbers.add(cursor.getString(numberIndex));
			}

			while (cursor.moveToNext());

			cursor.close();

			return numbers;
		}

		return null;

	}

	/**
	 * Deletes by exact match, so the number must be in the same form as the one passed to
	 * muteNumber.
	 */
	public void unMuteNumber(String trimmedNumber) {

		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_MUTE_NUMBERS, MUTE_NUM + "=?", new String[] { trimmedNumber });

		return;

	}

	/**
	 * Commas are removed and the number trimmed before deleting, matching the form the screen
	 * tables expect.
	 */
	public void deleteRowFromScreenNum(String phoneNumber) {
		SQLiteDatabase db = this.getWritableDatabase();

		String number = phoneNumber.replace(",", "");
		String trimmed_contact_number = Helper.getTrimmedNumber(number);

		int rowdel = db.delete(TABLE_SCREEN_NUMBERS, SCREEN_NUM + "=?", new String[] { trimmed_contact_number });
		Log.v("itmapdeleterowsnip", "" + rowdel);

	}

	/**
	 * Unlike the screen variant, the archive snippet is deleted by the address exactly as passed,
	 * without stripping commas or trimming.
	 */
	public void deleteRowFromSnippet(String phone) {

		SQLiteDatabase db = this.getWritableDatabase();

		int rowdel = db.delete(TABLE_ARCHIVE_SNIPPET, SNIP_SEND_ADD + "=?", new String[] { phone });
		Log.v("itmapdeleterowsnip", "" + rowdel);

	}

	/**
	 * Strips commas and trims, the same steps insertintoScreenSnippet applies before storing the
	 * address.
	 */
	public void deleteRowFromSnippetInScreen(String phone) {
		SQLiteDatabase db = this.getWritableDatabase();

		String number = phone.replace(",", "");
		String trimmed_contact_number = Helper.getTrimmedNumber(number);

		int rowdel = db.delete(TABLE_SCREEN_SNIPPET, SNIP_SEND_ADD + "=?", new String[] { trimmed_contact_number });
		Log.v("itmapdeleterowsnip", "" + rowdel);

	}

	/**
	 * Deletes every archived message stored under this number.
	 */
	public void deleteCompleteArchieveConversation(String phone) {

		SQLiteDatabase db = this.getWritableDatabase();

		int rowdel = db.delete(TABLE_ARCHIVE_CONV, COL_NUM + "=?", new String[] { phone });
		Log.v("itmapdeleterowconv", "" + rowdel);

	}

	/**
	 * Both the number and the message _id must match, so a valid id under a different number
	 * deletes nothing.
	 */
	public void deleteSingleArchieveConvEntity(String phone, int id) {

		SQLiteDatabase db = this.getWritableDatabase();

		int rowdel = db.delete(TABLE_ARCHIVE_CONV, COL_NUM + "=? AND " + MSG_ID + "=?", new String[] { phone, id + "" });
		Log.v("deleteSingleArchieveConv", "" + rowdel);

	}

	/**
	 * Deletes all screened messages for the trimmed number.
	 */
	public void deleteFromConvInScreen(String phoneNumber) {
		SQLiteDatabase db = this.getWritableDatabase();

		String number = phoneNumber.replace(",", "");
		String trimmed_contact_number = Helper.getTrimmedNumber(number);

		int rowdel = db.delete(TABLE_SCREEN_CONV, COL_NUM + "=?", new String[] { trimmed_contact_number });
		Log.v("itmapdeleterowconvscreen", "" + rowdel);

	}

	/**
	 * Deletes one screened message, matching the trimmed number and the _id together.
	 */
	public void deleteSingleScreenedConveEntity(String phone, int id) {

		SQLiteDatabase db = this.getWritableDatabase();

		String number = phone.replace(",", "");

		String trimmed_contact_number = Helper.getTrimmedNumber(number);

		int rowdel = db.delete(TABLE_SCREEN_CONV, COL_NUM + "=? AND " + MSG_ID + "=?", new String[] { trimmed_contact_number, id + "" });

		Log.v("deleteSingleScreenedConv", "" + rowdel);

	}

	/**
	 * Stores a message under the number as given; the row gets a new autoincrement _id instead of
	 * any id held by the entity.
	 */
	public void insertintoArchivedConv(String thread_id, String phone, ConversationEntity ce) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put(THREAD_ID, thread_id);
		cv.put(MSG_BODY, ce.getBody());
		cv.put(MSG_DATE, ce.getDate());
		cv.put(MSG_TYPE, ce.getType());
		cv.put(MSG_READ, ce.getRead());
		cv.put(COL_NUM, phone);

		db.insert(TABLE_ARCHIVE_CONV, null, cv);
	}

	/**
	 * Stores a screened message under the comma-free trimmed number so that the screen read and
	 * delete methods can find it.
	 */
	public void insertintoScreenConv(String thread_id, String phone, ConversationEntity ce) {

		SQLiteDatabase db = this.getWritableDatabase();

		String number = phone.replace(",", "");
		String trimmed_contact_number = Helper.getTrimmedNumber(number);

		ContentValues cv = new ContentValues();

		cv.put(THREAD_ID, thread_id);
		cv.put(MSG_BODY, ce.getBody());
		cv.put(MSG_DATE, ce.getDate());
		cv.put(MSG_TYPE, ce.getType());
		cv.put(MSG_READ, ce.getRead());
		cv.put(COL_NUM, trimmed_contact_number);

		db.insert(TABLE_SCREEN_CONV, null, cv);
	}

	/**
	 * Rewrites the summary fields of every archive snippet row for this sender; a null icon writes
	 * a null blob and clears the stored image, and nothing is inserted when no row matches.
	 */
	public void updateSnippetRowInArchive(String senderNumber, ThreadEntity me) {

		Log.v("itmapsendernum", senderNumber + "-asd");

		SQLiteDatabase db = this.getWritableDatabase();

		Bitmap bitmap = me.getIconBitmap();

		byte[] img = null;
		if (bitmap != null)
			img = bitmapToByteArray(bitmap);

		ContentValues cv = new ContentValues();

		cv.put(SNIP_THREAD_ID, me.getThread_id());
		cv.put(SNIP_BITMAP, img);
		cv.put(SNIP_COUNT, me.getMessageCount());
		cv.put(SNIP_DATE, me.getDate());
		cv.put(SNIP_LAST_MSG, me.getSnippet());
		cv.put(SNIP_NAME, me.getUserFullName());
		cv.put(SNIP_READ, me.getIsRead());
		cv.put(SNIP_READ, me.getIsRead());

		// The sender address is only matched, never changed, and the logged value is the number of
		// rows updated.
		int rowup = db.update(TABLE_ARCHIVE_SNIPPET, cv, SNIP_SEND_ADD + " =? ", new String[] { senderNumber });

		Log.v("itmapupdatesnippet", rowup + "");
	}

	/**
	 * Same as the archive variant but matches on, and rewrites the address to, the trimmed number;
	 * nothing is inserted when no screen snippet matches.
	 */
	public void updateSnippetRowInScreen(String senderNumber, ThreadEntity me) {

		Log.v("itmapsendernum", senderNumber + "-asd");

		String trimmed_contact_number = Helper.getTrimmedNumber(senderNumber);

		SQLiteDatabase db = this.getWritableDatabase();

		Bitmap bitmap = me.getIconBitmap();

		byte[] img = null;
		if (bitmap != null)
			img = bitmapToByteArray(bitmap);

		ContentValues cv = new ContentValues();

		cv.put(SNIP_THREAD_ID, me.getThread_id());
		cv.put(SNIP_BITMAP, img);
		cv.put(SNIP_COUNT, me.getMessageCount());
		cv.put(SNIP_DATE, me.getDate());
		cv.put(SNIP_LAST_MSG, me.getSnippet());
		cv.put(SNIP_NAME, me.getUserFullName());
		cv.put(SNIP_READ, me.getIsRead());
		cv.put(SNIP_SEND_ADD, trimmed_contact_number);
		cv.put(SNIP_READ, me.getIsRead());

		int rowup = db.update(TABLE_SCREEN_SNIPPET, cv, SNIP_SEND_ADD + " =? ", new String[] { trimmed_contact_number });

		Log.v("itmapupdatesnippet", rowup + "");
	}

	/**
	 * Replaces only the icon of archive snippets for the sender; passing null clears it.
	 */
	public void updateSnippetRowForbitmap(String senderNum, Bitmap bitmap) {

		Log.v("itmapsendernum", senderNum + "-asd");

		SQLiteDatabase db = this.getWritableDatabase();

		byte[] img = null;
		if (bitmap != null)
			img = bitmapToByteArray(bitmap);
		ContentValues cv = new ContentValues();

		cv.put(SNIP_BITMAP, img);

		int rowup = db.update(TABLE_ARCHIVE_SNIPPET, cv, SNIP_SEND_ADD + " =? ", new String[] { senderNum });

		Log.v("itmapupdatesnippet", rowup + "");

	}

	/**
	 * THREAD_ID and MSG_ID are set to the same values the WHERE clause matches on, so in effect
	 * only MSG_TYPE changes for that message.
	 */
	public void updateConvRowInArchive(String thread_id, String msg_id, int type) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put(THREAD_ID, thread_id);
		cv.put(MSG_ID, msg_id);
		cv.put(MSG_TYPE, type);

		int row = db.update(TABLE_ARCHIVE_CONV, cv, THREAD_ID + " =? AND " + MSG_ID + " =? ", new String[] { thread_id, msg_id });
		Log.v("itmaprow", row + "");

	}

	/**
	 * Same as updateConvRowInArchive, on the screened conversation table.
	 */
	public void updateConvRowInScreen(String thread_id, String msg_id, int type) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put(THREAD_ID, thread_id);
		cv.put(MSG_ID, msg_id);
		cv.put(MSG_TYPE, type);

		int row = db.update(TABLE_SCREEN_CONV, cv, THREAD_ID + " =? AND " + MSG_ID + " =? ", new String[] { thread_id, msg_id });
		Log.v("itmaprow", row + "");

	}

	/**
	 * Stores a new archive snippet with the sender address as given; an existing (address, thread
	 * id) pair makes the insert fail without raising an error.
	 */
	public void insertintoArchivedSnippet(ThreadEntity me) {

		SQLiteDatabase db = this.getWritableDatabase();

		Bitmap bitmap = me.getIconBitmap();

		byte[] img = null;
		if (bitmap != null)
			img = bitmapToByteArray(bitmap);

		ContentValues cv = new ContentValues();

		cv.put(SNIP_THREAD_ID, me.getThread_id());
		cv.put(SNIP_BITMAP, img);
		cv.put(SNIP_COUNT, me.getMessageCount());
		cv.put(SNIP_DATE, me.getDate());
		cv.put(SNIP_LAST_MSG, me.getSnippet());
		cv.put(SNIP_NAME, me.getUserFullName());
		cv.put(SNIP_READ, me.getIsRead());
		cv.put(SNIP_SEND_ADD, me.getSenderAddress());

		db.insert(TABLE_ARCHIVE_SNIPPET, null, cv);
	}

	/**
	 * Stores a new screen snippet under the comma-free trimmed address and logs the new row id,
	 * which is -1 when the insert fails.
	 */
	public void insertintoScreenSnippet(ThreadEntity me) {

		SQLiteDatabase db = this.getWritableDatabase();

		Bitmap bitmap = me.getIconBitmap();

		byte[] img = null;
		if (bitmap != null)
			img = bitmapToByteArray(bitmap);

		ContentValues cv = new ContentValues();

		cv.put(SNIP_THREAD_ID, me.getThread_id());
		cv.put(SNIP_BITMAP, img);
		cv.put(SNIP_COUNT, me.getMessageCount());
		cv.put(SNIP_DATE, me.getDate());
		cv.put(SNIP_LAST_MSG, me.getSnippet());
		cv.put(SNIP_NAME, me.getUserFullName());
		cv.put(SNIP_READ, me.getIsRead());

		String senderNumber = me.getSenderAddress().replace(",", "");
		String trimmed_contact_number = Helper.getTrimmedNumber(senderNumber);

		cv.put(SNIP_SEND_ADD, trimmed_contact_number);

		long row = db.insert(TABLE_SCREEN_SNIPPET, null, cv);

		Log.v("itmapinsertrow", row + "");
	}

	/**
	 * Works as an existence check: returns the address when some archive snippet has it, else
	 * null.
	 */
	public String getPhoneNumFromSnippet(String phone) {

		String data = null;

		String selectQuery = "SELECT " + SNIP_SEND_ADD + " FROM " + TABLE_ARCHIVE_SNIPPET + " WHERE " + SNIP_SEND_ADD + " = ?";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(phone) });

		if (cursor.moveToFirst()) {

			do {
				data = cursor.getString(cursor.getColumnIndex(SNIP_SEND_ADD));
			}
			while (cursor.moveToNext());
		}

		return data;
	}

	/**
	 * Returns a thread id from the screened messages of this number; there is no ORDER BY, so with
	 * several rows it is the one the cursor yields last, and null when none exist.
	 */
	public String getThreadIdFromConvInScreen(String phone) {

		String data = null;
		String selectQuery = "SELECT " + THREAD_ID + " FROM " + TABLE_SCREEN_CONV + " WHERE " + COL_NUM + " = ?";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(phone) });

		if (cursor.moveToFirst()) {

			do {
				data = cursor.getString(cursor.getColumnIndex(THREAD_ID));
			}
			while (cursor.moveToNext());
		}

		return data;
	}

	/**
	 * Returns the stored message count of the screen snippet for this number, or -1 when there is
	 * none.
	 */
	public int getMsgCountFromSnippetInScreen(String phoneNumber) {
		int data = -1;

		String selectQuery = "SELECT " + SNIP_COUNT + " FROM " + TABLE_SCREEN_SNIPPET + " WHERE " + SNIP_SEND_ADD + " = ?";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(phoneNumber) });

		if (cursor.moveToFirst()) {

			do {
				data = cursor.getInt(cursor.getColumnIndex(SNIP_COUNT));
			}
			while (cursor.moveToNext());
		}

		return data;
	}

	/**
	 * Returns the address only if an archive snippet for it has a date earlier than targetDate,
	 * else null; SQLite applies the column's numeric affinity to the quoted literal, so the
	 * comparison is numeric.
	 */
	public String checkAlreadyCreatedSnippet(String phone, long targetDate) {

		String data = null;

		String selectQuery = "SELECT " + SNIP_SEND_ADD + " FROM " + TABLE_ARCHIVE_SNIPPET + " WHERE " + SNIP_SEND_ADD + " = ? AND "
				+ SNIP_DATE + " < '" + targetDate + "'";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(phone) });

		if (cursor.moveToFirst()) {

			do {
				data = cursor.getString(cursor.getColumnIndex(SNIP_SEND_ADD));
			}
			while (cursor.moveToNext());
		}

		return data;
	}

	/**
	 * Screen variant of checkAlreadyCreatedSnippet, comparing against the comma-free trimmed
	 * number.
	 */
	public String checkAlreadyCreatedSnippetInScreen(String senderNumber, long targetDate) {

		senderNumber = senderNumber.replace(",", "");
		String trimmed_contact_number = Helper.getTrimmedNumber(senderNumber);

		String data = null;

		String selectQuery = "SELECT " + SNIP_SEND_ADD + " FROM " + TABLE_SCREEN_SNIPPET + " WHERE " + SNIP_SEND_ADD + " = ? AND " + SNIP_DATE + " < '"
				+ targetDate + "'";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(trimmed_contact_number) });

		if (cursor.moveToFirst()) {
			do {
				data = cursor.getString(cursor.getColumnIndex(SNIP_SEND_ADD));
			}
			while (cursor.moveToNext());
		}

		return data;
	}

	/**
	 * Returns the number when it is in SCREEN_NUMBERS, else null; the number is matched exactly as
	 * passed.
	 */
	public String checkAlreadyScreenedNum(String phone) {

		String data = null;

		String selectQuery = "SELECT " + SCREEN_NUM + " FROM " + TABLE_SCREEN_NUMBERS + " WHERE " + SCREEN_NUM + " = ?";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(phone) });

		if (cursor.moveToFirst()) {

			do {
				data = cursor.getString(cursor.getColumnIndex(SCREEN_NUM));
			}
			while (cursor.moveToNext());
		}

		return data;
	}

	/**
	 * On a fresh cursor moveToNext moves to the first row, so this is true exactly when at least
	 * one row matches.
	 */
	public Boolean isMuted(String number) {

		SQLiteDatabase db = this.getReadableDatabase();
		String selection = MUTE_NUM + "=?";
		String[] selectionArgs = { number };

		Cursor c = db.query(TABLE_MUTE_NUMBERS, new String[] { MUTE_NUM }, selection, selectionArgs, null, null, null);

		if (c.moveToNext()) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Finds an archived message by its timestamp alone, across all numbers; returns 0, which
	 * AUTOINCREMENT never assigns, when none matches, and the last row's id when several share the
	 * date.
	 */
	public int getMsgIdOfMessageFromArchiveConv(ConversationEntity ce) {

		int data = 0;
		String selectQuery = "SELECT " + MSG_ID + " FROM " + TABLE_ARCHIVE_CONV + " WHERE " + MSG_DATE + " = '" + ce.getDate() + "'";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {

			do {
				data = cursor.getInt(cursor.getColumnIndex(MSG_ID));
			}
			while (cursor.moveToNext());
		}

		return data;
	}

	/**
	 * Same date-only lookup in the screened conversation table, with 0 meaning no match.
	 */
	public int getMsgIdOfMessageFromScreenConv(ConversationEntity ce) {

		int data = 0;

		String selectQuery = "SELECT " + MSG_ID + " FROM " + TABLE_SCREEN_CONV + " WHERE " + MSG_DATE + " = '" + ce.getDate() + "'";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {

			do {
				data = cursor.getInt(cursor.getColumnIndex(MSG_ID));
			}
			while (cursor.moveToNext());
		}

		return data;
	}

	/**
	 * Builds one ThreadEntity per archive snippet with the newest date first, decoding stored PNG
	 * bytes back into the icon; a null blob gives a null icon.
	 */
	public ArrayList<ThreadEntity> getMessageEntitiesForArchive() {

		ArrayList<ThreadEntity> data = new ArrayList<ThreadEntity>();

		String selectQuery = "SELECT * FROM " + TABLE_ARCHIVE_SNIPPET + " ORDER BY " + SNIP_DATE + " DESC";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {

			do {

				ThreadEntity me = new ThreadEntity();
				me.setDate(cursor.getLong(cursor.getColumnIndex(SNIP_DATE)));

				byte[] image = cursor.getBlob(cursor.getColumnIndex(SNIP_BITMAP));

				Bitmap bitmap = null;

				if (image != null) {
					ByteArrayInputStream imageStream = new ByteArrayInputStream(image);
					// decodeStream returns null for bytes it cannot decode, so the icon may be
					// null even when a blob is stored.
					bitmap = BitmapFactory.decodeStream(imageStream);
				}

				me.setIconBitmap(bitmap);
				me.setIsRead(cursor.getInt(cursor.getColumnIndex(SNIP_READ)));
				me.setSnippet(cursor.getString(cursor.getColumnIndex(SNIP_LAST_MSG)));
				me.setMessageCount(cursor.getInt(cursor.getColumnIndex(SNIP_COUNT)));
				me.setSenderAddress(cursor.getString(cursor.getColumnIndex(SNIP_SEND_ADD)));
				me.setThread_id(cursor.getString(cursor.getColumnIndex(SNIP_THREAD_ID)));
				me.setUserFullName(cursor.getString(cursor.getColumnIndex(SNIP_NAME)));

				data.add(me);

			}
			while (cursor.moveToNext());

		}

		return data;
	}

	/**
	 * Returns the archive snippet at this position in newest-first order, for example 0 gives the
	 * newest and 2 the third newest, or null when the offset is past the end.
	 */
	public ThreadEntity getMessage_nth_ArchiveEntity(int offset) {

		ThreadEntity me = null;

		String selectQuery = "SELECT * FROM " + TABLE_ARCHIVE_SNIPPET + " ORDER BY " + SNIP_DATE + " DESC LIMIT " + 1 + " OFFSET " + offset;

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {

			me = new ThreadEntity();
			me.setDate(cursor.getLong(cursor.getColumnIndex(SNIP_DATE)));

			byte[] image = cursor.getBlob(cursor.getColumnIndex(SNIP_BITMAP));

			Bitmap bitmap = null;

			if (image != null) {
				ByteArrayInputStream imageStream = new ByteArrayInputStream(image);
				bitmap = BitmapFactory.decodeStream(imageStream);
			}

			me.setIconBitmap(bitmap);
			me.setIsRead(cursor.getInt(cursor.getColumnIndex(SNIP_READ)));
			me.setSnippet(cursor.getString(cursor.getColumnIndex(SNIP_LAST_MSG)));
			me.setMessageCount(cursor.getInt(cursor.getColumnIndex(SNIP_COUNT)));
			me.setSenderAddress(cursor.getString(cursor.getColumnIndex(SNIP_SEND_ADD)));
			me.setThread_id(cursor.getString(cursor.getColumnIndex(SNIP_THREAD_ID)));
			me.setUserFullName(cursor.getString(cursor.getColumnIndex(SNIP_NAME)));

		}

		return me;
	}

	/**
	 * Builds ThreadEntity objects from the screen snippets, newest first, adding a leading zero
	 * back to longer addresses that differ from the stored name.
	 */
	public ArrayList<ThreadEntity> getMessageEntitiesForScreen() {

		ArrayList<ThreadEntity> data = new ArrayList<ThreadEntity>();

		String selectQuery = "SELECT * FROM " + TABLE_SCREEN_SNIPPET + " ORDER BY " + SNIP_DATE + " DESC";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {

			do {

				ThreadEntity me = new ThreadEntity();
				me.setDate(cursor.getLong(cursor.getColumnIndex(SNIP_DATE)));

				byte[] image = cursor.getBlob(cursor.getColumnIndex(SNIP_BITMAP));

				Bitmap bitmap = null;

				if (image != null) {
					ByteArrayInputStream imageStream = new ByteArrayInputStream(image);
					bitmap = BitmapFactory.decodeStream(imageStream);
				}

				me.setIconBitmap(bitmap);
				me.setIsRead(cursor.getInt(cursor.getColumnIndex(SNIP_READ)));
				me.setSnippet(cursor.getString(cursor.getColumnIndex(SNIP_LAST_MSG)));
				me.setMessageCount(cursor.getInt(cursor.getColumnIndex(SNIP_COUNT)));
				me.setThread_id(cursor.getString(cursor.getColumnIndex(SNIP_THREAD_ID)));
				// The name is compared with the address below.
				String name = cursor.getString(cursor.getColumnIndex(SNIP_NAME));
				me.setUserFullName(name);
				String sender_add = cursor.getString(cursor.getColumnIndex(SNIP_SEND_ADD));

				Log.v("trimmed screen", sender_add);

				// stored addresses are trimmed; restore the leading zero for phone numbers
				if (sender_add.length() > 9 && !sender_add.equals(name)) {
					// For example a 10-character address that differs from the name becomes 11
					// characters with a leading "0", while a 9-character address, or one equal to
					// the name, stays as stored.
					sender_add = "0" + sender_add;
				}

				me.setSenderAddress(sender_add);

				data.add(me);

			}
			while (cursor.moveToNext());

		}

		return data;
	}

	/**
	 * Returns the archived messages of one number with the oldest first; each entity gets the id,
	 * type, date, body and read flag, in that order.
	 */
	public ArrayList<ConversationEntity> getArchivedMessagesOfThread(String phone) {

		ArrayList<ConversationEntity> data = new ArrayList<ConversationEntity>();

		String selectQuery = "SELECT * FROM " + TABLE_ARCHIVE_CONV + " WHERE " + COL_NUM + " = ? ORDER BY " + MSG_DATE + " ASC";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(phone) });

		if (cursor.moveToFirst()) {

			do {

				data.add(new ConversationEntity(cursor.getInt(cursor.getColumnIndex(MSG_ID)), cursor.getInt(cursor.getColumnIndex(MSG_TYPE)), cursor
						.getLong(cursor.getColumnIndex(MSG_DATE)), cursor.getString(cursor.getColumnIndex(MSG_BODY)), cursor.getInt(cursor
						.getColumnIndex(MSG_READ))));

			}
			while (cursor.moveToNext());

		}
		return data;
	}

	/**
	 * Reads screened messages with the oldest first; the number is not trimmed here, so callers
	 * must pass the trimmed form that insertintoScreenConv stored.
	 */
	public ArrayList<ConversationEntity> getScreenMessagesOfThread(String phoneNumber) {

		ArrayList<ConversationEntity> data = new ArrayList<ConversationEntity>();

		String selectQuery = "SELECT * FROM " + TABLE_SCREEN_CONV + " WHERE " + COL_NUM + " = ? ORDER BY " + MSG_DATE + " ASC";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(phoneNumber) });

		if (cursor.moveToFirst()) {

			do {

				data.add(new ConversationEntity(cursor.getInt(cursor.getColumnIndex(MSG_ID)), cursor.getInt(cursor.getColumnIndex(MSG_TYPE)), cursor
						.getLong(cursor.getColumnIndex(MSG_DATE)), cursor.getString(cursor.getColumnIndex(MSG_BODY)), cursor.getInt(cursor
						.getColumnIndex(MSG_READ))));

			}
			while (cursor.moveToNext());

		}
		return data;
	}

	/**
	 * Same as getArchivedMessagesOfThread but with the newest message first.
	 */
	public ArrayList<ConversationEntity> getArchivedMessagesOfThreadForRestore(String phone) {

		ArrayList<ConversationEntity> data = new ArrayList<ConversationEntity>();

		String selectQuery = "SELECT * FROM " + TABLE_ARCHIVE_CONV + " WHERE " + COL_NUM + " = ? ORDER BY " + MSG_DATE + " DESC";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(phone) });

		if (cursor.moveToFirst()) {

			do {

				data.add(new ConversationEntity(cursor.getInt(cursor.getColumnIndex(MSG_ID)), cursor.getInt(cursor.getColumnIndex(MSG_TYPE)), cursor
						.getLong(cursor.getColumnIndex(MSG_DATE)), cursor.getString(cursor.getColumnIndex(MSG_BODY)), cursor.getInt(cursor
						.getColumnIndex(MSG_READ))));

			}
			while (cursor.moveToNext());

		}
		return data;
	}

	/**
	 * Returns every archived message of every number, in no set order.
	 */
	public ArrayList<ConversationEntity> getAllMessagesFromArchiveConv() {

		ArrayList<ConversationEntity> data = new ArrayList<ConversationEntity>();
		// Select All Query

		String selectQuery = "SELECT * FROM " + TABLE_ARCHIVE_CONV;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {

			do {

				data.add(new ConversationEntity(cursor.getInt(cursor.getColumnIndex(MSG_ID)), cursor.getInt(cursor.getColumnIndex(MSG_TYPE)), cursor
						.getLong(cursor.getColumnIndex(MSG_DATE)), cursor.getString(cursor.getColumnIndex(MSG_BODY)), cursor.getInt(cursor
						.getColumnIndex(MSG_READ))));

			}
			while (cursor.moveToNext());

		}
		return data;

	}

	/**
	 * Returns every screened message of every number, in no set order.
	 */
	public ArrayList<ConversationEntity> getAllMessagesFromScreenConv() {

		ArrayList<ConversationEntity> data = new ArrayList<ConversationEntity>();
		// Select All Query

		String selectQuery = "SELECT * FROM " + TABLE_SCREEN_CONV;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {

			do {

				data.add(new ConversationEntity(cursor.getInt(cursor.getColumnIndex(MSG_ID)), cursor.getInt(cursor.getColumnIndex(MSG_TYPE)), cursor
						.getLong(cursor.getColumnIndex(MSG_DATE)), cursor.getString(cursor.getColumnIndex(MSG_BODY)), cursor.getInt(cursor
						.getColumnIndex(MSG_READ))));

			}

			while (cursor.moveToNext());

		}

		return data;

	}

	/**
	 * The row picked by the settingName argument gets its SETTING_NAME rewritten to "archivepass", so
	 * passing any other key renames that row. Pass "archivepass" to update in place. If no row
	 * matches, nothing is written, because there is no insert fallback.
	 */
	public void updatarchivepass(String settingName, String new_pass) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(SETTING_NAME, "archivepass");
		values.put(SETTING_VALUE, new_pass);

		String[] val = { settingName };

		db.update(TABLE_SETTINGS, values, SETTING_NAME + "=?", val);
	}

	/**
	 * Returns the cursor positioned on the "archivepass" row, or past the end when the row is
	 * missing; the caller reads it and must close it.
	 */
	public Cursor getarchivepass(Context c) {
		String settingQuery = "SELECT *  FROM " + TABLE_SETTINGS + " where " + SETTING_NAME + " = 'archivepass'";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cu = db.rawQuery(settingQuery, null);
		cu.moveToFirst();
		return cu;
	}

	/**
	 * As with updatarchivepass, the row matched by settingName gets its name rewritten, here to
	 * "textmessagenotification", and nothing is inserted when no row matches.
	 */
	public void updatenotificationsetting(String settingName, String new_noti_setting) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(SETTING_NAME, "textmessagenotification");
		values.put(SETTING_VALUE, new_noti_setting);

		String[] val = { settingName };

		db.update(TABLE_SETTINGS, values, SETTING_NAME + "=?", val);
	}

	/**
	 * Returns an open cursor on the notification row, already moved to its first row; column 1 is
	 * SETTING_VALUE.
	 */
	public Cursor getnotificationsetting(Context c) {
		String settingQuery = "SELECT *  FROM " + TABLE_SETTINGS + " where " + SETTING_NAME + " = 'textmessagenotification'";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cu = db.rawQuery(settingQuery, null);
		cu.moveToFirst();
		return cu;
	}

	/**
	 * Writes the value under "sensingkeyboard", renaming the row picked by settingName; there is
	 * no insert when nothing matches.
	 */
	public void updatesensekeyboard(String settingName, String new_sensekey) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(SETTING_NAME, "sensingkeyboard");
		values.put(SETTING_VALUE, new_sensekey);

		String[] val = { settingName };

		db.update(TABLE_SETTINGS, values, SETTING_NAME + "=?", val);
	}

	/**
	 * Column 1 is SETTING_VALUE because the table is created with the name first; the method
	 * assumes the seeded row exists, since reading an empty cursor throws.
	 */
	public int getKeyboardStrings(Context c) {
		String settingQuery = "SELECT *  FROM " + TABLE_SETTINGS + " where " + SETTING_NAME + " = 'sensingkeyboard'";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cu = db.rawQuery(settingQuery, null);
		cu.moveToFirst();
		int keyboard = Integer.parseInt(cu.getString(1));
		cu.close();
		return keyboard;
	}

	/**
	 * Writes the value under "defaultapp" on the row chosen by settingName, with no insert
	 * fallback.
	 */
	public void updatedefaultapp(String settingName, String new_defaultapp) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(SETTING_NAME, "defaultapp");
		values.put(SETTING_VALUE, new_defaultapp);

		String[] val = { settingName };

		db.update(TABLE_SETTINGS, values, SETTING_NAME + "=?", val);
	}

	/**
	 * Returns an open cursor on the "defaultapp" row that the caller must close.
	 */
	public Cursor getdefaultapp(Context c) {
		String settingQuery = "SELECT *  FROM " + TABLE_SETTINGS + " where " + SETTING_NAME + " = 'defaultapp'";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cu = db.rawQuery(settingQuery, null);
		cu.moveToFirst();
		return cu;
	}

	/**
	 * Writes the value under "ringtone" on the row chosen by settingName, with no insert fallback.
	 */
	public void updatetone(String settingName, String new_tone) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(SETTING_NAME, "ringtone");
		values.put(SETTING_VALUE, new_tone);

		String[] val = { settingName };

		db.update(TABLE_SETTINGS, values, SETTING_NAME + "=?", val);
	}

	/**
	 * Returns an open cursor on the "ringtone" row that the caller must close.
	 */
	public Cursor gettone(Context c) {
		String settingQuery = "SELECT *  FROM " + TABLE_SETTINGS + " where " + SETTING_NAME + " = 'ringtone'";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cu = db.rawQuery(settingQuery, null);
		cu.moveToFirst();
		return cu;
	}

	/**
	 * Generic read of any setting by key; returns null when the key has no row.
	 */
	public String getSettings(Context c, String setting_name) {

		String settingQuery = "SELECT *  FROM " + TABLE_SETTINGS + " where " + SETTING_NAME + " = ?";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cu = db.rawQuery(settingQuery, new String[] { String.valueOf(setting_name) });

		String res = null;

		if (cu.moveToFirst()) {
			res = cu.getString(cu.getColumnIndex(SETTING_VALUE));
		}

		return res;
	}

	/**
	 * Writes the theme mode, renaming the row chosen by settingName to "thememode", then calls the
	 * listener on the same thread whether or not a row changed; the listener must not be null.
	 */
	public void updatetheme(String settingName, String new_theme, UpdateThemeModeListener listener) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(SETTING_NAME, "thememode");
		values.put(SETTING_VALUE, new_theme);

		String[] val = { settingName };

		db.update(TABLE_SETTINGS, values, SETTING_NAME + "=?", val);

		listener.onUpdateThemeMode();
	}

	/**
	 * Parses column 1 of the "thememode" row; a missing row or a non-numeric value makes this
	 * throw.
	 */
	public int getThemeMode() {
		String themequery = "SELECT *  FROM " + TABLE_SETTINGS + " where " + SETTING_NAME + " = 'thememode'";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cu = db.rawQuery(themequery, null);
		cu.moveToFirst();
		int themeMode = Integer.parseInt(cu.getString(1));
		cu.close();
		return themeMode;
	}

	/**
	 * Returns the selected theme id, or 1 when the theme_color row is missing.
	 */
	public int getSelectedThemeCombinition() {

		String themequery = "SELECT *  FROM " + TABLE_SETTINGS + " where " + SETTING_NAME + " = 'theme_color'";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cu = db.rawQuery(themequery, null);

		int theme = 1;

		if (cu.moveToFirst())
			theme = Integer.parseInt(cu.getString(1));

		cu.close();
		return theme;
	}

	/**
	 * Updates the theme_color row in place; there is no insert fallback, so it relies on the row
	 * seeded by onCreate.
	 */
	public void updateThemeSelection(String theme) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(SETTING_NAME, "theme_color");
		values.put(SETTING_VALUE, theme);

		String[] val = { "theme_color" };

		db.update(TABLE_SETTINGS, values, SETTING_NAME + "=?", val);

	}

	/**
	 * Generic upsert for any setting key: the update runs first and, when it changes no row, the
	 * same values are inserted.
	 */
	public void updateSettings(String settingName, String new_value) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(SETTING_NAME, settingName);
		values.put(SETTING_VALUE, new_value);

		/**
		 * Checking if a row exists and update a current row.
		 */
		String[] val = { settingName };

		int rowsupdated = db.update(TABLE_SETTINGS, values, SETTING_NAME + "=?", val);

		if (rowsupdated < 1) {

			// insert returns -1 on failure, which is only logged.
			long id = db.insert(TABLE_SETTINGS, null, values);

			Log.v("Database", "RowId" + id);

		}

	}

	/**
	 * Parses the "fontsize" row, seeded as "16"; it throws if that row is missing.
	 */
	public int getFontSize() {
		String fontquery = "SELECT *  FROM " + TABLE_SETTINGS + " where " + SETTING_NAME + " = 'fontsize'";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cu = db.rawQuery(fontquery, null);
		cu.moveToFirst();
		int fontSize = Integer.parseInt(cu.getString(1));
		cu.close();
		return fontSize;
	}

	/**
	 * Empties the contact cache table.
	 */
	public void removeAllContacts() {

		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLE_CONTACTS, null, null);

		return;

	}

	/**
	 * Inserts a contact keyed by the trimmed number; if that number is already present the insert
	 * fails and the old row stays.
	 */
	public void addContact(String displayName, String number, String completeNumber, String uri, int type) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put(CONTACT_COL_ID_NUMBER, number);
		cv.put(CONTACT_COL_NUMBER, completeNumber);
		cv.put(CONTACT_COL_IMAGE_URI, uri);
		cv.put(CONTACT_COL_IMAGE_TYPE, type);
		cv.put(CONTACT_COL_NAME, displayName);

		// insert contact;
		db.insert(TABLE_CONTACTS, null, cv);

		return;

	}

	/**
	 * Updates the row for the trimmed number and reports success only when exactly one row
	 * changed, which the primary key makes the only possible positive count.
	 */
	public boolean updateContact(String displayName, String number, String completeNumber, String uri, int type) {

		boolean isUpdated = false;

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put(CONTACT_COL_NUMBER, completeNumber);
		cv.put(CONTACT_COL_IMAGE_URI, uri);
		cv.put(CONTACT_COL_NAME, displayName);
		cv.put(CONTACT_COL_IMAGE_TYPE, type);

		String selection = CONTACT_COL_ID_NUMBER + " = ?";
		String[] selectionArgs = { number };

		int result = db.update(TABLE_CONTACTS, cv, selection, selectionArgs);
		if (result == 1) {
			isUpdated = true;
			Log.v(TAG, "Updated: " + displayName + "  " + completeNumber);
		}

		return isUpdated;
	}

	/**
	 * Returns a cursor over every contact row without moving it; the caller iterates and closes
	 * it.
	 */
	public Cursor getAllContacts() {
		String selectQuery = "SELECT  * FROM " + TABLE_CONTACTS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		return cursor;
	}

	/**
	 * True when a row with this trimmed number exists.
	 */
	public boolean isContactExists(String trimmedNumber) {

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_CONTACTS, new String[] { CONTACT_COL_ID_NUMBER }, CONTACT_COL_ID_NUMBER + "=?", new String[] { trimmedNumber },
				null, null, null);
		cursor.moveToFirst();
		boolean returnValue = false;

		if (cursor.getCount() > 0)
			returnValue = true;

		cursor.close();

		return returnValue;

	}

	/**
	 * Returns the number of rows removed, 0 or 1 because the number is the primary key.
	 */
	public int deleteContact(String trimmed_number) {
		int result = 0;
		SQLiteDatabase db = this.getWritableDatabase();

		result = db.delete(TABLE_CONTACTS, CONTACT_COL_ID_NUMBER + " = ?", new String[] { String.valueOf(trimmed_number) });
		return result;
	}

	/**
	 * Changes only the image URI and its type, returning true when the contact row existed.
	 */
	public boolean updateContactImageURI(String trimmedNumber, String uri, int type) {

		SQLiteDatabase db = this.getWritableDatabase();

		boolean isDone = false;

		ContentValues cv = new ContentValues();

		cv.put(CONTACT_COL_IMAGE_URI, uri);
		cv.put(CONTACT_COL_IMAGE_TYPE, type);

		String selection = CONTACT_COL_ID_NUMBER + " =?";
		String[] selectionArgs = { trimmedNumber };

		int result = db.update(TABLE_CONTACTS, cv, selection, selectionArgs);

		if (result == 1) {
			isDone = true;

		}

		return isDone;

	}

	/**
	 * Returns the stored image URI, or null when the contact is missing or has no URI.
	 */
	public String getContactImageURI(String trimmedNumber) {

		String imageURI = null;

		String selectQuery = "SELECT " + CONTACT_COL_IMAGE_URI + " FROM " + TABLE_CONTACTS + " WHERE " + CONTACT_COL_ID_NUMBER + " = ?";
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(trimmedNumber) });

		if (c.moveToFirst()) {

			int indexImage = c.getColumnIndex(CONTACT_COL_IMAGE_URI);

			imageURI = c.getString(indexImage);

		}

		return imageURI;
	}

	/**
	 * Builds a ContactEntity from the cached name and complete number and, when an image URI is
	 * set, loads the picture; returns null when the number is not cached.
	 */
	public ContactEntity getContact(String trimmedNumber) {

		ContactEntity ce = null;
		String selectQuery = "SELECT * FROM " + TABLE_CONTACTS + " WHERE " + CONTACT_COL_ID_NUMBER + " = ?";
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(trimmedNumber) });

		if (c.moveToFirst()) {

			int index_uri = c.getColumnIndex(CONTACT_COL_IMAGE_URI);
			int index_uri_type = c.getColumnIndex(CONTACT_COL_IMAGE_TYPE);
			int index_name = c.getColumnIndex(CONTACT_COL_NAME);
			int index_ComNum = c.getColumnIndex(CONTACT_COL_NUMBER);

			String uri = c.getString(index_uri);
			int uri_type = c.getInt(index_uri_type);
			String name = c.getString(index_name);
			String comNum = c.getString(index_ComNum);

			ce = new ContactEntity(name, comNum, null);

			try {

				if (uri != null) {

					Bitmap b = null;

					if (uri_type == CONTACT_IMAGE_SYSTEM) {

						BitmapFactory.Options options = new BitmapFactory.Options();

						// A sample size of 4 decodes at a quarter of each side, for example 800 by
						// 600 becomes 200 by 150.
						options.inSampleSize = 4;

						InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri));
						b = BitmapFactory.decodeStream(new BufferedInputStream(in), null, options);
						in.close();

						// Only system images keep their URI on the entity; local images are read
						// from storage by the trimmed number instead.
						ce.setBitmapUri(uri);
					}
					else {

						Log.v("ContactHash", "LOCAL IMAGE");
						b = FileIO.getScaledImageFromStorage(context, trimmedNumber);
					}

					if (b != null) {
						int res = Helper.dpToPix(context, 150);

						// Only images narrower than dpToPix(150) are scaled up, to a square of
						// that size; larger images are kept.
						if (b.getWidth() < res) {
							// For example a 100 px wide picture with a target of 300 px becomes
							// 300 by 300, so the aspect ratio is not kept.
							b = Bitmap.createScaledBitmap(b, res, res, true);
						}
						Log.v("bbbbbbb", "W=" + b.getWidth() + " : H=" + b.getHeight());

						ce.setbitmap(b);
					}

				}

			}
			catch (FileNotFoundException e) {

			}
			catch (IOException e) {

			}

		}
		c.close();

		return ce;

	}

	/**
	 * Counts rows by running a full select and reading the cursor's row count.
	 */
	public int getContactsCount() {
		String countQuery = "SELECT  * FROM " + TABLE_CONTACTS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * True only when the FIRST_TIME_USE row exists and its value is not "0"; a missing row counts
	 * as not used.
	 */
	public boolean isAppUsed() {

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_SETTINGS, null, SETTING_NAME + "=?", new String[] { SETTINGS_FIRST_TIME_USE }, null, null, null);

		String used = "0";

		if (cursor.moveToFirst()) {
			used = cursor.getString(cursor.getColumnIndex(SETTING_VALUE));
			return !used.equals("0");
		}

		return false;

	}

	/**
	 * Updates the existing FIRST_TIME_USE row to "1"; with no row, nothing is written and
	 * isAppUsed keeps returning false.
	 */
	public void setAppUsed() {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put(SETTING_VALUE, "1");

		db.update(TABLE_SETTINGS, cv, SETTING_NAME + " =?", new String[] { SETTINGS_FIRST_TIME_USE });

	}

	/**
	 * True only when the ARCHIVE_USED row exists and holds something other than "0".
	 */
	public boolean isArchiveUsed() {

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_SETTINGS, null, SETTING_NAME + "=?", new String[] { SETTINGS_FIRST_ARCHIVE_USE }, null, null, null);

		String used = "0";

		if (cursor.moveToFirst()) {
			used = cursor.getString(cursor.getColumnIndex(SETTING_VALUE));
			return !used.equals("0");
		}

		return false;

	}

	/**
	 * Sets ARCHIVE_USED to "1" by update only, relying on the seeded row.
	 */
	public void setArchiveUsed() {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put(SETTING_VALUE, "1");

		db.update(TABLE_SETTINGS, cv, SETTING_NAME + " =?", new String[] { SETTINGS_FIRST_ARCHIVE_USE });

	}

	/**
	 * Compares contact.getNumber() exactly with the stored key, so the number must be in the same
	 * form as when the user was saved.
	 */
	public boolean isYeloUser(ContactEntity contact) {

		SQLiteDatabase db = this.getReadableDatabase();

		String selection = YELO_CONTACT_NUMBER + "=?";

		Cursor cursor = db.query(TABLE_YELO_USERS, new String[] { YELO_CONTACT_NUMBER }, selection, new String[] { String.valueOf(contact.getNumber()) },
				null, null, null);

		int n = cursor.getCount();

		if (n != 0) {

			return true;

		}
		else {

			return false;
		}
	}

	// Converts the receieved bitmap to byte array
	private byte[] bitmapToByteArray(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect and the icon bytes round-trip
		// exactly through the snippet tables.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] imageInByte = stream.toByteArray();
		return imageInByte;
	}

	/**
	 * Callback that updatetheme invokes right after writing the theme mode, on the caller's
	 * thread.
	 */
	public interface UpdateThemeModeListener {

		public abstract void onUpdateThemeMode();

	}
}
