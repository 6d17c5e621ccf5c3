/*
 * Immutable record of one state the adaptor is waiting to see on the bridge. The start time is
 * taken when the object is created, so a checker can compare it with the current time to decide
 * whether the wait has timed out.
 */
package com.ralmeza.adobeconnect.conferencestatemanager;

/**
 * A state the adaptor waits to see on the bridge: its type (1 conference start, 2 recording
 * start, 3 dial-out, 4 conference start on reconnect), the conference, what it is about, and
 * when the wait began.
 */
public class ConfStateCheck {

	private final String room;
	private final Integer actionType;
	private final Object additionalData;
	/**
	 * Milliseconds since the epoch, read once at construction.
	 */
	private final long initiationTime = System.currentTimeMillis();

	/**
	 * The int type is boxed into the Integer field, so getActionType never returns null.
	 */
	public ConfStateCheck(String room, int actionType, Object additionalData) {
		this.room = room;
		this.actionType = actionType;
		this.additionalData = additionalData;
	}

	public Integer getActionType() {
		return actionType;
	}

	public String getRoom() {
		return room;
	}

	public Object getAdditionalData() {
		return additionalData;
	}

	public long getInitiationTime() {
		return initiationTime;
	}
}
