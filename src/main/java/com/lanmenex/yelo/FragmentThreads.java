package com.lanmenex.yelo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmenex.yelo.adapters.ThreadsAdapter;
import com.lanmenex.yelo.async.tasks.DeleteWholeThreadAsyncTask;
import com.lanmenex.yelo.async.tasks.MoveToArchieveAsyncTask;
import com.lanmenex.yelo.async.tasks.MsgListAfterDeletingDraft;
import com.lanmenex.yelo.async.tasks.ScreenNumberAsyncTask;
import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.model.ThreadEntity;
import com.lanmenex.yelo.utils.ContactHash;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.FileIO;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.State;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Home's first tab: the SMS threads, newest first, loaded a page at a time from the simple
 * conversation view. A tap opens the thread, a long press starts a multi-select action mode
 * (delete, archive), and the avatar pop-up of ThreadsAdapter reports back through the three
 * listeners below.
 */
public class FragmentThreads extends Fragment implements
		AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener,
		ThreadsAdapter.OnReturningDataListener,
		MoveToArchieveAsyncTask.OnMovedToArchieveListener,
		ScreenNumberAsyncTask.OnNumberScreenedListener {

	private static final int PICK_FROM_GALLERY = 2;
	private static final int ADD_CONTACT = 693;

	/**
	 * newInstance always returns this one shared instance; only the application context from the
	 * first call is stored.
	 */
	private static FragmentThreads frag = null;
	static Context mContext;
	// Static like FragmentScreen's, so SMSReceiver and the restore task can reach the list. The
	// adapter holds messageEntity itself as its data, so one position indexes both.
	private static ThreadsAdapter adapter;
	private static ArrayList<ThreadEntity> messageEntity;
	private ViewGroup root;
	private RelativeLayout parent;
	private ListView list;
	private TextView emptyText;
	private Helper.YeloTheme theme;
	private boolean loading = false;
	private boolean allLoaded = false;
	// The row whose pop-up started an activity for result.
	private ThreadEntity selectedThread;

	public static Fragment newInstance(Context context) {
		if (frag == null) {
			mContext = context.getApplicationContext();
			frag = new FragmentThreads();
		}
		return frag;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = (ViewGroup) inflater.inflate(R.layout.threads_list, null);
		parent = (RelativeLayout) root.findViewById(R.id.threads_layout);
		list = (ListView) root.findViewById(R.id.threads_listview);
		emptyText = (TextView) root.findViewById(R.id.threads_empty_text);

		messageEntity = new ArrayList<ThreadEntity>();
		// The second list: the same rows in the same order, read by the conversation pager and
		// ThreadsAdapter.markAsRead.
		State.SystemData.getInstance().setMessageListData(
				new ArrayList<ThreadEntity>());
		loading = false;
		allLoaded = false;

		adapter = new ThreadsAdapter(getActivity(), 0, messageEntity, this,
				this, this, Yelo.Type_Msg_List);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setMultiChoiceModeListener(this);
		// Multiple-modal choice: a long press starts the action mode handled below.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The next page is asked for once the last row is on screen.
				if (totalItemCount != 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount
						&& !loading && !allLoaded) {
					loadThreads();
				}
			}
		});

		setTheme();
		loadThreads();
		return root;
	}

	/**
	 * Paints the list in the selected theme and lets the adapter re-read theme and font size.
	 */
	private void setTheme() {
		theme = Helper.YeloTheme.getTheme(getActivity());
		emptyText.setTextColor(theme.getColor1());
		if (theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {
			list.setDivider(getResources().getDrawable(
					R.drawable.list_divider_night));
			list.setDividerHeight(1);
			parent.setBackgroundColor(getResources().getColor(
					R.color.rowNormalNight));
		} else {
			list.setDivider(getResources().getDrawable(
					R.drawable.list_divider_day));
			list.setDividerHeight(1);
			parent.setBackgroundColor(getResources().getColor(
					R.color.rowNormalDay));
		}
		adapter.updateTheme();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Called by Home when this tab is selected. Settings clears the flag of every tab when it
	 * changes the theme or the font size; Home sets it again after this call.
	 */
	public void prepareActionMode() {
		// Home selects the first tab before this fragment has a view; onCreateView themes it then.
		if (root == null || getActivity() == null)
			return;
		if (!State.SystemData.getInstance().isSettingsUpdated(0)) {
			setTheme();
		}
	}

	/**
	 * Home asks on back in this tab: an open action mode of the list is closed and the press is
	 * used; otherwise Home handles it.
	 */
	public boolean backButtonPressed() {
		if (State.SystemData.getInstance().homeActionMode != null) {
			State.SystemData.getInstance().homeActionMode.finish();
			return true;
		}
		return false;
	}

	/**
	 * The next page starts after the rows already listed, which are the newest threads of the
	 * store in order.
	 */
	private void loadThreads() {
		loading = true;
		State.SystemData.getInstance().MessageList_Offset = messageEntity.size();
		LoadThreads loadThreads = new LoadThreads(getActivity(), messageEntity);
		loadThreads.execute(State.SystemData.getInstance().MessageList_Limit,
				State.SystemData.getInstance().MessageList_Offset);
	}

	private class LoadThreads extends
			AsyncTask<Integer, Void, ArrayList<ThreadEntity>> {

		private Context context;
		private ArrayList<ThreadEntity> target;
		private int limit;

		public LoadThreads(Context context, ArrayList<ThreadEntity> target) {
			this.context = context;
			this.target = target;
		}

		@Override
		protected ArrayList<ThreadEntity> doInBackground(Integer... params) {
			limit = params[0];
			ArrayList<ThreadEntity> rows = new ArrayList<ThreadEntity>();
			Uri threadUri = Uri
					.parse("content://mms-sms/conversations?simple=true");
			Cursor threadCusor = context.getContentResolver().query(threadUri,
					null, null, null,
					"date DESC LIMIT " + params[0] + " OFFSET " + params[1]);
			LinkedHashMap<String, ContactEntity> contactHash = ContactHash
					.getInstance(context).getHash();
			while (threadCusor.moveToNext()) {
				ThreadEntity entity = buildThread(context, threadCusor,
						contactHash);
				completeThread(context, entity);
				rows.add(entity);
			}
			threadCusor.close();
			return rows;
		}

		@Override
		protected void onPostExecute(ArrayList<ThreadEntity> rows) {
			// A list built again in the meantime has started its own first page.
			if (target != messageEntity)
				return;
			if (rows.size() < limit)
				allLoaded = true;
			ArrayList<ThreadEntity> added = new ArrayList<ThreadEntity>();
			for (int i = 0; i < rows.size(); i++) {
				// A thread put on top while this page loaded is already listed.
				if (indexOfThread(rows.get(i).getThread_id()) == -1) {
					messageEntity.add(rows.get(i));
					adapter.putInCache(rows.get(i));
					added.add(rows.get(i));
				}
			}
			State.SystemData.getInstance().putAllInMessageToMessageListData(
					added);
			adapter.notifyDataSetChanged();
			// The empty text follows the list from the first page on.
			list.setEmptyView(emptyText);
			loading = false;
		}
	}

	/**
	 * One row of the simple conversation view as a list row, the way MsgListAfterDeletingDraft
	 * builds one: names from the contacts of every recipient, the picture of a single contact.
	 */
	private static ThreadEntity buildThread(Context context, Cursor threadCusor,
			LinkedHashMap<String, ContactEntity> contactHash) {
		String thread_id = threadCusor.getString(threadCusor
				.getColumnIndexOrThrow("_id"));
		String recipient_ids_string = threadCusor.getString(threadCusor
				.getColumnIndex("recipient_ids"));
		String[] recipient_ids = recipient_ids_string.split(" ");
		String name = "";
		String all_addresses = "";
		ContactEntity cont = null;
		for (int i = 0; i < recipient_ids.length; i++) {
			Cursor canonicalCursor = context.getContentResolver().query(
					Uri.parse("content://mms-sms/canonical-address/"
							+ recipient_ids[i]), null, null, null, null);
			canonicalCursor.moveToFirst();
			String address = canonicalCursor.getString(canonicalCursor
					.getColumnIndex("address"));
			canonicalCursor.close();
			all_addresses += address + ",";
			String tmpSender = Helper.getTrimmedNumber(address);
			cont = contactHash.get(tmpSender);
			if (cont != null)
				name += cont.getName() + ", ";
			else
				name += address + ", ";
		}
		name = name.substring(0, name.length() - 2);
		all_addresses = all_addresses.substring(0, all_addresses.length() - 1);
		ThreadEntity entity = new ThreadEntity();
		if (recipient_ids.length == 1)
			if (cont != null)
				if (cont.getBitmap() != null)
					entity.setIconBitmap(cont.getBitmap());
		Long dateLong = Long.parseLong(threadCusor.getString(threadCusor
				.getColumnIndexOrThrow("date")));
		entity.setSenderAddress(all_addresses);
		entity.setDate(dateLong);
		entity.setUserFullName(name);
		entity.setIsRead(threadCusor.getInt(threadCusor
				.getColumnIndexOrThrow("read")));
		entity.setThread_id(thread_id);
		entity.setMessageCount(threadCusor.getInt(threadCusor
				.getColumnIndexOrThrow("message_count")));
		entity.setSnippet(threadCusor.getString(threadCusor
				.getColumnIndex("snippet")));
		return entity;
	}

	/**
	 * What a row needs besides the store's data: the mute flag (keyed by the trimmed address as
	 * the pop-up stores it), the app group of the thread and the picture's uri of a single contact.
	 */
	private static void completeThread(Context context, ThreadEntity entity) {
		Database database = Database.getInstance(context);
		String trimmed = Helper.getTrimmedNumber(entity.getSenderAddress());
		entity.setMute(database.isMuted(trimmed));
		entity.setYeloGroupId(database.getGroupIdWithThread(Long
				.parseLong(entity.getThread_id())));
		if (!entity.getSenderAddress().contains(",")) {
			ContactEntity cont = ContactHash.getInstance(context).getHash()
					.get(trimmed);
			if (cont != null)
				entity.setBitmapUri(cont.getBitmapUri());
		}
	}

	private int indexOfThread(String thread_id) {
		for (int i = 0; i < messageEntity.size(); i++) {
			if (messageEntity.get(i).getThread_id().equals(thread_id))
				return i;
		}
		return -1;
	}

	/**
	 * Drops a thread's row from the adapter (data and cache) and from the second list, which hold
	 * it at the same position.
	 */
	private void removeThread(String thread_id) {
		int i = indexOfThread(thread_id);
		if (i != -1) {
			State.SystemData.getInstance().removeFromMessageListData(i);
			adapter.remove(i);
		}
	}

	private void putThreadOnTop(ThreadEntity me) {
		completeThread(getActivity(), me);
		adapter.AddnewThreadToData(me);
		adapter.AddnewThreadToCache(me);
		State.SystemData.getInstance().addNewThreadToMessageListData(me);
	}

	/**
	 * Puts a thread at its place among the newest threads. A place past the listed rows belongs to
	 * a page not loaded yet, which brings the thread when it comes.
	 */
	private void putThreadAtPosition(int position, ThreadEntity me) {
		int size = messageEntity.size();
		if (indexOfThread(me.getThread_id()) != -1)
			size--;
		if (position <= size) {
			completeThread(getActivity(), me);
			adapter.AddnewThreadToData(position, me);
			adapter.AddnewThreadToCache(position, me);
			State.SystemData.getInstance().addNewThreadToMessageListData(
					position, me);
		} else {
			removeThread(me.getThread_id());
		}
	}

	/**
	 * SMSReceiver calls this on the main thread while Home shows. Before the list exists the
	 * thread is queued for onResume.
	 */
	public static void addNewThread(ThreadEntity me) {
		if (adapter == null) {
			State.SystemData.getInstance().putInLatestThreadList(me);
		} else {
			frag.putThreadOnTop(me);
		}
	}

	/**
	 * Called off the main thread (a restore task); the list is changed on the main thread. Without
	 * a list yet, its first page reads the thread from the store.
	 */
	public static void addNewThreadAtPosition(final int position,
			final ThreadEntity me) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (adapter != null)
					frag.putThreadAtPosition(position, me);
			}
		});
	}

	@Override
	public void onResume() {
		int i;
		ArrayList<ThreadEntity> latestThreads = State.SystemData.getInstance()
				.getLatestThreads();
		if (!latestThreads.isEmpty()) {
			// Applied from last to first so the newest ends on top, then the queue is cleared so
			// the next resume does not add them again.
			for (i = latestThreads.size() - 1; i >= 0; i--) {
				putThreadOnTop(latestThreads.get(i));
			}
			State.SystemData.getInstance().clearLatestThreadList();
		}

		if (State.SystemData.getInstance().isChanged) {
			adapter.resetAdapter();
			State.SystemData.getInstance().isChanged = false;
		}

		// A conversation whose draft or messages were deleted: its row is read again from the
		// store, or dropped when the thread is gone.
		final String draftThreadId = State.SystemData.getInstance()
				.getUpdateDraft_ThreadId();
		if (!draftThreadId.equals(State.SystemData.NO_DRAFT_UPDATE)) {
			State.SystemData.getInstance().setUpdateDraft_ThreadId(
					State.SystemData.NO_DRAFT_UPDATE);
			MsgListAfterDeletingDraft update = new MsgListAfterDeletingDraft(
					getActivity(),
					new MsgListAfterDeletingDraft.DeleteDraftUpdateListener() {

						@Override
						public void onDeleteDraftUpdateComplete(int rowNumber,
								ThreadEntity me) {
							if (me == null)
								removeThread(draftThreadId);
							else
								putThreadAtPosition(rowNumber, me);
						}
					});
			update.execute(draftThreadId);
		}

		ArrayList<ContactEntity> latestimageUri = State.SystemData
				.getInstance().getImageListDataForMessage();
		if (!latestimageUri.isEmpty()) {
			for (i = latestimageUri.size() - 1; i >= 0; i--) {
				Log.v("entered resume of message", latestimageUri.get(i)
						.getNumber());
				adapter.AddnewImageToData(latestimageUri.get(i));
				adapter.AddnewImageToCache(latestimageUri.get(i));
				State.SystemData.getInstance().AddnewImageToMessgeListData(
						getActivity(), latestimageUri.get(i));
			}
			State.SystemData.getInstance().clearImageListDataForMessage();
		}
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Open the thread; the position indexes the second list the conversation pager pages.
		Intent conversation = new Intent(getActivity(),
				ConversationActivity.class);
		ThreadEntity selectedEntity = adapter.getSelected(position);
		conversation.putExtra("CONVERSATION_TYPE", Yelo.ConversationType.NORMAL);
		conversation.putExtra("USERNAME", selectedEntity.getUserFullName());
		conversation.putExtra("NUMBER", selectedEntity.getSenderAddress());
		conversation.putExtra("THREAD_ID", selectedEntity.getThread_id());
		conversation.putExtra("MESSAGE_COUNT", selectedEntity.getMessageCount());
		conversation.putExtra("MESSAGE_LIST_POSITION", position);
		conversation.putExtra("GROUP_ID", selectedEntity.getYeloGroupId());
		startActivity(conversation);
		getActivity().overridePendingTransition(R.anim.slide_in_left,
				R.anim.zoom_out);
		if (selectedEntity.getIsRead() == 0) {
			adapter.markAsRead(selectedEntity.getThread_id());
		}
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		SparseBooleanArray selected = adapter.getSelectedIds();
		ArrayList<String> tids = new ArrayList<String>();
		ArrayList<Integer> positions = new ArrayList<Integer>();
		switch (item.getItemId()) {
		case R.id.item1:
			// Delete
			adapter.showProcessModeActivated(ThreadEntity.DELETING);
			// From the highest position down, so each removed row leaves the positions still to
			// come in place.
			for (int i = selected.size() - 1; i >= 0; i--) {
				if (selected.valueAt(i)) {
					tids.add(adapter.getItem(selected.keyAt(i)).getThread_id());
					positions.add(selected.keyAt(i));
				}
			}
			// The adapter removes each row from both lists as its thread is deleted.
			DeleteWholeThreadAsyncTask deleteTask = new DeleteWholeThreadAsyncTask(
					getActivity(), adapter, tids, positions);
			deleteTask.execute();
			mode.finish();
			return true;

		case R.id.item5:
			// Archive
			adapter.showProcessModeActivated(ThreadEntity.MOVING);
			for (int i = selected.size() - 1; i >= 0; i--) {
				if (selected.valueAt(i)) {
					tids.add(adapter.getItem(selected.keyAt(i)).getThread_id());
					positions.add(selected.keyAt(i));
				}
			}
			MoveToArchieveAsyncTask archiveTask = new MoveToArchieveAsyncTask(
					getActivity(), tids, positions, messageEntity, this, 0);
			archiveTask.execute();
			mode.finish();
			return true;

		default:
			return false;
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		adapter.setActionbarActive(true);
		// Kept in shared State so Home can finish it on a page switch; cleared in
		// onDestroyActionMode.
		State.SystemData.getInstance().homeActionMode = mode;
		mode.getMenuInflater().inflate(R.menu.actionmode_thread, menu);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		State.SystemData.getInstance().homeActionMode = null;
		adapter.setActionbarActive(false);
		adapter.removeSelection();
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {
		int checkedCount = list.getCheckedItemCount();
		mode.setTitle(checkedCount + " Selected");
		adapter.toggleSelection(position);
	}

	@Override
	public void onDataReturned(Intent i, int REQ_CODE, int position) {
		selectedThread = messageEntity.get(position);
		startActivityForResult(i, REQ_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_FROM_GALLERY:
			if (resultCode == Activity.RESULT_OK) {
				GetSelectedImage getSelectedImage = new GetSelectedImage(
						selectedThread);
				getSelectedImage.execute(data);
			}
			break;
		case ADD_CONTACT:
			// Contacts apps differ in the result they give after a save, so the phone is asked.
			refreshAddedContact(selectedThread);
			break;
		}
	}

	/**
	 * Looks the row's number up on the phone after "add contact"; once saved there, the row shows
	 * the name and the app knows the contact.
	 */
	private void refreshAddedContact(ThreadEntity me) {
		String number = me.getSenderAddress().replace(" ", "").replace(",", "");
		String trimmed = Helper.getTrimmedNumber(number);
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.PHOTO_URI };
		String selection;
		String[] selectionArgs;
		// Same match as ContactHash.getContact: short numbers exactly, long ones by their end.
		if (trimmed.length() < 10) {
			selection = ContactsContract.CommonDataKinds.Phone.NUMBER + "=?";
			selectionArgs = new String[] { trimmed };
		} else {
			selection = ContactsContract.CommonDataKinds.Phone.NUMBER
					+ " LIKE ?";
			selectionArgs = new String[] { "%" + trimmed };
		}
		Cursor phones = getActivity().getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
				selection, selectionArgs,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		if (phones.moveToFirst()) {
			String name = phones.getString(phones
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			String phoneNumber = phones.getString(phones
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			String image_uri = phones.getString(phones
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
			ContactEntity contact = new ContactEntity();
			contact.setName(name);
			contact.setNumber(phoneNumber);
			ContactHash.getInstance(getActivity()).addToHash(trimmed, contact);
			Database database = Database.getInstance(getActivity());
			if (!database.isContactExists(trimmed))
				database.addContact(name, trimmed, phoneNumber, image_uri,
						Database.CONTACT_IMAGE_SYSTEM);
			me.setUserFullName(name);
			adapter.notifyDataSetChanged();
		}
		phones.close();
	}

	/**
	 * Reads the picked picture (the crop's "data" bitmap or the picked uri) and stores it as the
	 * contact's picture in the app, as FragmentContacts does.
	 */
	private class GetSelectedImage extends AsyncTask<Intent, Void, Bitmap> {

		private ThreadEntity me;

		public GetSelectedImage(ThreadEntity me) {
			this.me = me;
		}

		@Override
		protected Bitmap doInBackground(Intent... params) {
			return FragmentContacts.readPickedImage(getActivity(), params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap image) {
			if (image != null) {
				String trimmedNumber = Helper.getTrimmedNumber(me
						.getSenderAddress());
				String uri = FileIO.saveBitmapToSorage(getActivity(), image,
						trimmedNumber);
				Database.getInstance(getActivity()).updateContactImageURI(
						trimmedNumber, uri, Database.CONTACT_IMAGE_LOCAL);
				// The app's own picture is read from storage, not from a contacts uri.
				me.setIconBitmap(image);
				me.setBitmapUri(null);
				ContactEntity contact = ContactHash.getInstance(getActivity())
						.getHash().get(trimmedNumber);
				if (contact != null) {
					contact.setbitmap(image);
					contact.setBitmapUri(null);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onMovedToArchieve(int position, String thread_id, int ArcScreen) {
		removeThread(thread_id);
	}

	@Override
	public void onNumberScreened(int position, String thread_id) {
		removeThread(thread_id);
	}
}
