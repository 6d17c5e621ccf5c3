/*
 * Reads audio-endpoint replies on top of XMLMessage. Each accessor looks for one named element
 * inside api_response and takes an attribute or child text from it. When the element is absent the
 * accessor returns null, false or an empty list instead of throwing, so callers need not check the
 * reply's shape first.
 */
package com.ralmeza.net.messaging;

import com.ralmeza.adobeconnect.beans.Conference;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * A command to the audio endpoint, or its reply.
 */
public class XMLAudioMessage extends XMLMessage {

	public XMLAudioMessage(int command) {
		super(command);
	}

	public XMLAudioMessage(String reply) {
		super(reply);
	}

	/**
	 * The participant elements of a participant list reply.
	 */
	public List getParticipantList() {
		// The list holds JDOM Element objects, untyped, as a raw List.
		return getChildren("participants", "participant");
	}

	/**
	 * The access_number elements of an access numbers reply.
	 */
	public List getAccessNumberList() {
		return getChildren("access_numbers", "access_number");
	}

	public String getRecordingStatusFromRecordingStatusResponse() {
		Element status = getResponseElement("recording_status");
		// Returns null both when the reply has no recording_status element and when that element
		// lacks a status attribute.
		return status == null ? null : status.getAttributeValue("status");
	}

	public String getMp3URLFromRecordingStatusResponse() {
		Element status = getResponseElement("recording_status");
		return status == null ? null : status.getChildText("mp3_url");
	}

	public boolean isOutDialEnabledOnConferenceState() {
		Element state = getResponseElement("conference_state");
		// False when the state element is missing, or when dial_out_enabled is absent or anything
		// other than "true" in any letter case.
		return state != null && Boolean.parseBoolean(state.getAttributeValue("dial_out_enabled"));
	}

	/**
	 * The conference of a conference state reply, or null.
	 */
	public Conference toConference() {
		Element state = getResponseElement("conference_state");
		if (state == null) {
			return null;
		}
		// The host pin is left null and the connect id unset; only the room, mute and lock come
		// from the reply, and absent flags read as false.
		Conference conf = new Conference(state.getAttributeValue("room"), null);
		conf.setMuted(Boolean.parseBoolean(state.getAttributeValue("muted")));
		conf.setLocked(Boolean.parseBoolean(state.getAttributeValue("locked")));
		return conf;
	}

	public boolean hasInvalidRoomNumber() {
		return hasInvalid("room");
	}

	public boolean hasInvalidHostPin() {
		return hasInvalid("host_pin");
	}

	public boolean hasInvalidDIDNumber() {
		return hasInvalid("did_number");
	}

	public boolean hasInvalidEntryPin() {
		return hasInvalid("security_code");
	}

	/**
	 * A validation reply names each parameter it refused in an invalid element.
	 */
	private boolean hasInvalid(String parameter) {
		// Reads from the root directly; a reply with no api_response element, an unparsable one
		// included, reports no parameter as invalid.
		Element response = getRoot().getChild("api_response");
		if (response != null) {
			for (Object invalid : response.getChildren("invalid")) {
				// Compares the trimmed text exactly, so " host_pin " matches host_pin but
				// "HOST_PIN" does not.
				if (parameter.equals(((Element) invalid).getTextTrim())) {
					return true;
				}
			}
		}
		return false;
	}

	private List getChildren(String list, String item) {
		Element e = getResponseElement(list);
		// A new empty list stands in for a missing container element, so callers can always
		// iterate over the result.
		return e == null ? new ArrayList() : e.getChildren(item);
	}
}
