/*
 * Checked exception that carries an int reason beside its message; the reason is fixed at
 * construction.
 */
package com.ralmeza.adobeconnect.bridge;

/**
 * A request the API server refused: the reason is its status, or the HTTP code.
 */
public class BridgeProxyException extends Exception {

	private final int reason;

	public BridgeProxyException(int reason, String message) {
		super(message);
		this.reason = reason;
	}

	public int getReason() {
		return reason;
	}
}
