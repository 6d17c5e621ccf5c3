/*
 * Adds nothing to XMLMessage; it only gives control-endpoint commands and replies a type of their
 * own.
 */
package com.ralmeza.net.messaging;

/**
 * A command to the control endpoint, or its reply.
 */
public class XMLControlMessage extends XMLMessage {

	public XMLControlMessage(int command) {
		super(command);
	}

	public XMLControlMessage(String reply) {
		super(reply);
	}
}
