/*
 * Drives the message dispatcher over fixed state. setUp builds one conference in room 5000001 with
 * participant Ann at bridge id 4. It installs a fresh static event queue and a dynamic proxy as
 * the adaptor. Each test parses XML event strings into that queue and then makes one call to run.
 * The proxy turns every call into a string, so one assertion compares the whole ordered list of
 * calls. The proxy's onHangUp throws, and the second test expects the event queued after it still
 * to be handed on.
 */
package com.ralmeza.adobeconnect.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.adobeconnect.beans.Participant;
import com.ralmeza.adobeconnect.conferencestatemanager.ConferenceStateManagerImpl;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Test;

/**
 * The dispatcher hands each queued event to the adaptor by its name; what it hands on is recorded
 * as "method args", a participant by its name, a conference by its connect id.
 */
public class EventDispatchTest {

	final List<String> handed = new ArrayList<String>();
	final ConferenceStateManagerImpl state = new ConferenceStateManagerImpl();
	final messageDispatcher dispatcher = new messageDispatcher(null);
	Participant ann;

	@Before
	public void setUp() {
		// eventList is a static field, so each test gets a new queue; events left over from one
		// test would otherwise reach the next.
		BridgeProxyEventPump.eventList = new ConcurrentLinkedQueue<org.jdom.Element>();
		Conference conf = new Conference("5000001", "1234");
		conf.setConnectId("conf-1");
		state.addConference(conf);
		ann = state.newParticipant(conf, "Ann", "5550001");
		// The bridge id is set before addParticipant, which the state manager test shows is what
		// makes getParticipantByBridgeId find her; events name Ann as participant_id 4.
		ann.setBridgeId("4");
		state.addParticipant(ann);
		dispatcher.setStateManager(state);
		dispatcher.setDispatcher((BridgeProxyEvents) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BridgeProxyEvents.class }, (proxy, method, args) -> {
					if (method.getName().equals("onHangUp")) {
						throw new IllegalStateException("refused");
					}
					StringBuilder call = new StringBuilder(method.getName());
					// Proxy passes null args for a method without parameters, so this loop relies
					// on every adaptor method called here taking at least one.
					for (Object a : args) {
						// For example, a call with 0, Ann's Participant and "mute" is recorded as
						// "onParticipantOption 0 Ann mute".
						call.append(" ").append(a instanceof Participant ? ((Participant) a).getUserName()
								: a instanceof Conference ? ((Conference) a).getConnectId()
										: a instanceof String[] ? Arrays.toString((String[]) a) : a);
					}
					handed.add(call.toString());
					return null;
				}));
	}

	/**
	 * The dispatcher runs once on the calling thread, so the assertions rely on run returning only
	 * after the queued events are handled.
	 */
	void dispatch(String... events) throws Exception {
		for (String e : events) {
			BridgeProxyEventPump.eventList.add(new SAXBuilder().build(new StringReader(e)).getRootElement());
		}
		dispatcher.run();
	}

	@Test
	public void eachEventReachesTheAdaptorByItsName() throws Exception {
		String room = "<event room=\"5000001\" name=";
		dispatch(room + "\"OnMute\" participant_id=\"4\"/>", room + "\"OnMute\"/>", room + "\"OnUnmute\"/>",
				room + "\"OnActiveSpeaker\" speakers=\"\"/>", room + "\"OnActiveSpeaker\" speakers=\"4,9\"/>",
				room + "\"OnInboundCall\" participant_id=\"8\" dial_in_number=\"5550002\"><name>Bo</name></event>",
				room + "\"OnParticipantLocationChanged\" participant_id=\"4\" location=\"2\"/>",
				room + "\"unrecognized_user_cmd\" participant_id=\"4\" command=\"4321\"/>",
				room + "\"OnDialOut\" status=\"3\" private_id=\"" + ann.getId() + "\" participant_id=\"5\" muted=\"false\"/>",
				room + "\"OnStartRecording\" status=\"0\"><name>r.mp3</name></event>",
				room + "\"OnStopRecording\" status=\"0\"/>", room + "\"OnStartConference\" status=\"0\"/>",
				room + "\"OnEndConference\" status=\"0\"/>");
		// OnMute with a participant_id becomes a per-participant option, and without one a mute of
		// the whole room. Empty speakers gives an empty array. unrecognized_user_cmd arrives as
		// onAudioSynch with the keyed command. A status attribute is passed as the first argument.
		assertEquals(Arrays.asList("onParticipantOption 0 Ann mute", "OnMuteAll 5000001", "OnUnMuteAll 5000001",
				"onActiveSpeaker 5000001 []", "onActiveSpeaker 5000001 [4, 9]", "onInboundCall 0 Bo",
				"OnParticipantLocationChange Ann conf-1 2", "onAudioSynch Ann conf-1 4321", "onDialOut 3 Ann",
				"onStartRecording 0 conf-1 r.mp3", "onStopRecording 0 conf-1", "onStartConference 0 conf-1",
				"onEndConference 0 conf-1"), handed);
		// OnDialOut matched Ann by private_id, her own id, and gave her the bridge id 5 from
		// participant_id.
		assertEquals("5", ann.getBridgeId());
		// The inbound caller was added to the state under bridge id 8, with dial_in_number as
		// phone number, and marked connected.
		Participant bo = state.getParticipantByBridgeId("8");
		assertEquals("5550002", bo.getPhoneNumber());
		assertTrue(bo.isConnected());
	}

	@Test
	public void unknownRoomsAndCallersAreDroppedAndAFailingEventStopsNoOther() throws Exception {
		// The first three events give no call: the startup event has no room, 9999999 is not a
		// known room, and caller 99 is not in the state. Caller 4 reaches onHangUp, which throws,
		// and the last event must still arrive.
		dispatch("<event name=\"BridgeAdaptorStartup\"/>", "<event name=\"OnMute\" room=\"9999999\"/>",
				"<event name=\"OnHangUp\" room=\"5000001\" participant_id=\"99\"/>",
				"<event name=\"OnHangUp\" room=\"5000001\" participant_id=\"4\"/>",
				"<event name=\"OnUnmute\" room=\"5000001\"/>");
		assertEquals(Arrays.asList("OnUnMuteAll 5000001"), handed);
	}
}
