/*
 * Runs a conversation screen shown as an inset window over a dimmed background. It reads the
 * thread, number and mode from the launching intent, then takes one of three paths: compose with
 * contact search, call-log or contacts launch, or an existing thread. Sending goes through
 * sendSms, which writes to the system sent store, the archive tables or the screen tables
 * depending on conversationType. Older rows arrive one at a time and are prepended to
 * chatListData, paged by the shared Conversation_Offset. Delete and archive tasks report back per
 * message, counting down to close their progress dialogs, and an emptied list finishes the
 * activity.
 */
package com.lanmenex.yelo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Telephony.Sms;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmenex.rockerhieu.emojicon.EmojiconEditText;
import com.lanmenex.rockerhieu.emojicon.EmojiconGridFragment;
import com.lanmenex.rockerhieu.emojicon.EmojiconsFragment;
import com.lanmenex.rockerhieu.emojicon.emoji.Emojicon;
import com.lanmenex.yelo.adapters.ContactAdapter;
import com.lanmenex.yelo.adapters.ConversationAdapter;
import com.lanmenex.yelo.adapters.PopupIconListAdapter;
import com.lanmenex.yelo.adapters.SearchedContactAdapter;
import com.lanmenex.yelo.async.tasks.ConversationAsyncTask;
import com.lanmenex.yelo.async.tasks.DeleteConvEntityAsyncTask;
import com.lanmenex.yelo.async.tasks.DeleteDraft;
import com.lanmenex.yelo.async.tasks.DeleteMessageFromConvAsyncTask;
import com.lanmenex.yelo.async.tasks.GetDraftsAsyncTask;
import com.lanmenex.yelo.async.tasks.InsertInDraft;
import com.lanmenex.yelo.async.tasks.InsertInSentTask;
import com.lanmenex.yelo.connectivity.SMS;
import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.model.ConversationEntity;
import com.lanmenex.yelo.model.PopupListViewData;
import com.lanmenex.yelo.model.ThreadEntity;
import com.lanmenex.yelo.stickers.StickersGridFragment;
import com.lanmenex.yelo.stickers.data.Sticker;
import com.lanmenex.yelo.utils.ContactHash;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.FileIO;
import com.lanmenex.yelo.utils.Helper;
import com.astuetz.PagerSlidingTabStrip;
import com.lanmenex.yelo.utils.State;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

/**
 * Serves as listener for its own views, for the emoji and sticker panel, and for the async tasks
 * it starts, so those callbacks run on this instance and read and change its fields directly.
 */
@SuppressLint("SimpleDateFormat")
@TargetApi(Build.VERSION_CODES.KITKAT)
public class ConversationDialog extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher, View.OnTouchListener, Yelo.OnConversationRowsFetchedListener, EmojiconGridFragment.OnEmojiconClickedListener,
		EmojiconsFragment.OnEmojiconBackspaceClickedListener, StickersGridFragment.OnStickerClickedListener, Yelo.SmsSendListener, AbsListView.MultiChoiceModeListener, Yelo.OnConvEntityDeletedListener, DeleteMessageFromConvAsyncTask.OnMessageIdRowsFetchedListener,
		DeleteMessageFromConvAsyncTask.OnMessageIdRowsMoveToArchiveListener, EmojiconsFragment.OnEmojiKeyboardCreatedListener {
	private Intent intent;
	private Dialog deletingDialogue, movingToArchiveDialogue;
	private static final int NO_OF_EMOTICONS = 54;
	private Vibrator vib;
	private LinearLayout emojiKeyboard;

	private ImageView emoticonsKeyboardButton;
	private LinearLayout compose_message_layout;
	private LinearLayout message_text_layout;
	private ImageView stickersKeyboardButton;
	private LinearLayout composeUpperLayout;
	private LinearLayout divider;
	private String TAG = getClass().getSimpleName();
	private RelativeLayout parentLayout;
	private Typeface font;
	/**
	 * Holds the latest gap between the root view height and the bottom of the visible frame, as
	 * written by the layout listener in checkKeyboardHeight.
	 */
	int previousHeightDiffrence = 0;
	/**
	 * Set by checkKeyboardHeight's layout listener: true when that gap is more than 100 pixels.
	 */
	private boolean isKeyBoardVisible;
	/**
	 * Becomes true at the end of onResume and stays true.
	 */
	private boolean onResumeCalled = false;

	private View.OnFocusChangeListener focusChangeListener;

	private ActionBar actionBar;
	private LinearLayout backToHome, backToHomeFromConvo;
	private TextView title, call, close;

	private Bundle bundle;
	private TextView characterCount;

	/**
	 * Set once onBackPressed reaches its closing branch, after the keyboard and emoji layers were
	 * already shut.
	 */
	private boolean isBackPressed = false;
	/**
	 * contacts is the list the search adapter holds and is emptied and refilled in place;
	 * searchList is rebuilt on every keystroke in the search field.
	 */
	private ArrayList<ContactEntity> contacts, searchList;
	private SearchedContactAdapter contactAdapter;
	/**
	 * Set when a search result row is picked and cleared on each keystroke in the search field, so
	 * compose-mode sends fall back to the typed text in sender.
	 */
	private ContactEntity selectedContact;
	private EmojiconEditText SearchContactsEditText;
	private ListView searchedContacts;
	private ImageView send;

	private EmojiconEditText messageComposeView;
	private ListView chatListView;
	/**
	 * Message rows with the oldest at index 0: fetched rows are inserted at the front and sent or
	 * received rows are appended at the end.
	 */
	private ArrayList<ConversationEntity> chatListData;
	private ConversationAdapter adapter;
	private PopupMenu popupmenu;

	private String name;

	private Bitmap image = null;
	/**
	 * Phone number, or several numbers joined by commas for a group thread; set to an empty string
	 * in initiallizeVariables before the extras are read.
	 */
	private String sender;

	private LinearLayout createMessageLayout;
	private TextView pbar;

	/**
	 * First visible list positions on the current and previous scroll stops, compared to detect an
	 * upward scroll toward older rows.
	 */
	private int currentFirstVisibleItem;
	private int mLastFirstVisibleItem;
	/**
	 * Running message count: raised on each send or incoming message, lowered on each delete or
	 * archive callback, and copied into the thread entities built here.
	 */
	private int msgCount;
	/**
	 * Number of per-message callbacks still expected before the matching progress dialog is
	 * dismissed.
	 */
	private int leftForDeleting;
	private int leftForMoving;

	/**
	 * position comes from the intent and is handed to shared state when the last message is
	 * removed; top is the row index kept in view while older rows are prepended.
	 */
	private int position, top;
	private Database database;
	/**
	 * Becomes true once a delete or archive leaves messages behind; onBackPressed then records the
	 * thread id for a draft update.
	 */
	private boolean isdeleted = false;
	private boolean lastmsg = false;
	private Helper.YeloTheme theme;
	// non-zero when the custom keyboard is used
	private int sensekeyval;
	/**
	 * May be null for a brand-new compose until InsertInSentTask reports the id of the thread the
	 * message went into.
	 */
	private String thread_id;
	private boolean isOrientationChanged = false;
	private int keyboardVib;

	private GradientDrawable roundBg;

	private int fontSize;

	private ViewPager vp;
	private int keyboardHeight;
	private String draft;
	private boolean draftExist;
	/**
	 * conversationType selects the load and send paths, messageType marks a draft session, and
	 * sessionType is read from the extras.
	 */
	private int conversationType, messageType, sessionType;
	/**
	 * Delivered by onEmojiKeyboardCreated; the panel buttons call it, so that callback must have
	 * run before either button is tapped.
	 */
	private EmojiconsFragment.OnKeyboardSelectionListener emojiKeyboardListener;
	private String isNotification;

	// custom Keyboard
	private CustomKeyboard mCustomKeyboardsearch, mCustomKeyboardmessage;
	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;
	private ImageView wallpaperView;
	/**
	 * Kept so onDestroy can recycle the bitmap that getWallpaperBitmap loaded.
	 */
	private Bitmap wallpaper;

	/**
	 * Binds the views and applies the quick-chat setting. It must run after setContentView and
	 * before initiallizeVariables, which uses database and the views found here.
	 */
	private void initiallizeViews() {
		database = Database.getInstance(this);
		chatListView = (ListView) findViewById(R.id.chat_thread);
		searchedContacts = (ListView) findViewById(R.id.searched_contacts);
		composeUpperLayout = (LinearLayout) findViewById(R.id.composeUpperLayout);
		divider = (LinearLayout) findViewById(R.id.divider);
		parentLayout = (RelativeLayout) findViewById(R.id.parent);
		message_text_layout = (LinearLayout) findViewById(R.id.message_text_layout);
		pbar = (TextView) findViewById(R.id.loading_progress);
		SearchContactsEditText = (EmojiconEditText) findViewById(R.id.searchEditText);
		messageComposeView = (EmojiconEditText) findViewById(R.id.message_text);
		messageComposeView.setInputType(messageComposeView.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

		// With quick chat on, the field acts as single-line and the IME shows a Send action, so
		// the enter key sends instead of adding a line.
		if (database.getQuichChatSettings() == 1) {
			Log.v(TAG, "Quick chat is ON!");
			messageComposeView.setSingleLine();
			messageComposeView.setHorizontallyScrolling(false);
			messageComposeView.setMaxLines(6);
			messageComposeView.setImeOptions(EditorInfo.IME_ACTION_SEND);
		} else {
			messageComposeView.setImeOptions(EditorInfo.IME_ACTION_NONE);
		}

		// Returns false for NONE and UNSPECIFIED so the default handling applies. Send and any
		// other action are reported as consumed, even when nothing is sent.
		messageComposeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					Log.i(TAG, "Enter pressed");
					// Blank or whitespace-only text is not sent.
					if (messageComposeView.getText().toString().trim().length() > 0) {
						sendSms(false, null);
					}
				} else if (actionId == EditorInfo.IME_ACTION_NONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
					return false;
				}
				return true;
			}
		});

		// ---------------------------compose view-----------------------------
		vp = (ViewPager) findViewById(R.id.pager);
		characterCount = (TextView) findViewById(R.id.characterCount);
		send = (ImageView) findViewById(R.id.send);
		compose_message_layout = (LinearLayout) findViewById(R.id.compose_message_layout);
		emoticonsKeyboardButton = (ImageView) findViewById(R.id.emoticons_keyboard_button);
		stickersKeyboardButton = (ImageView) findViewById(R.id.stickers_keyboard_button);
		emojiKeyboard = (LinearLayout) findViewById(R.id.emojicons);

		// -----------------------gesture detector-------------------------------
		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		// Routes touches on the background and compose bar to MyGestureDetector, whose onDown
		// returns true so that fling events reach onFling.
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		parentLayout.setOnTouchListener(gestureListener);
		compose_message_layout.setOnTouchListener(gestureListener);
	}

	/**
	 * Loads settings, builds the custom action bar and both custom keypads, and reads the launch
	 * extras into the conversation fields. It then starts the wallpaper load; everything here
	 * depends on database and the views from initiallizeViews.
	 */
	private void initiallizeVariables() {
		font = Typeface.createFromAsset(getAssets(), "fontello.ttf");

		theme = Helper.YeloTheme.getTheme(this);
		fontSize = database.getFontSize();
		sensekeyval = database.getKeyboardStrings(this);
		keyboardVib = database.getKeyboardVibrationSettings();
		vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(this);
		View actionBarView = mInflater.inflate(R.layout.conversation_dialog_actionbar, null);
		int root_w;
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		root_w = size.x;
		// The custom action bar spans the full screen width and is 60 dp tall.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(root_w, Helper.dpToPix(this, 60));
		actionBarView.setLayoutParams(params);
		title = (TextView) actionBarView.findViewById(R.id.title);
		call = (TextView) actionBarView.findViewById(R.id.call);
		close = (TextView) actionBarView.findViewById(R.id.close);
		call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A comma in sender means several recipients, so a picker lists one row per number
				// before dialling.
				if (sender.contains(",")) {
					String[] numbers = sender.split(",");
					LinkedHashMap<String, ContactEntity> contactHash = ContactHash.getInstance(ConversationDialog.this).getHash();

					final Dialog dialog = new Dialog(ConversationDialog.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.popup_listview);
					ListView contactsList = (ListView) dialog.findViewById(R.id.PopupListView);
					LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.popupTitleLayout);
					TextView title = (TextView) dialog.findViewById(R.id.popupTitle);
					title.setText("Select Contact");

					titleLayout.setBackgroundColor(theme.getColor1());

					ArrayList<ContactEntity> contacts = new ArrayList<ContactEntity>();
					for (int i = 0; i < numbers.length; i++) {
						// Rows are added in the same order as the split numbers, so a row index
						// picks the matching number in the click handler below.
						contacts.add(contactHash.get(Helper.getTrimmedNumber(numbers[i])));
					}
					ContactAdapter themeOptionsAdapter = new ContactAdapter(ConversationDialog.this, R.layout.contact_list_row, contacts, false);
					contactsList.setAdapter(themeOptionsAdapter);
					contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
							dialog.dismiss();
							// The row index selects from a fresh split of sender, in the same
							// order as the rows, and dials that entry without trimming.
							String[] numbers = sender.split(",");
							String callUri = "tel:" + numbers[position];
							Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(callUri));
							startActivity(callIntent);
						}
					});

					dialog.setCancelable(true);
					dialog.show();
				} else {
					String callUri = "tel:" + sender;
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(callUri));
					startActivity(callIntent);
				}

			}
		});
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_down_in, R.anim.push_up_out);
			}
		});

		call.setTypeface(font);
		close.setTypeface(font);
		// The same oval drawable instance becomes the background of both the call and close
		// buttons.
		roundBg = new GradientDrawable();
		roundBg.setShape(GradientDrawable.OVAL);
		roundBg.setStroke(Helper.dpToPix(this, 1), getResources().getColor(R.color.rowNormalDay));
		roundBg.setColor(theme.getColor3());

		call.setTextColor(getResources().getColor(R.color.rowNormalDay));
		close.setTextColor(getResources().getColor(R.color.rowNormalDay));

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			call.setBackgroundDrawable(roundBg);
			close.setBackgroundDrawable(roundBg);
		} else {
			call.setBackground(roundBg);
			close.setBackground(roundBg);
		}

		actionBar.setCustomView(actionBarView);
		actionBar.setDisplayShowCustomEnabled(true);

		// Both keypads share one keyboard view and layout; the search one is only registered when
		// the search field is touched.
		mCustomKeyboardmessage = new CustomKeyboard(this, R.id.keyboardview, R.xml.hexkbd);
		mCustomKeyboardsearch = new CustomKeyboard(this, R.id.keyboardview, R.xml.hexkbd);
		// Registered now, so the first tap on the message field already shows the keypad.
		if (sensekeyval != 0)
			mCustomKeyboardmessage.registerEditText(R.id.message_text);

		// Dummy Initial value
		sender = "";
		// Resets the shared paging offset, so the first fetch in setupchatListView starts at
		// offset 0.
		State.SystemData.getInstance().Conversation_Offset = 0;

		pbar.setTypeface(font);

		messageComposeView.setInputType(messageComposeView.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

		intent = getIntent();
		bundle = intent.getExtras();
		if (bundle != null) {
			thread_id = bundle.getString("THREAD_ID");
			// NUMBER defaults to an empty string, so sender stays non-null when the extra is
			// missing.
			sender = bundle.getString("NUMBER", "");
			name = bundle.getString("USERNAME");
			msgCount = bundle.getInt("MESSAGE_COUNT");
		}
		// With no extras, bundle is null and the first getInt throws. The catch then treats an
		// sms: or smsto: data URI as a call-log launch; for other URIs the type fields stay 0.
		try {
			conversationType = bundle.getInt("CONVERSATION_TYPE");
			// Conversation type 1 for New Message, 2 for normal Conversation, 3
			// for Mark as read
			messageType = bundle.getInt("TYPE");
			sessionType = bundle.getInt("SESSION_TYPE");

			position = bundle.getInt("position");
			isNotification = bundle.getString("noti");
		} catch (Exception e) {
			Log.v(TAG, "bundle: " + intent.getData().toString());
			if (intent.getData().toString().contains("smsto:") || intent.getData().toString().contains("sms:")) {
				conversationType = Yelo.ConversationType.FROM_CALL_LOG;
				sessionType = 0;
				position = 0;
				isNotification = "no";
				messageType = 0;
			}
		}
		draftExist = false;

		// Built here to force the soft keyboard visible whenever a view it is attached to gains
		// focus.
		focusChangeListener = new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					ConversationDialog.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		};

		wallpaperView = (ImageView) findViewById(R.id.wallpaper);
		// Reads sender when the background work runs, not at this call.
		new getWallpaperBitmap().execute();
		Log.v(TAG, "getBitmapExecute!");
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window window = ConversationDialog.this.getWindow();
		// The action bar feature must be requested before setContentView, or Android refuses it.
		window.requestFeature(Window.FEATURE_ACTION_BAR);
		window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		WindowManager.LayoutParams lp = window.getAttributes();
		int root_w, root_h;
		Display display = getWindowManager().getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		root_w = size.x;
		root_h = size.y;

		// The window is inset from the screen by Helper.dpToPix(this, 100) in height and
		// Helper.dpToPix(this, 40) in width, centred, with the activity behind dimmed to half.
		lp.height = root_h - Helper.dpToPix(this, 100);
		lp.width = root_w - Helper.dpToPix(this, 40);
		lp.gravity = Gravity.CENTER;
		lp.alpha = 1.0f;
		lp.dimAmount = 0.5f;
		window.setAttributes(lp);

		setContentView(R.layout.conversation_dialog);
		
		initiallizeViews();
		initiallizeVariables();

		// Forwards send-status updates to the adapter by message id. adapter is created later, by
		// setupchatListView or, in compose mode, by the first send.
		State.SystemState.getInstance().updateSentStatusListener = new State.SystemState.UpdateSentStatusListener() {

			@Override
			public void onMsgSentStatusListener(int msgId, int status, boolean curruptCheck) {
				Log.v(TAG, "msg status " + msgId + " >" + status);
				adapter.updateMsgStatus(msgId, status, curruptCheck);
			}
		};

		Log.v(TAG, "Conversation Dialog: " + sender);
		// Both text fields use the stored font size plus one, in dp.
		messageComposeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize + 1);
		SearchContactsEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize + 1);

		// Makes this activity the multi-choice listener, which drives the contextual action mode
		// handled below.
		if (conversationType != Yelo.ConversationType.ARCHIVE || conversationType != Yelo.ConversationType.SCREEN)
			chatListView.setMultiChoiceModeListener(this);

		GradientDrawable actionBarBg = new GradientDrawable();
		actionBarBg.setShape(GradientDrawable.RECTANGLE);
		actionBarBg.setColor(theme.getColor1());
		int dps = Helper.dpToPix(this, 5);
		// Radii go in pairs: top-left, top-right, bottom-right, bottom-left. So 5 dp rounds only
		// the two top corners and the bottom stays square.
		actionBarBg.setCornerRadii(new float[] { dps, dps, dps, dps, 0, 0, 0, 0 });
		actionBar.setBackgroundDrawable(actionBarBg);
		composeUpperLayout.setBackgroundColor(theme.getColor1());

		if (theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
			divider.setBackgroundColor(getResources().getColor(R.color.dividerColorNight));
			parentLayout.setBackgroundResource(R.drawable.conversation_dialog_bd_night);
			compose_message_layout.setBackgroundResource(R.drawable.new_message_night_round_bg);
			emoticonsKeyboardButton.setImageResource(R.drawable.emotion_night_mode);
			stickersKeyboardButton.setImageResource(R.drawable.yelo_smile_night_mode);
			send.setImageResource(R.drawable.send_button);
			messageComposeView.setTextColor(getResources().getColor(R.color.textColorNight_text_box));

		} else {
			divider.setBackgroundColor(getResources().getColor(R.color.dividerColorDay));
			parentLayout.setBackgroundResource(R.drawable.conversation_dialog_bd_day);
			compose_message_layout.setBackgroundResource(R.drawable.new_message_day_round_bg);
			emoticonsKeyboardButton.setImageResource(R.drawable.emotion);
			stickersKeyboardButton.setImageResource(R.drawable.yelo_smile);
			send.setImageResource(R.drawable.send_button_collar);

			messageComposeView.setTextColor(getResources().getColor(R.color.textColorDay_text_box));
		}
		// Both theme branches end with the collar icon; the text watcher below switches it as the
		// user types.
		send.setImageResource(R.drawable.send_button_collar);

		send.setOnClickListener(this);

		// Compose shows the contact search and puts any forwarded body into the message field.
		if (conversationType == Yelo.ConversationType.COMPOSE) {
			title.setText("New Message");
			String forwardedText = bundle.getString("MESSAGE_BODY");
			SearchContactsEditText.requestFocus();
			if (forwardedText != null) {
				messageComposeView.setText(forwardedText);
			}
			setupSearchedContacts();
			setupEmoticonsKeyboard();

		} else if (conversationType == Yelo.ConversationType.FROM_CALL_LOG || conversationType == Yelo.ConversationType.FROM_CONTACTS) {
			if (conversationType == Yelo.ConversationType.FROM_CALL_LOG) {
				// For sms: or smsto: URIs the scheme-specific part is the number, e.g. smsto:12345
				// gives "12345".
				sender = intent.getData().getSchemeSpecificPart();
			} else {
				sender = bundle.getString("NUMBER");
			}
			Log.v(TAG, "From Call Log: " + sender);
			String trimmedNum = Helper.getTrimmedNumber(sender);
			// gets Cursor of Conversations thread_id against number,if already
			// saved in Phone Conversations
			Cursor cur = getContentResolver().query(Sms.Conversations.CONTENT_URI, null, "address LIKE ?", new String[] { "%" + trimmedNum }, null);

			// The contact table is queried with the trimmed number. An unknown number becomes its
			// own name, in a contact entity with no bitmap.
			ContactEntity contact = database.getContact(trimmedNum);
			if (contact == null) {
				name = sender;
				selectedContact = new ContactEntity(name, sender, null);
			} else {
				selectedContact = contact;
				name = contact.getName();
			}

			// An existing thread turns the launch into a normal conversation, so later sends
			// attach thread_id; with no thread it becomes a compose.
			if (cur.moveToFirst()) {
				msgCount = cur.getInt(cur.getColumnIndexOrThrow("msg_count"));
				thread_id = cur.getString(cur.getColumnIndex("thread_id"));
				conversationType = Yelo.ConversationType.NORMAL;
			} else {
				// no existing thread for this number, treat it as a new message
				conversationType = Yelo.ConversationType.COMPOSE;
			}
			cur.close();
			pbar.setVisibility(View.GONE);
			setupchatListView();
			setupEmoticonsKeyboard();
			messageComposeView.requestFocus();
		} else {
			messageComposeView.requestFocus();
			// A notification launch marks the thread read in the shared in-memory list and flags
			// the shared state as changed.
			if (conversationType == Yelo.ConversationType.FROM_NOTIFICATION) {
				State.SystemData.getInstance().markAsReadInLatestThreadList(thread_id);
				State.SystemData.getInstance().isChanged = true;
			}
			setupchatListView();
			setupEmoticonsKeyboard();
		}

		chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			/**
			 * Loads older messages when the list is scrolled up near its top.
			 */
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					Log.i("a", "scrolling stopped...");
				}

				// Only scroll stops of the message list are acted on.
				if (view.getId() == chatListView.getId()) {
					currentFirstVisibleItem = chatListView.getFirstVisiblePosition();

					// Both tests reduce to "the first visible row moved up". For example, if the
					// last stop showed row 7 and this one shows row 3, then 3 < 7 and 3 < 5, so
					// older rows are fetched.
					if (currentFirstVisibleItem <= mLastFirstVisibleItem && currentFirstVisibleItem < mLastFirstVisibleItem) {
						if (currentFirstVisibleItem < 5) {
							// top is the row to keep in place; OnConversationRowsFetched raises it
							// by one per inserted row.
							top = currentFirstVisibleItem;
							ConversationAsyncTask conversationTask = new ConversationAsyncTask(ConversationDialog.this, ConversationDialog.this, thread_id);
							Integer[] params = new Integer[] { State.SystemData.getInstance().Conversation_Limit, State.SystemData.getInstance().Conversation_Offset };
							conversationTask.execute(params);
							// Updating Conversation_Offset
							State.SystemData.getInstance().Conversation_Offset = State.SystemData.getInstance().Conversation_Offset + State.SystemData.getInstance().Conversation_Limit;
						}

						// The soft keyboard is hidden on any upward scroll, whether or not a fetch
						// started.
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(messageComposeView.getWindowToken(), 0);
					}

					mLastFirstVisibleItem = currentFirstVisibleItem;
				}
			}

			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
			}
		});

		// Registers this thread and, next, the listener that appends incoming messages to the end
		// of the list.
		State.SystemData.getInstance().setCurrentThreadId(thread_id);

		State.SystemData.getInstance().setListener(new Yelo.AddNewMessageListener() {

			@Override
			public void addNewMessage(ConversationEntity ce) {
				Log.v(TAG, "recieved: " + ce.getBody());

				// Each incoming message is counted and appended after the newest row.
				msgCount = msgCount + 1;
				title.setText(name);
				chatListData.add(ce);
				adapter.notifyDataSetChanged();

			}

		});
		messageComposeView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Day mode shows send_button when there is non-blank text and the collar icon when
				// empty; night mode uses the reverse pair.
				if (s.toString().trim().length() > 0) {
					if (theme.getThemeMode() == Yelo.ThemeMode.DAY_MODE)
						send.setImageResource(R.drawable.send_button);
					else
						send.setImageResource(R.drawable.send_button_collar);
				} else {
					if (theme.getThemeMode() == Yelo.ThemeMode.DAY_MODE)
						send.setImageResource(R.drawable.send_button_collar);
					else
						send.setImageResource(R.drawable.send_button);
				}

				// calculateLength returns message parts at index 0 and code units remaining in the
				// current part at index 2. For example, 10 plain characters show "150/1".
				int[] countInfo = SmsMessage.calculateLength(s.toString(), false);
				characterCount.setText(countInfo[2] + "/" + countInfo[0]);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {

			}
		});
		// This runs after setupEmoticonsKeyboard in every branch above, so it replaces that
		// method's click listener, and taps on the field reach onClick below.
		messageComposeView.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only call_user is handled here; it dials sender with commas removed, and every item then
		// goes on to the default handling.
		switch (item.getItemId()) {
		case R.id.call_user:
			String number = sender.replace(",", "");
			String callUri = "tel:" + number;
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(callUri));
			startActivity(callIntent);
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Handles taps on the message field and on the send button, the only two views given this
	 * listener.
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == messageComposeView.getId()) {
			if (emojiKeyboard.getVisibility() == View.VISIBLE) {
				emojiKeyboard.setVisibility(View.GONE);
			}

			// With the custom keypad on, it is attached to the message field and the search
			// field's keypad is hidden.
			if (sensekeyval != 0) {
				Log.v(TAG, "messageComposeView touched");
				mCustomKeyboardmessage.registerEditText(R.id.message_text);
				mCustomKeyboardsearch.hideCustomKeyboard();
			}

		} else {
			// The send button does nothing when the text is blank.
			if (messageComposeView.getText().toString().trim().length() > 0)
				sendSms(false, null);
		}

	}

	/**
	 * Sends the compose text, or value when one is given (a sticker tag), through the store that
	 * matches conversationType. Typed text is cleared up front and put back whenever validation
	 * stops the send; a sticker send leaves the field as it is.
	 */
	private void sendSms(boolean sticker, String value) {
		// One timestamp is used for the stored row, the thread entity and the list row.
		Date tempDate = new Date();
		final long timeDate = tempDate.getTime();
		final String msg;

		if (value != null) {
			msg = value;
		} else {

			msg = messageComposeView.getText().toString();
			// The field is cleared before validation; each failed check below puts the typed text
			// back.
			messageComposeView.setText("");
		}

		final String message = msg;

		SimpleDateFormat formatterDate = new SimpleDateFormat("dd-MMM-yyyy");
		String dateString = formatterDate.format(tempDate);
		String[] dateChunk = dateString.split("-");
		String dayName = Helper.getDayName(tempDate);
		String time = dayName + " " + dateChunk[0] + ", " + dateChunk[1];
		time = Helper.getTimeFormate(tempDate);

		// Trimmed here so the digit test and the stored address have no outer spaces.
		sender = sender.trim();
		// Only plain digit strings match, so a typed name, a plus sign, a space or a comma inside
		// makes this false.
		boolean hasNumberOnly = Pattern.matches("[0-9]+", sender);

		// Every type except archive and screen goes through the system SMS store.
		if (!(conversationType == Yelo.ConversationType.ARCHIVE || conversationType == Yelo.ConversationType.SCREEN)) {
			ContentValues values = new ContentValues();
			if (conversationType == Yelo.ConversationType.COMPOSE) {

				// A contact picked from the search list overrides whatever was typed in the search
				// field.
				if (selectedContact != null) {
					sender = selectedContact.getNumber();
					name = selectedContact.getName();
				} else {
					// Checks if EditText is empty or not
					if (sender.isEmpty() || sender.equals("")) {
						Toast.makeText(this, "Please Select Contact", Toast.LENGTH_LONG).show();
						if (value == null)
							messageComposeView.setText(message);
						return;
					}

					// hasNumberOnly is false if the text contains letters,
					// assuming it's a contact name, so returning

					if (!hasNumberOnly) {
						Toast.makeText(this, "\"" + sender + "\" is not valid contact", Toast.LENGTH_LONG).show();
						if (value == null)
							messageComposeView.setText(message);
						return;
					}
				}

			} else if ((conversationType == Yelo.ConversationType.NORMAL || conversationType == Yelo.ConversationType.FROM_NOTIFICATION) && (!sender.isEmpty())) {
				// conversation type 2 or 3 - normal conversation reply or mark
				// as read

				if (sender == null) {
					Toast.makeText(this, "Provid Contact!", Toast.LENGTH_LONG).show();
					return;
				} else {
					// A reply to a known thread carries its thread_id, so the stored row joins
					// that thread.
					values = new ContentValues();

					if (thread_id != null) {
						values.put("thread_id", thread_id);
						Log.v(TAG, "thread_id: " + thread_id);
					}
				}

			}

			// The contact lookup refreshes the name and, when present, the avatar used in the
			// thread entity.
			String trimmedNumber = Helper.getTrimmedNumber(sender);
			ContactEntity contact = ContactHash.getContact(this, trimmedNumber);

			if (contact != null) {
				name = contact.getName();
				Bitmap bitmap = contact.getBitmap();
				if (bitmap != null)
					image = bitmap;
			}

			// For compose and converted call-log sends, this looks for an existing thread and
			// switches the screen from search results to the message list.
			if (!(conversationType == Yelo.ConversationType.NORMAL || conversationType == Yelo.ConversationType.FROM_NOTIFICATION) && !sender.isEmpty()) {
				// gets Cursor of Conversations uri
				String tmpSender = Helper.getTrimmedNumber(sender);
				Cursor cur = getContentResolver().query(Sms.Conversations.CONTENT_URI, null, "address LIKE ?", new String[] { "%" + tmpSender }, null);
				if (cur.moveToFirst()) {

					// gets threadId form current contacts conversations
					thread_id = cur.getString(cur.getColumnIndexOrThrow("thread_id"));
					msgCount = cur.getInt(cur.getColumnIndexOrThrow("msg_count"));
					ConversationAsyncTask conversationTask = new ConversationAsyncTask(this, this, thread_id);
					Integer[] params = new Integer[2];
					params[0] = State.SystemData.getInstance().Conversation_Limit;
					params[1] = State.SystemData.getInstance().Conversation_Offset;
					conversationTask.execute(params);
					// Updating Conversation_Offset
					State.SystemData.getInstance().Conversation_Offset = State.SystemData.getInstance().Conversation_Offset + State.SystemData.getInstance().Conversation_Limit;
				} else {
					// No system thread exists yet, so the count starts from zero.
					msgCount = 0;
				}
				cur.close();
				// here you inflate the view again
				chatListData = new ArrayList<ConversationEntity>();
				// A fresh list and adapter replace the previous ones; the conversation list is
				// shown and the search UI is hidden.
				adapter = new ConversationAdapter(this, R.id.chat_thread, chatListData, thread_id, sender, image, conversationType);
				chatListView.setAdapter(adapter);
				chatListView.setVisibility(View.VISIBLE);
				searchedContacts.setVisibility(View.GONE);
				composeUpperLayout.setVisibility(View.GONE);
			}
			// Commas become spaces in the stored address, e.g. "123,456" is stored as "123 456".
			values.put("address", new String(sender.replaceAll(",", " ").trim()));
			values.put("body", message);
			values.put("read", "1");
			values.put("date", "" + timeDate);
			values.put("type", Sms.MESSAGE_TYPE_SENT);

			// The row is written first; the callback receives the new row id and thread id. The
			// SMS is only dispatched after that, so it can carry the id that status updates later
			// match.
			InsertInSentTask insertInSent = new InsertInSentTask(this, sender.replaceAll(",", " ").trim(), new InsertInSentTask.InsertInSentCompleteListener() {

				@Override
				public void insertInSentCompleted(String id, String tid) {

					ThreadEntity me = new ThreadEntity();
					me.setDate(timeDate);
					me.setIsRead(1);
					me.setSnippet(message);
					me.setMessageCount(msgCount);
					me.setSenderAddress(sender);
					me.setThread_id(tid);
					me.setUserFullName(name);
					me.setIconBitmap(image);

					State.SystemData.getInstance().putInLatestThreadList(me);

					thread_id = tid;
					State.SystemData.getInstance().setCurrentThreadId(thread_id);
					// After the first successful send, later sends take the reply branch with the
					// thread id set just above.
					conversationType = Yelo.ConversationType.NORMAL;

					SMS sms = new SMS(ConversationDialog.this, message, sender);
					sms.sendSMS(thread_id, Integer.parseInt(id), timeDate, conversationType);

					// The new row is shown as outbox until status updates from
					// updateSentStatusListener change it.
					ConversationEntity sentMessage = new ConversationEntity(Integer.parseInt(id), Sms.MESSAGE_TYPE_OUTBOX, timeDate, message, 1);
					chatListData.add(chatListData.size(), sentMessage);
					adapter.notifyDataSetChanged();
				}
			});
			insertInSent.execute(values);

			title.setText(name);

		}
		// handle Conversation Type 4 here for incoming and reply message in
		// Archive View
		else if (conversationType == Yelo.ConversationType.ARCHIVE) {
			ConversationEntity sentMessage = new ConversationEntity(0, Sms.MESSAGE_TYPE_SENT, timeDate, message, 1);

			Database.getInstance(getApplicationContext()).insertintoArchivedConv(thread_id, sender, sentMessage);
			int id = Database.getInstance(getApplicationContext()).getMsgIdOfMessageFromArchiveConv(sentMessage);
			sentMessage.setId(id);
			chatListData.add(chatListData.size(), sentMessage);
			adapter.notifyDataSetChanged();
			SMS sms = new SMS(this, message, sender);
			sms.sendSMS(thread_id, id, timeDate, conversationType);

			ThreadEntity me = new ThreadEntity();
			me.setDate(timeDate);
			me.setIsRead(1);
			me.setSnippet(message);
			// Uses msgCount + 1 because the shared increment comes after this branch.
			me.setMessageCount(msgCount + 1);
			me.setSenderAddress(sender);
			me.setThread_id(thread_id);
			me.setUserFullName(name);
			me.setIconBitmap(image);
			State.SystemData.getInstance().putInLatestThreadListArchive(me);
			// The archive snippet for this sender is deleted and rewritten so it shows this
			// message.
			Database.getInstance(getApplicationContext()).deleteRowFromSnippet(sender);
			Database.getInstance(getApplicationContext()).insertintoArchivedSnippet(me);

			if (FileIO.isSdPresent()) {
				FileIO.writeConversationToSD(sentMessage, sender, FileIO.ArchieveDirectoy);
				FileIO.writeMessageEntityToSD(me, FileIO.ArchieveDirectoy);

			}

		}
		// handle Conversation Type 6 here for incoming and reply message in
		// Screen View
		else if (conversationType == Yelo.ConversationType.SCREEN) {
			ConversationEntity sentMessage = new ConversationEntity(0, Sms.MESSAGE_TYPE_SENT, timeDate, message, 1);

			Database.getInstance(getApplicationContext()).insertintoScreenConv(thread_id, Helper.getTrimmedNumber(sender.replace(",", "")), sentMessage);
			int id = Database.getInstance(getApplicationContext()).getMsgIdOfMessageFromScreenConv(sentMessage);
			Log.v(TAG, "screenid: " + id + " msgCount: " + msgCount);
			sentMessage.setId(id);
			chatListData.add(chatListData.size(), sentMessage);
			adapter.notifyDataSetChanged();
			SMS sms = new SMS(this, message, sender);
			sms.sendSMS(thread_id, id, timeDate, conversationType);
			ThreadEntity me = new ThreadEntity();
			me.setDate(timeDate);
			me.setIsRead(1);
			me.setSnippet(message);
			me.setMessageCount(msgCount + 1);
			me.setSenderAddress(Helper.getTrimmedNumber(sender.replace(",", "")));
			me.setThread_id(thread_id);
			me.setUserFullName(name);
			me.setIconBitmap(image);
			State.SystemData.getInstance().putInLatestThreadListScreen(me);
			Log.v(TAG, "countscreensend: " + me.getMessageCount());
			Database.getInstance(getApplicationContext()).deleteRowFromSnippetInScreen(Helper.getTrimmedNumber(sender.replace(",", "")));
			Database.getInstance(getApplicationContext()).insertintoScreenSnippet(me);
			if (FileIO.isSdPresent()) {
				FileIO.writeConversationToSD(sentMessage, sender, FileIO.ScreenDirectoy);
				FileIO.writeMessageEntityToSD(me, FileIO.ScreenDirectoy);

			}

		}

		// Shared tail: counts the message and flags the shared state as changed for every type.
		msgCount++;
		State.SystemData.getInstance().isChanged = true;
		title.setText(name);
		// In a draft session a typed send deletes the stored draft; a sticker send keeps it.
		if (messageType == Sms.MESSAGE_TYPE_DRAFT) {
			if (!sticker) {
				DeleteDraft deleteFromDraft = new DeleteDraft(this);
				deleteFromDraft.execute(sender);
			}
		}
		pbar.setVisibility(View.GONE);
		// Posted so the selection is applied after the adapter change is laid out, which scrolls
		// to the newest row.
		chatListView.post(new Runnable() {

			@Override
			public void run() {
				chatListView.setSelection(chatListView.getCount() - 1);
			}
		});
	}

	/**
	 * Builds the message list for the current conversationType. Archive and screen rows are read
	 * from the database right away; other types start an async fetch that fills the list row by
	 * row.
	 */
	private void setupchatListView() {
		messageComposeView.setFocusableInTouchMode(true);
		searchedContacts.setVisibility(View.GONE);
		composeUpperLayout.setVisibility(View.GONE);
		title.setText(name);

		chatListData = new ArrayList<ConversationEntity>();
		pbar.setVisibility(View.GONE);

		if (conversationType == Yelo.ConversationType.ARCHIVE) {
			chatListData = new ArrayList<ConversationEntity>();
			chatListView.setVisibility(View.VISIBLE);
			// Optimize this function by using AsyncTaks
			chatListData = Database.getInstance(this).getArchivedMessagesOfThread(sender);

			title.setText(name);
		} else if (conversationType == Yelo.ConversationType.SCREEN) {
			chatListView.setVisibility(View.VISIBLE);
			// Optimize this function by using AsyncTaks
			chatListData = Database.getInstance(this).getScreenMessagesOfThread(Helper.getTrimmedNumber(sender.replace(",", "")));
			title.setText(name);
		} else {
			// The progress text stays up and the list hidden until the first row arrives in
			// OnConversationRowsFetched.
			pbar.setVisibility(View.VISIBLE);
			chatListView.setVisibility(View.GONE);
			ConversationAsyncTask conversationTask = new ConversationAsyncTask(this, this, thread_id);
			Integer[] params = new Integer[2];

			params[0] = State.SystemData.getInstance().Conversation_Limit;
			params[1] = State.SystemData.getInstance().Conversation_Offset;
			conversationTask.execute(params);

			// Updating Conversation_Offset
			State.SystemData.getInstance().Conversation_Offset = State.SystemData.getInstance().Conversation_Offset + State.SystemData.getInstance().Conversation_Limit;
		}

		String trimmedNumber = Helper.getTrimmedNumber(sender.replace(",", ""));
		ContactEntity cont = ContactHash.getContact(this, trimmedNumber);
		// Without a matching contact, image keeps its earlier value, which may be null.
		if (cont != null)
			image = cont.getBitmap();

		// here you inflate the view again
		adapter = new ConversationAdapter(this, R.id.chat_thread, chatListData, thread_id, sender, image, conversationType);
		chatListView.setAdapter(adapter);

		// A tap on a message opens a four-action pop-up. Each action's index is the order its row
		// is added below: forward, delete, copy, archive.
		chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, final int position, long arg3) {
				final Dialog dialog = new Dialog(ConversationDialog.this, android.R.style.Theme_Holo_Light_Dialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				{
					dialog.setContentView(R.layout.popup_listview);
					final int parentPosition = position;
					
					LinearLayout popupParent = (LinearLayout) dialog.findViewById(R.id.popupParent);
					LinearLayout popupTitleLayout  = (LinearLayout) dialog.findViewById(R.id.popupTitleLayout);
					ListView popupListview = (ListView) dialog.findViewById(R.id.PopupListView);
					popupListview.setBackgroundColor(Color.TRANSPARENT);
					
					if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE)
						popupParent.setBackgroundColor(getResources().getColor(R.color.tab_dark2));
					else
						popupParent.setBackgroundColor(getResources().getColor(R.color.orca_composer_tab));
					
					popupTitleLayout.setBackgroundColor(theme.getColor1());
					ArrayList<PopupListViewData> popupData = new ArrayList<PopupListViewData>();
					popupData.add(new PopupListViewData(getResources().getString(R.string.icon_forward), 20, "Forward"));
					popupData.add(new PopupListViewData(getResources().getString(R.string.icon_delete_first), 20, "Delete"));
					popupData.add(new PopupListViewData(getResources().getString(R.string.icon_document), 17 , "Copy message text"));
					popupData.add(new PopupListViewData(getResources().getString(R.string.icon_archive), 18, "Move to archive"));
					
					PopupIconListAdapter popupAdapter = new PopupIconListAdapter(ConversationDialog.this, R.layout.popup_listview_row , popupData);
					popupListview.setAdapter(popupAdapter);
					
					
					popupListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
							
							// Forwarding opens the compose screen with the body prefilled and
							// closes this one.
							if (position == 0) {
								Intent forward = new Intent(ConversationDialog.this,
										Conversation.class);
								forward.putExtra("CONVERSATION_TYPE", Yelo.ConversationType.COMPOSE);
								forward.putExtra("SESSION_TYPE", 0);
								forward.putExtra("MESSAGE_BODY", chatListData
										.get(parentPosition).getBody());
								startActivity(forward);
								finish();
							} else if (position == 1) {
								// The selection, emptied after each pop-up action, holds this message
								// only. leftForDeleting counts the callbacks that will close the
								// non-cancelable dialog.
								adapter.toggleSelection(chatListData.get(
										parentPosition).getId());
								SparseBooleanArray selected = adapter
										.getSelectedIds();
								leftForDeleting = selected.size();
								deletingDialogue = new Dialog(ConversationDialog.this);
								deletingDialogue.setCancelable(false);
								deletingDialogue.getWindow().requestFeature(
										Window.FEATURE_NO_TITLE);
								deletingDialogue.getWindow().setBackgroundDrawable(
										new ColorDrawable(Color.TRANSPARENT));
								deletingDialogue.setContentView(R.layout.deleting_dialogue);
								LinearLayout layout = (LinearLayout) deletingDialogue
										.findViewById(R.id.deletingDialogueLayout);
								layout.setBackgroundColor(theme.getColor4());
								deletingDialogue.show();
								DeleteConvEntityAsyncTask deleteTask = new DeleteConvEntityAsyncTask(
										ConversationDialog.this, ConversationDialog.this,
										selected, conversationType, sender);
								deleteTask.execute();
							} else if (position == 2) {
								String copiedText = chatListData.get(
										parentPosition).getBody();

								// Older platforms only have the text-only clipboard, so the API is
								// chosen by SDK level.
								int sdk = android.os.Build.VERSION.SDK_INT;
								if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
									android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									clipboard.setText(copiedText);
								} else {
									android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									android.content.ClipData clip = android.content.ClipData
											.newPlainText("Text", copiedText);
									clipboard.setPrimaryClip(clip);
								}
								Toast.makeText(ConversationDialog.this, "Text copied",
										Toast.LENGTH_SHORT).show();
							} else if (position == 3) {
								// Archives the tapped message; the result comes back through
								// OnMsgIdRowsMoveToArchive.
								adapter.toggleSelection(chatListData.get(
										parentPosition).getId());
								SparseBooleanArray selected = adapter
										.getSelectedIds();
								leftForMoving = selected.size();
								movingToArchiveDialogue = new Dialog(ConversationDialog.this);
								movingToArchiveDialogue.setCancelable(false);
								movingToArchiveDialogue.getWindow().requestFeature(
										Window.FEATURE_NO_TITLE);
								movingToArchiveDialogue.getWindow().setBackgroundDrawable(
										new ColorDrawable(Color.TRANSPARENT));
								movingToArchiveDialogue
										.setContentView(R.layout.moving_to_archieve_dialogue);
								LinearLayout layout = (LinearLayout) movingToArchiveDialogue
										.findViewById(R.id.movingToArchiveDialogueLayout);
								layout.setBackgroundColor(theme.getColor4());
								movingToArchiveDialogue.show();
								DeleteMessageFromConvAsyncTask archiveTask = new DeleteMessageFromConvAsyncTask(
										selected.size(), 1, ConversationDialog.this,
										ConversationDialog.this,
										getApplicationContext(), selected.keyAt(0));
								// The selection holds only the tapped message, so key 0 is its id,
								// passed as a string.
								archiveTask.execute(selected.keyAt(0) + "");
							}
							// The tasks keep the selection they were given; the adapter's is
							// emptied for the next pop-up action.
							adapter.removeSelection();
							dialog.dismiss();
						}

					});

					dialog.show();

				}

			}
		});

		// In a draft session the stored draft is appended unless the field already holds exactly
		// that text.
		if (messageType == Sms.MESSAGE_TYPE_DRAFT) {
			GetDraftsAsyncTask getDraft = new GetDraftsAsyncTask(this, new GetDraftsAsyncTask.DraftFetchedListener() {

				@Override
				public void onDraftFetchedListener(String draftValue) {
					if (draftValue != null && !messageComposeView.getText().toString().equals(draftValue)) {

						messageComposeView.append((draftValue));
						// OnConversationRowsFetched resets this flag each time it inserts a row.
						draftExist = true;
					}
				}
			});
			getDraft.execute(thread_id);
		}
	}

	/**
	 * Prepares the emoji and sticker panel and its two opener buttons.
	 */
	private void setupEmoticonsKeyboard() {

		// Hides the emoji panel when the custom keypad is off and empties any contact search
		// results; contacts is only non-null in compose mode.
		messageComposeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				messageComposeView.requestFocus();
				if (sensekeyval == 0) {
					if (emojiKeyboard.getVisibility() == View.VISIBLE) {
						emojiKeyboard.setVisibility(View.GONE);
					}

					if ((sensekeyval != 0) && (mCustomKeyboardmessage.isCustomKeyboardVisible())) {
						mCustomKeyboardmessage.hideCustomKeyboard();
					}

				}

				if (contacts != null) {
					contacts.clear();
					contactAdapter.notifyDataSetChanged();
				}

			}
		});
		// The dimension is kept by changeKeyboardHeight only when it is over 100 pixels.
		float popUpheight = getResources().getDimension(R.dimen.keyboard_height);
		changeKeyboardHeight((int) popUpheight);

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The panel buttons do nothing while the contact search field has focus.
				if (!SearchContactsEditText.isFocused()) {
					if ((sensekeyval != 0) && (mCustomKeyboardmessage.isCustomKeyboardVisible())) {
						mCustomKeyboardmessage.hideCustomKeyboard();
					}

					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// Toggles the soft keyboard: it is hidden if the IME is accepting text and
					// shown otherwise, and the panel opens either way.
					if (imm.isAcceptingText()) {
						Log.v(TAG, "keyboard: " + "Software Keyboard was shown");
						imm.hideSoftInputFromWindow(messageComposeView.getWindowToken(), 0);
					} else {
						Log.v(TAG, "keyboard: " + "Software Keyboard was not shown");
						imm.showSoftInput(messageComposeView, 0);
					}

					emojiKeyboard.setVisibility(View.VISIBLE);
					// Page 1 is requested for the emoticon button and page 2 for the sticker
					// button.
					if (v.getId() == R.id.emoticons_keyboard_button) {
						emojiKeyboardListener.onKeyboardSelected(1);
					} else {
						emojiKeyboardListener.onKeyboardSelected(2);
					}
				}
			}
		};

		emoticonsKeyboardButton.setOnClickListener(clickListener);
		stickersKeyboardButton.setOnClickListener(clickListener);

	}

	/**
	 * Shows the contact search UI. This activity is both the results' item-click listener and the
	 * search field's text watcher.
	 */
	private void setupSearchedContacts() {
		composeUpperLayout.setVisibility(View.VISIBLE);
		searchedContacts.setVisibility(View.VISIBLE);
		chatListView.setVisibility(View.GONE);

		searchedContacts.setOnItemClickListener(this);
		SearchContactsEditText.addTextChangedListener(this);
		contacts = new ArrayList<ContactEntity>();
		contactAdapter = new SearchedContactAdapter(this, R.layout.searched_contact_list_row, contacts);
		searchedContacts.setAdapter(contactAdapter);

		SearchContactsEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = false;
				if (emojiKeyboard.getVisibility() == View.VISIBLE) {
					emojiKeyboard.setVisibility(View.GONE);
				}
				// With the custom keypad on, the touch is consumed: focus is requested here and
				// the custom keypad replaces the field's own touch handling.
				if (sensekeyval != 0) {
					Log.v(TAG, "SearchContactsEditText: touched");
					SearchContactsEditText.requestFocus();
					mCustomKeyboardsearch.registerEditText(R.id.searchEditText);
					mCustomKeyboardmessage.hideCustomKeyboard();
					consumed = true;
				}

				return consumed;
			}
		});

		SearchContactsEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!SearchContactsEditText.getText().toString().isEmpty())
					SearchContactsEditText.setVisibility(View.VISIBLE);
				if (emojiKeyboard.getVisibility() == View.VISIBLE) {
					emojiKeyboard.setVisibility(View.GONE);
				}
			}
		});

	}

	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * On every keystroke the raw text becomes both name and sender, and any earlier pick is
	 * dropped.
	 */
	@Override
	public void onTextChanged(CharSequence newText, int start, int before, int count) {
		name = sender = newText + "";
		selectedContact = null;
		if (newText.length() > 0) {
			searchList = new ArrayList<ContactEntity>();
			LinkedHashMap<String, ContactEntity> hash = ContactHash.getInstance(this).getHash();

			for (String key : hash.keySet()) {
				String trimmed;
				// Trimmed-number matching only applies to queries longer than five characters;
				// shorter ones match by name or raw number.
				if (newText.length() > 5)
					trimmed = Helper.getTrimmedNumber(newText.toString());
				else
					trimmed = "0000000000000000000000";
				// Name matching ignores case, e.g. "ann" matches "Joanne"; number matching is
				// plain containment.
				if (hash.get(key).getName().toLowerCase().contains(newText.toString().toLowerCase()) || (hash.get(key).getNumber().contains(newText))
						|| (hash.get(key).getNumber().contains(trimmed))) {
					searchList.add(hash.get(key));
				}
			}
			// The adapter's list is refilled in place, so notifyDataSetChanged shows the new
			// results.
			contacts.clear();
			contacts.addAll(searchList);
			contactAdapter.notifyDataSetChanged();
		} else {
			contacts.clear();
			contactAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
		ContactEntity sContact = contacts.get(position);
		// setText re-enters onTextChanged, which sets name and sender to the contact name and
		// clears selectedContact. Assigning after it keeps the pick, and sendSms then takes the
		// number and name from it.
		SearchContactsEditText.setText(sContact.getName());
		selectedContact = sContact;

		if (selectedContact.getBitmap() != null) {
			image = selectedContact.getBitmap();
		}

		// Clears the results that the setText above just rebuilt.
		contacts.clear();
		contactAdapter.notifyDataSetChanged();

		messageComposeView.requestFocus();

	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener

	{

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)

		{
			try {
				// swipe up at the end of the list closes the dialog
				if ((e1.getY() - e2.getY()) > 120 && Math.abs(velocityY) > 200 && (chatListView.getLastVisiblePosition() == chatListData.size() - 1)) {
						finish();
						overridePendingTransition(R.anim.push_down_in, R.anim.push_up_out);
					}

			} catch (Exception e) {
			}
			// The fling is never reported as consumed.
			return false;
		}

	}

	/**
	 * Heights of 100 pixels or less are ignored, e.g. 80 leaves keyboardHeight unchanged.
	 */
	private void changeKeyboardHeight(int height) {
		if (height > 100) {
			keyboardHeight = height;
			LinearLayout.LayoutParams lpt = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
		}
	}

	private void checkKeyboardHeight(final View parentLayout) {

		// Re-measures on every layout pass. For example, a root height of 1920 with a visible
		// bottom of 1100 gives 820, which marks the keyboard as shown.
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				parentLayout.getWindowVisibleDisplayFrame(r);

				int screenHeight = parentLayout.getRootView().getHeight();
				int heightDifference = screenHeight - r.bottom;
				previousHeightDiffrence = heightDifference;

				if (heightDifference > 100) {
					isKeyBoardVisible = true;
				} else {
					isKeyBoardVisible = false;
				}

			}
		});
	}

	/**
	 * Called once per fetched row; a null row only hides the progress text and shows the list.
	 */
	@Override
	public void OnConversationRowsFetched(ConversationEntity ce) {
		pbar.setVisibility(View.GONE);
		chatListView.setVisibility(View.VISIBLE);
		if (ce != null) {
			// Each older row goes in front, and top grows by one so the selection keeps following
			// the same row as rows are added above it.
			chatListData.add(0, ce);
			adapter.notifyDataSetChanged();
			chatListView.setSelectionFromTop((top + 1), (currentFirstVisibleItem));
			top++;
			draftExist = false;
		}

	}

	/**
	 * Registers this screen as the active conversation and marks the thread read in shared state
	 * and in the system inbox.
	 */
	@Override
	protected void onResume() {
		Yelo.converstionActivityResumed(this);
		State.SystemState.getInstance().setPausedThreadId("");
		State.SystemData.getInstance().setCurrentThreadId(thread_id);
		// If the trimmed sender is not all digits, the call button and the compose bar are hidden,
		// so no call or reply can be started.
		boolean hasNumberOnly = Pattern.matches("[0-9]+", Helper.getTrimmedNumber(sender));
		if (!hasNumberOnly) {
			call.setVisibility(View.GONE);
			compose_message_layout.setVisibility(View.GONE);
			Log.v(TAG, "hasNumberOnly: " + hasNumberOnly);

			ViewGroup.MarginLayoutParams lpt = (ViewGroup.MarginLayoutParams) parentLayout.getLayoutParams();
			lpt.setMargins(0, 0, 0, -10);
			parentLayout.setLayoutParams(lpt);

			if (theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE)
				parentLayout.setBackgroundResource(R.drawable.new_message_night_round_bg);
			else
				parentLayout.setBackgroundResource(R.drawable.new_message_day_round_bg);
		}
		State.SystemData.getInstance().markAsReadInLatestThreadList(thread_id);

		// A new compose can have a null thread_id; then no inbox rows are updated and no
		// notification is cancelled.
		if (thread_id != null) {
			// mark unread inbox messages of this thread as read
			final Uri uri = Uri.parse("content://sms/inbox");
			final String selection = "thread_id = ? AND read=?";
			// Only unread rows (read = 0) in this thread are updated.
			String[] selectionArgs = { thread_id, String.valueOf(0) };
			final ContentValues values = new ContentValues();
			values.put("read", true);
			getContentResolver().update(uri, values, selection, selectionArgs);

			// The notification id is the thread id parsed as an int, so thread_id must be numeric
			// here.
			Helper.CancelNotification(this, Integer.parseInt(thread_id));
		}
		onResumeCalled = true;

		super.onResume();
	}

	@Override
	protected void onPause() {
		Yelo.converstionActivityPaused();
		releaseWakeLock();
		// Finishing on pause means the dialog closes whenever it leaves the foreground.
		finish();
		super.onPause();
	}

	/**
	 * Back closes layers in order: custom keyboard, then emoji panel, then the dialog. Non-empty
	 * text with a known sender is saved as a draft, and the dialog finishes once it is stored.
	 * Empty text in a draft session deletes the draft. Otherwise the dialog just finishes.
	 */
	public void onBackPressed() {
		releaseWakeLock();
		if ((sensekeyval != 0) && (mCustomKeyboardmessage.isCustomKeyboardVisible())) {
			mCustomKeyboardmessage.hideCustomKeyboard();

		}

		else if (emojiKeyboard.getVisibility() == View.VISIBLE) {
			emojiKeyboard.setVisibility(View.GONE);
		}

		else {

			// After a delete or archive that left messages, the thread id is recorded in shared
			// state for a draft update.
			if (isdeleted) {
				State.SystemData.getInstance().setUpdateDraft_ThreadId(thread_id);
			}

			if ((!sender.isEmpty()) && (messageComposeView.getText().toString().length() > 0)) {

				// The draft is stored with the current count, name and avatar, and the dialog
				// finishes only once the save callback runs.
				InsertInDraft insertInDraft = new InsertInDraft(ConversationDialog.this, msgCount, name, image, new InsertInDraft.DraftSaveListener() {
					@Override
					public void onDraftsaved() {
						finish();
						overridePendingTransition(R.anim.push_down_in, R.anim.push_up_out);
					}
				});
				insertInDraft.execute(messageComposeView.getText().toString(), sender);

			} else if ((!sender.isEmpty()) && (messageComposeView.getText().toString().length() == 0)) {
				// In a draft session, clearing the text deletes the stored draft, looked up by
				// sender with commas removed; this branch does not call finish itself.
				if (messageType == Sms.MESSAGE_TYPE_DRAFT) {
					DeleteDraft deleteDraft = new DeleteDraft(this);
					deleteDraft.execute(sender.replace(",", ""));
				} else {
					finish();
					overridePendingTransition(R.anim.push_down_in, R.anim.push_up_out);
				}
			} else {
				finish();
				overridePendingTransition(R.anim.push_down_in, R.anim.push_up_out);
			}

			isBackPressed = true;
			State.SystemState.getInstance().setPausedThreadId("");
		}
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		EmojiconsFragment.input(messageComposeView, emojicon);
		// A setting of 1 gives a 50 ms buzz on each emoji key, and the same applies to backspace
		// and stickers.
		if (keyboardVib == 1) {
			vib.vibrate(50);
		}
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		EmojiconsFragment.backspace(messageComposeView);
		if (keyboardVib == 1) {
			vib.vibrate(50);
		}
	}

	@Override
	public void onSmsSendProcessComplete(String tag, int status) {
		// Shows the tag and status code reported for a send.
		Toast.makeText(this, tag + " " + status, Toast.LENGTH_LONG).show();
	}

	/**
	 * Handles the contextual menu: item2 deletes, item3 copies and item4 archives the selected
	 * messages.
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		boolean handled = false;
		SparseBooleanArray selected = adapter.getSelectedIds();

		String copiedText = "";

		int i = chatListData.size() - 1;
		switch (item.getItemId()) {
		case R.id.item2: {
			leftForDeleting = selected.size();
			deletingDialogue = new Dialog(ConversationDialog.this);
			deletingDialogue.setCancelable(false);
			deletingDialogue.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			deletingDialogue.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			deletingDialogue.setContentView(R.layout.deleting_dialogue);
			LinearLayout layout = (LinearLayout) deletingDialogue.findViewById(R.id.deletingDialogueLayout);
			layout.setBackgroundColor(theme.getColor4());
			deletingDialogue.show();
			// The delete task reports each removed id to onConvEntityDeleted, which counts down
			// leftForDeleting.
			DeleteConvEntityAsyncTask deleteTask = new DeleteConvEntityAsyncTask(getBaseContext(), this, selected, conversationType, sender);
			deleteTask.execute();
			handled = true;
			mode.finish();

			break;
		}
		case R.id.item3: {
			int j = 0;
			i = chatListData.size() - 1;
			// Walks from newest to oldest, so the copy is newest first. For example, with rows 2
			// and 5 selected the text is body 5, a newline, then body 2.
			while (j < selected.size() && i >= 0) {
				if (selected.get(chatListData.get(i).getId())) {
					ConversationEntity selectedItem = adapter.getItem(i);
					copiedText = copiedText + selectedItem.getBody() + "\n";
					j++;
				}
				i--;

			}
			// Drops the trailing newline added after the last body.
			copiedText = copiedText.substring(0, copiedText.length() - 1);
			int sdk = android.os.Build.VERSION.SDK_INT;
			if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setText(copiedText);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				android.content.ClipData clip = android.content.ClipData.newPlainText("Text", copiedText);
				clipboard.setPrimaryClip(clip);
			}
			Toast.makeText(ConversationDialog.this, "Text copied", Toast.LENGTH_SHORT).show();
			mode.finish();
			handled = true;

			break;
		}
		case R.id.item4: {
			leftForMoving = selected.size();
			movingToArchiveDialogue = new Dialog(ConversationDialog.this);
			movingToArchiveDialogue.setCancelable(false);
			movingToArchiveDialogue.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			movingToArchiveDialogue.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			movingToArchiveDialogue.setContentView(R.layout.moving_to_archieve_dialogue);
			LinearLayout layout = (LinearLayout) movingToArchiveDialogue.findViewById(R.id.movingToArchiveDialogueLayout);
			layout.setBackgroundColor(theme.getColor4());
			movingToArchiveDialogue.show();

			int index = 0;
			i = chatListData.size() - 1;
			// Starts one archive task per selected id, taking ids in key order from the selection.
			// The list walk counts matches so it stops once every selected id has been found.
			while (index < selected.size() && i >= 0) {
				if (selected.get(chatListData.get(i).getId())) {
					DeleteMessageFromConvAsyncTask archiveTask = new DeleteMessageFromConvAsyncTask(selected.size(), 1, this, this, getApplicationContext(), selected.keyAt(index));
					archiveTask.execute(selected.keyAt(index) + "");
					index++;
				}
				i--;

			}

			mode.finish();
			handled = true;
			break;
		}
		}
		return handled;

	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Archive and screen threads get their own menu resource; every other type uses the
		// standard one.
		if (!(conversationType == Yelo.ConversationType.ARCHIVE || conversationType == Yelo.ConversationType.SCREEN))
			mode.getMenuInflater().inflate(R.menu.actionmode_conv, menu);
		else
			mode.getMenuInflater().inflate(R.menu.actionmode_screen_archieve_conv, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		if (wallpaper != null && !wallpaper.isRecycled()) {
			wallpaper.recycle();
			wallpaper = null;
		}
		Yelo.converstionActivityPaused();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(messageComposeView.getWindowToken(), 0);
		mCustomKeyboardmessage.unregisterSensor();
		mCustomKeyboardsearch.unregisterSensor();
		super.onDestroy();
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clears the adapter's selection when the action mode closes, including after each
		// mode.finish above.
		adapter.removeSelection();
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false reports that the menu was not changed.
		return false;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		final int checkedCount = chatListView.getCheckedItemCount();
		mode.setTitle(checkedCount + " Selected");
		// The selection is keyed by message id, not list position, which is why the handlers above
		// match rows by getId.
		adapter.toggleSelection(chatListData.get(position).getId());
	}

	/**
	 * Called once per deleted id: it counts down the dialog, removes the matching row, and
	 * finishes once the list is empty.
	 */
	@Override
	public void OnMsgIdRowsFetched(int id) {
		leftForDeleting--;
		if (leftForDeleting == 0)
			deletingDialogue.dismiss();
		for (int i = chatListData.size() - 1; i >= 0; i--) {
			if (chatListData.get(i).getId() == id) {
				chatListData.remove(i);
				// Setting i to -1 ends the loop after the first match from the newest end.
				i = -1;
			}
		}
		adapter.notifyDataSetChanged();
		msgCount--;
		if (chatListData.size() != 0)
			isdeleted = true;
		else {
			// An empty list hands the last-message flag and the launch position to shared state
			// before closing.
			State.SystemData.getInstance().setLastMSG(true);
			State.SystemData.getInstance().setPos(position);
			finish();
			overridePendingTransition(R.anim.push_down_in, R.anim.push_up_out);

		}
	}

	/**
	 * Called once per archived id. The matching row is copied into the archive table and, if an SD
	 * card is present, to the archive directory before it leaves the list.
	 */
	@Override
	public void OnMsgIdRowsMoveToArchive(int id, int count) {
		leftForMoving--;
		ConversationEntity ce = null;
		for (int i = chatListData.size() - 1; i >= 0; i--) {
			if (chatListData.get(i).getId() == id) {
				ce = chatListData.get(i);
				chatListData.remove(i);
				Database.getInstance(this).insertintoArchivedConv(thread_id, sender, ce);
				if (FileIO.isSdPresent()) {
					FileIO.writeConversationToSD(ce, sender, FileIO.ArchieveDirectoy);
				}
				i = -1;
			}

		}
		adapter.notifyDataSetChanged();
		msgCount--;
		title.setText(name);
		if (chatListData.size() != 0)
			isdeleted = true;
		else {
			State.SystemData.getInstance().setLastMSG(true);
			State.SystemData.getInstance().setPos(position);
			finish();
			overridePendingTransition(R.anim.push_down_in, R.anim.push_up_out);
		}

		// After the last callback, the archive snippet is built from the row this final callback
		// moved; ce stays null when that id was not in the list.
		if (leftForMoving == 0 && ce != null) {
			ThreadEntity messageEntity = new ThreadEntity();
			messageEntity.setDate(ce.getDate());
			messageEntity.setSnippet(ce.getBody());
			messageEntity.setMessageCount(count);
			messageEntity.setSenderAddress(sender);
			messageEntity.setThread_id(thread_id);
			messageEntity.setUserFullName(name);
			messageEntity.setIsRead(ce.getRead());
			messageEntity.setIconBitmap(image);

			// Remove an already created snippet before inserting the
			// archived one
			boolean noSnippet = false;
			// A snippet already stored for this sender and date is deleted first, so the insert
			// below does not leave a duplicate.
			String createdSnippet = Database.getInstance(this).checkAlreadyCreatedSnippet(sender, ce.getDate());
			if (createdSnippet == null)
				noSnippet = true;
			if (!noSnippet)
				Database.getInstance(this).deleteRowFromSnippet(sender);

			Database.getInstance(this).insertintoArchivedSnippet(messageEntity);

			if (FileIO.isSdPresent()) {
				FileIO.writeMessageEntityToSD(messageEntity, FileIO.ArchieveDirectoy);
			}

			movingToArchiveDialogue.dismiss();
		}
	}

	@Override
	public void onStickerClicked(Sticker sticker) {
		// A tag shorter than five characters is appended inline when there is text already;
		// otherwise the tag is sent at once as its own message. For example, ":)" is appended to a
		// draft but sent alone into an empty field.
		if (!messageComposeView.getText().toString().isEmpty() && sticker.getTag().length() < 5) {
			messageComposeView.append(" " + sticker.getTag());
		} else {
			sendSms(true, sticker.getTag());
		}
		if (keyboardVib == 1)
			vib.vibrate(50);
	}

	/**
	 * Applies the theme's indicator colour and mode to both tab strips and keeps the listener the
	 * panel buttons need.
	 */
	@Override
	public void onEmojiKeyboardCreated(PagerSlidingTabStrip emojiTab, PagerSlidingTabStrip stickerTab,
			LinearLayout choiceTab, EmojiconsFragment.OnKeyboardSelectionListener emojiKeyboardListener, EmojiconsFragment.OnSetEmojiconThemeListener setEmojiKeyboardTheme) {
		Database.getInstance(this).getSelectedThemeCombinition();
		emojiTab.setIndicatorColor(theme.getColor1());
		stickerTab.setIndicatorColor(theme.getColor1());
		setEmojiKeyboardTheme.onSetEmojiconTheme(this, theme.getThemeMode());
		this.emojiKeyboardListener = emojiKeyboardListener;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only records the change; nothing here rebuilds the layout.
		isOrientationChanged = true;
	}

	/**
	 * Called once per deleted id from the delete task. Removing the newest row of an archive or
	 * screen thread rewrites that store's snippet from the row before it.
	 */
	@Override
	public void onConvEntityDeleted(int id) {
		leftForDeleting--;
		if (leftForDeleting == 0)
			deletingDialogue.dismiss();
		for (int i = chatListData.size() - 1; i >= 0; i--) {
			if (chatListData.get(i).getId() == id) {
				// the newest message is deleted: the previous one becomes the snippet
				if (i == chatListData.size() - 1 && chatListData.size() > 1) {
					if (conversationType == Yelo.ConversationType.ARCHIVE) {
						ThreadEntity me = new ThreadEntity();
						me.setDate(chatListData.get(i - 1).getDate());
						me.setIconBitmap(image);
						me.setIsRead(chatListData.get(i - 1).getRead());
						me.setSnippet(chatListData.get(i - 1).getBody());
						me.setMessageCount(msgCount - 1);
						me.setSenderAddress(sender);
						me.setThread_id(thread_id);
						me.setUserFullName(name);
						Database.getInstance(getBaseContext()).updateSnippetRowInArchive(sender, me);
						State.SystemData.getInstance().putInLatestThreadListArchive(me);
					} else if (conversationType == Yelo.ConversationType.SCREEN) {
						ThreadEntity me = new ThreadEntity();
						me.setDate(chatListData.get(i - 1).getDate());
						me.setIconBitmap(image);
						me.setIsRead(chatListData.get(i - 1).getRead());
						me.setSnippet(chatListData.get(i - 1).getBody());
						me.setMessageCount(msgCount - 1);
						me.setSenderAddress(sender);
						me.setThread_id(thread_id);
						me.setUserFullName(name);
						Database.getInstance(getBaseContext()).updateSnippetRowInScreen(sender, me);
						State.SystemData.getInstance().putInLatestThreadListScreen(me);

					}
				}
				chatListData.remove(i);
				i = -1;
			}
		}
		adapter.notifyDataSetChanged();
		msgCount--;

		title.setText(name);
		if (chatListData.size() != 0)
			isdeleted = true;
		else {
			State.SystemData.getInstance().setLastMSG(true);
			State.SystemData.getInstance().setPos(position);
			finish();

			overridePendingTransition(R.anim.push_down_in, R.anim.push_up_out);
			// Emptying a screen thread also deletes its screen number row for this sender.
			if (conversationType == Yelo.ConversationType.SCREEN)
				Database.getInstance(getBaseContext()).deleteRowFromScreenNum(sender);
		}

	}

	private void releaseWakeLock() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Loads the per-number wallpaper off the main thread; onPostExecute runs on the main thread,
	 * shows the image and keeps it for recycling in onDestroy.
	 */
	private class getWallpaperBitmap extends AsyncTask<Void, Integer, Bitmap> {
		@Override
		protected Bitmap doInBackground(Void... arg0) {
			Bitmap bitmap = database.getWallpaper(sender);
			return bitmap;

		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// With no stored wallpaper, the view keeps its layout default.
			if (bitmap != null) {
				wallpaper = bitmap;
				wallpaperView.setImageBitmap(bitmap);
				wallpaperView.setVisibility(View.VISIBLE);
			}
		}

	}

}
