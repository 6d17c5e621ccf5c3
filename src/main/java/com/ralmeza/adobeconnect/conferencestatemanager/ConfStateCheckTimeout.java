/*
 * Callback that receives the check whose awaited state did not appear in time.
 */
package com.ralmeza.adobeconnect.conferencestatemanager;

/**
 * Told of a state check that was not seen on the bridge in time.
 */
public interface ConfStateCheckTimeout {

	void onTimeout(ConfStateCheck c);
}
