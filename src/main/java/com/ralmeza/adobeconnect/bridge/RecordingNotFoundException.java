/*
 * Checked exception whose message is the recording reference that could not be found.
 */
package com.ralmeza.adobeconnect.bridge;

/**
 * The bridge has no usable recording under this reference.
 */
public class RecordingNotFoundException extends Exception {

	public RecordingNotFoundException(String ref) {
		super(ref);
	}
}
