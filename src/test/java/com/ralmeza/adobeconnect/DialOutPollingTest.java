/*
 * Turns the events-loop-for-dialout setting off, so dial-outs are followed by the adaptor polling
 * the stub server's dialouts list. An answered call must be reported once and its event from the
 * loop ignored. A rejected one must be reported at the next poll.
 */
package com.ralmeza.adobeconnect;

import static com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo.UserType.PARTICIPANT;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

public class DialOutPollingTest {

	static Harness h;

	@BeforeClass
	public static void startAdaptor() throws Exception {
		h = new Harness("m1.connect.events-loop-for-dialout", "false");
	}

	@Test
	public void withTheEventsLoopOffTheDialOutIsPolledAndItsEventIgnored() throws Exception {
		String confId = h.start("3370710", "000000");
		String id = h.adaptor.dialOut(confId, "5550100", PARTICIPANT, "Ned", false);
		// The dial-out appearing in the server's dialouts list shows the poll has begun before the
		// call is answered.
		Harness.awaitServer("dialouts [" + id + "]");
		h.server.console("answer 3370710 " + id);
		h.await("userOnline [" + confId, id);
		Thread.sleep(2000);
		// The first userOnline was removed by await, so any userOnline seen within two seconds
		// would be a second report of the same answer.
		assertFalse(h.calls.toString(), h.calls.toString().contains("userOnline"));
	}

	@Test
	public void withTheEventsLoopOffARejectedDialOutIsReportedAtTheNextPoll() throws Exception {
		String confId = h.start("5000001", "1234");
		String id = h.adaptor.dialOut(confId, "5550101", PARTICIPANT, "Ona", false);
		Harness.awaitServer("dialouts [" + id + "]");
		h.server.console("reject 5000001 " + id + " 3");
		// Status 3, which gives LINE_BUSY when the events loop is on, is reported here as
		// TELEPHONY_UNKNOWN_ERROR.
		h.await("dialOutFailed [" + confId, id, "TELEPHONY_UNKNOWN_ERROR");
	}
}
