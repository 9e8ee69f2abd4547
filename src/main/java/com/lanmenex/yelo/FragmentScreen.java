/*
 * Shows the screened message threads in a list that onCreateView loads from Database and themes
 * for day or night mode. Tapping a row opens ConversationActivity for that thread and marks it
 * read. Long-press multi-select opens an action mode whose menu either deletes the selected
 * threads from the screen tables and storage or restores them through
 * AsyncTaskForRestoringMessages. onResume moves threads and contact images queued in
 * State.SystemData into the adapter, and addNewThread pushes a thread in directly. The adapter is
 * static and is set only in onCreateView, so addNewThread needs a view to have been created first.
 */
package com.lanmenex.yelo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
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
import com.lanmenex.yelo.async.tasks.AsyncTaskForRestoringMessages;
import com.lanmenex.yelo.model.ContactEntity;
import com.lanmenex.yelo.model.ConversationEntity;
import com.lanmenex.yelo.model.ThreadEntity;
import com.lanmenex.yelo.utils.Database;
import com.lanmenex.yelo.utils.FileIO;
import com.lanmenex.yelo.utils.Helper;
import com.lanmenex.yelo.utils.State;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class FragmentScreen extends Fragment implements AdapterView.OnItemClickListener,
		AbsListView.MultiChoiceModeListener, AsyncTaskForRestoringMessages.OnRestoringMessagesFromArchive {
	private ListView list;
	private TextView emptyText, screenSettings;
	/**
	 * Backs every position-based step below (item click, deletion, OnRestoringReturnPosition) and
	 * is replaced by the database query in onCreateView.
	 */
	private ArrayList<ThreadEntity> messageEntity;
	static Context mContext;
	private static FragmentScreen frag = null;
	private Typeface font;
	/**
	 * Static so the static addNewThread can reach it; it holds the adapter of the most recently
	 * created view.
	 */
	private static ThreadsAdapter adapter;
	private Database database;
	private ViewGroup root;
	private Helper.YeloTheme theme;

	/**
	 * Only one instance is ever created, and mContext (the application context) is taken only on
	 * that first call. Later calls return the same fragment and ignore their context argument.
	 */
	public static Fragment newInstance(Context context) {
		if (frag == null) {
			mContext = context.getApplicationContext();
			frag = new FragmentScreen();
		}
		return frag;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = (ViewGroup) inflater.inflate(R.layout.screened_list, null);

		font = Typeface.createFromAsset(getActivity().getAssets(),
				"fontello.ttf");
		database = Database.getInstance(getActivity());
		theme = Helper.YeloTheme.getTheme(getActivity());
		list = (ListView) root.findViewById(R.id.message_list_screen);
		emptyText = (TextView) root.findViewById(R.id.textViewscr);
		screenSettings = (TextView) root.findViewById(R.id.screen_settings);
		RelativeLayout parent = (RelativeLayout) root
				.findViewById(R.id.messagelistlayout);

		emptyText.setTextColor(theme.getColor1());

		list.setDivider(getResources().getDrawable(R.drawable.list_divider_day));
		list.setDividerHeight(1);
		messageEntity = new ArrayList<ThreadEntity>();
		messageEntity = database.getMessageEntitiesForScreen();
		if (messageEntity.size() != 0) {
			emptyText.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		}
		// Built over messageEntity with the Type_Msg_Screen type; the list positions the handlers
		// receive index into messageEntity.
		adapter = new ThreadsAdapter(getActivity(), 0, messageEntity, null,
				null, null, Yelo.Type_Msg_Screen);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		list.setMultiChoiceModeListener(this);
		// Modal multiple choice sends long-press selection to this fragment's
		// MultiChoiceModeListener callbacks.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

		// NIGHT_MODE selects the night divider and background, replacing the day divider set
		// earlier.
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
		screenSettings.setTypeface(font);
		screenSettings.setTextColor(theme.getColor3());
		return root;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The extras describe the tapped thread; CONVERSATION_TYPE is SCREEN and
		// MESSAGE_LIST_POSITION is the row position in this list.
		Intent conversation = new Intent(getActivity(),
				ConversationActivity.class);
		ThreadEntity selectedEntity = adapter.getSelected(position);
		conversation.putExtra("CONVERSATION_TYPE", Yelo.ConversationType.SCREEN);
		conversation.putExtra("USERNAME", selectedEntity.getUserFullName());
		conversation.putExtra("NUMBER", selectedEntity.getSenderAddress());
		conversation.putExtra("THREAD_ID", selectedEntity.getThread_id());
		conversation.putExtra("MESSAGE_COUNT",
				selectedEntity.getMessageCount());
		conversation.putExtra("MESSAGE_LIST_POSITION", position);
		conversation.putExtra("GROUP_ID", selectedEntity.getYeloGroupId());

		startActivity(conversation);
		getActivity().overridePendingTransition( R.anim.slide_in_left, R.anim.zoom_out);
		// An unread thread (isRead 0) is marked read in the local list entry, the adapter and the
		// database snippet row, so all three agree afterwards.
		if (selectedEntity.getIsRead() == 0) {
			messageEntity.get(position).setIsRead(1);
			adapter.markAsRead(selectedEntity.getThread_id());
			database.updateSnippetRowInScreen(
					selectedEntity.getSenderAddress(), messageEntity.get(position));
		}
		
	}

	@Override
	public void onResume() {
		Yelo.homeActivityResumedScreen();

		// Threads queued in shared state while this screen was not showing are added here, each to
		// both the adapter data and its cache.
		ArrayList<ThreadEntity> latestThreads = State.SystemData.getInstance()
				.getLatestThreadsScreen();
		int i;

		if (!latestThreads.isEmpty()) {

			for (i = latestThreads.size() - 1; i >= 0; i--) {
				
				// Addresses that are not purely numeric get a leading "0"
				boolean hasNumberOnly = Pattern.matches("[0-9]+", Helper.getTrimmedNumber(latestThreads.get(i).getSenderAddress()));
				if(!hasNumberOnly){
					latestThreads.get(i).setSenderAddress( ("0"+latestThreads.get(i).getSenderAddress()) );
				}
				adapter.AddnewThreadToData(latestThreads.get(i));
				adapter.AddnewThreadToCache(latestThreads.get(i));
			}

			// The queue is cleared after it is consumed, so the same threads are not added again
			// on the next resume.
			State.SystemData.getInstance().clearLatestThreadListScreen();
			emptyText.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		}

		// Queued contact image updates are applied to the adapter and forwarded to the shared
		// message-list data, and the queue is then cleared.
		ArrayList<ContactEntity> latestimageUri = State.SystemData
				.getInstance().getImageListDataForMessage();

		if (!latestimageUri.isEmpty()) {
			for (i = latestimageUri.size() - 1; i >= 0; i--) {
				Log.v("entered resume of message",
						latestimageUri.get(i).getNumber());
				adapter.AddnewImageToData(latestimageUri.get(i));
				adapter.AddnewImageToCache(latestimageUri.get(i));
				State.SystemData.getInstance()
						.AddnewImageToMessgeListData(getActivity(),
								latestimageUri.get(i));
			}

			State.SystemData.getInstance().clearImageListDataForMessage();

		}

		super.onResume();
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {

		case R.id.item1:
			// Delete Selected File from List
			
			SparseBooleanArray selected = adapter.getSelectedIds();
			adapter.showProcessModeActivated(ThreadEntity.DELETING);
			// SparseBooleanArray keys ascend, so walking from the end removes the highest
			// positions first and earlier removals never shift rows still waiting. Example: with
			// positions 2 and 5 selected, row 5 goes, then row 2.
			for (int i = (selected.size() - 1); i >= 0; i--) {
				if (selected.valueAt(i)) {
					ThreadEntity me = adapter.getItem(selected.keyAt(i));
					// The comma-free trimmed address is the key for both screen-table deletes.
					String trimmed = Helper.getTrimmedNumber(me.getSenderAddress().replace(",", "")); 
					database.deleteRowFromSnippetInScreen(trimmed);
					database.deleteFromConvInScreen(trimmed);

						// Stored conversation files are deleted only when external storage is
						// present; the database rows are removed either way.
						if (FileIO.isSdPresent()) {
							FileIO.deleteCompleteConversation(me, FileIO.ScreenDirectoy);
						}
					
					messageEntity.remove(selected.keyAt(i));
					adapter.notifyDataSetChanged();
					// Once the last row is gone, the empty text replaces the list.
					if (messageEntity.size() == 0) {

						emptyText.setVisibility(View.VISIBLE);
						list.setVisibility(View.GONE);
					}

				}
			}
			// Finishing the mode leads to onDestroyActionMode, which clears the adapter selection.
			mode.finish();
			return true;
			
		case R.id.item5:
			// Restore selected threads from the screened list
			
			selected = adapter.getSelectedIds();
			adapter.showProcessModeActivated(ThreadEntity.RESTORING);
			for ( int i = (selected.size() - 1); i >= 0; i--) {
				if (selected.valueAt(i)) {
					ThreadEntity me = adapter.getItem(selected.keyAt(i));
					String trimmed = Helper.getTrimmedNumber(me.getSenderAddress().replace(",", "")) ;
					// The untrimmed address is removed from the screened numbers in the database
					// and in the screen directory before the restore runs.
					database.deleteRowFromScreenNum(me.getSenderAddress());
					FileIO.removeNumber(me.getSenderAddress(), FileIO.ScreenDirectoy);	
					// The thread's screened messages are loaded by trimmed address and handed to
					// the task along with the row position and this fragment as its
					// OnRestoringMessagesFromArchive listener.
					ArrayList<ConversationEntity> convList = database.getScreenMessagesOfThread(trimmed);
					ThreadEntity inListData = State.SystemData.getInstance().searchInMessageListData(trimmed);
					AsyncTaskForRestoringMessages restoreTask = new AsyncTaskForRestoringMessages(getActivity(), convList, me.getSenderAddress(), selected.keyAt(i),this);
					// With no matching thread in the main list, the task restores using the
					// screened entity. Otherwise it runs with the newer of the two; equal dates
					// take the main-list entry.
					if(inListData!=null){
						// Example: a screened date of 200 against a main-list date of 150 restores
						// with the screened entity; 150 against 200, or 200 against 200, uses the
						// main-list entity.
						if(me.getDate() > inListData.getDate()){
							restoreTask.execute(me);
						}else{
							restoreTask.execute(inListData);
						}					
					}else{
						restoreTask.execute(me);
					}
					
						if (FileIO.isSdPresent()) {							
							FileIO.deleteCompleteConversation(me, FileIO.ScreenDirectoy);
						}
										
				}
			}
			// Unlike deletion, this branch removes no rows from messageEntity;
			// OnRestoringReturnPosition does that.
			mode.finish();
			return true;

			default:
			return false;
			}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// The active flag and the shared mode are set while the mode is open and cleared in
		// onDestroyActionMode.
		adapter.setActionbarActive(true);
		State.SystemData.getInstance().homeActionMode = mode;
		mode.getMenuInflater().inflate(R.menu.actionmode_thread, menu);
		// The actionmode_thread menu is reused, with its first item relabelled Restore and given
		// the restore icon.
		mode.getMenu().getItem(0)
		.setIcon(getResources().getDrawable(R.drawable.action_restore));
mode.getMenu().getItem(0)
.setTitle("Restore");
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		adapter.setActionbarActive(false);
		State.SystemData.getInstance().homeActionMode = null;
		adapter.removeSelection();
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false reports that the menu was not changed.
		return false;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {
		// The title uses the ListView's checked count, so three checked rows give "3 Selected".
		// The adapter's selection is toggled to mirror the row that changed.
		int checkedCount = list.getCheckedItemCount();
		switch (checkedCount) {
		default:
			mode.setTitle(checkedCount + " Selected");
			break;
		}
		adapter.toggleSelection(position);
	}

	@Override
	public void onPause() {
		Yelo.homeActivityPausedScreen();
		super.onPause();
	}



	@Override
	public void OnRestoringReturnPosition(int position) {
		// The untrimmed sender address is the key for both screen-table deletes, and it is read
		// before the row is removed.
		String sender = 	messageEntity.get(position).getSenderAddress();
		database.deleteRowFromSnippetInScreen(sender);
		database.deleteFromConvInScreen(sender);
		messageEntity.remove(position);
		adapter.notifyDataSetChanged();
		if (messageEntity.size() == 0) {

			emptyText.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		}
	}

	/**
	 * The thread is also queued in State.SystemData's latest screen threads, which onResume later
	 * drains into the adapter.
	 */
	public static void addNewThread(ThreadEntity me){		
		adapter.AddnewThreadToData(me);
		adapter.AddnewThreadToCache(me);
		State.SystemData.getInstance().putInLatestThreadListScreen(me);
		
	}

}
