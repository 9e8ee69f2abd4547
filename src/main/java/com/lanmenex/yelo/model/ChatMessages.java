/*
 * Holds an ordered list of conversation entries with an optional sender label; addMessage appends
 * to the list, and setMessages swaps in the caller's list instead of copying it.
 */
package com.lanmenex.yelo.model;

import java.util.ArrayList;

public class ChatMessages {
	private ArrayList<ConversationEntity> messages = new ArrayList<ConversationEntity>();
	private String from;
	
	public ChatMessages(){
		
	}
	public ChatMessages(String from){
		this.from = from;
	}
	public void addMessage(ConversationEntity msg){
		messages.add(msg);
	}
	
	
	/**
	 * Returns the live list, so edits by the caller show here.
	 */
	public ArrayList<ConversationEntity> getMessages() {
		return messages;
	}

	public void setMessages(ArrayList<ConversationEntity> messages) {
		this.messages = messages;
	}

	public String getFrom() {
		return from;
	}


	public void setFrom(String from) {
		this.from = from;
	}

	
	
}
