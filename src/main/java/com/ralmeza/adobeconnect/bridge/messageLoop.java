/*
 * Each timer run fetches one batch with GetEvents and passes it straight to parseEvents. setPump
 * must be called before the first run.
 */
package com.ralmeza.adobeconnect.bridge;

import java.util.TimerTask;

/**
 * Timer task of the event pump: each run fetches the session's events from the API server and
 * queues them for the dispatcher.
 */
public class messageLoop extends TimerTask {

	private BridgeProxyEventPump pump = null;

	public void setPump(BridgeProxyEventPump pump) {
		this.pump = pump;
	}

	@Override
	public void run() {
		pump.parseEvents(pump.GetEvents());
	}
}
