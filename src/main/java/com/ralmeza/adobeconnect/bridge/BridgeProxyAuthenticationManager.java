/*
 * Contract for opening and closing the adaptor's session on the API server. Connect and connectv2
 * both log in, connectv2 also taking a key, and Disconnect ends the session for a login.
 */
package com.ralmeza.adobeconnect.bridge;

/**
 * Logs the adaptor in to the API server and out again.
 */
public interface BridgeProxyAuthenticationManager {

	void Connect(String URL, String AppName, String Login, String Password) throws Exception;

	void connectv2(String URL, String AppName, String Login, String Password, String Key) throws Exception;

	void Disconnect(String URL, String Login) throws Exception;
}
