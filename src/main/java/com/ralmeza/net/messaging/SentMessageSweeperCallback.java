/*
 * Hook that runs on the sweeper thread before each expiry pass.
 */
package com.ralmeza.net.messaging;

/**
 * Called at each pass of the sent message sweeper.
 */
public interface SentMessageSweeperCallback {

	void tick();
}
