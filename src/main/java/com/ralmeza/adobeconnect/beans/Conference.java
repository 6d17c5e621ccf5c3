/*
 * Mutable record of one bridge conference. The constructor fixes the room and host pin, while the
 * connect id, the state flags and the sub-conference switch are set afterwards by callers.
 * toConferenceInfo converts it for the host library. Because getTelephonyId returns the connect
 * id, both it and toConferenceInfo see null until setConnectId has been called.
 */
package com.ralmeza.adobeconnect.beans;

import com.adobe.connectpro.telephony.adaptor.ConferenceInfo;
import com.adobe.connectpro.telephony.adaptor.ConferenceOption;

/**
 * A conference on the bridge: its room and host pin, the id the host knows it by, and its state.
 */
public class Conference {

	private String roomId;
	private String hostPin;
	private String connectId;
	private String audioHostId;
	private boolean active;
	private boolean recording;
	private boolean muted;
	private boolean locked;
	private boolean subConfsEnabled;

	public Conference(String roomId, String hostPin) {
		this.roomId = roomId;
		this.hostPin = hostPin;
	}

	/**
	 * The info is keyed by whatever the connect id holds at the time, null included, and carries
	 * only the mute and lock flags, each as the string "true" or "false" from Boolean.toString.
	 */
	public static ConferenceInfo toConferenceInfo(Conference conf) {
		ConferenceInfo info = new ConferenceInfo(conf.getConnectId());
		info.setConferenceOption(ConferenceOption.MUTE, Boolean.toString(conf.isMuted()));
		info.setConferenceOption(ConferenceOption.LOCK, Boolean.toString(conf.isLocked()));
		return info;
	}

	public String getRoomId() {
		return roomId;
	}

	public String getConnectId() {
		return connectId;
	}

	public void setConnectId(String connectId) {
		this.connectId = connectId;
	}

	/**
	 * The host's telephony id of a conference is its connect id.
	 */
	public String getTelephonyId() {
		return connectId;
	}

	public void setAudioHostId(String audioHostId) {
		this.audioHostId = audioHostId;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * The sub-conference switch has no setter that takes a value; these two calls and
	 * areSubconfsEnabled are the only way to reach it.
	 */
	public void enableSubConfs() {
		subConfsEnabled = true;
	}

	public void disableSubConfs() {
		subConfsEnabled = false;
	}

	public boolean areSubconfsEnabled() {
		return subConfsEnabled;
	}
}
