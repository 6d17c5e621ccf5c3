/*
 * Contract for the operations the adaptor sends to the bridge. Conferences and participants go in
 * as the bean types, and a refused request surfaces as a BridgeProxyException carrying its reason.
 * Commands such as dialOut and hangUp return nothing; their matching bridge events reach the
 * adaptor separately, through messageDispatcher and BridgeProxyEvents.
 */
package com.ralmeza.adobeconnect.bridge;

import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.adobeconnect.beans.Participant;

import java.util.List;

/**
 * The commands the adaptor sends to the audio bridge.
 */
public interface BridgeProxy {

	void dialOut(Participant part) throws BridgeProxyException;

	void endConference(Conference conference) throws BridgeProxyException;

	void hangUp(Participant part) throws BridgeProxyException;

	/**
	 * The only command that returns a bean. connectId is the host's id for the conference, the
	 * same id that getTelephonyId later returns.
	 */
	Conference startConference(String roomId, String hostPin, String connectId) throws BridgeProxyException;

	void startRecording(Conference conf, String recording_ref) throws BridgeProxyException;

	void stopRecording(Conference conf) throws BridgeProxyException;

	/**
	 * Besides BridgeProxyException, may throw BridgeInfoValidationException with one reason per
	 * refused field, or InterruptedException, so callers must also handle a wait that is cut
	 * short.
	 */
	void validateRoomInfo(String roomNo, String did, String hostPin, String entryCode)
			throws InterruptedException, BridgeProxyException, BridgeInfoValidationException;

	void end_subconferences(Conference conf) throws BridgeProxyException;

	void move_participant_to_location(Conference conf, String location, Participant part) throws BridgeProxyException;

	void start_sub_conferences(Conference conf, String mode) throws BridgeProxyException;

	/**
	 * Declared with a plain Exception, so callers have to catch broadly.
	 */
	List<Participant> getParticipantList(String roomNo) throws Exception;

	void decreaseVolume(String roomNo, String participantId) throws BridgeProxyException;

	void increaseVolume(String roomNo, String participantId) throws BridgeProxyException;

	void setOption(Conference conf, String option, String value) throws BridgeProxyException;

	void setOption(Participant part, String option, String value) throws BridgeProxyException;
}
