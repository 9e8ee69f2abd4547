/*
 * Runs one SMS conversation screen. It either composes a new message by searching contacts, or
 * shows one thread's messages loaded page by page, and it lets the user send text or stickers and
 * delete, copy, forward or archive messages. conversationType comes from the launch extras or from
 * an sms:/smsto: link, and it chooses where messages live: the system SMS provider through
 * ConversationAsyncTask, or the app's own archive (4) and screen (6) tables in Database. Async
 * tasks report back through the listener methods here, which edit chatListData in place and
 * refresh the single ConversationAdapter bound to it. The paging offset, the current thread id and
 * the paused thread id are kept in the SystemData and SystemState singletons, so they are reset or
 * set in onCreate, onResume, onPause and onBackPressed.
 */
package com.lanmenex.yelo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Sms.Conversations;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.SmsMessage;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmenex.rockerhieu.emojicon.EmojiconEditText;
import com.lanmenex.rockerhieu.emojicon.EmojiconGridFragment.OnEmojiconClickedListener;
import com.lanmenex.rockerhieu.emojicon.EmojiconsFragment;
import com.lanmenex.rockerhieu.emojicon.EmojiconsFragment.OnEmojiKeyboardCreatedListener;
import com.lanmenex.rockerhieu.emojicon.EmojiconsFragment.OnEmojiconBackspaceClickedListener;
import com.lanmenex.rockerhieu.emojicon.EmojiconsFragment.OnKeyboardSelectionListener;
import com.lanmenex.rockerhieu.emojicon.EmojiconsFragment.OnSetEmojiconThemeListener;
import com.lanmenex.rockerhieu.emojicon.emoji.Emojicon;
import com.lanmenex.yelo.Yelo.AddNewMessageListener;
import com.lanmenex.yelo.Yelo.OnConvEntityDeletedListener;
import com.lanmenex.yelo.Yelo.OnConversationRowsFetchedListener;
import com.lanmenex.yelo.Yelo.SmsSendListener;
import com.lanmenex.yelo.adapters.ConversationAdapter;
import com.lanmenex.yelo.adapters.PopupIconListAdapter;
import com.lanmenex.yelo.adapters.SearchedContactAdapter;
import com.lanmenex.yelo.async.tasks.ConversationAsyncTask;
import com.lanmenex.yelo.async.tasks.DeleteConvEntityAsyncTask;
import com.lanmenex.yelo.async.tasks.DeleteDraft;
import com.lanmenex.yelo.async.tasks.DeleteMessageFromConvAsyncTask;
import com.lanmenex.yelo.async.tasks.DeleteMessageFromConvAsyncTask.OnMessageIdRowsFetchedListener;
import com.lanmenex.yelo.async.tasks.DeleteMessageFromConvAsyncTask.OnMessageIdRowsMoveToArchiveListener;
import com.lanmenex.yelo.async.tasks.GetDraftsAsyncTask;
import com.lanmenex.yelo.async.tasks.InsertInDraft;
import com.lanmenex.yelo.async.tasks.InsertInSentTask;
import com.lanmenex.yelo.async.tasks.MarkAsReadTask;
import com.lanmenex.yelo.connectivity.SMS;
import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.model.ConversationEntity;
import com.lanmenex.yelo.model.PopupListViewData;
import com.lanmenex.yelo.model.ThreadEntity;
import com.lanmenex.yelo.stickers.StickersGridFragment.OnStickerClickedListener;
import com.lanmenex.yelo.stickers.data.Sticker;
import com.lanmenex.yelo.utils.ContactHash;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.FileIO;
import com.lanmenex.yelo.utils.Helper;
import com.astuetz.PagerSlidingTabStrip;
import com.lanmenex.yelo.utils.State.SystemData;
import com.lanmenex.yelo.utils.State.SystemState;
import com.lanmenex.yelo.utils.State.SystemState.UpdateSentStatusListener;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * The activity is its own listener for clicks, contact-search typing, the chat list's multi-choice
 * mode and the delete, move and fetch task callbacks. Those tasks are built with Conversation.this
 * and report back into the methods below.
 */
@SuppressLint("SimpleDateFormat")
@TargetApi(19)
public class Conversation extends FragmentActivity implements OnClickListener,
		OnItemClickListener, TextWatcher, OnTouchListener,
		OnConversationRowsFetchedListener,
		OnEmojiconClickedListener,
		OnEmojiconBackspaceClickedListener, OnStickerClickedListener,
		SmsSendListener, MultiChoiceModeListener,
		OnConvEntityDeletedListener, OnMessageIdRowsFetchedListener,
		OnMessageIdRowsMoveToArchiveListener, OnEmojiKeyboardCreatedListener {

	private LinearLayout parentLayout;
	private LinearLayout composeUpperLayout;
	private ListView chatListView;
	private ListView searchedContacts;
	private EmojiconEditText messageComposeView;
	private EmojiconEditText SearchContactsEditText;
	private ImageView send;
	private ImageView emoticonsKeyboardButton;
	private ImageView stickersKeyboardButton;

	private LinearLayout message_text_layout;
	private LinearLayout compose_message_layout;
	private LinearLayout backToHomeFromConvo;
	private LinearLayout backToHome;
	private LinearLayout emojiKeyboard;
	private ViewPager vp;
	private ProgressBar pbar;
	/**
	 * Both CustomKeyboard instances use the same keyboard view and layout. One is registered to
	 * the message field and the other to the search field, and touching either field hides the
	 * other's keyboard.
	 */
	private CustomKeyboard mCustomKeyboardsearch, mCustomKeyboardmessage;
	/**
	 * Messages in display order, oldest at index 0. Paging prepends rows and sends append them.
	 * The adapter holds this same list object, so it is only cleared or added to in place, except
	 * where a new adapter is built alongside a new list.
	 */
	private ArrayList<ConversationEntity> chatListData;
	/**
	 * Backing list of contactAdapter. It is cleared and refilled in place on each search
	 * keystroke, so the adapter always sees the same object.
	 */
	private ArrayList<ContactEntity> contacts;
	private ArrayList<ContactEntity> searchList;

	private ConversationAdapter adapter;
	private SearchedContactAdapter contactAdapter;

	/**
	 * Set by onEmojiKeyboardCreated and called by the emoji and sticker buttons to switch the
	 * panel's page. It must be set before either button is tapped.
	 */
	private EmojiconsFragment.OnKeyboardSelectionListener emojiKeyboardListener;
	private Typeface font;
	private LinearLayout createMessageLayout;
	private Intent intent;
	private Bundle bundle;

	private ActionBar actionBar;
	/**
	 * sender is the address used for sending and contact lookup. In compose mode it mirrors the
	 * search text until a contact is picked. It may contain commas, which are removed or turned
	 * into spaces before use.
	 */
	private String sender, name, isNotification;
	/**
	 * Null until a thread is found or created. InsertInSentTask's callback replaces it with the
	 * thread the sent message was stored in.
	 */
	private String thread_id;
	/**
	 * Set only by picking a search result. onTextChanged clears it on every edit, so typing after
	 * a pick falls back to the typed text.
	 */
	private ContactEntity selectedContact;
	/**
	 * conversationType chooses the data source and menus: 1 shows contact search, 4 uses the
	 * archive tables, 6 uses the screen tables. messageType is 3 when a saved draft was loaded
	 * (the extras say so, or one was found on opening), and sending, or backing out with an
	 * empty field, deletes that draft.
	 */
	private int conversationType, messageType;
	/**
	 * Shown in the title as "name (n)". It starts from MESSAGE_COUNT or the provider's MSG_COUNT,
	 * goes up on each send or received message, and goes down on each delete or move.
	 */
	private int msgCount;

	/**
	 * Number of rows prepended since the last scroll-triggered page load. It keeps the list's
	 * position steady while older rows arrive at index 0.
	 */
	private int top;
	private Helper.YeloTheme theme;
	private Database database;
	/**
	 * Index from the launch extras. It is handed to SystemData.setPos when the last message of the
	 * thread is removed.
	 */
	private int position;
	/**
	 * Contact photo, or null. It is passed to the adapter and copied into every ThreadEntity built
	 * here.
	 */
	private Bitmap image = null;
	private TextView characterCount;
	private int fontSize;
	/**
	 * Nonzero when Database reports the custom keyboard setting. CustomKeyboard then serves both
	 * text fields, and the back key hides that keyboard before doing anything else.
	 */
	private int sensekeyval;
	private int keyboardHeight;
	/**
	 * currentFirstVisibleItem and mLastFirstVisibleItem compare the first visible row across
	 * scroll stops, to detect an upward scroll near the top.
	 */
	private int currentFirstVisibleItem;
	private int mLastFirstVisibleItem;
	/**
	 * Set when a fetched draft is appended to the field; cleared when a page of rows arrives.
	 */
	private boolean draftExist;
	private String draft;
	private Dialog deletingDialogue;
	private Dialog movingToArchiveDialogue;
	/**
	 * Countdowns of rows a delete or move task still has to report. The matching progress dialog
	 * is dismissed when its count reaches zero.
	 */
	private int leftForDeleting;
	private int leftForMoving;
	private boolean isKeyBoardVisible;
	/**
	 * Set by onBackPressed and read once by onPause, so leaving with back does not record this
	 * thread as paused.
	 */
	private boolean isBackPressed = false;
	/**
	 * True after a row is removed while others remain. Back then passes thread_id to
	 * SystemData.setUpdateDraft_ThreadId.
	 */
	private boolean isdeleted = false;
	private boolean lastmsg = false;
	private static final int NO_OF_EMOTICONS = 54;
	/**
	 * False during the first onResume, which follows onCreate's own load. Only later resumes
	 * reload the list.
	 */
	private boolean onResumeCalled = false;
	/**
	 * Set by onConfigurationChanged so the next onResume skips its reload once.
	 */
	private boolean isOrientationChanged = false;
	private String TAG = getClass().getSimpleName();
	 int previousHeightDiffrence = 0;

	/**
	 * Must run right after setContentView and before initiallizeVariables, which already uses
	 * messageComposeView.
	 */
	private void initiallizeViews() {
		chatListView = (ListView) findViewById(R.id.chat_thread);
		searchedContacts = (ListView) findViewById(R.id.searched_contacts);
		composeUpperLayout = (LinearLayout) findViewById(R.id.composeUpperLayout);
		parentLayout = (LinearLayout) findViewById(R.id.parent);
		message_text_layout = (LinearLayout) findViewById(R.id.message_text_layout);
		pbar = (ProgressBar) findViewById(R.id.loading_progress);
		SearchContactsEditText = (EmojiconEditText) findViewById(R.id.searchEditText);
		messageComposeView = (EmojiconEditText) findViewById(R.id.message_text);
		vp = (ViewPager) findViewById(R.id.pager);
		characterCount = (TextView) findViewById(R.id.characterCount);
		send = (ImageView) findViewById(R.id.send);
		compose_message_layout = (LinearLayout) findViewById(R.id.compose_message_layout);
		emoticonsKeyboardButton = (ImageView) findViewById(R.id.emoticons_keyboard_button);
		stickersKeyboardButton = (ImageView) findViewById(R.id.stickers_keyboard_button);
		emojiKeyboard = (LinearLayout) findViewById(R.id.emojicons);

	}

	/**
	 * Loads font, theme, font size and keyboard setting from Database, resets paging, styles the
	 * action bar and reads the launch extras into the mode fields.
	 */
	private void initiallizeVariables() {
		font = Typeface.createFromAsset(this.getAssets(), "fontello.ttf");
		this.database = Database.getInstance(this);
		this.theme = Helper.YeloTheme.getTheme(this);
		fontSize = database.getFontSize();
		sensekeyval = database.getKeyboardStrings(this);
		mCustomKeyboardmessage = new CustomKeyboard(this, R.id.keyboardview,
				R.xml.hexkbd);
		mCustomKeyboardsearch = new CustomKeyboard(this, R.id.keyboardview,
				R.xml.hexkbd);
		// Registered now, so the first tap on the message field already shows the keypad.
		if (sensekeyval != 0)
			mCustomKeyboardmessage.registerEditText(R.id.message_text);
		sender = "";
		// Each new screen starts paging from offset 0. Every page load afterwards adds
		// Conversation_Limit to the offset.
		SystemData.getInstance().Conversation_Offset = 0;
		// OR-ing the flag keeps the field's existing input type bits and adds sentence
		// capitalisation.
		messageComposeView
				.setInputType(messageComposeView.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		this.intent = getIntent();
		this.bundle = intent.getExtras();

		this.actionBar = this.getActionBar();
		ColorDrawable colorDrawable = new ColorDrawable(theme.getColor1());
		actionBar.setBackgroundDrawable(colorDrawable);
		if (Build.VERSION.SDK_INT > 16) {
			actionBar.setHomeAsUpIndicator(R.drawable.back_arrow);
		}
		this.actionBar.setDisplayHomeAsUpEnabled(true);
		// With no extras, bundle is null, so the first getInt throws and control falls to the
		// catch block.
		try {
			conversationType = bundle.getInt("CONVERSATION_TYPE");
			messageType = bundle.getInt("TYPE");
			position = bundle.getInt("position");
			isNotification = bundle.getString("noti");

		} catch (Exception e) {
			// started from an sms:/smsto: link without extras
			Log.v(TAG, "bundle: " + intent.getData().toString());
			// If the data URI is neither form, the fields keep Java defaults: type 0, position 0,
			// messageType 0 and isNotification null.
			if (intent.getData().toString().contains("smsto:")
					|| intent.getData().toString().contains("sms:")) {
				conversationType = Yelo.ConversationType.FROM_CALL_LOG;
				position = 0;
				isNotification = "no";
				messageType = 0;
				Log.v(TAG, "bundle: " + bundle);
			}

		}

		draftExist = false;

	}

	/**
	 * Builds the screen in a fixed order: views, then variables (which read the intent), then
	 * theme colours, then the setup chosen by conversationType, and last the scroll paging,
	 * incoming-message and send-button listeners.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation);

		this.initiallizeViews();

		this.initiallizeVariables();

		// This listener lives in the SystemState singleton and each new Conversation installs its
		// own. It forwards a message's send status to the adapter, so the adapter must exist
		// before a status arrives.
		SystemState.getInstance().updateSentStatusListener = new UpdateSentStatusListener() {

			@Override
			public void onMsgSentStatusListener(int msgId, int status,
					boolean curruptCheck) {
				Log.v(TAG, "msg status " + msgId + " >" + status);
				adapter.updateMsgStatus(msgId, status, curruptCheck);
			}
		};
		messageComposeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				fontSize + 1);

		if (conversationType != Yelo.ConversationType.ARCHIVE || conversationType != Yelo.ConversationType.SCREEN)
			chatListView.setMultiChoiceModeListener(this);

		// Night mode picks the night colours and icons; any other value picks the day set.
		composeUpperLayout.setBackgroundColor(theme.getThemeMode());
		if (theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
			parentLayout.setBackgroundColor(getResources().getColor(
					R.color.converstaion_bg_night));
			compose_message_layout.setBackgroundColor(getResources().getColor(
					R.color.tab_dark2));
			emoticonsKeyboardButton
					.setImageResource(R.drawable.emotion_night_mode);
			stickersKeyboardButton
					.setImageResource(R.drawable.yelo_smile_night_mode);
			send.setImageResource(R.drawable.send_button);
			messageComposeView.setTextColor(getResources().getColor(
					R.color.textColorNight_H1));

		} else {

			parentLayout.setBackgroundColor(getResources().getColor(
					R.color.converstaion_bg_day));
			compose_message_layout.setBackgroundColor(getResources().getColor(
					R.color.orca_composer_tab));

			emoticonsKeyboardButton.setImageResource(R.drawable.emotion);
			stickersKeyboardButton.setImageResource(R.drawable.yelo_smile);
			send.setImageResource(R.drawable.send_button_collar);
			messageComposeView.setTextColor(getResources().getColor(
					R.color.textColorDay_H1));
		}
		// Whatever the theme, the send button starts as send_button_collar. The text watcher below
		// switches it once the field has content.
		send.setImageResource(R.drawable.send_button_collar);
		send.setOnClickListener(this);

		// Compose mode pre-fills an optional forwarded body. The contact search list stays in
		// place of the chat list until a send resolves the recipient.
		if (conversationType == Yelo.ConversationType.COMPOSE) {

			actionBar.setTitle("Compose Message");
			String forwardedText = bundle.getString("MESSAGE_BODY");
			SearchContactsEditText.requestFocus();
			if (forwardedText != null) {
				messageComposeView.setText(forwardedText);
			}
			this.setupSearchedContacts();
			this.setupEmoticonsKeyboard();
		} else if (conversationType == Yelo.ConversationType.FROM_CONTACTS) {
			// An encoded space (%20) is removed from the number. The search field then shows the
			// name if one was given, otherwise the number.
			sender = bundle.getString("NUMBER");
			sender = sender.replace("%20", "");
			name = bundle.getString("USERNAME");
			if (name != null) {
				SearchContactsEditText.setText(name);
			} else
				SearchContactsEditText.setText(sender);
			if (bundle.getParcelable("bitmap") != null) {
				image = bundle.getParcelable("bitmap");
			} else if (bundle.getByteArray("bitmaparr") != null) {
				byte[] arr = bundle.getByteArray("bitmaparr");
				ByteArrayInputStream imageStream = new ByteArrayInputStream(arr);
				image = BitmapFactory.decodeStream(imageStream);
			}
			this.setupEmoticonsKeyboard();
		} else if (conversationType == Yelo.ConversationType.FROM_CALL_LOG) {
			// The data URI is split on ':', so chunk[1] is the address part; for example
			// "smsto:12345" gives "12345".
			String chunk[] = this.intent.getData().toString().split(":");
			sender = chunk[1].replace("%2B92", "0");
			sender = sender.replace("%20", "");
			String trimmedNum = Helper.getTrimmedNumber(sender);
			// Finds an existing thread by matching provider addresses that end with the trimmed
			// number. thread_id stays null when nothing matches.
			Cursor cur = getContentResolver().query(Sms.CONTENT_URI, null,
					"address LIKE ?", new String[] { "%" + trimmedNum }, null);
			if (cur.moveToFirst()) {
				thread_id = cur.getString(cur.getColumnIndex(Sms.THREAD_ID));
			}
			cur.close();
			Log.v(TAG, "calllog sender " + sender + " " + trimmedNum + " "
					+ thread_id);
			ContactEntity contact = ContactHash.getContact(this, trimmedNum);
			if (contact == null) {
				name = sender;
			} else {
				name = contact.getName();
			}
			this.setupEmoticonsKeyboard();
			SearchContactsEditText.setText(name);

			// Switching to compose mode after setup makes onCreateOptionsMenu inflate the compose
			// menu. sendSms then takes the compose branch and resolves the thread by address.
			conversationType = Yelo.ConversationType.COMPOSE;

		} else {

			// Type 3 also marks the thread read in SystemData's thread list and flags that list as
			// changed.
			if (conversationType == Yelo.ConversationType.FROM_NOTIFICATION)
			{
				SystemData.getInstance().markAsReadInLatestThreadList(bundle.getString("THREAD_ID"));
				SystemData.getInstance().isChanged = true;
			}
			this.setupchatListView();
			this.setupEmoticonsKeyboard();

		}
		// The soft keyboard stays hidden when the screen opens, until a field is tapped.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Paging is driven by scroll-state changes, not by onScroll, so a page loads at most once
		// per scroll stop.
		chatListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE)
					Log.i("a", "scrolling stopped...");
				if (view.getId() == chatListView.getId()) {
					currentFirstVisibleItem = chatListView
							.getFirstVisiblePosition();

					// scrolled up near the top: load the next page of older messages
					if (currentFirstVisibleItem <= mLastFirstVisibleItem
							&& currentFirstVisibleItem < mLastFirstVisibleItem
							&& currentFirstVisibleItem < 5) {
						// A page loads only when the first visible row dropped since the last stop
						// and is below 5. For example, 6 to 3 loads a page, while 3 to 3 and 8 to
						// 6 do not. The row at load time is the base that
						// OnConversationRowsFetched increments.
						top = currentFirstVisibleItem;
						ConversationAsyncTask conversationTask = new ConversationAsyncTask(
								Conversation.this, Conversation.this, thread_id);
						Integer params[] = {
								SystemData.getInstance().Conversation_Limit,
								SystemData.getInstance().Conversation_Offset };
						conversationTask.execute(params);
						// The offset moves past the page just requested. With a limit of 20,
						// successive loads ask for offsets 0, 20, 40 and so on.
						SystemData.getInstance().Conversation_Offset += SystemData
								.getInstance().Conversation_Limit;
					}
					// Stored at every scroll stop, so the next comparison is against the last
					// settled position.
					mLastFirstVisibleItem = currentFirstVisibleItem;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});

		// SystemData keeps the open thread id. In compose mode it is null here, and the send
		// callback sets it later.
		SystemData.getInstance().setCurrentThreadId(this.thread_id);
		// A message arriving for the current thread is appended at the end, and the title count
		// goes up by one.
		SystemData.getInstance().setListener(new AddNewMessageListener() {
			@Override
			public void addNewMessage(ConversationEntity ce) {
				Log.v(TAG, "recieved: " + ce.getBody());
				msgCount++;
				actionBar.setTitle(name + " (" + msgCount + ")");
				chatListData.add(ce);
				adapter.notifyDataSetChanged();
			}
		});

		messageComposeView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// In day mode a non-blank field shows send_button and a blank one shows
				// send_button_collar. Night mode swaps the two.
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

				// calculateLength returns {parts, units used, units left, unit size}, so the
				// counter reads units left over parts. For example, 10 plain GSM characters show
				// "150/1".
				int[] countInfo = SmsMessage.calculateLength(s.toString(),
						false);
				characterCount.setText(countInfo[2] + "/" + countInfo[0]);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// A view keeps only one click listener, so this replaces the one set in
		// setupEmoticonsKeyboard, and taps on the compose field reach onClick.
		messageComposeView.setOnClickListener(this);

	}

	/**
	 * Home closes the screen. call_user dials sender with commas removed, so "123,456" becomes
	 * "tel:123456". ACTION_CALL needs the CALL_PHONE permission. super runs for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;

		case R.id.call_user:

			String callUri = "tel:" + sender.replace(",", "");
			Intent callIntent = new Intent(Intent.ACTION_CALL,
					Uri.parse(callUri));
			startActivity(callIntent);
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Type 7 has already been switched to 1 in onCreate, so link launches also get the compose
		// menu.
		if (conversationType == Yelo.ConversationType.COMPOSE) {
			getMenuInflater().inflate(R.menu.compose, menu);
		} else {
			getMenuInflater().inflate(R.menu.conversation_normal, menu);
		}
		return super.onCreateOptionsMenu(menu);

	}

	/**
	 * Returning false leaves every touch to the view's normal handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		return false;
	}

	/**
	 * Shared by the compose field and the send button. A tap on the compose field hides the emoji
	 * panel and, with the custom keyboard on, attaches it to the message field. Any other view
	 * counts as a send.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == messageComposeView.getId()) {
			if (emojiKeyboard.getVisibility() == View.VISIBLE)
				emojiKeyboard.setVisibility(View.GONE);
			if (sensekeyval != 0) {
				Log.v(TAG, "messageComposeView touched");
				mCustomKeyboardmessage.registerEditText(R.id.message_text);
				mCustomKeyboardsearch.hideCustomKeyboard();
			}

		} else {
			// Text that is blank after trimming is never sent.
			if (messageComposeView.getText().toString().trim().length() > 0) {
				sendSms(false, null);
			}
		}

	}

	/**
	 * Sends one message, either the compose text or a sticker tag, and records it where this
	 * conversation type keeps messages. Provider types insert the row as sent through
	 * InsertInSentTask, and only its callback sends the SMS and shows the row, because the message
	 * id and thread id come from that insert. Archive and screen types write to Database first,
	 * read the row id back and send at once. In every case msgCount goes up and SystemData is
	 * flagged changed.
	 */
	private void sendSms(boolean isSticker, String sticker) {
		Date tempDate = new Date();
		final long timeDate = tempDate.getTime();
		String msg;
		if (sticker != null)
			msg = sticker;
		else {
			msg = messageComposeView.getText().toString();
			// Only typed text clears the field. A sticker send leaves any typed text in place.
			messageComposeView.setText("");
		}
		final String message = msg;
		final SimpleDateFormat formatterDate = new SimpleDateFormat(
				"dd-MMM-yyyy");
		// The formatter gives day, month abbreviation and year joined by '-', so dateChunk[0] is
		// the two-digit day and dateChunk[1] the month.
		final String[] dateChunk = formatterDate.format(tempDate).split("-");
		final String dayName = Helper.getDayName(tempDate);
		final String date = dayName + " " + dateChunk[0] + ", "
				+ dateChunk[1];
		final String time = Helper.getTimeFormate(tempDate);

		sender = sender.trim();

		// Only plain digits pass: "03001234567" matches, while "+15551234" and "Ann" do not.
		final boolean hasNumberOnly = sender.matches("[0-9]+");
		if (conversationType != Yelo.ConversationType.ARCHIVE && conversationType != Yelo.ConversationType.SCREEN) {

			ContentValues values = new ContentValues();
			if (conversationType == Yelo.ConversationType.COMPOSE) {

				// A picked contact overrides whatever was typed. Otherwise the typed text must be
				// a non-empty, all-digit number. On failure typed text is put back in the field
				// (a sticker send never took it out) so nothing typed is lost.
				if (selectedContact != null) {
					sender = selectedContact.getNumber();
					name = selectedContact.getName();
				} else {
					if (sender.isEmpty() || sender.equals("")) {
						Toast.makeText(this, "Please Select Contact",
								Toast.LENGTH_LONG).show();
						if (sticker == null)
							messageComposeView.setText(message);
						return;
					} else {
						if (!hasNumberOnly) {
							Toast.makeText(
									this,
									"\"" + sender + "\" is not valid contact",
									Toast.LENGTH_LONG).show();
							if (sticker == null)
								messageComposeView.setText(message);
							return;
						}
					}
				}

			} else if (conversationType == Yelo.ConversationType.FROM_CONTACTS || conversationType == Yelo.ConversationType.FROM_CALL_LOG) {
				// Types 5 and 7 call Yelo.converstionActivityResumed, as onResume also does.
				Yelo.converstionActivityResumed(this);
			} else {
				// For an open thread with a known sender, the thread id goes into the insert
				// values so the new row joins that thread.
				if ((conversationType == Yelo.ConversationType.NORMAL || conversationType == Yelo.ConversationType.FROM_NOTIFICATION)
						&& !sender.isEmpty()) {

					if (sender == null) {
						Toast.makeText(this, "Provid Contact!",
								Toast.LENGTH_LONG).show();
						return;
					}
					values = new ContentValues();
					if (thread_id != null) {
						values.put(Sms.THREAD_ID, thread_id);
						Log.v(TAG, "thread_id: " + thread_id);
					}

				}
			}

			// The name and photo are refreshed from contacts when the trimmed number matches one.
			// Otherwise the current values are kept.
			String trimmedNumber = Helper.getTrimmedNumber(sender);
			ContactEntity contact = ContactHash.getContact(this, trimmedNumber);
			if (contact != null) {
				name = contact.getName();
				Bitmap bitmap = contact.getBitmap();
				if (bitmap != null)
					image = bitmap;

			}
			// Types 2 and 3 already show their thread. Any other type with a sender looks up the
			// thread by address, loads its first page if one exists, and replaces the search list
			// with a new chat list.
			if (conversationType == Yelo.ConversationType.NORMAL || conversationType == Yelo.ConversationType.FROM_NOTIFICATION || sender.isEmpty()) {
			} else {

				String tmpSender = Helper.getTrimmedNumber(sender);
				// Matches provider conversations whose address ends with the trimmed number, as
				// onCreate does for link launches.
				Cursor cur = getContentResolver().query(Conversations.CONTENT_URI, null,
							"address LIKE ?", new String[] { "%" + tmpSender },null);
				if (cur.moveToFirst()) {
					thread_id = cur.getString(cur
							.getColumnIndexOrThrow(Conversations.THREAD_ID));
					// The title count starts from the provider's message count for that thread, or
					// 0 when no thread matches.
					msgCount = cur.getInt(cur
							.getColumnIndexOrThrow(Conversations.MESSAGE_COUNT));
					ConversationAsyncTask conversationTask = new ConversationAsyncTask(
							Conversation.this, Conversation.this, thread_id);
					Integer params[] = {
							SystemData.getInstance().Conversation_Limit,
							SystemData.getInstance().Conversation_Offset };
					conversationTask.execute(params);
					SystemData.getInstance().Conversation_Offset += SystemData
							.getInstance().Conversation_Limit;

				} else {
					msgCount = 0;
				}
				cur.close();
				// Rows from the page load and the row sent below go into this new list, which the
				// new adapter is bound to.
				chatListData = new ArrayList<ConversationEntity>();

				adapter = new ConversationAdapter(Conversation.this,
						R.id.chat_thread, chatListData, thread_id, sender,
						image, conversationType);
				chatListView.setAdapter(adapter);
				chatListView.setVisibility(View.VISIBLE);
				searchedContacts.setVisibility(View.GONE);
				composeUpperLayout.setVisibility(View.GONE);

			}
			// Commas become spaces before the address is stored, so "123,456" is saved as "123
			// 456".
			values.put("address", sender.replaceAll(",", " ").trim());
			values.put("body", message);
			values.put("read", "1");
			values.put("date", "" + timeDate);
			values.put("type", Sms.Sent.MESSAGE_TYPE_SENT);

			// The callback runs once the sent row exists, when msgCount below already counts this
			// message. It updates the shared thread list, adopts the returned thread id, sends the
			// SMS under the returned message id and appends the row.
			InsertInSentTask insertInSent = new InsertInSentTask(Conversation.this,
					sender.replaceAll(",", " ").trim(), new InsertInSentTask.InsertInSentCompleteListener() {

						@Override
						public void insertInSentCompleted(final String msgId, final String threadId) {

							ThreadEntity me = new ThreadEntity();
							me.setDate(timeDate);
							me.setIsRead(1);
							me.setSnippet(message);
							me.setMessageCount(msgCount);
							me.setSenderAddress(sender);
							me.setThread_id(threadId);
							me.setUserFullName(name);
							me.setIconBitmap(image);
							SystemData.getInstance().putInLatestThreadList(me);
							thread_id = threadId;
							SystemData.getInstance().setCurrentThreadId(thread_id);

							// From here on the screen behaves as an open thread (type 2), so later
							// sends skip the address lookup and the list rebuild.
							conversationType = Yelo.ConversationType.NORMAL;
							SMS sms = new SMS(Conversation.this, message,sender);
							// Integer.parseInt needs msgId to be a decimal string; otherwise it
							// throws NumberFormatException.
							sms.sendSMS(thread_id, Integer.parseInt(msgId), timeDate,conversationType);
							// The row is shown as OUTBOX under the provider's id. Later status
							// reports reach it through updateMsgStatus with that id.
							ConversationEntity sentMessage = new ConversationEntity(Integer.parseInt(msgId),Sms.MESSAGE_TYPE_OUTBOX, timeDate, message, 1);
							chatListData.add(chatListData.size(), sentMessage);
							adapter.notifyDataSetChanged();
						}
					});
			insertInSent.execute(values);
			actionBar.setTitle(name + " (" + msgCount
					+ ")");
		} else

		if (conversationType == Yelo.ConversationType.ARCHIVE) {
			// The entity starts with id 0. The id Database stored it under is read back by
			// matching the entity and set before the row is shown and sent, so status updates can
			// find it.
			ConversationEntity sentMessage = new ConversationEntity(0, Sms.MESSAGE_TYPE_SENT, timeDate, message, 1);
			Database.getInstance(getApplicationContext()).insertintoArchivedConv(thread_id, sender, sentMessage);
			int id = Database.getInstance(getApplicationContext()).getMsgIdOfMessageFromArchiveConv(sentMessage);
			sentMessage.setId(id);
			chatListData.add(chatListData.size(), sentMessage);
			adapter.notifyDataSetChanged();
			SMS sms = new SMS(Conversation.this, message, sender);
			sms.sendSMS(thread_id, id, timeDate, Yelo.ConversationType.ARCHIVE);

			ThreadEntity me = new ThreadEntity();
			me.setDate(timeDate);
			me.setIsRead(1);
			me.setSnippet(message);
			me.setMessageCount(msgCount + 1);
			me.setSenderAddress(sender);
			me.setThread_id(thread_id);
			me.setUserFullName(name);
			me.setIconBitmap(image);
			SystemData.getInstance().putInLatestThreadListArchive(me);
			// Deleting the sender's snippet row before inserting keeps one archive snippet per
			// sender.
			Database.getInstance(getApplicationContext()).deleteRowFromSnippet(
					sender);
			Database.getInstance(getApplicationContext())
					.insertintoArchivedSnippet(me);
			// The message and its snippet are also written to the archive directory when an SD
			// card is present.
			if (FileIO.isSdPresent()) {
				FileIO.writeConversationToSD(sentMessage, sender,FileIO.ArchieveDirectoy);
				FileIO.writeMessageEntityToSD(me, FileIO.ArchieveDirectoy);
			}

		} else

		if (conversationType == Yelo.ConversationType.SCREEN) {
			ConversationEntity sentMessage = new ConversationEntity(0, Sms.MESSAGE_TYPE_SENT, timeDate, message, 1);
			// Screen tables are keyed by the trimmed number with commas removed, the same key
			// setupchatListView uses to read them back.
			Database.getInstance(getApplicationContext())
					.insertintoScreenConv(
							thread_id,
							Helper.getTrimmedNumber(sender.replace(",", "")),
							sentMessage);
			int id = Database.getInstance(getApplicationContext())
					.getMsgIdOfMessageFromScreenConv(sentMessage);
			Log.v(TAG, "screenid: " + id +" msgCount: "+msgCount);
			sentMessage.setId(id);
			chatListData.add(chatListData.size(), sentMessage);
			adapter.notifyDataSetChanged();
			SMS sms = new SMS(Conversation.this, message, sender);
			sms.sendSMS(thread_id, id, timeDate, Yelo.ConversationType.SCREEN);

			ThreadEntity me = new ThreadEntity();
			me.setDate(timeDate);
			me.setIsRead(1);
			me.setSnippet(message);
			me.setMessageCount(msgCount + 1);
			me.setSenderAddress((Helper.getTrimmedNumber(sender.replace(",", ""))));
			me.setThread_id(thread_id);
			me.setUserFullName(this.name);
			me.setIconBitmap(image);

			SystemData.getInstance().putInLatestThreadListScreen(me);
			Log.v(TAG, "countscreensend: " + me.getMessageCount());
			// Deleting before inserting keeps one screen snippet per trimmed number.
			Database.getInstance(getApplicationContext())
					.deleteRowFromSnippetInScreen(
							Helper.getTrimmedNumber(sender.replace(",", "")));
			Database.getInstance(getApplicationContext())
					.insertintoScreenSnippet(me);
			if (FileIO.isSdPresent()) {
				FileIO.writeConversationToSD(sentMessage, sender,FileIO.ScreenDirectoy);
				FileIO.writeMessageEntityToSD(me, FileIO.ScreenDirectoy);
			}
		}
		// This increment covers every branch, so the title shows the count including the new
		// message.
		this.msgCount++;
		SystemData.getInstance().isChanged = true;
		actionBar.setTitle(name + " (" + msgCount + ")");
		// A typed send from a draft thread removes the saved draft; sticker sends leave it alone.
		if (this.messageType == Sms.MESSAGE_TYPE_DRAFT && !isSticker) {
			DeleteDraft deleteFromDraft = new DeleteDraft(this);
			deleteFromDraft.execute(sender);
		}
	}

	/**
	 * Shows an existing thread. It reads its id, address, name and count from the extras, fills
	 * chatListData either straight from Database (archive and screen types) or page by page, binds
	 * the adapter, and wires the per-message popup and draft loading.
	 */
	private void setupchatListView() {
		messageComposeView.setFocusableInTouchMode(true);
		searchedContacts.setVisibility(View.GONE);
		this.thread_id = bundle.getString("THREAD_ID");
		this.sender = bundle.getString("NUMBER");
		this.name = bundle.getString("USERNAME");
		this.msgCount = bundle.getInt("MESSAGE_COUNT");
		
		composeUpperLayout.setVisibility(View.GONE);
		actionBar.setTitle(name + " (" + msgCount + ")");
		chatListData = new ArrayList<ConversationEntity>();

		// Archive and screen messages are read in one call, so no progress bar is needed and the
		// adapter below is bound to the filled list.
		if (conversationType == Yelo.ConversationType.ARCHIVE) {
			chatListData = new ArrayList<ConversationEntity>();

			pbar.setVisibility(View.GONE);
			chatListView.setVisibility(View.VISIBLE);
			chatListData = Database.getInstance(Conversation.this)
					.getArchivedMessagesOfThread(sender);
			actionBar.setTitle(name + " (" + msgCount + ")");


		} else if (conversationType == Yelo.ConversationType.SCREEN) {

			pbar.setVisibility(View.GONE);
			chatListView.setVisibility(View.VISIBLE);
			chatListData = Database.getInstance(Conversation.this)
					.getScreenMessagesOfThread(
							Helper.getTrimmedNumber(sender.replace(",", "")));
			actionBar.setTitle(name + " (" + msgCount + ")");

		} else {
			// The list stays hidden behind the progress bar until the first fetched row arrives in
			// OnConversationRowsFetched.
			pbar.setVisibility(View.VISIBLE);
			chatListView.setVisibility(View.GONE);
			ConversationAsyncTask conversationTask = new ConversationAsyncTask(
					Conversation.this, Conversation.this, thread_id);
			Integer params[] = {
					SystemData.getInstance().Conversation_Limit,
					SystemData.getInstance().Conversation_Offset };
			conversationTask.execute(params);
			SystemData.getInstance().Conversation_Offset += SystemData
					.getInstance().Conversation_Limit;
		}

		String trimmedNumber = Helper.getTrimmedNumber(sender.replace(",", ""));
		ContactEntity cont = ContactHash.getContact(this, trimmedNumber);
		if (cont != null) {
			image = cont.getBitmap();
		}

		// Built after chatListData is assigned in every branch, so the adapter holds whichever
		// list the branch produced.
		adapter = new ConversationAdapter(Conversation.this, R.id.chat_thread,
				chatListData, thread_id, sender, image, conversationType);
		chatListView.setAdapter(adapter);

		chatListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v,
					final int position, long arg3) {

				final Dialog dialog = new Dialog(Conversation.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.popup_listview);
				final int parentPosition = position;

				LinearLayout popupTitleLayout = (LinearLayout) dialog
						.findViewById(R.id.popupTitleLayout);
				ListView popupListview = (ListView) dialog
						.findViewById(R.id.PopupListView);

				popupTitleLayout.setBackgroundColor(theme.getColor1());

				// The order of these rows is what onItemClick below relies on: 0 forward, 1
				// delete, 2 copy, 3 move to archive.
				ArrayList<PopupListViewData> popupData = new ArrayList<PopupListViewData>();
				popupData.add(new PopupListViewData(getResources().getString(
						R.string.icon_forward), 20, "Forward"));
				popupData.add(new PopupListViewData(getResources().getString(
						R.string.icon_delete_first), 20, "Delete"));
				popupData.add(new PopupListViewData(getResources().getString(
						R.string.icon_document), 17, "Copy message text"));

				popupData.add(new PopupListViewData(getResources().getString(
						R.string.icon_archive), 18, "Move to archive"));

				PopupIconListAdapter popupAdapter = new PopupIconListAdapter(
						Conversation.this, R.layout.popup_listview_row,
						popupData);
				popupListview.setAdapter(popupAdapter);
				popupListview.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						if (position == 0) {
							// Forward opens a new instance in compose mode with the message body
							// pre-filled, and closes this one.
							Intent forward = new Intent(Conversation.this,
									Conversation.class);
							forward.putExtra("CONVERSATION_TYPE", Yelo.ConversationType.COMPOSE);
							forward.putExtra("SESSION_TYPE", 0);
							forward.putExtra("MESSAGE_BODY",
									chatListData.get(parentPosition).getBody());
							startActivity(forward);
							finish();
						} else if (position == 1) {

							// The tapped row is toggled into the adapter's selection and the whole
							// selection is handed to the delete task. leftForDeleting counts the
							// selected ids for the dialog.
							adapter.toggleSelection(chatListData.get(
									parentPosition).getId());
							SparseBooleanArray selected = adapter
									.getSelectedIds();
							leftForDeleting = selected.size();

							// The dialog cannot be cancelled, so it stays up until the countdown
							// in the delete callbacks dismisses it.
							deletingDialogue = new Dialog(Conversation.this);
							deletingDialogue.setCancelable(false);
							deletingDialogue.getWindow().requestFeature(
									Window.FEATURE_NO_TITLE);
							deletingDialogue.getWindow().setBackgroundDrawable(
									new ColorDrawable(Color.TRANSPARENT));
							deletingDialogue
									.setContentView(R.layout.deleting_dialogue);
							LinearLayout layout = (LinearLayout) deletingDialogue
									.findViewById(R.id.deletingDialogueLayout);
							layout.setBackgroundColor(theme.getColor1());
							deletingDialogue.show();

							DeleteConvEntityAsyncTask deleteTask = new DeleteConvEntityAsyncTask(
									Conversation.this, Conversation.this,
									selected, conversationType, sender);
							deleteTask.execute();

						} else if (position == 2) {

							String copiedText = chatListData.get(parentPosition)
									.getBody();

							// Below API 11 only the text-only android.text.ClipboardManager
							// exists; later versions take a ClipData.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
								ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
								clipboard.setText(copiedText);
							} else {
								android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
								ClipData clip = ClipData.newPlainText("Text",
										copiedText);
								clipboard.setPrimaryClip(clip);
							}
							Toast.makeText(Conversation.this, "Text copied",
									Toast.LENGTH_SHORT).show();
						} else if (position == 3) {

							adapter.toggleSelection(chatListData.get(
									parentPosition).getId());
							SparseBooleanArray selected = adapter
									.getSelectedIds();
							leftForMoving = selected.size();

							movingToArchiveDialogue = new Dialog(
									Conversation.this);
							movingToArchiveDialogue.setCancelable(false);
							movingToArchiveDialogue.getWindow()
									.requestFeature(Window.FEATURE_NO_TITLE);
							movingToArchiveDialogue.getWindow()
									.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
							movingToArchiveDialogue
									.setContentView(R.layout.moving_to_archieve_dialogue);
							LinearLayout layout = (LinearLayout) movingToArchiveDialogue
									.findViewById(R.id.movingToArchiveDialogueLayout);
							layout.setBackgroundColor(theme.getColor1());
							movingToArchiveDialogue.show();

							// The task gets the selection size and selected.keyAt(0), which is the
							// lowest selected id because SparseBooleanArray keeps keys in
							// ascending order.
							DeleteMessageFromConvAsyncTask archiveTask = new DeleteMessageFromConvAsyncTask(
									selected.size(), 1, Conversation.this,
									Conversation.this, getApplicationContext(),
									selected.keyAt(0));
							archiveTask.execute("" + selected.keyAt(0));

						}
						// The tasks keep the selection they were given; the adapter's own is
						// emptied so the next pop-up action acts on its own message only.
						adapter.removeSelection();
						// The popup closes after any choice, including forward, which has already
						// finished the activity.
						dialog.dismiss();
					}

				});
				dialog.show();

			}

		});
		// A thread of the SMS store is looked up for its draft even when the extras don't say it
		// has one; a draft found makes this a draft session (messageType 3).
		if (messageType == Sms.MESSAGE_TYPE_DRAFT || conversationType == Yelo.ConversationType.NORMAL || conversationType == Yelo.ConversationType.FROM_NOTIFICATION) {
			GetDraftsAsyncTask getDraft = new GetDraftsAsyncTask(Conversation.this, new GetDraftsAsyncTask.DraftFetchedListener() {

				@Override
				public void onDraftFetchedListener(String draft) {
					// The draft is appended only when the field does not already hold exactly that
					// text, so a repeated fetch does not double it.
					if (draft != null
							&& !messageComposeView.getText().toString()
							.equals(draft)) {
						messageComposeView.append(draft);
						draftExist = true;
						messageType = Sms.MESSAGE_TYPE_DRAFT;
					}
				}
			});
			getDraft.execute(thread_id);
		}

	}

	/**
	 * Sets the compose field's click handling and the shared handler of the emoji and sticker
	 * buttons, and applies the keyboard_height dimension.
	 */
	private void setupEmoticonsKeyboard() {

		messageComposeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				messageComposeView.requestFocus();

				if (sensekeyval == 0) {

					if (emojiKeyboard.getVisibility() == View.VISIBLE) {
						emojiKeyboard.setVisibility(View.GONE);
					}
					if (sensekeyval != 0) {
						if (mCustomKeyboardmessage.isCustomKeyboardVisible())
							mCustomKeyboardmessage.hideCustomKeyboard();
					}

				}

				// Tapping the message field clears any contact suggestions still shown in compose
				// mode.
				if (contacts != null) {
					contacts.clear();
					contactAdapter.notifyDataSetChanged();
				}
			}
		});

		float popUpheight = getResources().getDimension(
				R.dimen.keyboard_height);
		changeKeyboardHeight((int) popUpheight);

		OnClickListener clickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The buttons do nothing while the search field has focus, so emoji are only
				// offered for the message text.
				if (!SearchContactsEditText.isFocused()) {

					if (sensekeyval != 0) {
						if (mCustomKeyboardmessage.isCustomKeyboardVisible())
							mCustomKeyboardmessage.hideCustomKeyboard();

					}

					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// If the soft keyboard is accepting text, it is hidden; otherwise it is asked
					// to show. The emoji panel becomes visible in both cases.
					if (imm.isAcceptingText()) {
						Log.v(TAG, "keyboard: Software Keyboard was shown");
						imm.hideSoftInputFromWindow(
								messageComposeView.getWindowToken(), 0);
					} else {
						Log.v(TAG,
								"keyboard: Software Keyboard was not shown");
						imm.showSoftInput(messageComposeView, 0);
					}

					emojiKeyboard.setVisibility(View.VISIBLE);
					// The emoticons button selects panel page 1 and the stickers button page 2.
					if (v.getId() == R.id.emoticons_keyboard_button) {
						emojiKeyboardListener
						.onKeyboardSelected(1);
					} else {
						emojiKeyboardListener
						.onKeyboardSelected(2);
					}
				}
			}
		};

		emoticonsKeyboardButton.setOnClickListener(clickListener);
		stickersKeyboardButton.setOnClickListener(clickListener);
	}

	/**
	 * Compose mode: the search field and its result list replace the chat list. The activity
	 * itself receives typing through onTextChanged and picks through onItemClick.
	 */
	private void setupSearchedContacts() {
		composeUpperLayout.setVisibility(View.VISIBLE);
		searchedContacts.setVisibility(View.VISIBLE);
		chatListView.setVisibility(View.GONE);
		searchedContacts.setOnItemClickListener(this);
		SearchContactsEditText.addTextChangedListener(this);

		contacts = new ArrayList<ContactEntity>();
		contactAdapter = new SearchedContactAdapter(this,
				R.layout.searched_contact_list_row, contacts);
		searchedContacts.setAdapter(contactAdapter);

		// With the custom keyboard, returning true consumes the touch, so the field's own touch
		// handling, and with it the system keyboard, is skipped.
		SearchContactsEditText.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (emojiKeyboard.getVisibility() == View.VISIBLE) {
					emojiKeyboard.setVisibility(View.GONE);
				}

				boolean consumed = false;
				if (sensekeyval != 0) {
					Log.v(TAG, "SearchContactsEditText: touched");
					SearchContactsEditText.requestFocus();
					mCustomKeyboardsearch
							.registerEditText(R.id.searchEditText);
					mCustomKeyboardmessage.hideCustomKeyboard();
					consumed = true;
				}
				return consumed;
			}
		});
		// Registered now, as the message field is, so the first tap on the search field already
		// shows the keypad; the keypad's own touch listener takes the place of the one above.
		if (sensekeyval != 0)
			mCustomKeyboardsearch.registerEditText(R.id.searchEditText);
		
		SearchContactsEditText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!SearchContactsEditText.getText().toString().isEmpty()) {
					SearchContactsEditText.setVisibility(View.VISIBLE);
				}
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
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	/**
	 * Filters all cached contacts on each keystroke and refills the suggestion list in place.
	 */
	@Override
	public void onTextChanged(CharSequence newText, int start, int before,
			int count) {
		// Typed text becomes both sender and name, so sendSms can send to a raw number that was
		// never picked. Clearing selectedContact drops any earlier pick.
		name = sender = newText + "";
		selectedContact = null;
		if (newText.length() > 0) {
			searchList = new ArrayList<ContactEntity>();
			LinkedHashMap<String, ContactEntity> hash = ContactHash
					.getInstance(this).getHash();

			for (String key : hash.keySet()) {
				String trimmed;
				// Only input longer than 5 characters is trimmed for the number test; shorter
				// input is compared against a fixed digit string instead.
				if (newText.length() > 5) {
					trimmed = Helper.getTrimmedNumber(newText.toString());
				} else {
					trimmed = "0000000000000000000000";
				}
				// A contact matches when its name contains the text ignoring case, or its number
				// contains the raw or trimmed text. For example, "ann" matches "Joanne".
				if (hash.get(key).getName().toLowerCase()
						.contains(newText.toString().toLowerCase())
						|| hash.get(key).getNumber().contains(newText)
						|| hash.get(key).getNumber().contains(trimmed)) {
					searchList.add(hash.get(key));
				}
			}

			contacts.clear();
			contacts.addAll(searchList);
			contactAdapter.notifyDataSetChanged();
		} else {
			contacts.clear();
			contactAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * setText must come before selectedContact is assigned, because setText fires onTextChanged,
	 * which clears selectedContact.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long arg3) {
		ContactEntity sContact = contacts.get(position);
		SearchContactsEditText.setText(sContact.getName());
		selectedContact = sContact;
		if (selectedContact.getBitmap() != null)
			image = selectedContact.getBitmap();
		contacts.clear();
		contactAdapter.notifyDataSetChanged();
		messageComposeView.requestFocus();

	}

	/**
	 * Heights of 100 or less are ignored and keyboardHeight keeps its old value.
	 */
	private void changeKeyboardHeight(int height) {
		if (height > 100) {
			keyboardHeight = height;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
		}
	}

	/**
	 * Compares the root view height with the bottom of the visible frame on each layout pass. For
	 * example, a root of 1920 with a bottom of 1100 gives 820, so the keyboard counts as visible;
	 * a gap of 100 or less counts as hidden.
	 */
	private void checkKeyboardHeight(final View parentLayout) {

		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {

						Rect r = new Rect();
						parentLayout.getWindowVisibleDisplayFrame(r);


						int screenHeight = parentLayout.getRootView()
								.getHeight();

						int heightDifference = screenHeight - (r.bottom);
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
	 * Receives one row per call and prepends it, so older rows end up above newer ones. Each row
	 * moves the selection one further, keeping the same messages in view. A null row only reveals
	 * the list.
	 */
	@Override
	public void OnConversationRowsFetched(ConversationEntity ce) {
		this.pbar.setVisibility(View.GONE);
		this.chatListView.setVisibility(View.VISIBLE);

		if (ce != null) {
			this.chatListData.add(0, ce);
			adapter.notifyDataSetChanged();
			chatListView.setSelectionFromTop(top + 1, currentFirstVisibleItem);
			top++;
			draftExist = false;
		}
	}

	/**
	 * Later resumes reload the provider thread from offset 0 into the same list, or reread the
	 * archive thread and rebind. For types other than compose, it also marks the thread read and
	 * cancels its notification.
	 */
	@Override
	protected void onResume() {
		Yelo.converstionActivityResumed(this);
		SystemState.getInstance().setPausedThreadId("");
		if (!isOrientationChanged) {
			if (chatListData != null && onResumeCalled
					&& conversationType != Yelo.ConversationType.ARCHIVE && conversationType != Yelo.ConversationType.SCREEN) {
				this.chatListData.clear();
				ConversationAsyncTask conversationTask = new ConversationAsyncTask(
						Conversation.this, Conversation.this, thread_id);
				// The offset goes back to 0 so the reload starts again from the newest messages,
				// then moves past that page so the next scroll up asks for older ones.
				SystemData.getInstance().Conversation_Offset = 0;
				Integer params[] = {
						SystemData.getInstance().Conversation_Limit,
						SystemData.getInstance().Conversation_Offset };
				conversationTask.execute(params);
				SystemData.getInstance().Conversation_Offset += SystemData
						.getInstance().Conversation_Limit;
			} else if (chatListData != null && onResumeCalled
					&& conversationType == Yelo.ConversationType.ARCHIVE && conversationType != Yelo.ConversationType.SCREEN) {
				this.chatListData.clear();
				chatListData = Database.getInstance(Conversation.this)
						.getArchivedMessagesOfThread(sender);
				adapter = new ConversationAdapter(Conversation.this,
						R.id.chat_thread, chatListData, thread_id, sender,
						image, conversationType);
				chatListView.setAdapter(adapter);
				actionBar.setTitle(name + " (" + msgCount + ")");

				adapter.notifyDataSetChanged();
			}
		} else {
			isOrientationChanged = false;
		}
		if (conversationType != Yelo.ConversationType.COMPOSE && conversationType != Yelo.ConversationType.FROM_CONTACTS) {
			// An address that is not all digits after trimming hides the compose bar, so no reply
			// can be typed.
			final boolean hasNumberOnly = Helper.getTrimmedNumber(sender).matches("[0-9]+");

			if (!hasNumberOnly)
				compose_message_layout.setVisibility(View.GONE);

			Log.v(TAG, "ReadMark & CancelNotification ThreadID: " + thread_id);
			MarkAsReadTask markAsRead = new MarkAsReadTask(this,null);
			SystemData.getInstance().markAsReadInLatestThreadList(thread_id);
			markAsRead.execute(thread_id);

			// The notification is cancelled by thread id, so Integer.parseInt needs thread_id to
			// be a decimal string.
			Helper.CancelNotification(this, Integer.parseInt(thread_id));
		}
		onResumeCalled = true;
		super.onResume();

	}

	/**
	 * Unless the user left with back, the thread is recorded as paused in SystemState. The back
	 * flag is then reset for the next pause.
	 */
	@Override
	protected void onPause() {
		Log.v(TAG, "Puased!");
		releaseWakeLock();
		Yelo.converstionActivityPaused();
		if (!isBackPressed)
			SystemState.getInstance().setPausedThreadId(thread_id);

		isBackPressed = false;

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Both keypads stop their orientation readings with the screen.
		mCustomKeyboardmessage.unregisterSensor();
		mCustomKeyboardsearch.unregisterSensor();
		super.onDestroy();
	}

	/**
	 * The first back press closes whichever keyboard or panel is open: the custom keyboard first,
	 * then the emoji panel. Only when neither is open does it save or delete the draft and
	 * finish, after the save when there is text to keep.
	 */
	@Override
	public void onBackPressed() {
		releaseWakeLock();
		if (sensekeyval != 0) {
			if (mCustomKeyboardmessage.isCustomKeyboardVisible()) {
				mCustomKeyboardmessage.hideCustomKeyboard();
			} else if (emojiKeyboard.getVisibility() == View.VISIBLE) {
				emojiKeyboard.setVisibility(View.GONE);
			} else {
				if (isdeleted) {
					SystemData.getInstance()
							.setUpdateDraft_ThreadId(thread_id);
				}
				// A non-empty field is saved as a draft, and the screen closes once it is stored. An
				// emptied field on a draft thread deletes the draft; otherwise the screen just closes.
				if (!sender.isEmpty()
						&& messageComposeView.getText().toString().length() > 0) {
					InsertInDraft insertInDraft = new InsertInDraft(
							Conversation.this, msgCount, name, image, new InsertInDraft.DraftSaveListener() {
								@Override
								public void onDraftsaved() {
									finish();
								}
							});
					insertInDraft.execute(messageComposeView.getText()
							.toString(), sender);
				} else if (!sender.isEmpty()
						&& messageComposeView.getText().toString().length() == 0
						&& messageType == Sms.MESSAGE_TYPE_DRAFT) {
					DeleteDraft deleteDraft = new DeleteDraft(
							Conversation.this);
					deleteDraft.execute(sender.replace(",", ""));
					finish();
				} else {
					finish();
				}
				// Marks the exit so onPause does not record the thread as paused, and clears the
				// paused id now.
				isBackPressed = true;
				SystemState.getInstance().setPausedThreadId("");
			}
		} else {
			if (emojiKeyboard.getVisibility() == View.VISIBLE) {
				emojiKeyboard.setVisibility(View.GONE);
			} else {
				if (isdeleted) {
					SystemData.getInstance()
							.setUpdateDraft_ThreadId(thread_id);
				}
				if (!sender.isEmpty()
						&& messageComposeView.getText().toString().length() > 0) {
					InsertInDraft insertInDraft = new InsertInDraft(
							Conversation.this, msgCount, name, image, new InsertInDraft.DraftSaveListener() {
								@Override
								public void onDraftsaved() {
									finish();
								}
							});
					insertInDraft.execute(messageComposeView.getText()
							.toString(), sender);
				} else if (!sender.isEmpty()
						&& messageComposeView.getText().toString().length() == 0
						&& messageType == Sms.MESSAGE_TYPE_DRAFT) {
					DeleteDraft deleteDraft = new DeleteDraft(
							Conversation.this);
					deleteDraft.execute(sender.replace(",", ""));
					finish();
				} else {
					finish();
				}
				isBackPressed = true;
				SystemState.getInstance().setPausedThreadId("");
			}
		}

	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		EmojiconsFragment.input(messageComposeView, emojicon);
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		EmojiconsFragment.backspace(messageComposeView);
	}

	/**
	 * Shows the task's tag and numeric status as a long toast.
	 */
	@Override
	public void onSmsSendProcessComplete(String tag, int status) {
		Toast.makeText(this, tag + " " + status, Toast.LENGTH_LONG).show();
	}

	/**
	 * Handles the multi-choice menu: item2 deletes the selection, item3 copies it, item4 moves it
	 * to the archive. Each handled item closes the action mode.
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		SparseBooleanArray selected = adapter
				.getSelectedIds();
		boolean handled;
		int i = this.chatListData.size() - 1;
		switch (item.getItemId()) {
		case R.id.item2: {
			leftForDeleting = selected.size();
			deletingDialogue = new Dialog(Conversation.this);
			deletingDialogue.setCancelable(false);
			deletingDialogue.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			deletingDialogue.getWindow()
					.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			deletingDialogue.setContentView(R.layout.deleting_dialogue);
			LinearLayout layout = (LinearLayout) deletingDialogue
					.findViewById(R.id.deletingDialogueLayout);
			layout.setBackgroundColor(theme.getColor1());
			deletingDialogue.show();

			DeleteConvEntityAsyncTask deleteTask = new DeleteConvEntityAsyncTask(
					getBaseContext(), Conversation.this, selected,
					conversationType, sender);
			deleteTask.execute();
			mode.finish();
			handled = true;
			break;
		}

		case R.id.item3:

			int index = 0;
			i = this.chatListData.size() - 1;
			String copiedText = "";
			// Walks from the newest row down, collecting bodies of selected rows until as many as
			// the selection size are found. The copied text therefore lists newest first, one per
			// line.
			while (index < selected.size() && i >= 0) {
				if (selected.get(this.chatListData.get(i).getId())) {
					ConversationEntity selecteditem = adapter.getItem(i);
					copiedText += selecteditem.getBody() + "\n";
					index++;
				}
				i--;
			}

			// Drops the newline that follows the last collected body.
			copiedText = copiedText.substring(0, copiedText.length() - 1);
			int sdk = android.os.Build.VERSION.SDK_INT;
			if (sdk < Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setText(copiedText);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Text", copiedText);
				clipboard.setPrimaryClip(clip);
			}
			Toast.makeText(this, "Text copied", Toast.LENGTH_SHORT).show();
			mode.finish();
			handled = true;
			break;

		case R.id.item4:
			leftForMoving = selected.size();
			movingToArchiveDialogue = new Dialog(Conversation.this);
			movingToArchiveDialogue.setCancelable(false);
			movingToArchiveDialogue.getWindow().requestFeature(
					Window.FEATURE_NO_TITLE);
			movingToArchiveDialogue.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			movingToArchiveDialogue
					.setContentView(R.layout.moving_to_archieve_dialogue);
			LinearLayout layout = (LinearLayout) movingToArchiveDialogue
					.findViewById(R.id.movingToArchiveDialogueLayout);
			layout.setBackgroundColor(theme.getColor1());
			movingToArchiveDialogue.show();

			index = 0;
			i = this.chatListData.size() - 1;

			// One move task is started per selected id. The walk over chatListData only bounds how
			// many are started to the rows present.
			while (index < selected.size() && i >= 0) {
				if (selected.get(this.chatListData.get(i).getId())) {
					DeleteMessageFromConvAsyncTask archiveTask = new DeleteMessageFromConvAsyncTask(
							selected.size(), 1, Conversation.this,
							Conversation.this, getApplicationContext(),
							selected.keyAt(index));
					archiveTask.execute("" + selected.keyAt(index));
					index++;
				}
				i--;
			}
			mode.finish();
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		return handled;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Archive and screen threads get their own action menu.
		if (conversationType != Yelo.ConversationType.ARCHIVE && conversationType != Yelo.ConversationType.SCREEN)
			mode.getMenuInflater().inflate(R.menu.actionmode_conv, menu);
		else
			mode.getMenuInflater().inflate(
					R.menu.actionmode_screen_archieve_conv, menu);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clears the adapter's selection when the action mode closes, however it was closed.
		adapter.removeSelection();

	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false means the menu is left unchanged.
		return false;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {

		int checkedCount = chatListView.getCheckedItemCount();

		// The title shows the list's checked count. The adapter's selection is toggled by the
		// message id, not by position.
		mode.setTitle(checkedCount + " Selected");

		adapter.toggleSelection(chatListData.get(position).getId());
	}

	/**
	 * Delete callback for one id. It removes the matching row, counts down the dialog and lowers
	 * msgCount. When the list becomes empty, it tells SystemData this was the last message and
	 * closes the screen.
	 */
	@Override
	public void OnMsgIdRowsFetched(int id) {
		leftForDeleting--;
		if (leftForDeleting == 0)
			deletingDialogue.dismiss();
		int pos = 0;
		for (int i = this.chatListData.size() - 1; i >= 0; i--) {
			if (this.chatListData.get(i).getId() == id) {
				pos = i;
				this.chatListData.remove(pos);
				// Setting i to -1 ends the search after the first match from the end.
				i = -1;
			}
		}
		this.adapter.notifyDataSetChanged();
		this.msgCount--;
		if (chatListData.size() != 0) {
			this.isdeleted = true;
		} else {
			SystemData.getInstance().setLastMSG(true);
			SystemData.getInstance().setPos(position);
			finish();

		}
	}

	/**
	 * Move callback for one id. It removes the row, keeps it in the archive table and writes it to
	 * the SD archive directory when a card is present. The final report (leftForMoving 0) writes
	 * the archive snippet from the last removed entity and closes the dialog.
	 */
	@Override
	public void OnMsgIdRowsMoveToArchive(int id, int count) {

		leftForMoving--;
		int pos = 0;
		ConversationEntity ce = null;
		for (int i = this.chatListData.size() - 1; i >= 0; i--) {
			if (this.chatListData.get(i).getId() == id) {
				pos = i;
				ce = this.chatListData.get(i);
				this.chatListData.remove(pos);

				Database.getInstance(this).insertintoArchivedConv(thread_id,sender, ce);
				if (FileIO.isSdPresent()) {
					FileIO.writeConversationToSD(ce, sender, FileIO.ArchieveDirectoy);
				}
				i = -1;
			}
		}
		this.adapter.notifyDataSetChanged();
		this.msgCount--;
		actionBar.setTitle(name + " (" + this.msgCount + ")");
		if (chatListData.size() != 0) {
			this.isdeleted = true;
		} else {
			SystemData.getInstance().setLastMSG(true);
			SystemData.getInstance().setPos(position);
			finish();
		}

		if (leftForMoving == 0 && ce != null) {
			ThreadEntity messageEntity = new ThreadEntity();
			messageEntity.setDate(ce.getDate());
			messageEntity.setSnippet(ce.getBody());
			// The snippet count comes from the task's count argument, not from msgCount.
			messageEntity.setMessageCount(count);
			messageEntity.setSenderAddress(sender);
			messageEntity.setThread_id(thread_id);
			messageEntity.setUserFullName(name);
			messageEntity.setIsRead(ce.getRead());
			messageEntity.setIconBitmap(image);

			// An existing snippet for this sender and date is deleted first, so one archive
			// snippet row remains.
			if (Database.getInstance(this).checkAlreadyCreatedSnippet(sender,
					ce.getDate()) != null) {
				Database.getInstance(this).deleteRowFromSnippet(sender);
			}
			Database.getInstance(this).insertintoArchivedSnippet(messageEntity);
			if (FileIO.isSdPresent()) {
				
				FileIO.writeMessageEntityToSD(messageEntity,FileIO.ArchieveDirectoy);
			}
			movingToArchiveDialogue.dismiss();
		}
	}

	/**
	 * A tag shorter than 4 characters joins non-empty typed text. For example, ":)" becomes " :)"
	 * appended to the field. Any other tag, or any tag with an empty field, is sent at once as its
	 * own message.
	 */
	@Override
	public void onStickerClicked(Sticker sticker) {
		if (!messageComposeView.getText().toString().isEmpty()
				&& sticker.getTag().length() < 4) {
			messageComposeView.append(" " + sticker.getTag());
		} else {
			sendSms(true, sticker.getTag());
		}

	}

	/**
	 * Called when the emoji fragment is ready. It colours both tab indicators with the theme
	 * colour, passes the theme mode on, and keeps the page-selection listener the buttons need.
	 */
	@Override
	public void onEmojiKeyboardCreated(PagerSlidingTabStrip emojiTab,
			PagerSlidingTabStrip stickerTab, LinearLayout choiceTab,
			OnKeyboardSelectionListener emojiKeyboardListener,
			OnSetEmojiconThemeListener setEmojiKeyboardTheme) {
		emojiTab.setIndicatorColor(theme.getColor1());
		stickerTab.setIndicatorColor(theme.getColor1());
		setEmojiKeyboardTheme.onSetEmojiconTheme(this, theme.getThemeMode());
		this.emojiKeyboardListener = emojiKeyboardListener;

	}

	/**
	 * Runs only for changes the activity is declared to handle itself. The activity then stays
	 * alive, and the flag makes the next onResume skip its reload once.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		isOrientationChanged = true;
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Delete callback used by the popup and the action mode. It removes the row with this id,
	 * counts down the dialog, updates the title and closes the screen when nothing is left.
	 */
	@Override
	public void onConvEntityDeleted(int id) {


		leftForDeleting--;
		if (leftForDeleting == 0)
			deletingDialogue.dismiss();
		int pos = 0;
		for (int i = this.chatListData.size() - 1; i >= 0; i--) {
			if (this.chatListData.get(i).getId() == id) {
				pos = i;
				// the last message was removed: show the one before it as the snippet
				if (i == this.chatListData.size() - 1
						&& this.chatListData.size() > 1) {
					// Only archive and screen types keep their own snippet rows here. msgCount - 1
					// is written because the decrement below happens after this.
					if (conversationType == Yelo.ConversationType.ARCHIVE) {
						ThreadEntity me = new ThreadEntity();
						me.setDate(chatListData.get(i - 1).getDate());
						me.setIconBitmap(image);
						me.setIsRead(this.chatListData.get(i - 1).getRead());
						me.setSnippet(this.chatListData.get(i - 1).getBody());
						me.setMessageCount(this.msgCount - 1);
						me.setSenderAddress(this.sender);
						me.setThread_id(this.thread_id);
						me.setUserFullName(this.name);
						Database.getInstance(getBaseContext())
								.updateSnippetRowInArchive(sender, me);
						SystemData.getInstance().putInLatestThreadListArchive(
								me);
					} else	if (conversationType == Yelo.ConversationType.SCREEN) {
						ThreadEntity me = new ThreadEntity();
						me.setDate(chatListData.get(i - 1).getDate());
						me.setIconBitmap(image);
						me.setIsRead(this.chatListData.get(i - 1).getRead());
						me.setSnippet(this.chatListData.get(i - 1).getBody());
						me.setMessageCount(this.msgCount - 1);
						me.setSenderAddress(this.sender);
						me.setThread_id(this.thread_id);
						me.setUserFullName(this.name);
						Database.getInstance(getBaseContext())
								.updateSnippetRowInScreen(sender, me);
						SystemData.getInstance().putInLatestThreadListScreen(
								me);
					}
				}

				this.chatListData.remove(pos);

				i = -1;

			}
		}

		this.adapter.notifyDataSetChanged();
		this.msgCount--;
		actionBar.setTitle(name + " (" + this.msgCount + ")");
		if (chatListData.size() != 0) {
			this.isdeleted = true;
		} else {
			SystemData.getInstance().setLastMSG(true);
			SystemData.getInstance().setPos(position);
			finish();
			// An emptied screen conversation also loses its number row in the screen table.
			if (conversationType == Yelo.ConversationType.SCREEN)
				Database.getInstance(getBaseContext()).deleteRowFromScreenNum(
						sender);
		}

	}
	
	/**
	 * Builds a wake lock object with full-wake, wake-up and on-after-release flags, and releases
	 * it only if isHeld reports true.
	 */
	private void releaseWakeLock(){
        PowerManager manager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        WakeLock myWakelock = manager.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE,"MyWakeLock");
        if(myWakelock.isHeld()){
        myWakelock.release();
    }
        }

}
