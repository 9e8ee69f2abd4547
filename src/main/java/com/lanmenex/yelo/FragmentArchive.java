/*
 * Lists archived message threads read from Database and lets the user open one in
 * ConversationActivity or select several in a modal action mode to delete or restore them.
 * Deleting removes the snippet row, the archived conversation and, when the SD card is present,
 * the files, all at once. Restoring starts an AsyncTaskForRestoringMessages per thread, which
 * calls OnRestoringReturnPosition with the list position to drop the row afterwards. onResume
 * merges threads and contact images queued in State.SystemData, then clears those queues. The open
 * action mode is kept in State.SystemData.homeActionMode from creation until destruction, so the
 * hosting screen can finish it.
 */
package com.lanmenex.yelo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

public class FragmentArchive extends Fragment implements
		AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener,AsyncTaskForRestoringMessages.OnRestoringMessagesFromArchive {
	/**
	 * newInstance always returns this one shared instance; only the application context from the
	 * first call is stored.
	 */
	private static FragmentArchive frag = null;
	private ThreadsAdapter adapter;
	private ArrayList<ThreadEntity> messageEntity;
	private ViewGroup root;
	private ListView list;
	static Context mContext ;
	private Helper.YeloTheme theme;
	private TextView emptyText;

	public static Fragment newInstance(Context context) {
		
		if (frag == null) {
			mContext = context.getApplicationContext();
			frag = new FragmentArchive();
			return frag;
		} else {
			return (frag);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

			Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		root = (ViewGroup) inflater.inflate(R.layout.archive_list, null);
		RelativeLayout parent = (RelativeLayout) root.findViewById(R.id.messagelistlayout);
		theme = Helper.YeloTheme.getTheme(getActivity());
		list = (ListView) root.findViewById(R.id.message_list_archive);
		emptyText = (TextView) root.findViewById(R.id.textViewarc);
		emptyText.setTextColor(theme.getColor1());
	
		list.setDivider(getResources().getDrawable(R.drawable.list_divider_day));
		list.setDividerHeight(1);
		messageEntity = new ArrayList<ThreadEntity>();

		messageEntity = Database.getInstance(getActivity())
				.getMessageEntitiesForArchive();
		// Only a non-empty result hides the empty-state text and shows the list; otherwise their
		// visibility stays as the layout sets it.
		if(messageEntity.size()!=0){
			emptyText.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		}
		adapter = new ThreadsAdapter(getActivity(), 0, messageEntity, null, null,
				null, Yelo.Type_Msg_Archive);
		list.setAdapter(adapter);
		// Adding on item click listener
		list.setOnItemClickListener(this);
		// Adding multichoice listener
		list.setMultiChoiceModeListener(this);
		// A long press starts the modal action mode handled by the MultiChoiceModeListener methods
		// below.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		// Night mode gets the night divider and background, and every other mode gets the day
		// ones, replacing the divider set above.
		if (theme.getThemeMode() == Yelo.ThemeMode.NIGHT_MODE) {

			list.setDivider(getResources()
					.getDrawable(R.drawable.list_divider_night));
			list.setDividerHeight(1);
			parent.setBackgroundColor(getResources().getColor(
					R.color.rowNormalNight));

			
		} else {
			list.setDivider(getResources()
					.getDrawable(R.drawable.list_divider_day));
			list.setDividerHeight(1);
			parent.setBackgroundColor(getResources().getColor(
					R.color.rowNormalDay));

		}
		return root;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		
		// Open the thread
		Intent conversation = new Intent(getActivity(),
				ConversationActivity.class);
		ThreadEntity selectedEntity = adapter.getSelected(position);
		conversation.putExtra("CONVERSATION_TYPE", Yelo.ConversationType.ARCHIVE);
		conversation.putExtra("USERNAME", selectedEntity.getUserFullName());
		conversation.putExtra("NUMBER", selectedEntity.getSenderAddress());
		conversation.putExtra("THREAD_ID", selectedEntity.getThread_id());
		conversation.putExtra("MESSAGE_COUNT", selectedEntity.getMessageCount());
		conversation.putExtra("MESSAGE_LIST_POSITION", position);
		conversation.putExtra("GROUP_ID", selectedEntity.getYeloGroupId());
		startActivity(conversation);
		getActivity().overridePendingTransition(R.anim.slide_in_left,
				R.anim.zoom_out);
		// An unread thread is marked read in the list data, in the adapter and in the archive
		// snippet row, so it shows as read when the user comes back.
		if (selectedEntity.getIsRead() == 0) {
				messageEntity.get(position).setIsRead(1);
				adapter.markAsRead(selectedEntity.getThread_id());
				Database.getInstance(getActivity()).updateSnippetRowInArchive(
						selectedEntity.getSenderAddress(), messageEntity.get(position));
				
		}
	}
	
	@Override
	public void onResume() {

		
		ArrayList<ThreadEntity> latestThreads = State.SystemData.getInstance()
				.getLatestThreadsArchive();
		int i=0;
		// Queued threads are fed to the adapter from the last element to the first, and the queue
		// is then cleared so each is added only once. Any addition also means the list is no
		// longer empty.
		if (!latestThreads.isEmpty()) {
			for ( i = latestThreads.size() - 1; i >= 0; i--) {
				adapter.AddnewThreadToData(latestThreads.get(i));
				adapter.AddnewThreadToCache(latestThreads.get(i));
			

			}
			State.SystemData.getInstance().clearLatestThreadListArchive();
			emptyText.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		}

		// get image uris list for message from system data

		ArrayList<ContactEntity> latestimageUri = State.SystemData
				.getInstance().getImageListDataForMessage();
		if (!latestimageUri.isEmpty()) {
			for (i = latestimageUri.size() - 1; i >= 0; i--) {
				Log.v("entered resume of message", latestimageUri.get(i)
						.getNumber());
				// Each queued image goes into the adapter's data and cache and into the shared
				// message list data before the queue is cleared.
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
			// Delete
			
			// Get the list of selected items.
			SparseBooleanArray selected = adapter.getSelectedIds();
			adapter.showProcessModeActivated(ThreadEntity.DELETING);
			// Iterate and find the selected items.
			for (int i = selected.size() - 1 ; i >= 0; i--) {
				if (selected.valueAt(i)) {
					// This is selected, delete it.
					ThreadEntity me = adapter.getItem(selected.keyAt(i));
						Database.getInstance(getActivity()).deleteRowFromSnippet(
								me.getSenderAddress());
						Database.getInstance(getActivity()).deleteCompleteArchieveConversation(
						me.getSenderAddress());
						// Files are deleted only when the SD card is present; the database rows
						// are removed either way.
						if (FileIO.isSdPresent())
						FileIO.deleteCompleteConversation(me,
								FileIO.ArchieveDirectoy);
						this.messageEntity.remove(selected.keyAt(i));	
					adapter.notifyDataSetChanged();
						if(messageEntity.size()==0){
							emptyText.setVisibility(View.VISIBLE);
							list.setVisibility(View.GONE);
						}
									

				}
			}

			// Close action mode.
			mode.finish();

			return true;
			
		case R.id.item5:
			//Restore
			// Get the list of selected items.
			SparseBooleanArray selected1 = adapter.getSelectedIds();
			adapter.showProcessModeActivated(ThreadEntity.RESTORING);
			// Iterate and find the selected items.
			for (int i = selected1.size() - 1; i >= 0; i--) {
				if (selected1.valueAt(i)) {
					// This is selected, restore it.
					ThreadEntity me = adapter.getItem(selected1.keyAt(i));
					// All archived messages of the thread's sender go to the task. The list
					// position is passed too, so OnRestoringReturnPosition can remove this row
					// when the task is done.
					ArrayList<ConversationEntity> convList=Database.getInstance(getActivity()).getArchivedMessagesOfThread(me.getSenderAddress());
					// The task gets the newer of the live entry and the archived one; with no
					// live entry, the archived one. Equal dates take the live entry.
					ThreadEntity inListData = State.SystemData.getInstance().searchInMessageListData(me.getSenderAddress());
					AsyncTaskForRestoringMessages restoreTask = new AsyncTaskForRestoringMessages(getActivity(),convList,me.getSenderAddress(),selected1.keyAt(i),this);
					if(inListData!=null){
						if(me.getDate()>inListData.getDate()) restoreTask.execute(me);
						else restoreTask.execute(inListData);
					}else
					restoreTask.execute(me);
				}
			}
			// Close action mode.
			mode.finish();
			return true;
			 
		default:
			return false;


		}
		
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		adapter.setActionbarActive(true);
		// Stored so the host activity can end the selection when the page changes;
		// onDestroyActionMode clears it again.
		State.SystemData.getInstance().homeActionMode=mode;
		MenuInflater menuInflater = mode.getMenuInflater();
		menuInflater.inflate(R.menu.actionmode_thread, menu);
		// The first item of the inflated menu is relabelled and given the restore icon.
		mode.getMenu().getItem(0)
				.setIcon(getResources().getDrawable(R.drawable.action_restore));
		mode.getMenu().getItem(0).setTitle("Restore");
		
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode arg0) {
		State.SystemData.getInstance().homeActionMode=null;
		adapter.setActionbarActive(false);
		adapter.removeSelection();
	}

	@Override
	public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
		// Returning false reports that the menu needs no update.
		return false;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long arg2, boolean arg3) {
		// Change text in action bar when a selection is made
		int checkedCount = list.getCheckedItemCount();
		// The title shows the list's checked count, for example "2 Selected". The adapter keeps
		// its own selection set, which getSelectedIds reads on delete or restore.
		mode.setTitle(checkedCount + " Selected");
		adapter.toggleSelection(position);
	
	}
	public String getLatestThreadId() {
		// Returns the thread_id of the newest message in the SMS provider, or null when there is
		// none; sorting by date descending with limit 1 leaves at most one row for the loop.
		String thread_id = null;
		Uri threadUri = Uri.parse("content://sms");
		Cursor threadCusor = getActivity().getContentResolver().query(threadUri, null, null, null, "date DESC limit 1");
		while(threadCusor.moveToNext()){
			thread_id = threadCusor.getString(threadCusor.getColumnIndexOrThrow("thread_id"));
			
		}
		threadCusor.close();
		return thread_id;
	}
	@Override
	public void OnRestoringReturnPosition(int position) {
		Database.getInstance(getActivity()).deleteRowFromSnippet(
				messageEntity.get(position).getSenderAddress());
		Database.getInstance(getActivity()).deleteCompleteArchieveConversation(
				messageEntity.get(position).getSenderAddress());
		this.messageEntity.remove(position);	
		adapter.notifyDataSetChanged();
		if(messageEntity.size()==0){
			emptyText.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		}
			
		
	}
}
