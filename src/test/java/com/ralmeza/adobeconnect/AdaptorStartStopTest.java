/*
 * Lifecycle test of the adaptor. It waits through Harness.awaitServer for the login line and two
 * events lines, then checks the stored token, the exact set of adaptor threads and the JMX
 * registration. After destroyAdaptor it waits for the two further auth lines, the second carrying
 * the saved token, and for every adaptor thread to end.
 */
package com.ralmeza.adobeconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralmeza.adobeconnect.bridge.BridgeProxyAuthenticationManagerImpl;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.stream.Collectors;

import javax.management.ObjectName;

import org.junit.Test;

public class AdaptorStartStopTest {

	static List<Thread> adaptorThreads() {
		// Picks threads by name prefix: the adaptor's own M1- threads plus java.util.Timer
		// threads, which carry Timer-N names by default.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("M1-") || t.getName().startsWith("Timer-")).collect(Collectors.toList());
	}

	@Test
	public void startLogsInAndRunsItsPartsStopEndsThemAndLogsOut() throws Exception {
		Harness h = new Harness();
		Harness.awaitServer("< auth 32 {appid=M1_Connect_Telephony_Adaptor");
		Harness.awaitServer("< events 1 recording:*");
		Harness.awaitServer("< events 2");
		String token = BridgeProxyAuthenticationManagerImpl.getToken();
		assertTrue(BridgeProxyAuthenticationManagerImpl.isAuthenticated());
		// The comparison is exact and sorted, so an extra or missing thread fails the test; the
		// Timer-0 and Timer-1 names depend on no other Timer having been created in the JVM first.
		assertEquals("[M1-conference-state-updater, M1-sent-message-sweeper, Timer-0, Timer-1]",
				adaptorThreads().stream().map(Thread::getName).sorted().collect(Collectors.toList()).toString());
		assertTrue(ManagementFactory.getPlatformMBeanServer()
				.isRegistered(new ObjectName("com.ralmeza.adobeconnect:type=TelephonyAdaptor")));

		h.adaptor.destroyAdaptor();
		Harness.awaitServer("< auth 8 adaptor@");
		Harness.awaitServer("< auth 16 " + token);
		// Each remaining thread gets up to 3 seconds to end after shutdown before it is asserted
		// dead.
		for (Thread t : adaptorThreads()) {
			t.join(3000);
			assertFalse(t.getName(), t.isAlive());
		}
	}
}
