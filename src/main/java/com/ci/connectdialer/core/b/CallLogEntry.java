package com.ci.connectdialer.core.b;

/**
 * One row of the call log. The type follows android.provider.CallLog.Calls: 1 incoming,
 * 2 outgoing, 3 missed.
 */
public class CallLogEntry {

	/**
	 * SystemClock.elapsedRealtime() when the call was established, the in-call chronometer's base.
	 */
	public long baseTime;

	private long id;
	private String name;
	private String number;
	private long date;
	private long duration;
	private long answerTime;
	private long contactId;
	private int type;
	// true when a day header is shown above this entry
	private boolean newDay;

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getAnswerTime() {
		return answerTime;
	}

	public void setAnswerTime(long answerTime) {
		this.answerTime = answerTime;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isNewDay() {
		return newDay;
	}

	public void setNewDay(boolean newDay) {
		this.newDay = newDay;
	}
}
