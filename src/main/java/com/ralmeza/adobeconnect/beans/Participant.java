/*
 * Mutable record of one caller. It ties the adaptor's own id to the bridge id, to the connect id
 * of the conference and to the room. The three-argument constructor gives the caller a random
 * UUID, and the no-argument one leaves the id empty until setId. The event dispatcher fills in the
 * bridge id, the connection and mute flags and other state as events arrive, and
 * toTelephonyUserInfo hands the current state to the host library.
 */
package com.ralmeza.adobeconnect.beans;

import com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo;

import java.util.UUID;

/**
 * A caller in a conference. The id is the adaptor's own (the host's telephony user id), the
 * bridge id the bridge's. User type 1 is the host, 0 anyone else.
 */
public class Participant {

	/**
	 * Starts as an empty string, not null, so a participant built with the no-argument constructor
	 * reports an empty id until setId is called.
	 */
	private String id = "";
	private String confId;
	private String roomNumber;
	private String phoneNumber;
	private String userName;
	private String bridgeId;
	private String location;
	private String token;
	private String principalId;
	private int userType;
	private boolean muted;
	private boolean hold;
	private boolean connected;
	private boolean synchedWithAudio;
	private boolean speaking;

	public Participant() {
	}

	/**
	 * The conference's connect id is copied here, not linked, so if it is still null at this point
	 * the participant keeps null even after the conference gets its id.
	 */
	public Participant(Conference conf, String userName, String phoneNumber) {
		this.id = createId();
		setConfId(conf);
		this.roomNumber = conf.getRoomId();
		this.userName = userName;
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Each call returns a fresh random UUID string (36 characters with hyphens) and does not
	 * change id; only the constructor stores the result.
	 */
	public String createId() {
		return UUID.randomUUID().toString();
	}

	public TelephonyUserInfo toTelephonyUserInfo() {
		// User type 1 maps to MODERATOR and every other value, 0 included, maps to PARTICIPANT.
		// The hold, location and token values pass through as stored, and location and token may
		// be null.
		return new TelephonyUserInfo(id, userName, phoneNumber,
				userType == 1 ? TelephonyUserInfo.UserType.MODERATOR : TelephonyUserInfo.UserType.PARTICIPANT,
				muted, hold, speaking, location, token);
	}

	@Override
	public String toString() {
		return "participant " + id + " (bridge " + bridgeId + ") " + userName + " " + phoneNumber + " room "
				+ roomNumber + " conference " + confId + " type " + userType + " connected " + connected;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The connect id of the participant's conference.
	 */
	public String getConfId() {
		return confId;
	}

	/**
	 * Copies the conference's connect id as it is at the moment of the call; later changes to the
	 * conference do not reach this participant.
	 */
	public void setConfId(Conference conf) {
		this.confId = conf.getConnectId();
	}

	public String getRoomNumber() {
		return roomNumber;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getBridgeId() {
		return bridgeId;
	}

	public void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public void setHold(boolean hold) {
		this.hold = hold;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public void setSynchedWithAudio(boolean synchedWithAudio) {
		this.synchedWithAudio = synchedWithAudio;
	}

	public boolean isSpeaking() {
		return speaking;
	}

	public void setSpeaking(boolean speaking) {
		this.speaking = speaking;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getPrincipalId() {
		return principalId;
	}
}
