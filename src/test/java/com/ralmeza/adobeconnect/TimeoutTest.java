/*
 * Runs with a zero message timeout, so nothing awaited from the bridge can arrive in time.
 * startConference must then fail through startConferenceFailed with TELEPHONY_UNKNOWN_ERROR, and
 * an unanswered dial-out through dialOutFailed with TELEPHONY_USER_ANS_NO_RESPONSE.
 */
package com.ralmeza.adobeconnect;

import static com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo.UserType.PARTICIPANT;

import org.junit.Test;

/**
 * With a message timeout of 0 every awaited state is overdue at the state checker's first pass.
 */
public class TimeoutTest {

	@Test
	public void startNotSeenInTimeFailsAndAnUnansweredDialOutIsNoAnswer() throws Exception {
		Harness h = new Harness("m1.connect.message.timeout", "0");
		// Room 3370710 with this PIN starts normally in other tests, so the failure here comes
		// from the timeout alone.
		String confId = h.adaptor.initConferenceSession(Harness.profile("3370710", "000000", ""));
		h.adaptor.startConference(confId);
		h.await("startConferenceFailed [" + confId + ", TELEPHONY_UNKNOWN_ERROR]");
		String id = h.adaptor.dialOut(confId, "5550100", PARTICIPANT, "Mo", false);
		h.await("dialOutFailed [" + confId + ", " + id + ", TELEPHONY_USER_ANS_NO_RESPONSE]");
	}
}
