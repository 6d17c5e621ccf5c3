/*
 * Starts the adaptor against a port with nothing listening and brings a stub server up on it
 * afterwards. The events pump must log in and subscribe once the server is up. After the console's
 * expire command it must log in again, and dial-ins and muting must still go through.
 */
package com.ralmeza.adobeconnect;

import java.net.ServerSocket;

import org.junit.Test;

import stubs.ApiServer;

public class TokenExpiryTest {

	@Test
	public void thePumpLogsInOnceTheServerIsUpAndAgainAfterARefusedTokenAndAllGoesOn() throws Exception {
		int port;
		// Opening and closing a ServerSocket on port 0 yields a port that is free at that moment,
		// so the adaptor starts with nothing listening there.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Harness h = new Harness("m1.connect.telephony.api_server", "http://127.0.0.1:" + port);
		ApiServer server = ApiServer.start(port);
		Harness.awaitServer("< auth 32");
		Harness.serverOutput.setLength(0);
		Harness.awaitServer("< events 2");
		String confId = h.start("3370710", "000000");

		Harness.serverOutput.setLength(0);
		server.console("expire");
		Harness.awaitServer("< auth 32");
		// After logging in again the room's audio events must be subscribed once more, which the
		// dial-in and muteAll below then depend on.
		Harness.awaitServer("< events 1 audio:3370710");
		server.console("call 3370710 5550100 Oz");
		h.await("userOnline [" + confId, "Oz 5550100");
		h.adaptor.muteAll(confId);
		h.await("conferenceInfoUpdated [" + confId, "MUTE=true");
	}
}
