/*
 * Checked exception that collects integer reason codes one at a time through addReason, and
 * getReasons returns them as a new array in the order they were added, empty when there are none.
 */
package com.ralmeza.adobeconnect.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Room details the bridge refused, with a reason code for each field it found wrong.
 */
public class BridgeInfoValidationException extends Exception {

	private final List<Integer> reasons = new ArrayList<Integer>();

	public BridgeInfoValidationException(String message) {
		super(message);
	}

	public void addReason(int reason) {
		reasons.add(reason);
	}

	public Integer[] getReasons() {
		return reasons.toArray(new Integer[0]);
	}
}
