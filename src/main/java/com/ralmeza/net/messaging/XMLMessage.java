/*
 * Wraps one JDOM root element. The int constructor prepares an api_command to which parameters,
 * attributes and text are appended. The String constructor parses a reply, which getResponseStatus
 * and getResponseElement then query. Subclasses build their endpoint-specific readers on
 * getResponseElement.
 */
package com.ralmeza.net.messaging;

import com.ralmeza.api.service.Status;

import java.io.StringReader;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * One document of the API server's wire format, shared by the audio, control, authentication
 * and event messages: a command built from its number, to send, or a reply read from its text.
 * <br>
 * Command: &lt;ralmeza&gt;&lt;api_command id="N"&gt; ... &lt;/api_command&gt;&lt;/ralmeza&gt;<br>
 * Reply: &lt;ralmeza&gt;&lt;api_response status="S"&gt; ... &lt;/api_response&gt;&lt;/ralmeza&gt;
 */
public class XMLMessage {

	private Element root;

	public XMLMessage(int command) {
		root = new Element("ralmeza");
		root.addContent(new Element("api_command").setAttribute("id", Integer.toString(command)));
	}

	public XMLMessage(String reply) {
		try {
			// Any parse failure leaves a bare root, null input included, since the StringReader
			// then throws inside the try; getResponseElement then returns null and no reader
			// throws.
			root = new SAXBuilder().build(new StringReader(reply)).getRootElement();
		} catch (Exception e) {
			// an unreadable reply has no status, and reads as a failure
			root = new Element("ralmeza");
		}
	}

	public Element getRoot() {
		return root;
	}

	public void addCommandParameter(String name, String value) {
		// Only valid on a message built from a command number; a parsed reply has no api_command,
		// so getChild returns null and this line throws NullPointerException.
		root.getChild("api_command").addContent(new Element(name).setText(value));
	}

	/**
	 * Another name for addCommandParameter.
	 */
	public void AddElementWithText(String name, String text) {
		addCommandParameter(name, text);
	}

	public void addCommandValue(String value) {
		// Appends plain text to the command, giving for example <api_command
		// id="N">audio:ROOM</api_command>.
		root.getChild("api_command").addContent(value);
	}

	/**
	 * Adds a new &lt;element attribute="value"/&gt; to the command at each call.
	 */
	public void addElementAttribute(String element, String attribute, String value) {
		root.getChild("api_command").addContent(new Element(element).setAttribute(attribute, value));
	}

	/**
	 * The reply's status; -1 when it has none.
	 */
	public int getResponseStatus() {
		try {
			// A missing api_response (NullPointerException) and a missing or non-numeric status
			// (NumberFormatException) both end in the catch.
			return Integer.parseInt(root.getChild("api_response").getAttributeValue("status"));
		} catch (Exception e) {
			return -1;
		}
	}

	public static boolean succeeded(int status) {
		// Only 0, the code of Status.SUCCESS, counts as success, so the -1 given for an unreadable
		// reply is a failure.
		return status == Status.SUCCESS.intValue();
	}

	/**
	 * The reply's element of this name, or null.
	 */
	protected Element getResponseElement(String name) {
		Element response = root.getChild("api_response");
		return response == null ? null : response.getChild(name);
	}
}
