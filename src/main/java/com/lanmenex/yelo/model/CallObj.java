package com.lanmenex.yelo.model;

/**
 * One call of the call log: the caller's name and number, the day and clock time as display
 * strings, the duration in seconds and the CallLog.Calls TYPE value.
 */
public class CallObj {

	private String name;
	private String number;
	private String date;
	private String time;
	private int duration;
	private int type;

	public CallObj() {
	}

	// SETTERS
	public void setName(String name) {
		this.name = name;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setType(int type) {
		this.type = type;
	}

}
