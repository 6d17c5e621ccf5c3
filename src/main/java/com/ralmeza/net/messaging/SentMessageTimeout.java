/*
 * Receives each expired message after it has already left the registry.
 */
package com.ralmeza.net.messaging;

/**
 * Told of a sent message whose outcome did not come in time.
 */
public interface SentMessageTimeout {

	void OnTimedOut(SentMessage sentMessage);
}
