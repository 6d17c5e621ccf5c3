/*
 * Background thread that drives expiry in SentMessages. Each pass calls the callback, then expires
 * the messages older than delaySeconds, then sleeps for intervalSeconds.
 */
package com.ralmeza.net.messaging;

/**
 * Thread that, every interval, calls tick() and times out the sent messages older than the
 * delay, until stopRunning.
 */
public class SentMessageSweeper extends Thread {

	private final SentMessageSweeperCallback callback;
	private final int intervalSeconds;
	/**
	 * Volatile, so a setDelay call from another thread takes effect on the next pass.
	 */
	private volatile int delaySeconds = 60;
	private volatile boolean running = true;

	public SentMessageSweeper(SentMessageSweeperCallback callback, int intervalSeconds) {
		setName("M1-sent-message-sweeper");
		this.callback = callback;
		this.intervalSeconds = intervalSeconds;
	}

	public void setDelay(int seconds) {
		delaySeconds = seconds;
	}

	@Override
	public void run() {
		while (running) {
			callback.tick();
			SentMessages.timeOut(delaySeconds);
			try {
				sleep(intervalSeconds * 1000L);
			} catch (InterruptedException e) {
			}
		}
	}

	public void stopRunning() {
		running = false;
		interrupt();
	}
}
