/*
 * Reads the token or challenge text from authentication replies. Both token getters read the same
 * element, and every getter returns null when its element is absent.
 */
package com.ralmeza.net.messaging;

import org.jdom.Element;

/**
 * A command to the authentication endpoint, or its reply.
 */
public class XMLAuthenticationMessage extends XMLMessage {

	public XMLAuthenticationMessage(int command) {
		super(command);
	}

	public XMLAuthenticationMessage(String reply) {
		super(reply);
	}

	public String getChallengeResponseToken() {
		return getText("token");
	}

	public String getChallengeResponseText() {
		return getText("challenge");
	}

	public String getV2Token() {
		return getText("token");
	}

	private String getText(String name) {
		Element e = getResponseElement(name);
		// getText does not trim, so any whitespace around the value in the reply stays part of the
		// returned string.
		return e == null ? null : e.getText();
	}
}
