/*
 * Callbacks that messageDispatcher invokes, one per kind of bridge event, each with the conference
 * or participant it resolved from the event's room and participant id. status is the event's
 * status attribute, or 0 when absent; for inbound calls, hang-ups and participant options the
 * dispatcher always passes 0.
 */
package com.ralmeza.adobeconnect.bridge;

import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.adobeconnect.beans.Participant;

/**
 * What the event dispatcher hands on from the bridge's events.
 */
public interface BridgeProxyEvents {

	void onStartConference(int status, Conference conf);

	void onEndConference(int status, Conference conf);

	void onDialOut(int status, Participant part);

	void onHangUp(int status, Participant part);

	void onInboundCall(int status, Participant part);

	void onStartRecording(int status, Conference conf, String ref);

	void onStopRecording(int status, Conference conf);

	void onConferenceOption(int status, Conference conf);

	void onParticipantOption(int status, Participant part, String option);

	/**
	 * parts is the event's speakers attribute split on commas, or an empty array when the
	 * attribute is missing or empty.
	 */
	void onActiveSpeaker(String room, String[] parts);

	void onAudioSynch(Participant part, Conference conf, String token);

	void OnMuteAll(String room_id);

	void OnUnMuteAll(String room_id);

	void OnParticipantLocationChange(Participant part, Conference conf, String location);
}
