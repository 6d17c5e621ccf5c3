package com.ralmeza.adobeconnect.bridge;

/**
 * The recording asked for is still being made.
 */
public class RecordingInProgressException extends Exception {
}
