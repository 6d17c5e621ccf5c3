/*
 * Drives each host-side job through one shared Harness, checking its result either at once,
 * through a recorded callback taken by Harness.await, or as a command line the stub server
 * printed. Bridge-side events such as a caller dialling in, answering, hanging up or speaking are
 * made with the server's console commands. Ids that come back from the adaptor are fed into those
 * commands, so each test follows one call from the host's side to the bridge and back.
 */
package com.ralmeza.adobeconnect;

import static com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo.UserType.MODERATOR;
import static com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo.UserType.PARTICIPANT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.ConferenceOption;
import com.adobe.connectpro.telephony.adaptor.TelephonyAdaptor.StopRecordingCause;
import com.adobe.connectpro.telephony.adaptor.UserOption;
import com.ralmeza.adobeconnect.bridge.BridgeProxyImpl;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * The host's jobs, each through the adaptor against the API server stand-in, and the rules they
 * rest on. Each test has a room of its own, since the bridge's events name rooms.
 */
public class ConferenceJobsTest {

	/**
	 * One adaptor and one stub server serve every test in the class, so callbacks from all tests
	 * land in the same list; each await names the test's own conference id, so a test only takes
	 * its own callbacks.
	 */
	static Harness h;

	@BeforeClass
	public static void startAdaptor() throws Exception {
		h = new Harness();
	}

	/**
	 * Returns the message of the AdaptorException the call must throw; assertThrows fails the test
	 * if nothing is thrown or the exception is of another type.
	 */
	static String failure(ThrowingRunnable call) {
		return assertThrows(AdaptorException.class, call).getMessage();
	}

	@Test
	public void profileFieldsAreTheSixWithTheirFlags() throws Exception {
		// Each entry shows the field name, a resource key in braces, the required and userDefined
		// flags and two further values; the whole list's toString is compared, so the order and
		// every flag are checked.
		assertEquals("[x-tel-ralmeza-conference-number {RalmeZaAdobeConnectAdaptor4} required=false userDefined=false HIDDEN NONE, "
				+ "x-tel-ralmeza-conference-id {RalmeZaAdobeConnectAdaptor0} required=true userDefined=true TEXT PARTICIPANTS, "
				+ "x-tel-ralmeza-host-pin {RalmeZaAdobeConnectAdaptor2} required=true userDefined=true TEXT NONE, "
				+ "x-tel-ralmeza-participant-code {RalmeZaAdobeConnectAdaptor3} required=false userDefined=true TEXT PARTICIPANTS, "
				+ "x-tel-ralmeza-company-url {RalmeZaAdobeConnectAdaptor12} required=false userDefined=false URL PARTICIPANTS, "
				+ "x-tel-ralmeza-sign-up-text {RalmeZaAdobeConnectAdaptor14} required=false userDefined=false TEXT NONE]",
				h.adaptor.getTelephonyFieldInfo().toString());
	}

	@Test
	public void validProfileGivesTheRoomsAccessNumbersAndTheBridgeRefusesAWrongPin() throws Exception {
		// Two numbers carry a resource key in braces and the third a plain country name, so both
		// ways of labelling a number are checked.
		String numbers = "[+12125550100 {RalmeZa_Access_Number_United_States}, +18005550199 {RalmeZa_Access_Number_United_States}, "
				+ "+442071234567 United Kingdom]";
		// The room is written "337-0710" and still validates, so a dash is accepted in the
		// conference id.
		assertEquals(numbers, h.adaptor.validateTelephonyProfile(Harness.profile("337-0710", "000000", "123456")).toString());
		// the participant code is not required
		assertEquals(numbers, h.adaptor.validateTelephonyProfile(Harness.profile("3370710", "000000", null)).toString());
		// The participant code is empty and is not named; only the host PIN the bridge refused is
		// listed.
		assertEquals("TELEPHONY_INVALID_FIELDS [x-tel-ralmeza-host-pin]",
				failure(() -> h.adaptor.validateTelephonyProfile(Harness.profile("3370710", "999999", ""))));
	}

	@Test
	public void startConferenceReportsTheBridgesCallersAndOptions() throws Exception {
		// A first conference is started and a caller joined, so the second session for the same
		// room, written with a dash, finds a conference already running; its conferenceStarted
		// must carry the room's options and the caller already on the bridge.
		String first = h.start("5000001", "1234");
		h.callIn(first, "5000001", "5550101", "Ann");
		String confId = h.adaptor.initConferenceSession(Harness.profile("500-0001", "1234", ""));
		h.adaptor.startConference(confId);
		String started = h.await("conferenceStarted [" + confId);
		assertTrue(started, started.contains("{TALKER_NOTIFY=true, MUSIC_ON_HOLD=true, MUTE=false, LOCK=false, MUSIC=true}"));
		assertTrue(started, started.contains("Ann 5550101 PARTICIPANT"));
		// A wrong PIN and an unknown room both give TELEPHONY_INVALID_CREDENTIALS, and both are
		// thrown by startConference itself rather than reported through a callback.
		String wrongPin = h.adaptor.initConferenceSession(Harness.profile("5000001", "9999", ""));
		assertEquals("TELEPHONY_INVALID_CREDENTIALS", failure(() -> h.adaptor.startConference(wrongPin)));
		String noRoom = h.adaptor.initConferenceSession(Harness.profile("9999999", "1234", ""));
		assertEquals("TELEPHONY_INVALID_CREDENTIALS", failure(() -> h.adaptor.startConference(noRoom)));
	}

	@Test
	public void reconnectReportsTheRunningConference() throws Exception {
		String first = h.start("5000002", "1234");
		h.callIn(first, "5000002", "5550102", "Ben");
		// reconnectConference is given a null second argument and returns a new conference id; the
		// reconnection callback must list the caller already in the room.
		String confId = h.adaptor.reconnectConference(Harness.profile("5000002", "1234", ""), null);
		assertTrue(h.await("conferenceReconnected [" + confId).contains("Ben 5550102"));
	}

	@Test
	public void conferenceInfoAndUsers() throws Exception {
		String confId = h.start("5000003", "1234");
		h.callIn(confId, "5000003", "5550103", "Cid");
		// The info string holds only MUTE and LOCK, while conferenceStarted above shows five
		// options; an id the adaptor never issued gives CONFERENCE_NOT_ACTIVE.
		assertEquals("ConferenceInfo " + confId + " {MUTE=false, LOCK=false}", h.adaptor.getConferenceInfo(confId).toString());
		assertTrue(h.adaptor.getUserList(confId).toString().contains("Cid 5550103 PARTICIPANT"));
		assertEquals("TELEPHONY_CONFERENCE_NOT_ACTIVE", failure(() -> h.adaptor.getConferenceInfo("unknown")));
		assertEquals("TELEPHONY_CONFERENCE_NOT_ACTIVE", failure(() -> h.adaptor.getUserList("unknown")));
	}

	@Test
	public void dialOutAnsweredOrBusy() throws Exception {
		String confId = h.start("5000004", "1234");
		// The console's answer command takes the id dialOut returned, so the adaptor's id for the
		// call is the one the bridge knows it by; the number "+12125550111" comes back in
		// userOnline without its plus.
		String alice = h.adaptor.dialOut(confId, "+12125550111", MODERATOR, "Alice", false);
		h.server.console("answer 5000004 " + alice);
		assertTrue(h.await("userOnline [" + confId, alice).contains("Alice 12125550111 MODERATOR"));
		String bob = h.adaptor.dialOut(confId, "5550112", PARTICIPANT, "Bob", false);
		// The last word of reject is the bridge's status; status 3 must reach dialOutFailed as
		// TELEPHONY_USER_LINE_BUSY.
		h.server.console("reject 5000004 " + bob + " 3");
		h.await("dialOutFailed [" + confId + ", " + bob + ", TELEPHONY_USER_LINE_BUSY]");
	}

	@Test
	public void dialOutStatusesMapToTheirFailureCodes() throws Exception {
		String confId = h.start("5000016", "1234");
		// Each row pairs a status the stub rejects with and the failure code dialOutFailed must
		// then carry.
		String[][] cases = { { "4", "TELEPHONY_INVALID_ARGUMENT" }, { "8", "TELEPHONY_USER_ANS_NO_RESPONSE" },
				{ "5", "TELEPHONY_UNKNOWN_ERROR" } };
		for (String[] c : cases) {
			String id = h.adaptor.dialOut(confId, "5550116", PARTICIPANT, "Dee", false);
			h.server.console("reject 5000016 " + id + " " + c[0]);
			h.await("dialOutFailed [" + confId + ", " + id + ", " + c[1] + "]");
		}
		// Failed dial-outs must leave nobody in the room, so the list is empty after all three
		// rows.
		assertEquals("[]", h.adaptor.getUserList(confId).toString());
	}

	@Test
	public void callerDialsInAndTheAdaptorsIdIsWrittenBack() throws Exception {
		String confId = h.start("5000005", "1234");
		String[] carol = h.callIn(confId, "5000005", "5550105", "Carol Smith");
		// After a dial-in the adaptor sends its own id for the caller back to the bridge; the
		// awaited line pairs the bridge id carol[0] with the adaptor id carol[1] for the room.
		Harness.awaitServer("< audio 34 {audio_id=" + carol[0] + ", participant_id=" + carol[1] + ", room=5000005}");
	}

	@Test
	public void hangUpOrTheCallerHangsUp() throws Exception {
		String confId = h.start("5000006", "1234");
		String[] eve = h.callIn(confId, "5000006", "5550106", "Eve");
		String[] fay = h.callIn(confId, "5000006", "5550107", "Fay");
		// hangUp takes the adaptor's id (index 1) while the console's drop takes the bridge id
		// (index 0); both must end in userOffline with the adaptor's id, leaving the list empty.
		h.adaptor.hangUp(confId, eve[1]);
		h.await("userOffline [" + confId + ", " + eve[1] + "]");
		h.server.console("drop 5000006 " + fay[0]);
		h.await("userOffline [" + confId + ", " + fay[1] + "]");
		assertEquals("[]", h.adaptor.getUserList(confId).toString());
	}

	@Test
	public void muteAndUnmuteAll() throws Exception {
		String confId = h.start("5000007", "1234");
		h.adaptor.muteAll(confId);
		// Muting is reported through conferenceInfoUpdated rather than returned by the call, so
		// the test waits for that callback with each state.
		h.await("conferenceInfoUpdated [" + confId, "MUTE=true");
		h.adaptor.unmuteAll(confId);
		h.await("conferenceInfoUpdated [" + confId, "MUTE=false");
	}

	@Test
	public void conferenceOptions() throws Exception {
		String confId = h.start("5000008", "1234");
		// TALKER_NOTIFY yields no callback, so only the command reaching the server is checked;
		// MUTE set as an option reports MUTE=true the same way muteAll does.
		h.adaptor.setConferenceOption(confId, ConferenceOption.TALKER_NOTIFY, "false");
		Harness.awaitServer("< audio 21 {room=5000008}");
		h.adaptor.setConferenceOption(confId, ConferenceOption.MUTE, "true");
		h.await("conferenceInfoUpdated [" + confId, "MUTE=true");
	}

	@Test
	public void callerOptions() throws Exception {
		String confId = h.start("5000009", "1234");
		String[] gus = h.callIn(confId, "5000009", "5550109", "Gus");
		h.adaptor.setUserOption(confId, gus[1], UserOption.MUTE, "true");
		h.await("userInfoUpdated [" + confId, "Gus 5550109 PARTICIPANT muted=true");
		// HOLD and MIC_LEVEL are checked at the server; the commands name the caller by its bridge
		// id gus[0] although the adaptor was given gus[1], and the level "normal" arrives as
		// level=medium.
		h.adaptor.setUserOption(confId, gus[1], UserOption.HOLD, "true");
		Harness.awaitServer("< audio 18 {room=5000009, participant_id=" + gus[0] + "}");
		h.adaptor.setUserOption(confId, gus[1], UserOption.MIC_LEVEL, "normal");
		Harness.awaitServer("< audio 35 {level=medium, room=5000009, participant_id=" + gus[0] + "}");
	}

	@Test
	public void activeSpeakersOnForTheNewOffForTheOld() throws Exception {
		String confId = h.start("5000010", "1234");
		String[] hal = h.callIn(confId, "5000010", "5550110", "Hal");
		String[] ida = h.callIn(confId, "5000010", "5550111", "Ida");
		// When a second caller speaks, the one update that marks it talking must also turn the
		// first caller's talking flag off.
		h.server.console("speak 5000010 " + hal[0]);
		h.await("userInfoUpdated [" + confId, "Hal 5550110 PARTICIPANT muted=false hold=false talking=true");
		h.server.console("speak 5000010 " + ida[0]);
		String update = h.await("userInfoUpdated [" + confId, "Ida 5550111 PARTICIPANT muted=false hold=false talking=true");
		assertTrue(update, update.contains("Hal 5550110 PARTICIPANT muted=false hold=false talking=false"));
	}

	@Test
	public void keyedTokenLinksThePhoneToAWebUser() throws Exception {
		String confId = h.start("5000011", "1234");
		String[] jo = h.callIn(confId, "5000011", "5550112", "Jo");
		// The token goes into the set before the digits are keyed, since the harness answers
		// isValidTelephonyToken from it; the keyed 4321 arrives as *4321#, wrapped in the prefix
		// and postfix from the harness settings.
		h.tokens.add("*4321#");
		h.server.console("dtmf 5000011 " + jo[0] + " 4321");
		h.await("isValidTelephonyToken [" + confId + ", *4321#]");
		h.await("userInfoUpdated [" + confId, "Jo 5550112", "token=*4321#");
	}

	@Test
	public void recordStartsOnceActiveAndStops() throws Exception {
		String confId = h.start("5000012", "1234");
		h.adaptor.startRecording(confId, "minutes.mp3");
		// audioRecordingStarted carries the conference id, the file name and the room number;
		// audioRecordingStopped carries only the conference id.
		h.await("audioRecordingStarted [" + confId + ", minutes.mp3, 5000012]");
		h.adaptor.stopRecording(confId, StopRecordingCause.USER_REQUEST);
		h.await("audioRecordingStopped [" + confId + "]");
	}

	@Test
	public void fetchARecordingOrFailForAnUnknownOne() throws Exception {
		String confId = h.start("5000013", "1234");
		h.adaptor.startRecording(confId, "fetched.mp3");
		h.adaptor.stopRecording(confId, StopRecordingCause.USER_REQUEST);
		h.await("audioRecordingStopped [" + confId + "]");
		File file = File.createTempFile("fetched", ".mp3");
		// The download takes parallel arrays of file names and rooms plus a local path, and
		// returns an id that audioDownloadComplete reports with true or false; the fetched file
		// must begin with the recording's name and room.
		String id = h.adaptor.addPendingAudioDownload(new String[] { "fetched.mp3" }, new String[] { "5000013" }, file.getPath());
		h.await("audioDownloadComplete [" + id + ", true]");
		assertTrue(Files.readString(file.toPath()).startsWith("recording fetched.mp3 of room 5000013"));
		// A file that was never recorded still gets an id and fails only through the callback,
		// with false.
		String unknown = h.adaptor.addPendingAudioDownload(new String[] { "none.mp3" }, new String[] { "5000013" }, file.getPath());
		h.await("audioDownloadComplete [" + unknown + ", false]");
	}

	@Test
	public void breakoutRoomsAndBackToTheMainRoom() throws Exception {
		String confId = h.start("5000014", "1234");
		assertEquals("[1, 2, 3]", h.adaptor.getSubConferenceIds(confId, 3).toString());
		String[] kim = h.callIn(confId, "5000014", "5550114", "Kim");
		h.adaptor.moveUserToSubConference(confId, kim[1], "2");
		// The trailing space in "location=2 " keeps a location such as 20 from matching; back in
		// the main room the location is the conference id itself.
		h.await("userInfoUpdated [" + confId, "Kim", "location=2 ");
		h.adaptor.moveAllToMainConference(confId);
		h.await("userInfoUpdated [" + confId, "Kim", "location=" + confId);
	}

	@Test
	public void breakoutNamesReachTheBridgeAsTheirNumberAndTheMainRoomAsZero() throws Exception {
		String confId = h.start("5000015", "1234");
		String[] lee = h.callIn(confId, "5000015", "5550115", "Lee");
		// "Breakout 3" must reach the bridge as 3, and both the conference id and "MainMeeting"
		// bring the caller back to the main room.
		h.adaptor.moveUserToSubConference(confId, lee[1], "Breakout 3");
		h.await("userInfoUpdated [" + confId, "Lee", "location=3 ");
		h.adaptor.moveUserToSubConference(confId, lee[1], confId);
		h.await("userInfoUpdated [" + confId, "Lee", "location=" + confId);
		h.adaptor.moveUserToSubConference(confId, lee[1], "Breakout 1");
		h.await("userInfoUpdated [" + confId, "Lee", "location=1 ");
		h.adaptor.moveUserToSubConference(confId, lee[1], "MainMeeting");
		h.await("userInfoUpdated [" + confId, "Lee", "location=" + confId);
		Harness.awaitServer("< audio 11 {room=5000015, mode=admin}");
		// Splitting on the text yields one more piece than there are matches, so length minus 1
		// counts how often it was sent; over the four moves it must appear exactly once.
		assertEquals(1, Harness.serverOutput.toString().split("audio 11 \\{room=5000015").length - 1);
	}

	@Test
	public void endByTheHostByTheBridgeAndDestroyTheSession() throws Exception {
		// When the host ends a conference it goes inactive at once; when the bridge ends it,
		// conferenceEnded comes first. After destroyConferenceSession the id is unknown, so
		// startConference gives INVALID_ARGUMENT rather than NOT_ACTIVE.
		String ended = h.start("5000017", "1234");
		h.adaptor.endConference(ended);
		Harness.awaitServer("< audio 2 {room=5000017}");
		assertEquals("TELEPHONY_CONFERENCE_NOT_ACTIVE", failure(() -> h.adaptor.getConferenceInfo(ended)));
		String bridgeEnded = h.start("5000018", "1234");
		h.server.console("end 5000018");
		h.await("conferenceEnded [" + bridgeEnded + "]");
		assertEquals("TELEPHONY_CONFERENCE_NOT_ACTIVE", failure(() -> h.adaptor.getUserList(bridgeEnded)));
		h.adaptor.destroyConferenceSession(ended);
		assertEquals("TELEPHONY_INVALID_ARGUMENT", failure(() -> h.adaptor.startConference(ended)));
	}

	@Test
	public void controlChannel() throws Exception {
		BridgeProxyImpl bridge = h.adaptor.getBridge();
		bridge.registerForControlEvents("adaptor-1");
		// Only the registered id gets status 0 with an empty command list; the unregistered
		// "adaptor-2" gets status -1.
		assertTrue(bridge.getControlMessages("adaptor-1").contains("<api_response status=\"0\"><control_commands/>"));
		assertTrue(bridge.getControlMessages("adaptor-2").contains("status=\"-1\""));
		bridge.sendConfigFileContents("a=1", "settings", "capabilities");
		// The first argument arrives as m1_config, the second as telephony_settings and the third
		// as telephony_capabilities.
		Harness.awaitServer("telephony_settings=settings, telephony_capabilities=capabilities, m1_config=a=1}");
	}
}
