package com.lanmenex.yelo.model;

/**
 * One message of a conversation. type holds a Telephony.Sms MESSAGE_TYPE_* value, date is in epoch
 * milliseconds and read is 1 for a read message, 0 otherwise.
 */
public class ConversationEntity {

	private int id;
	private int type;
	private long date;
	private String body;
	private int read;

	public ConversationEntity(int id, int type, long date, String body, int read) {
		this.id = id;
		this.type = type;
		this.date = date;
		this.body = body;
		this.read = read;
	}

	// GETTERS AND SETTERS
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getBody() {
		return body;
	}

	public int getRead() {
		return read;
	}

}
