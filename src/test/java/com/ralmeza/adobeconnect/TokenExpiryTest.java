package com.ralmeza.adobeconnect;

import org.junit.Test;

public class TokenExpiryTest {

	@Test
	public void afterARefusedTokenTheEventsAndCommandsGoOn() throws Exception {
		Harness h = new Harness();
		String confId = h.start("3370710", "000000");
		Harness.serverOutput.setLength(0);
		h.server.console("expire");
		Harness.awaitServer("< auth 32");
		Harness.awaitServer("< events 1 audio:3370710");
		h.callIn(confId, "3370710", "5550100", "Oz");
		h.adaptor.muteAll(confId);
		h.await("conferenceInfoUpdated [" + confId, "MUTE=true");
	}
}
