/*
 * Holds the app's process-wide shared state in two lazily created singletons reached through
 * getInstance(). SystemState keeps a few view flags and the id of a paused thread. SystemData
 * keeps the thread list behind the conversation pager, three recently touched thread lists,
 * messages queued for a paused thread, ids of messages being sent, and the listeners and action
 * modes that screens register. The methods that change the thread list call notifyDataSetChanged()
 * on the registered ConversationPagerAdapter, so that adapter should be set before pages read the
 * list. Nothing here is synchronized, so all callers share the same unguarded objects.
 */
package com.lanmenex.yelo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;

import com.lanmenex.yelo.FragmentConversation;
import com.lanmenex.yelo.Yelo;
import com.lanmenex.yelo.adapters.ConversationPagerAdapter;
import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.model.ConversationEntity;
import com.lanmenex.yelo.model.ThreadEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class State {
	public static class SystemState {
		public interface UpdateSentStatusListener {
			/**
			 * Reports a change in a message's sent status, with an extra flag for corruption
			 * checks.
			 */
			void onMsgSentStatusListener(int msgId, int status,boolean curruptCheck);
		}

		public UpdateSentStatusListener updateSentStatusListener;
		
		
		static SystemState sysState = null;
		private boolean isReversed = false;
		private int messageRowCount = 0;
		private  BroadcastReceiver smsreciver = null;

		public void setDefaultApp(Context c) {
		}

		public void setNotDefaultApp(Context c) {
		}

		/**
		 * Creates the instance on the first call and returns that same object on every later call.
		 */
		public static SystemState getInstance() {
			if (sysState == null)
				sysState = new SystemState();
			return sysState;
		}

		public boolean isReversed() {
			return isReversed;
		}

		public void setReversed(boolean isReversed) {
			this.isReversed = isReversed;
		}

		public int getMessageRowCount() {
			return messageRowCount;
		}

		public void setMessageRowCount(int row) {
			messageRowCount = row;
		}
		
		 /**
		  * Starts as the empty string, so callers see a String rather than null before any thread
		  * is paused.
		  */
		 private String pausedThreadId = "";
		public String getPausedThreadId() {
			return pausedThreadId;
		}
		public void setPausedThreadId(String pausedThreadId) {
			this.pausedThreadId = pausedThreadId;
		}
		

	}

	public static class SystemData {
		/**
		 * Default value of updateDraft_ThreadId, used in place of null to mean no thread's draft
		 * needs updating.
		 */
		public static String NO_DRAFT_UPDATE = "no update";
		public static boolean isVerifing = false;
		private static SystemData sysData = null;
		public static String numberToBeVarified = "";
		public static Yelo.NumberVerificationListener numberVarificationListener = null;
		private static Typeface fontelloFont=null;
		/**
		 * These collections are static, so they are shared by the class itself rather than held by
		 * the singleton instance.
		 */
		public static final ArrayList<String> newUnMuteThreads = new ArrayList<String>();
		public static final ArrayList<String> newMuteThreads = new ArrayList<String>();
		public static final LinkedHashMap<String,String> muteNumbers = new LinkedHashMap<String,String>();
		public final static String varificationString = "This number is being varified by yelo sms app for free messages service!";

		private ArrayList<Integer> sendingIdList = new ArrayList<Integer>();
		private ArrayList<ContactEntity> imageListDataForContact = new ArrayList<ContactEntity>();
		private ArrayList<ContactEntity> imageListDataForMessage = new ArrayList<ContactEntity>();
		/**
		 * Starts as null rather than empty; isMessageListDataExists() tells these two states
		 * apart, and the put methods create the list on first use.
		 */
		private ArrayList<ThreadEntity> messageListData = null;
		private int messageListRowCount = 0;

		private ArrayList<ConversationEntity> messagesOfpausedThread = new ArrayList<ConversationEntity>();
		private ArrayList<ThreadEntity> newThreads = new ArrayList<ThreadEntity>();
		private ArrayList<ThreadEntity> newThreadsArchive = new ArrayList<ThreadEntity>();
		private ArrayList<ThreadEntity> newThreadsScreen = new ArrayList<ThreadEntity>();
		private Yelo.AddNewMessageListener listener;
		
		
		
		
		private String currentThreadId;
		/**
		 * Holds NO_DRAFT_UPDATE until a caller stores a real thread id.
		 */
		private String updateDraft_ThreadId = NO_DRAFT_UPDATE;
		private boolean lastMSG = false;
		private int pos;
		/**
		 * Four flags addressed by index 0 to 3 through isSettingsUpdated and setSettingsUpdated;
		 * any other index throws ArrayIndexOutOfBoundsException.
		 */
		private boolean[] settingsUpdated=new boolean[4];
		
		public Yelo.ConversationFragmentCreatedListener conversationFragmentCreatedListener=null; 
		public ActionMode conversationActionMode=null;
		public Menu conversationMenu=null;
		
		public ActionMode homeActionMode=null;
		public boolean isChanged=false;
		private ConversationPagerAdapter conversationPagerAdapter = null;
		/**
		 * Paging values shared by screens: pages of 15 rows, with both offsets starting at 0.
		 */
		public int Conversation_Limit = 15, 
					Conversation_Offset=0,  
					MessageList_Limit=15,
					MessageList_Offset = 0;
		public int updateGroupID = -1;
		public int newlyAddedGroupID = -1;
		public ArrayList<ContactEntity> bufferContacts=new ArrayList<ContactEntity>();
		
		public FragmentConversation firstConversation;
		
		private Yelo.SendMessageListener temporarySendMessageListener;
		private Yelo.AddNewMessageListener temporaryAddNewMessageListener;
		
		
		/**
		 * Loads the font from the app's assets on the first call and hands back the cached
		 * Typeface on later calls, so the Context is only read once.
		 */
		public static Typeface getFontelloFont(Context c){
			if(fontelloFont==null)
				fontelloFont = Typeface.createFromAsset(c.getAssets(), "fontello.ttf");
					return fontelloFont;
		}

		public static SystemData getInstance() {
			if (sysData == null)
				sysData = new SystemData();
			return sysData;
		}

		/**
		 * Looks up the key stored for a sender address; HashMap returns null for an address never
		 * passed to setKey_tid.
		 */
		public String getKey_tid(String senderaddress) {
			return key_tid.get(senderaddress);
		}
		
		private HashMap<String,String> key_tid=new HashMap<String,String>();
		public void setKey_tid(String senderaddress,String key) {
			// A second call with the same address replaces the earlier key.
			key_tid.put(senderaddress,key );
		}

		



		/**
		 * The constructor is private, so getInstance() is the only way to get a SystemData.
		 */
		private SystemData() {
			settingsUpdated[0] = false;
			settingsUpdated[1] = false;
			settingsUpdated[2] = false;
			settingsUpdated[3] = false;
		}

		/**
		 * Creates the list if needed, appends the thread, then refreshes the pager, if one is
		 * registered, so its pages match the new list.
		 */
		public void putInMessageToMessageListData(ThreadEntity me) {
			if (messageListData == null)
				messageListData = new ArrayList<ThreadEntity>();
			messageListData.add(me);
			
			if(conversationPagerAdapter != null)
            	conversationPagerAdapter.notifyDataSetChanged();
		}

		public void putInMessageToMessageListData(ThreadEntity me, int position) {
			if (messageListData == null)
				messageListData = new ArrayList<ThreadEntity>();
			// ArrayList.add(index, e) accepts positions 0 to size; for example, with three
			// entries, 3 appends and 4 throws IndexOutOfBoundsException.
			messageListData.add(position, me);
			
			if(conversationPagerAdapter != null)
            	conversationPagerAdapter.notifyDataSetChanged();
		}

		public void putInImageListDataForContact(ContactEntity ce) {
			if (imageListDataForContact == null)
				imageListDataForContact = new ArrayList<ContactEntity>();
			imageListDataForContact.add(ce);
		}

		public void putInImageListDataForMessage(ContactEntity ce) {
			if (imageListDataForMessage == null)
				imageListDataForMessage = new ArrayList<ContactEntity>();
			imageListDataForMessage.add(ce);
		}

		public void putAllInMessageToMessageListData(ArrayList<ThreadEntity> me) {
			if (messageListData == null)
				messageListData = new ArrayList<ThreadEntity>();
			messageListData.addAll(me);
			
			if(conversationPagerAdapter != null)
            	conversationPagerAdapter.notifyDataSetChanged();
		}

		/**
		 * Throws NullPointerException if no list has been created or set yet.
		 */
		public int getMessageListSize() {
			return messageListData.size();
		}

		public void setReadInMessageListData(int pos) {
			// Marks the thread at that position as read by setting its read flag to 1.
			messageListData.get(pos).setIsRead(1);
		}

		public ArrayList<ThreadEntity> getMessageListData() {
			return messageListData;
		}

		public ArrayList<ContactEntity> getImageListDataForContact() {
			return imageListDataForContact;
		}

		public ArrayList<ContactEntity> getImageListDataForMessage() {
			return imageListDataForMessage;
		}

		public boolean isMessageListDataExists() {
			if (messageListData == null)
				return false;
			return true;
		}

		public void removeFromMessageListData(int pos) {
			// Any failure is swallowed: an out-of-range position or a missing list leaves the data
			// unchanged and the pager is not refreshed.
			try {
				messageListData.remove(pos);
				if(conversationPagerAdapter != null)
	            	conversationPagerAdapter.notifyDataSetChanged();

			} catch (Exception e) {
			}
		}

		/**
		 * Moves the thread to the front: the first entry with the same thread id is dropped, then
		 * the new one goes in at index 0. For example, [A, B, C] with a new B gives [B', A, C].
		 * This overload does not refresh the pager.
		 */
		public void addNewThreadToMessageListData(ThreadEntity me) {
			if (messageListData == null)
				messageListData = new ArrayList<ThreadEntity>();
			for (int x = 0; x < messageListData.size(); x++)
				if (messageListData.get(x).getThread_id()
						.equals(me.getThread_id())) {
					messageListData.remove(x);
					break;
				}
			messageListData.add(0, me);
		}

		/**
		 * Finds the first thread whose sender address, once trimmed by Helper.getTrimmedNumber,
		 * equals the contact's number, and gives it the contact's bitmap. The list must already
		 * exist.
		 */
		public void AddnewImageToMessgeListData(Context c, ContactEntity ce) {
			for (int x = 0; x < messageListData.size(); x++) {
				String senderAddress = messageListData.get(x)
						.getSenderAddress();
				senderAddress = Helper.getTrimmedNumber(senderAddress);
				if (senderAddress.equals(ce.getNumber())) {
					messageListData.get(x).setIconBitmap(ce.getBitmap());
					break;
				}
			}
		}

		/**
		 * The position applies to the list after any old copy is removed. For example, [A, B, C]
		 * with a new B at position 2 becomes [A, C] and then [A, C, B']. Unlike the one-argument
		 * version, this requires the list to exist already.
		 */
		public void addNewThreadToMessageListData(int pos, ThreadEntity me) {
			for (int x = 0; x < messageListData.size(); x++)
				if (messageListData.get(x).getThread_id()
						.equals(me.getThread_id())) {
					messageListData.remove(x);
					break;
				}
			messageListData.add(pos, me);
			
			if(conversationPagerAdapter != null)
            	conversationPagerAdapter.notifyDataSetChanged();
		}

		public void clearMessageListData() {
			messageListData.clear();
		}

		public void clearImageListDataForContact() {
			imageListDataForContact.clear();
		}

		public void clearImageListDataForMessage() {
			imageListDataForMessage.clear();
		}

		/**
		 * Replaces the list reference itself, so callers then share the caller's ArrayList. The
		 * pager is not refreshed.
		 */
		public void setMessageListData(ArrayList<ThreadEntity> messages) {
			messageListData = messages;
		}

		public void putMessageToPausedThread(ConversationEntity ce) {
			// Inserts at index 0, so the newest message comes first.
			messagesOfpausedThread.add(0, ce);
		}

		public ArrayList<ConversationEntity> getMessageOfPausedThread() {
			return messagesOfpausedThread;
		}

		public void ClearMessageForPausedThread() {
			messagesOfpausedThread.clear();
		}

		public int getPausedMessagesCount() {
			return messagesOfpausedThread.size();
		}

		/**
		 * Only the first thread with a matching id is marked read; an unknown id changes nothing.
		 */
		public void markAsReadInLatestThreadList(String thread_id) {
			for (int x = 0; x < newThreads.size(); x++) {
				if (newThreads.get(x).getThread_id().equals(thread_id)) {
					newThreads.get(x).setIsRead(1);
					break;
				}
			}
		}

		public void markAsReadInLatestThreadListArchive(String thread_id) {
			for (int x = 0; x < newThreadsArchive.size(); x++) {
				if (newThreadsArchive.get(x).getThread_id().equals(thread_id)) {
					newThreadsArchive.get(x).setIsRead(1);
					break;
				}
			}
		}

		public void markAsReadInLatestThreadListScreen(String thread_id) {
			for (int x = 0; x < newThreadsScreen.size(); x++) {
				if (newThreadsScreen.get(x).getThread_id().equals(thread_id)) {
					newThreadsScreen.get(x).setIsRead(1);
					break;
				}
			}
		}

		/**
		 * Keeps one entry per thread id, with the most recent first. A thread that is already
		 * present moves to index 0 instead of being added twice.
		 */
		public void putInLatestThreadList(ThreadEntity me) {
			if (newThreads == null)
				newThreads = new ArrayList<ThreadEntity>();
			for (int x = 0; x < newThreads.size(); x++) {
				if (newThreads.get(x).getThread_id().equals(me.getThread_id())) {
					newThreads.remove(x);
					break;
				}
			}
			newThreads.add(0, me);
			
		}
		
	

		/**
		 * Same move-to-front rule as putInLatestThreadList, applied to the archive list.
		 */
		public void putInLatestThreadListArchive(ThreadEntity me) {
			for (int x = 0; x < newThreadsArchive.size(); x++) {
				if (newThreadsArchive.get(x).getThread_id()
						.equals(me.getThread_id())) {
					newThreadsArchive.remove(x);
					break;
				}
			}
			newThreadsArchive.add(0, me);
		}


		/**
		 * Same move-to-front rule, applied to the screen list, and it logs the thread id under the
		 * tag STATE.
		 */
		public void putInLatestThreadListScreen(ThreadEntity me) {
			Log.v("STATE", "" +me.getThread_id());
			for (int x = 0; x < newThreadsScreen.size(); x++) {
				if (newThreadsScreen.get(x).getThread_id()
						.equals(me.getThread_id())) {
					newThreadsScreen.remove(x);
					break;
				}
			}
			newThreadsScreen.add(0, me);
		}

		public void clearLatestThreadList() {
			newThreads.clear();
		}

		public void clearLatestThreadListArchive() {
			newThreadsArchive.clear();
		}

		public void clearLatestThreadListScreen() {
			newThreadsScreen.clear();
		}
		

		/**
		 * These getters return the live lists, so changes made by callers show up in this shared
		 * state.
		 */
		public ArrayList<ThreadEntity> getLatestThreads() {
			return newThreads;
		}

		public ArrayList<ThreadEntity> getLatestThreadsArchive() {
			return newThreadsArchive;
		}

		public ArrayList<ThreadEntity> getLatestThreadsScreen() {
			return newThreadsScreen;
		}

		public int getMessageListRowCount() {
			return messageListRowCount;
		}

		public void setMessageListRowCount(int rowCount) {
			messageListRowCount = rowCount;
		}

		public Yelo.AddNewMessageListener getListener() {
			return listener;
		}

		public void setListener(Yelo.AddNewMessageListener listener) {
			this.listener = listener;
		}

		/**
		 * setListener must have been called first; with no listener set, this throws
		 * NullPointerException.
		 */
		public void addToConversation(ConversationEntity ce) {
			listener.addNewMessage(ce);
		}

		public String getCurrentThreadId() {
			return currentThreadId;
		}

		public void setCurrentThreadId(String currentThreadId) {
			this.currentThreadId = currentThreadId;
		}

		public String getUpdateDraft_ThreadId() {
			return updateDraft_ThreadId;
		}

		public void setUpdateDraft_ThreadId(String updateDraft_ThreadId) {
			this.updateDraft_ThreadId = updateDraft_ThreadId;
		}

		public boolean getLastMSG() {
			return lastMSG;
		}

		public void setLastMSG(boolean lastMSG) {
			this.lastMSG = lastMSG;
		}

		public int getPos() {
			return pos;
		}

		public void setPos(int pos) {
			this.pos = pos;
		}

		/**
		 * Matches by substring, not equality. For example, "12345" matches a stored "+9112345".
		 * The first match in list order is returned, and null if there is none.
		 */
		public ThreadEntity searchInMessageListData(String senderAddress) {
			for(int i=0;i<messageListData.size();i++){
				if(messageListData.get(i).getSenderAddress().contains(senderAddress)){
					return messageListData.get(i);
				}
			}
			return null;
		}

		public ArrayList<Integer> getSendingIdList() {
			return sendingIdList;
		}

		/**
		 * The int argument makes remove(i) remove by position, not by value. Entries are compared
		 * to the id after unboxing.
		 */
		public void removeFromSendingIdList(int sending_id) {
			for (int i = 0; i < sendingIdList.size(); i++) {
				if (sendingIdList.get(i) == sending_id)
					sendingIdList.remove(i);

			}

		}
		
		/**
		 * The same id can be added more than once.
		 */
		public void putInSendingIdList(int sending_id) {
			sendingIdList.add(sending_id);
		}

		public boolean isSettingsUpdated(int index) {
			return settingsUpdated[index];
		}

		public void setSettingsUpdated(int index,boolean settingsUpdated) {
			this.settingsUpdated[index] = settingsUpdated;
		}

		public ConversationPagerAdapter getConversationPagerAdapter() {
			return conversationPagerAdapter;
		}

		public void setConversationPagerAdapter(
				ConversationPagerAdapter conversationPagerAdapter) {
			// Once set, the list-changing methods call notifyDataSetChanged() on this adapter.
			// Passing null turns those refreshes off.
			this.conversationPagerAdapter = conversationPagerAdapter;
		}

		public Yelo.SendMessageListener getTemporarySendMessageListener() {
			return temporarySendMessageListener;
		}

		public void setTemporarySendMessageListener(
				Yelo.SendMessageListener temporarySendMessageListener) {
			this.temporarySendMessageListener = temporarySendMessageListener;
		}

		public Yelo.AddNewMessageListener getTemporaryAddNewMessageListener() {
			return temporaryAddNewMessageListener;
		}

		public void setTemporaryAddNewMessageListener(
				Yelo.AddNewMessageListener temporaryAddNewMessageListener) {
			this.temporaryAddNewMessageListener = temporaryAddNewMessageListener;
		}
		
		
		

	}
}
