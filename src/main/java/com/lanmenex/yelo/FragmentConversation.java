/*
 * Fragment that shows one conversation's messages in a list and keeps it in step with the shared
 * State singletons. onCreateView binds views, reads the arguments, builds the adapter and
 * registers this page with the conversation-created listener taken from State.SystemData. onResume
 * starts the first page fetch, and ConversationAsyncTask then delivers rows one at a time through
 * OnConversationRowsFetched. Delete and archive tasks call back once per message id, and the
 * counters leftForDeleting and leftForMoving decide when the progress dialog closes. When the last
 * row is removed, the fragment publishes that to State.SystemData and finishes the activity.
 */
package com.lanmenex.yelo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony.Sms;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanmenex.rockerhieu.emojicon.EmojiconEditText;
import com.lanmenex.rockerhieu.emojicon.EmojiconsFragment;
import com.lanmenex.yelo.adapters.ConversationAdapter;
import com.lanmenex.yelo.adapters.PopupIconListAdapter;
import com.lanmenex.yelo.adapters.SearchedContactAdapter;
import com.lanmenex.yelo.async.tasks.ConversationAsyncTask;
import com.lanmenex.yelo.async.tasks.DeleteConvEntityAsyncTask;
import com.lanmenex.yelo.async.tasks.DeleteMessageFromConvAsyncTask;
import com.lanmenex.yelo.async.tasks.GetDraftsAsyncTask;
import com.lanmenex.yelo.async.tasks.MarkAsReadTask;
import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.model.ConversationEntity;
import com.lanmenex.yelo.model.PopupListViewData;
import com.lanmenex.yelo.model.ThreadEntity;
import com.lanmenex.yelo.utils.ContactHash;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.FileIO;
import com.lanmenex.yelo.utils.Helper;
import com.astuetz.PagerSlidingTabStrip;
import com.lanmenex.yelo.utils.State;

import java.util.ArrayList;

/**
 * Shows one message thread inside the conversation screen. It loads rows page by page as the user
 * scrolls up, handles long-press multi-select and per-row popups (forward, delete, copy, archive),
 * and keeps the thread lists held in State in step when rows are deleted or archived.
 * conversationType picks the source: ARCHIVE reads archived rows and SCREEN screened rows, both
 * straight from Database. Other types load through ConversationAsyncTask.
 */
@SuppressLint({ "SimpleDateFormat", "ValidFragment" })
@TargetApi(Build.VERSION_CODES.KITKAT)
public class FragmentConversation extends Fragment implements View.OnClickListener,Yelo.OnConversationRowsFetchedListener,AbsListView.MultiChoiceModeListener,Yelo.OnConvEntityDeletedListener,DeleteMessageFromConvAsyncTask.OnMessageIdRowsFetchedListener,Yelo.SendMessageListener,DeleteMessageFromConvAsyncTask.OnMessageIdRowsMoveToArchiveListener,EmojiconsFragment.OnEmojiKeyboardCreatedListener,Yelo.AddNewMessageListener{
 
	private ListView chatListView;
	private EmojiconEditText SearchContactsEditText;
	private ArrayList<ConversationEntity> conversationData;
	private ConversationAdapter adapter;
	// Public so that other code holding this page can pass sent-status updates to its adapter; it
	// is assigned in onCreateView.
	public State.SystemState.UpdateSentStatusListener sentStatusListener;
	private Context context;
	private Yelo.ConversationFragmentCreatedListener fragmentCreatedListener;
	private View.OnTouchListener gestureListener ;
	private Database database;
	private Helper.YeloTheme theme;
	private ActionBar actionBar;
	private boolean isKeyBoardVisible;
	private String draft;
	private SearchedContactAdapter contactAdapter;
	private boolean draftExist;
	// conversationOffset is the row offset of the next page request and grows by conversationLimit
	// after each request. top is the list index of the row being kept in view while older rows are
	// prepended.
	private int conversationType,sessionType,keyboardHeight,conversationOffset,msgCount,position,currentFirstVisibleItem, top;
	private String isNotification,sender,name,thread_id;
	private Bundle bundle;
	private ProgressBar pbar;
	private LinearLayout backToHome,backToHomeFromConvo,createMessageLayout,message_text_layout,emojiKeyboard;
	private Intent intent;
	// leftForDeleting and leftForMoving count the per-message callbacks still due, and each
	// callback decrements one. The matching dialog is dismissed when its counter reaches 0.
	private int messageType,leftForDeleting,leftForMoving,sensekeyval;
	private Dialog deletingDialogue;
	private Dialog movingToArchiveDialogue;
	private boolean lastmsg=false;
	private RelativeLayout parentLayout;
	private boolean onResumeCalled ;
	// Set by onConfigurationChanged. onResume reads it to skip one reload, then clears it.
	private boolean isOrientationChanged ;
	private Bitmap image = null;
	private Typeface font;
	private int fontSize;
	private EmojiconsFragment.OnKeyboardSelectionListener emojiKeyboardListener;
	private ViewGroup root;
	public Bitmap wallpaper;
	private ImageView wallpaperView;
	// Set to true whenever a delete or archive callback leaves at least one row in the list.
	private boolean isdeleted = false;
	// Page size for every ConversationAsyncTask request, and the step added to conversationOffset.
	private int conversationLimit = 150;
	private String TAG = this.getClass().getSimpleName();
	private static final int NO_OF_EMOTICONS = 54;
	
	// Only looks up views in the inflated root. It runs before setupchatListView, which needs
	// chatListView, pbar and wallpaperView to be non-null.
	private void initiallizeViews(ViewGroup root) {
		
		chatListView = (ListView)root.findViewById(R.id.chat_thread);
		parentLayout = (RelativeLayout)root.findViewById(R.id.parent);
		message_text_layout = (LinearLayout) root.findViewById(R.id.message_text_layout);
		wallpaperView = (ImageView) root.findViewById(R.id.wallpaper);
		pbar = (ProgressBar) root.findViewById(R.id.loading_progress);
		SearchContactsEditText = (EmojiconEditText) root.findViewById(R.id.searchEditText);
		vp = (ViewPager) root.findViewById(R.id.pager);
		emojiKeyboard = (LinearLayout) root.findViewById(R.id.emojicons);

	}
	
	// Loads the font, the database settings and the fragment arguments. sender is set to "" first,
	// so setupchatListView can call replace on it when no arguments came through.
	private void initiallizeVariables() {
		
		font = Typeface.createFromAsset(getActivity().getAssets(), "fontello.ttf");
		database = Database.getInstance(getActivity());
		theme = Helper.YeloTheme.getTheme(getActivity()); 
		fontSize = database.getFontSize();
		sensekeyval = database.getKeyboardStrings(getActivity());
		sender="";
		conversationOffset=0;
		/*
		 *  Read the arguments; if that fails, fall back to sms:/smsto: intent data
		 */
		
		bundle = getArguments();
		
		try {
			
			// If getArguments returned null, this first getInt throws NullPointerException. None
			// of the assignments in the block then run, and control goes to the intent fallback.
			conversationType = bundle.getInt("CONVERSATION_TYPE");
			messageType = bundle.getInt("TYPE");
			sessionType = bundle.getInt("SESSION_TYPE");
			position = bundle.getInt("MESSAGE_LIST_POSITION");
			isNotification = bundle.getString("noti");
			thread_id =  bundle.getString("THREAD_ID");
			sender =  bundle.getString("NUMBER");
			name = bundle.getString("USERNAME");
			msgCount = bundle.getInt("MESSAGE_COUNT");
		
		} catch (Exception e) {

			intent = getActivity().getIntent();
			Log.e(TAG, "bundle: "+intent.getData().toString());
			
			// Both checks are needed because "smsto:" does not contain "sms:". For example, data
			// starting "smsto:" matches only the first test. If the data matches neither, the
			// fields keep their defaults (0, with sender "") and thread_id stays null.
			if(intent.getData().toString().contains("smsto:") || intent.getData().toString().contains("sms:") ){
			
				conversationType = Yelo.ConversationType.FROM_CALL_LOG;
				sessionType=0;
				position = 0;
				isNotification="no";
				messageType=0;
				Log.e(TAG,"bundle: "+bundle);
			}
		}
		
		// Cleared here and set to true only by the draft callback in setupchatListView.
		draftExist = false;
	}

	// Hides the wallpaper view and does not release the bitmap; onDestroy recycles it.
	public void removeWallpaper(){
		wallpaperView.setVisibility(View.GONE);
	}
	// Loads the wallpaper off the UI thread. The view is shown or hidden in
	// getWallpaperBitmap.onPostExecute.
	public void setWallpaper() {
		
		new getWallpaperBitmap().execute();
	}
	
	private ViewPager vp;

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    
		super.onCreate(savedInstanceState);

		root = (ViewGroup) inflater.inflate(R.layout.conversation_fragment,null);

		// Read from the shared State before any use. It must already be set by the hosting
		// activity, because it is called without a null check further down.
		fragmentCreatedListener = State.SystemData.getInstance().conversationFragmentCreatedListener;

		context = getActivity();
		
		/*
		 * Initialize all the views
		 */
		initiallizeViews(root);

		/*
		 * Initialize all the variables
		 */
		
		initiallizeVariables();
			
		// This replaces the single global listener, so sent-status updates go to whichever
		// conversation fragment was created most recently, until ConversationActivity takes the
		// slot back and hands each update to every page through sentStatusListener.
		State.SystemState.getInstance().updateSentStatusListener = sentStatusListener = new State.SystemState.UpdateSentStatusListener() {
			
			@Override
			public void onMsgSentStatusListener(int msgId, int msgStatus,boolean curruptCheck) {
				
				// Relies on adapter having been created by setupchatListView earlier in
				// onCreateView.
				adapter.updateMsgStatus(msgId,msgStatus,curruptCheck);
			}
		};
		
		if(conversationType != Yelo.ConversationType.ARCHIVE || conversationType != Yelo.ConversationType.SCREEN){

			chatListView.setMultiChoiceModeListener(this);
		}

		/*
		 *  Set the theme color for the activity
		 */
		if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE ){

			parentLayout.setBackgroundColor(getResources().getColor(R.color.rowNormalNight));

		}else {

			parentLayout.setBackgroundColor(getResources().getColor(R.color.rowNormalDay));
		}

		// Paging when the user scrolls up. When scrolling stops, the new first visible position is
		// compared with the previous one. A new page is fetched only if it moved up and is below
		// 15. Example: after the first page the offset is 150, and the user stops at 10 after
		// being at 30. The task then asks for 150 rows from offset 150, and the offset becomes
		// 300.
		chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

					if (view.getId() == chatListView.getId()) {

						currentFirstVisibleItem = chatListView.getFirstVisiblePosition();

						if (currentFirstVisibleItem <= mLastFirstVisibleItem) {

							if (currentFirstVisibleItem < mLastFirstVisibleItem) {

								// scrolling to the top of the ListView

								if (currentFirstVisibleItem < 15) {

									// Records where the user is, so OnConversationRowsFetched can
									// keep that row in place as rows are inserted above it.
									top = currentFirstVisibleItem;
									
									ConversationAsyncTask conversationTask = new ConversationAsyncTask(getActivity(), FragmentConversation.this, thread_id);	
									
									conversationTask.execute(conversationLimit,conversationOffset);
									
									conversationOffset = conversationOffset + conversationLimit;
								}
							}
						}

						// Updated on every idle stop, so the next comparison is made against where
						// the list last came to rest.
						mLastFirstVisibleItem = currentFirstVisibleItem;
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		
		// Must run before the registration below and before any sent-status update, since it
		// creates the adapter both of them use.
		setupchatListView();

		// Hands this page, under its pager position, to the activity's listener in three listener
		// roles.
		fragmentCreatedListener.SetOnConversationFragmentCreated(position, this,this,this);

		// Only the first fragment to get here becomes the SystemData listener, and later pages
		// leave it as it is.
		if(State.SystemData.getInstance().getListener()==null)
			State.SystemData.getInstance().setListener(FragmentConversation.this);
		
		setWallpaper();

		return root;
	}

	@Override
	public void onClick(View v) {
		
	}
	
	// Starts at 0, so the first idle stop can never count as an upward scroll and only sets the
	// baseline.
	private int mLastFirstVisibleItem = 0;

	@SuppressLint("NewApi")
	private void setupchatListView() {

		// ARCHIVE and SCREEN rows are read at once from Database, and the list is shown straight
		// away. NORMAL and FROM_NOTIFICATION show the progress bar until the first fetched row
		// arrives. Their fetch starts in onResume, which resets the offset to 0 first. Other
		// types, such as COMPOSE, start with an empty list.
		conversationData = new ArrayList<ConversationEntity>();
		
		if(conversationType == Yelo.ConversationType.ARCHIVE) {

			conversationData = new ArrayList<ConversationEntity>();

			pbar.setVisibility(View.GONE);

			chatListView.setVisibility(View.VISIBLE);

			conversationData = Database.getInstance(getActivity()).getArchivedMessagesOfThread(sender);
			
		}else if(conversationType==Yelo.ConversationType.SCREEN){
			
			pbar.setVisibility(View.GONE);

			chatListView.setVisibility(View.VISIBLE);

			// The screen table is queried by the number with commas removed and then trimmed, the
			// same key used for the contact lookup below.
			conversationData = Database.getInstance(getActivity()).getScreenMessagesOfThread(Helper.getTrimmedNumber(sender.replace(",", "")));
			
		}else if(conversationType==Yelo.ConversationType.NORMAL||conversationType==Yelo.ConversationType.FROM_NOTIFICATION){
		
			pbar.setVisibility(View.VISIBLE);

			chatListView.setVisibility(View.GONE);
			
			conversationOffset = conversationOffset+conversationLimit;
		}
		
		// The contact lookup may find nothing, in which case image stays null and the adapter gets
		// a null avatar.
		String trimmedNumber = Helper.getTrimmedNumber(sender.replace(",", ""));
		
		ContactEntity cont = ContactHash.getContact(getActivity(), trimmedNumber);
		
		if(cont!=null)
			image = cont.getBitmap();
		
		// The adapter wraps conversationData itself. Later edits to that list take effect after
		// notifyDataSetChanged; if a new list is assigned, a new adapter is needed.
		adapter = new ConversationAdapter(getActivity(),R.id.chat_thread, conversationData,thread_id,sender,image,conversationType);
		chatListView.setAdapter(adapter);

		// Tapping a row opens a pop-up of four actions. Their pop-up positions 0 to 3 match the
		// order in which they are added below.
		chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
		@Override
		public void onItemClick(AdapterView<?> arg0, View v,final int position, long arg3) {

			final Dialog dialogue = new Dialog(context);
			
			dialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialogue.setContentView(R.layout.popup_listview);
			
			// Kept because the inner listener's own position parameter refers to the pop-up row,
			// not the message row.
			final int parentPosition = position;
				
				LinearLayout popupTitleLayout = (LinearLayout) dialogue.findViewById(R.id.popupTitleLayout);
				
				ListView popupListview = (ListView) dialogue.findViewById(R.id.PopupListView);
				
				if(theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE){

					popupListview.setBackgroundColor(getResources().getColor(R.color.rowNormalNight));

				}else {

					popupListview.setBackgroundColor(getResources().getColor(R.color.rowNormalDay));

				}

				popupTitleLayout.setBackgroundColor(theme.getColor1());
				
				ArrayList<PopupListViewData> popupData = new ArrayList<PopupListViewData>();
				
				popupData.add(new PopupListViewData(getResources().getString(R.string.icon_forward), 28, "Forward"));
				popupData.add(new PopupListViewData(getResources().getString(R.string.icon_delete_first), 28, "Delete"));
				popupData.add(new PopupListViewData(getResources().getString(R.string.icon_document), 25, "Copy message text"));
				popupData.add(new PopupListViewData(getResources().getString(R.string.icon_archive), 25, "Move to archive"));
				
				PopupIconListAdapter popupAdapter = new PopupIconListAdapter(context, R.layout.popup_listview_row, popupData);
	
				popupListview.setAdapter(popupAdapter);
				
				popupListview.setOnItemClickListener( new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		
						// Forward closes this conversation and opens a COMPOSE screen with no
						// number, GROUP_ID -1 and the tapped message's body filled in.
						if (position  == 0) {
							
							getActivity().finish();
							
							Intent forward = new Intent(getActivity(),Conversation.class);
							
							forward.putExtra("NUMBER", "");
							forward.putExtra("CONVERSATION_TYPE", Yelo.ConversationType.COMPOSE);
							forward.putExtra("SESSION_TYPE", 0);
							forward.putExtra("GROUP_ID", -1);
							forward.putExtra("MESSAGE_BODY", conversationData.get(parentPosition).getBody());
							startActivity(forward);
							
						} else if (position  == 1) {

							// The tapped row is added to the adapter's selection, which is emptied
							// after each pop-up action, so only this row is deleted.
							adapter.toggleSelection(conversationData.get(parentPosition).getId());
							
							SparseBooleanArray selected = adapter.getSelectedIds();

							// With one selected row this is 1, so the deleting dialog closes on
							// the first callback.
							leftForDeleting = selected.size();

							deletingDialogue = new Dialog(context);

							deletingDialogue.setCancelable(false);

							deletingDialogue.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

							deletingDialogue.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

							deletingDialogue.setContentView(R.layout.deleting_dialogue);

							LinearLayout layout = (LinearLayout) deletingDialogue.findViewById(R.id.deletingDialogueLayout);

							layout.setBackgroundColor(theme.getColor4());

							deletingDialogue.show();
							
							// This fragment is passed as the listener, so the result comes back
							// through the deletion callbacks below, which remove the row and close
							// the dialog.
							DeleteConvEntityAsyncTask deleteTask = new DeleteConvEntityAsyncTask(getActivity(), FragmentConversation.this,selected,conversationType,sender);
							
							deleteTask.execute();
							
						}else if (position == 2) {
							
							String copiedText = conversationData.get(parentPosition).getBody();
							
							// Before Honeycomb only the older android.text.ClipboardManager
							// exists. Later versions set a plain-text ClipData.
							int sdk = android.os.Build.VERSION.SDK_INT;
							
							if(sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
								
							    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
							    
							    
							    clipboard.setText(copiedText);
							}else {
							    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
							    
							    ClipData clip = ClipData.newPlainText("Text", copiedText);
							    clipboard.setPrimaryClip(clip);
							}
							
							Toast.makeText(context, "Text copied", Toast.LENGTH_SHORT).show();
						}else if (position == 3) {
							
							adapter.toggleSelection(conversationData.get(parentPosition).getId());
							
							SparseBooleanArray selected = adapter.getSelectedIds();
							
							// Set to 1 here, so OnMsgIdRowsMoveToArchive reaches its snippet step
							// on its first call.
							leftForMoving = selected.size();

							movingToArchiveDialogue = new Dialog(context);

							movingToArchiveDialogue.setCancelable(false);

							movingToArchiveDialogue.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

							movingToArchiveDialogue.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

							movingToArchiveDialogue.setContentView(R.layout.moving_to_archieve_dialogue);

							LinearLayout layout = (LinearLayout) movingToArchiveDialogue.findViewById(R.id.movingToArchiveDialogueLayout);

							layout.setBackgroundColor(theme.getColor4());

							movingToArchiveDialogue.show();
							
		                    // keyAt(0) is the id of the single row just selected. It is given both
		                    // to the constructor and as the string argument.
		                    DeleteMessageFromConvAsyncTask archiveTask = new DeleteMessageFromConvAsyncTask(selected.size(),1, FragmentConversation.this,FragmentConversation.this,getActivity(),selected.keyAt(0));

						    archiveTask.execute(selected.keyAt(0)+"");
							
						}
							
						// The tasks keep the selection they were given; the adapter's is emptied
						// for the next pop-up action.
						adapter.removeSelection();
						dialogue.dismiss();
						
					}
				});
				
			dialogue.show();
			
			}

		});	
		
		// Draft lookup runs only for draft threads, and its callback only ever sets draftExist to
		// true.
		if (messageType == Sms.MESSAGE_TYPE_DRAFT) {

			GetDraftsAsyncTask getDraft = new GetDraftsAsyncTask(getActivity(), new GetDraftsAsyncTask.DraftFetchedListener() {
				
				@Override
				public void onDraftFetchedListener(String draft) {
					
					if (draft != null) {
						
						draftExist = true;
					}
				}
			});
			
			getDraft.execute(new String[]{thread_id});
		}		
	}

	// Heights of 100 pixels or less are ignored, so small layout shifts do not count as a
	// keyboard.
	private void changeKeyboardHeight(int height) {

		if(height > 100){
			
			keyboardHeight = height;
	
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight);
		}	
	}

	// On each layout pass, compares the root view height with the bottom of the visible window
	// frame. For example, root 1920 and visible bottom 1100 give 820, which is more than 100, so
	// the keyboard counts as visible. A difference of 0 counts as hidden.
	private void checkKeyboardHeight(final View parentLayout) {

		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		
			@Override
			public void onGlobalLayout() {
				
				Rect r = new Rect();
			
				parentLayout.getWindowVisibleDisplayFrame(r);
				
			    int screenHeight = parentLayout.getRootView().getHeight();
			    
			    int heightDifference = screenHeight - (r.bottom);
				
			    previousHeightDiffrence  = heightDifference ;

			    if (heightDifference > 100) { 
			        
			        isKeyBoardVisible = true;
			    
			    } else {
			        
			    	isKeyBoardVisible = false;
			    }    
			}
		});
	}

	int previousHeightDiffrence = 0;

	// Called once per fetched row. A null row only swaps the progress bar for the list.
	@Override
	public void OnConversationRowsFetched(ConversationEntity ce) {

		pbar.setVisibility(View.GONE);

		chatListView.setVisibility(View.VISIBLE);

		if (ce != null) {

			// Each row is put at index 0, so rows delivered later sit above rows delivered
			// earlier.
			conversationData.add(0, ce);
			
			adapter.notifyDataSetChanged();
			
			// Keeps the same message on screen after an insert above it. Example: with top at 10,
			// the row the user saw moves to 11, so 11 is selected and top becomes 11 for the next
			// row.
			chatListView.setSelectionFromTop(top+1, currentFirstVisibleItem);
			
			top++;
			
			draftExist = false;
		}
	}

	@Override
	public void onResume() {

		// Paired with onPause, which stores this thread id while the fragment is not in front.
		State.SystemState.getInstance().setPausedThreadId("");
		
		// Only the first conversation fragment to resume is recorded; later ones do not replace
		// it.
		if(State.SystemData.getInstance().firstConversation ==null){
			
			State.SystemData.getInstance().firstConversation = this;
		}
		
		if (!isOrientationChanged) {

				if(conversationType != Yelo.ConversationType.ARCHIVE && conversationType != Yelo.ConversationType.SCREEN){
					
				// The list is emptied and reloaded from offset 0. The offset then moves to 150, so
				// scroll paging goes on from the second page.
				conversationData.clear();

				ConversationAsyncTask conversationTask = new ConversationAsyncTask(getActivity(), this, thread_id);
				
				conversationOffset=0;
			
				conversationTask.execute(conversationLimit,conversationOffset);
				
				conversationOffset = conversationOffset+conversationLimit;
			}
			else if(conversationData != null && conversationType == Yelo.ConversationType.ARCHIVE && conversationType != Yelo.ConversationType.SCREEN)
			{
				conversationData.clear();

				// getArchivedMessagesOfThread returns a new list, so the old adapter would still
				// show the cleared one. A new adapter is built around the new list.
				conversationData = Database.getInstance(getActivity()).getArchivedMessagesOfThread(sender);

				adapter = new ConversationAdapter(getActivity(), R.id.chat_thread, conversationData, thread_id, sender,image,conversationType);
				chatListView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
		else 
		{
			isOrientationChanged = false;
		}

		// COMPOSE and FROM_CONTACTS are not marked read and keep their notification.
		if(conversationType != Yelo.ConversationType.COMPOSE && conversationType != Yelo.ConversationType.FROM_CONTACTS){
			
			// The read flag is changed in the shared latest-thread list at once and in storage by
			// the task. The notification is cancelled using the thread id as its id.
			// Integer.parseInt throws if thread_id is null or not a number.
			MarkAsReadTask markAsRead = new MarkAsReadTask(getActivity(), null);
		
			State.SystemData.getInstance().markAsReadInLatestThreadList(thread_id);
		
			markAsRead.execute(thread_id);
			
			Helper.CancelNotification(getActivity(), Integer.parseInt(thread_id));
		}
		onResumeCalled = true;
		super.onResume();
	}

	@Override
	public void onPause() {

		State.SystemState.getInstance().setPausedThreadId(thread_id);
		
		super.onPause();
		
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		// All three actions read the adapter's selection, which is keyed by message id and not by
		// list position.
		SparseBooleanArray selected = adapter.getSelectedIds();

		switch (item.getItemId()) {
		
		case R.id.item2:
			

			// The whole selection goes to one task, and the counter expects one callback per
			// selected message.
			leftForDeleting = selected.size();

			deletingDialogue = new Dialog(context);

			deletingDialogue.setCancelable(false);

			deletingDialogue.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

			deletingDialogue.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			deletingDialogue.setContentView(R.layout.deleting_dialogue);

			LinearLayout layout = (LinearLayout) deletingDialogue.findViewById(R.id.deletingDialogueLayout);

			layout.setBackgroundColor(theme.getColor4());

			deletingDialogue.show();
			
			DeleteConvEntityAsyncTask deleteTask = new DeleteConvEntityAsyncTask(getActivity(), this,selected,conversationType,sender);
			
			deleteTask.execute();
			
			// Finishing the mode runs onDestroyActionMode, which clears the adapter's selection.
			mode.finish();
			
			break;
			
		case R.id.item3:

			int index = 0;

			String copiedText = "";

			// Walks from the last row upward and stops once every selected row has been found, so
			// the copied lines run bottom to top. Example: rows A, B, C with A and C selected give
			// "C\nA\n".
			for (int i = conversationData.size() - 1; i >= 0 && index < selected.size(); i--) {

				if (selected.get(conversationData.get(i).getId())) {
		
					ConversationEntity selecteditem = adapter.getItem(i);
		
					copiedText = copiedText + selecteditem.getBody() + "\n";
					index++;
				}
			}
			
			// Drops the trailing newline. With no match the string is empty, and substring(0, -1)
			// throws StringIndexOutOfBoundsException.
			copiedText = copiedText.substring(0, copiedText.length() - 1);
			
			int sdk = android.os.Build.VERSION.SDK_INT;
			
			if(sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
				
			    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
			    
			    
			    clipboard.setText(copiedText);
			}else {
			    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
			    
			    ClipData clip = ClipData.newPlainText("Text", copiedText);
			    clipboard.setPrimaryClip(clip);
			}
			
			Toast.makeText(context, "Text copied", Toast.LENGTH_SHORT).show();
			
			
			mode.finish();
			
			break;
		
		case R.id.item4:
			leftForMoving = selected.size();

			movingToArchiveDialogue = new Dialog(context);

			movingToArchiveDialogue.setCancelable(false);

			movingToArchiveDialogue.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

			movingToArchiveDialogue.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			movingToArchiveDialogue.setContentView(R.layout.moving_to_archieve_dialogue);

			LinearLayout layout2 = (LinearLayout) movingToArchiveDialogue.findViewById(R.id.movingToArchiveDialogueLayout);

			layout2.setBackgroundColor(theme.getColor4());

			movingToArchiveDialogue.show();
			
            // Starts one task per matching row. Each task gets the selection's key at index
            // position (keys in ascending order), so the row scan only counts how many tasks to
            // start.
            int position = 0;
                 
            for (int i = conversationData.size() - 1; position < selected.size() && i >= 0; i--) {

                  if (selected.get(conversationData.get(i).getId())) {

                          
(new DeleteMessageFromConvAsyncTask(selected.size(),1, this,this,getActivity(),selected.keyAt(position))).execute(selected.keyAt(position)+"");
                          
                          position ++;
                  }
           }

			
			mode.finish();
			
			
			break;

		default:
			return false;
			
		}

		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {

		// Archived and screened threads get their own action menu, and other types get the normal
		// one.
		if(conversationType == Yelo.ConversationType.ARCHIVE || conversationType == Yelo.ConversationType.SCREEN){

				mode.getMenuInflater().inflate(R.menu.actionmode_screen_archieve_conv, menu);

		}else {
				mode.getMenuInflater().inflate(R.menu.actionmode_conv, menu);

		}

		// Shared so other code can reach the open selection mode. Only the mode is cleared again
		// in onDestroyActionMode.
		State.SystemData.getInstance().conversationActionMode = mode;
		State.SystemData.getInstance().conversationMenu = menu;

		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {

		adapter.removeSelection();
		
		State.SystemData.getInstance().conversationActionMode = null;
	}

	// Returning false tells the framework the menu was not changed.
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

		return false;
	}

	@SuppressLint("NewApi")
	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,long id, boolean checked) {

		// The title uses the list's checked count, while the adapter tracks the same rows by
		// message id.
		final int checkedCount = chatListView.getCheckedItemCount();
		
		mode.setTitle(checkedCount+" Selected");
		
		adapter.toggleSelection(conversationData.get(position).getId());
	}

	// Runs once per deleted id. It finds the row by scanning from the end, removes it and
	// refreshes the list. When the list becomes empty, it publishes the last-message flag and
	// pager position, then finishes the activity.
	@Override
	public void OnMsgIdRowsFetched(int id) {

		leftForDeleting--;
        
		if(leftForDeleting == 0) {
               
			deletingDialogue.dismiss();
        }
        
		for (int i = conversationData.size() - 1; i >= 0; i--) {

			if (conversationData.get(i).getId() == id) {

				conversationData.remove(i);
				
				// Setting i to -1 ends the loop, so at most one row is removed per callback.
				i = -1;
			}
		}

		adapter.notifyDataSetChanged();

		msgCount = msgCount - 1;
		
		if(conversationData.size() != 0) {
                       
			isdeleted = true;

		} else {
			
			State.SystemData.getInstance().setLastMSG(true);
			State.SystemData.getInstance().setPos(position);
			
			getActivity().finish();
		}
	}

	// Runs once per archived message. The row is removed, kept in the archive table and, if an SD
	// card is present, written to the archive directory. The archive snippet is built only after
	// the last pending callback.
	@Override
	public void OnMsgIdRowsMoveToArchive(int id,int count) {

		// ce keeps the row removed in this call and stays null if the id is not in the list.
		leftForMoving--;

		ConversationEntity ce = null;
		for (int i = conversationData.size() - 1; i >= 0; i--) {

			if (conversationData.get(i).getId() == id) {
				
				ce = conversationData.get(i);
				
				conversationData.remove(i);
				
				// The archive table gets a copy of the row, keyed by this thread id and sender,
				// before it is lost from the list.
				Database.getInstance(context).insertintoArchivedConv(thread_id, sender, ce);
				
				if (FileIO.isSdPresent()) {
					
					FileIO.writeConversationToSD(ce, sender, FileIO.ArchieveDirectoy);

				}

				i = -1;
			}
		}

			adapter.notifyDataSetChanged();

			msgCount = msgCount - 1;
			
			// The activity may finish here, but the snippet step below still runs in the same
			// call.
			if(conversationData.size() != 0) {
	                       
				isdeleted = true;

			} else {
				
				State.SystemData.getInstance().setLastMSG(true);
				State.SystemData.getInstance().setPos(position);
				
				getActivity().finish();
			}

		
		// Only the final callback builds the thread summary, using the row removed in that call.
		// The dialog is dismissed only when that row was found.
		if(leftForMoving == 0) {

			if(ce != null){
			
			ThreadEntity messageEntity = new ThreadEntity();
			messageEntity.setDate(ce.getDate());
			messageEntity.setSnippet(ce.getBody());
			// count comes from the task, not from msgCount.
			messageEntity.setMessageCount(count);
			messageEntity.setSenderAddress(sender);
			messageEntity.setThread_id(thread_id);
			messageEntity.setUserFullName(name);
			messageEntity.setIsRead(ce.getRead());
			messageEntity.setIconBitmap(image);
			
			String olderSnippet = Database.getInstance(context).checkAlreadyCreatedSnippet(sender, ce.getDate());
			
			// An archived snippet of the same sender with an older date is removed before this one
			// is inserted.
			if(olderSnippet != null){
				
				Database.getInstance(context).deleteRowFromSnippet(sender);
			}
			
			Database.getInstance(context).insertintoArchivedSnippet(messageEntity);
			
			if (FileIO.isSdPresent()) {
				
				FileIO.writeMessageEntityToSD(messageEntity, FileIO.ArchieveDirectoy);
		    }
			
			movingToArchiveDialogue.dismiss();
		}
	}
	}
	
	
	// Colours both tab strips with the theme's first colour, applies the theme mode to the
	// keyboard and keeps the selection listener for later use.
	@SuppressLint("NewApi")
	@Override
	public void onEmojiKeyboardCreated(PagerSlidingTabStrip emojiTab,PagerSlidingTabStrip stickerTab,LinearLayout choiceTab,EmojiconsFragment.OnKeyboardSelectionListener emojiKeyboardListener,EmojiconsFragment.OnSetEmojiconThemeListener setEmojiKeyboardTheme) {

		Database.getInstance(getActivity()).getSelectedThemeCombinition();
	
		emojiTab.setIndicatorColor(theme.getColor1());
		stickerTab.setIndicatorColor(theme.getColor1());
		
		setEmojiKeyboardTheme.onSetEmojiconTheme(context,theme.getThemeMode());

		this.emojiKeyboardListener = emojiKeyboardListener;
	}
	
	// Only raises the flag; onResume consumes it to skip one reload.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		isOrientationChanged = true;
	
	}

	// Works like OnMsgIdRowsFetched and also updates the thread summary when the newest row, at
	// the end of the list, is deleted.
	@Override
	public void onConvEntityDeleted(int id) {

		leftForDeleting--;
        
		if(leftForDeleting == 0) {
               
			deletingDialogue.dismiss();
        }
        
		for (int i = conversationData.size() - 1; i >= 0; i--) {

			if (conversationData.get(i).getId() == id) {

				// Example: with 5 rows, deleting index 4 builds the summary from index 3 with
				// msgCount - 1 messages. It is skipped when only one row is left, because nothing
				// remains to summarise.
				if(i == conversationData.size() - 1 && conversationData.size() > 1){
					
					ThreadEntity me = new ThreadEntity();
					
					me.setDate(conversationData.get(i-1).getDate());
					me.setIconBitmap(image);
					me.setIsRead(conversationData.get(i-1).getRead());
					me.setSnippet(conversationData.get(i-1).getBody());
					me.setMessageCount(msgCount - 1);
					me.setSenderAddress(sender);
					me.setThread_id(thread_id);
					me.setUserFullName(name);
				
					// The summary goes to the store that matches where the thread lives: archive,
					// screen or the normal latest-thread list.
					if(conversationType == Yelo.ConversationType.ARCHIVE) {
						
						Database.getInstance(getActivity()).updateSnippetRowInArchive(sender,me);
						
						State.SystemData.getInstance().putInLatestThreadListArchive(me);
						
					}else if(conversationType == Yelo.ConversationType.SCREEN){
						
						Database.getInstance(getActivity()).updateSnippetRowInScreen(sender, me);
						
						State.SystemData.getInstance().putInLatestThreadListScreen(me);
						
					}else {
					
						State.SystemData.getInstance().putInLatestThreadList(me);
					}
				}
				
				conversationData.remove(i);
				i = -1;
			}
		}

		adapter.notifyDataSetChanged();

		msgCount = msgCount - 1;
		
		if(conversationData.size() != 0) {
                       
			isdeleted = true;

		} else {
			
			State.SystemData.getInstance().setLastMSG(true);
			
			State.SystemData.getInstance().setPos(position);
		
			getActivity().finish();
			
			// When a screened thread loses its last message, its screen number row is also
			// deleted.
			if(conversationType == Yelo.ConversationType.SCREEN){
				
				Database.getInstance(getActivity()).deleteRowFromScreenNum(sender);
			}
		}
		
	}

	// Delegates to the adapter and, unlike addNewMessage, leaves msgCount unchanged.
	@Override
	public void onSendMessage(ConversationEntity ce, boolean isNewConversation) {
	
		adapter.addItemAtEnd(ce);
	}

	// Appends the message at the end, where the newest row sits, and counts it.
	@Override
	public void addNewMessage(ConversationEntity ce) {
		
		msgCount = msgCount + 1;
	
		conversationData.add(ce);

		// Posted so that the scroll runs after the list has taken in the new row, making getCount
		// include it.
		chatListView.post(new Runnable() {

		    @Override
		    public void run() {
		    	
		        chatListView.setSelection(chatListView.getCount() - 1);
		    }
		});
		
		adapter.notifyDataSetChanged();
	}
	
	// Returns null until the wallpaper task has finished, and stays null when the sender has no
	// wallpaper.
	public Bitmap getWallpaper(){
		return wallpaper;
	}
	
	@Override
	public void onDestroy() {
		
		// The bitmap is recycled only once, and the field is cleared so getWallpaper cannot return
		// a recycled bitmap.
		if(wallpaper!= null && !wallpaper.isRecycled()){
			
			wallpaper.recycle();
			wallpaper = null;
		}
		
		super.onDestroy();
	}
	
	// Reads and resizes the sender's wallpaper on a background thread, then shows it on the UI
	// thread, or hides the view when there is none.
	private class getWallpaperBitmap extends AsyncTask<Void, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... params) {

			Bitmap wall = database.getWallpaper(sender);

			if (wall != null) {

				// Resized using 300 dp converted to pixels for this device.
				wall = Helper.getResizedBitmap(wall, Helper.dpToPix(context, 300));
			}

			return wall;
		}

		@Override
		protected void onPostExecute(Bitmap wallpaper) {

			if (wallpaper != null) {

				FragmentConversation.this.wallpaper = wallpaper;
				wallpaperView.setImageBitmap(wallpaper);
				wallpaperView.setVisibility(View.VISIBLE);

			} else 
				wallpaperView.setVisibility(View.GONE);
			
		}
	}
}
