/*
 * Checks that removePendingActions drops only checks that match on type, connect id and, when
 * given, the third value.
 */
package com.ralmeza.adobeconnect.conferencestatemanager;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ConfStateChecksTest {

	@Test
	public void removePendingActionsRemovesOnlyTheMatchingChecks() {
		ConfStateCheck startA = new ConfStateCheck("conf-a", 1, "5000001");
		ConfStateCheck startB = new ConfStateCheck("conf-b", 1, "5000002");
		ConfStateCheck dialA1 = new ConfStateCheck("conf-a", 3, "part-1");
		ConfStateCheck dialA2 = new ConfStateCheck("conf-a", 3, "part-2");
		// The check list is static and is not reset here, so these asserts hold only if no other
		// test in the same run has left checks in it.
		for (ConfStateCheck c : Arrays.asList(startA, startB, dialA1, dialA2)) {
			ConfStateChecks.addCheck(c);
		}
		// With null as the third value, conf-a's type 1 check goes whatever its room, and conf-b's
		// stays.
		ConfStateChecks.removePendingActions(1, "conf-a", null);
		assertEquals(Arrays.asList(startB, dialA1, dialA2), Arrays.asList(ConfStateChecks.getList()));
		ConfStateChecks.removePendingActions(3, "conf-a", "part-2");
		assertEquals(Arrays.asList(startB, dialA1), Arrays.asList(ConfStateChecks.getList()));
		// No check has both conf-b and type 3, so the list is unchanged.
		ConfStateChecks.removePendingActions(3, "conf-b", "part-1");
		assertEquals(Arrays.asList(startB, dialA1), Arrays.asList(ConfStateChecks.getList()));
	}
}
