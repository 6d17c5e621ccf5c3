/*
 * Event command whose source becomes the command's text content; a null or empty source leaves the
 * command without text.
 */
package com.ralmeza.net.messaging;

/**
 * A command to the events endpoint, its value the event source (audio:ROOM, recording:*).
 */
public class XMLEventMessages extends XMLMessage {

	public XMLEventMessages(int command, String source) {
		super(command);
		if (source != null && !source.isEmpty()) {
			addCommandValue(source);
		}
	}
}
