/*
 * Supplies one FragmentConversation page per message thread, passing the thread's name, address,
 * id, message count and page position as fragment arguments. Through
 * SetOnConversationFragmentCreated, each page's fragment and its send and add-message listeners
 * are recorded in maps keyed by page position, so the hosting screen can reach them by index.
 * getCount loads threads from State.SystemData when the constructor received null.
 */
package com.lanmenex.yelo.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lanmenex.yelo.FragmentConversation;
import com.lanmenex.yelo.Yelo;
import com.lanmenex.yelo.model.ThreadEntity;
import com.lanmenex.yelo.utils.State;

import java.util.ArrayList;
import java.util.HashMap;

public class ConversationPagerAdapter extends FragmentPagerAdapter implements Yelo.ConversationFragmentCreatedListener {

	private int conversationType;
	private ArrayList<ThreadEntity> threads;

	private HashMap<Integer, Yelo.SendMessageListener> sendMessagelisteners = new HashMap<Integer, Yelo.SendMessageListener>();
	private HashMap<Integer, Yelo.AddNewMessageListener> addMessagelisteners = new HashMap<Integer, Yelo.AddNewMessageListener>();
	/**
	 * Keyed by page position; created through setConversation in the constructor, before any page
	 * exists.
	 */
	private HashMap<Integer, FragmentConversation> conversations;

	@SuppressLint("UseSparseArrays")
	public ConversationPagerAdapter(Context context, FragmentManager fm, int conversationType, ArrayList<ThreadEntity> threads) {
		super(fm);

		setConversation(new HashMap<Integer, FragmentConversation>());

		this.conversationType = conversationType;
		this.threads = threads;
	}

	@Override
	public Fragment getItem(int position) {

		// Reads threads directly, so when the constructor was given null, getCount must have run
		// first.
		ThreadEntity selectedEntity = threads.get(position);

		Bundle compose = new Bundle();
		compose.putInt("CONVERSATION_TYPE", conversationType);
		compose.putString("USERNAME", selectedEntity.getUserFullName());
		compose.putString("NUMBER", selectedEntity.getSenderAddress());
		compose.putString("THREAD_ID", selectedEntity.getThread_id());
		compose.putInt("MESSAGE_COUNT", selectedEntity.getMessageCount());
		compose.putInt("MESSAGE_LIST_POSITION", position);

		FragmentConversation fragment = new FragmentConversation();
		// Points the single listener slot in the State singleton at this adapter; every getItem
		// call overwrites that slot.
		State.SystemData.getInstance().conversationFragmentCreatedListener = this;

		fragment.setArguments(compose);

		return fragment;
	}

	@Override
	public int getCount() {

		if (threads == null) {
			threads = State.SystemData.getInstance().getMessageListData();
		}

		return threads.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return threads.get(position).getUserFullName();
	}

	@Override
	public void SetOnConversationFragmentCreated(int position, Yelo.SendMessageListener sendMessageListener, Yelo.AddNewMessageListener addMessageListener, FragmentConversation conversation) {

		// The first registration for a position is kept and later calls for it are ignored,
		// whereas the setters below overwrite.
		if (!conversations.containsKey(position)) {
			conversations.put(position, conversation);
		}

		if (!sendMessagelisteners.containsKey(position)) {
			sendMessagelisteners.put(position, sendMessageListener);
		}

		if (!addMessagelisteners.containsKey(position)) {
			addMessagelisteners.put(position, addMessageListener);
		}
	}

	public Yelo.SendMessageListener getSendMessageListener(int position) {
		return sendMessagelisteners.get(position);
	}

	public void setSendMessageListener(int position, Yelo.SendMessageListener sendMessageListener) {
		sendMessagelisteners.put(position, sendMessageListener);
	}

	public Yelo.AddNewMessageListener getAddNewMessageListener(int position) {
		return addMessagelisteners.get(position);
	}

	/**
	 * Returns the listener previously stored at that position, or null if there was none, as
	 * HashMap.put does.
	 */
	public Yelo.AddNewMessageListener setAddNewMessageListener(int position, Yelo.AddNewMessageListener addMessageListener) {
		return addMessagelisteners.put(position, addMessageListener);
	}

	public FragmentConversation getConversation(int position) {
		return conversations.get(position);
	}

	public void setConversation(HashMap<Integer, FragmentConversation> conversations) {
		this.conversations = conversations;
	}
}
