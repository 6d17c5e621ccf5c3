/*
 * Immutable entry in the SentMessages registry. sentTime is package-visible, and
 * SentMessages.timeOut reads it directly to decide expiry; getConfId is package-private and used
 * when removing a room's messages.
 */
package com.ralmeza.net.messaging;

/**
 * A command sent to the bridge whose outcome is awaited: its type (the command number), who it
 * is for, the conference it belongs to, and when it was sent.
 */
public class SentMessage {

	private final int type;
	private final String ownerId;
	private final String confId;
	final long sentTime = System.currentTimeMillis();

	public SentMessage(int type, String ownerId, String confId) {
		this.type = type;
		this.ownerId = ownerId;
		this.confId = confId;
	}

	public int getType() {
		return type;
	}

	public String getOwnerId() {
		return ownerId;
	}

	String getConfId() {
		return confId;
	}
}
