/*
 * Reads the adaptor's counters and running rooms through a JMX proxy on the platform MBean server,
 * and drives its resetStats, closeRoom and restartEventsLoop operations. Each operation is checked
 * against the recorded callbacks or the stub server's output. The second test checks that after
 * one adaptor is destroyed, the bean reached by the same ObjectName shows the new adaptor's
 * figures.
 */
package com.ralmeza.adobeconnect;

import static org.junit.Assert.assertEquals;

import com.ralmeza.adobeconnect.management.TelephonyAdaptorMXBean;

import java.lang.management.ManagementFactory;

import javax.management.JMX;
import javax.management.ObjectName;

import org.junit.Test;

public class DiagnosticsTest {

	@Test
	public void countersRoomsCloseRoomAndRestartOverJmx() throws Exception {
		Harness h = new Harness();
		String confId = h.start("3370710", "000000");
		TelephonyAdaptorMXBean mx = JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
				new ObjectName("com.ralmeza.adobeconnect:type=TelephonyAdaptor"), TelephonyAdaptorMXBean.class);
		assertEquals(1, mx.getNbConfsStarted());
		assertEquals(1, mx.getNbReconnections());
		assertEquals("[3370710]", mx.getRunningRooms().toString());
		mx.resetStats();
		assertEquals(0, mx.getNbConfsStarted());
		assertEquals(0, mx.getNbReconnections());
		mx.closeRoom("3370710");
		// closeRoom is reported back as conferenceEnded for the conference running in that room,
		// after which no room is listed.
		h.await("conferenceEnded [" + confId + "]");
		assertEquals("[]", mx.getRunningRooms().toString());
		Harness.serverOutput.setLength(0);
		mx.restartEventsLoop();
		Harness.awaitServer("< auth 16 ");
		Harness.awaitServer("< auth 32 ");
		Harness.awaitServer("< events 1 recording:*");
		// resetStats brought the count to 0, so this 1 comes from the restart alone, which logs in
		// again and resubscribes.
		assertEquals(1, mx.getNbReconnections());
		h.adaptor.destroyAdaptor();
	}

	@Test
	public void aNewAdaptorAfterADestroyedOneShowsItsOwnFigures() throws Exception {
		new Harness().adaptor.destroyAdaptor();
		Harness next = new Harness();
		next.start("3370710", "000000");
		// The destroyed adaptor started nothing, so a count of 1 shows the proxy reads the new
		// adaptor's bean.
		assertEquals(1, JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName(
				"com.ralmeza.adobeconnect:type=TelephonyAdaptor"), TelephonyAdaptorMXBean.class).getNbConfsStarted());
		next.adaptor.destroyAdaptor();
	}
}
