/*
 * Exercises the conference state manager's lookups on a fresh instance per test. Conferences are
 * found by room number and connect id, and participants by id and, once added, by bridge id. The
 * host and speaker queries are also covered.
 */
package com.ralmeza.adobeconnect.conferencestatemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.adobeconnect.beans.Participant;

import java.util.Arrays;

import org.junit.Test;

public class ConferenceStateManagerImplTest {

	final ConferenceStateManagerImpl state = new ConferenceStateManagerImpl();

	Conference conference(String room, String connectId) {
		Conference c = new Conference(room, "1234");
		c.setConnectId(connectId);
		state.addConference(c);
		return c;
	}

	@Test
	public void participantsAreFoundByEachIndexOnceIndexedAndGoWithTheirConference() {
		Conference c = conference("5000001", "conf-1");
		Conference other = conference("5000002", "conf-2");
		Participant p = state.newParticipant(c, "Ann", "5550001");
		// newParticipant alone makes a participant findable by id but not by bridge id; that index
		// needs setBridgeId followed by addParticipant.
		assertSame(p, state.getParticipant(p.getId()));
		assertNull(state.getParticipantByBridgeId("7"));
		p.setBridgeId("7");
		state.addParticipant(p);
		assertSame(p, state.getParticipantByBridgeId("7"));
		assertEquals(Arrays.asList(p), Arrays.asList(state.getParticipants(c)));
		assertEquals(0, state.getParticipants(other).length);
		assertSame(other, state.getConferenceByRoomNumber("5000002"));

		// Removing a conference also removes its participants from both participant lookups, while
		// the other conference stays findable.
		state.removeConference(c);
		assertNull(state.getConferenceByConnectId("conf-1"));
		assertNull(state.getParticipant(p.getId()));
		assertNull(state.getParticipantByBridgeId("7"));
		assertSame(other, state.getConferenceByConnectId("conf-2"));
	}

	@Test
	public void speakersAndAConnectedHostAreSeenInTheirConference() {
		Conference c = conference("5000001", "conf-1");
		Participant host = state.newParticipant(c, "Ann", "5550001");
		Participant guest = state.newParticipant(c, "Bo", "5550002");
		host.setUserType(1);
		// A participant of user type 1 counts as the host only once connected.
		assertFalse(state.isHostInConf(c));
		host.setConnected(true);
		assertTrue(state.isHostInConf(c));
		guest.setSpeaking(true);
		// getSpeakersInConf takes a connect id and returns participant ids; an unknown connect id
		// gives an empty list rather than null.
		assertEquals(Arrays.asList(guest.getId()), state.getSpeakersInConf("conf-1"));
		assertEquals(0, state.getSpeakersInConf("conf-9").size());
	}
}
