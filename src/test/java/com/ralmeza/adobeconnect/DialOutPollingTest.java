package com.ralmeza.adobeconnect;

import static com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo.UserType.PARTICIPANT;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DialOutPollingTest {

	@Test
	public void withTheEventsLoopOffTheDialOutIsPolledAndItsEventIgnored() throws Exception {
		Harness h = new Harness("m1.connect.events-loop-for-dialout", "false");
		String confId = h.start("3370710", "000000");
		String id = h.adaptor.dialOut(confId, "5550100", PARTICIPANT, "Ned", false);
		Harness.awaitServer("dialouts [" + id + "]");
		h.server.console("answer 3370710 " + id);
		h.await("userOnline [" + confId, id);
		Thread.sleep(2000);
		assertFalse(h.calls.toString(), h.calls.toString().contains("userOnline"));
	}
}
