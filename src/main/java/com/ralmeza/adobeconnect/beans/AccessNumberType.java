/*
 * Immutable holder of one dial-in entry: the constructor sets all four strings and nothing changes
 * them afterwards, and location and number are the two values read back.
 */
package com.ralmeza.adobeconnect.beans;

/**
 * A number callers dial to reach a room.
 */
public class AccessNumberType {

	private String location;
	private String type;
	private String number;
	private String language;

	public AccessNumberType(String location, String type, String number, String language) {
		this.location = location;
		this.type = type;
		this.number = number;
		this.language = language;
	}

	public String getLocation() {
		return location;
	}

	public String getNumber() {
		return number;
	}
}
