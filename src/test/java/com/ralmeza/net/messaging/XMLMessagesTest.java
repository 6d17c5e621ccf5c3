/*
 * Pins the XML wire format of the messaging classes. Commands built by the int constructors are
 * compared with XMLOutputter's text. Replies, built by reply and passed to the String
 * constructors, are checked through the values read from them.
 */
package com.ralmeza.net.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralmeza.adobeconnect.beans.Conference;

import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.Test;

/**
 * The wire format: commands as sent, each reply as read.
 */
public class XMLMessagesTest {

	/**
	 * Wraps a body in the reply envelope; for example, reply("0", "") gives an api_response with
	 * status 0 and no content inside ralmeza.
	 */
	static String reply(String status, String body) {
		return "<ralmeza><api_response status=\"" + status + "\">" + body + "</api_response></ralmeza>";
	}

	@Test
	public void commandsCarryTheirNumberParametersValueAndRepeatedElements() {
		XMLAudioMessage msg = new XMLAudioMessage(32);
		msg.addCommandParameter("room", "3370710");
		// Two calls with the same element name give two dialout elements in call order, instead of
		// one element with the attribute overwritten.
		msg.addElementAttribute("dialout", "private_id", "a");
		msg.addElementAttribute("dialout", "private_id", "b");
		// The expected text follows XMLOutputter's default format, with a space before the closing
		// /> of an empty element.
		assertEquals("<ralmeza><api_command id=\"32\"><room>3370710</room><dialout private_id=\"a\" />"
				+ "<dialout private_id=\"b\" /></api_command></ralmeza>", new XMLOutputter().outputString(msg.getRoot()));
		// An event-source registration carries the source as the command's text, not as a child
		// element.
		XMLEventMessages register = new XMLEventMessages(1, "audio:3370710");
		assertEquals("<ralmeza><api_command id=\"1\">audio:3370710</api_command></ralmeza>",
				new XMLOutputter().outputString(register.getRoot()));
		XMLAuthenticationMessage login = new XMLAuthenticationMessage(32);
		login.AddElementWithText("user", "adaptor@host");
		assertEquals("<ralmeza><api_command id=\"32\"><user>adaptor@host</user></api_command></ralmeza>",
				new XMLOutputter().outputString(login.getRoot()));
	}

	@Test
	public void statusIsReadAndAnUnreadableReplyFails() {
		// -2 is read from the status attribute. An empty string or a document without api_response
		// gives -1, the same value as a reply whose status is -1.
		assertEquals(-2, new XMLControlMessage(reply("-2", "")).getResponseStatus());
		assertEquals(-1, new XMLControlMessage("").getResponseStatus());
		assertEquals(-1, new XMLControlMessage("<ralmeza/>").getResponseStatus());
	}

	@Test
	public void authenticationRepliesGiveTokenAndChallenge() {
		// A challenge reply gives both token and challenge. A reply with only a token gives that
		// token as the v2 token, and a failure with no token element gives null.
		XMLAuthenticationMessage challenge = new XMLAuthenticationMessage(reply("0", "<token>T1</token><challenge>C1</challenge>"));
		assertEquals("T1", challenge.getChallengeResponseToken());
		assertEquals("C1", challenge.getChallengeResponseText());
		assertEquals("T2", new XMLAuthenticationMessage(reply("0", "<token>T2</token>")).getV2Token());
		assertNull(new XMLAuthenticationMessage(reply("-1", "")).getV2Token());
	}

	@Test
	public void audioRepliesAreRead() {
		// getParticipantList returns the participant elements as they are, one per participant,
		// whatever children each has; a failure reply with no body gives an empty list, not null.
		List participants = new XMLAudioMessage(reply("0", "<participants><participant participant_id=\"4\">"
				+ "<call_state>connected</call_state></participant><participant participant_id=\"5\"/></participants>"))
				.getParticipantList();
		assertEquals(2, participants.size());
		assertEquals("4", ((Element) participants.get(0)).getAttributeValue("participant_id"));
		assertEquals(0, new XMLAudioMessage(reply("-3", "")).getParticipantList().size());

		List numbers = new XMLAudioMessage(reply("0", "<access_numbers><access_number number=\"2125550100\" "
				+ "location=\"United States\" type=\"toll\" language=\"en\"/></access_numbers>")).getAccessNumberList();
		assertEquals("United States", ((Element) numbers.get(0)).getAttributeValue("location"));

		// The status comes from the recording_status element and the URL from its mp3_url child;
		// without that element the status is null.
		XMLAudioMessage recording = new XMLAudioMessage(
				reply("0", "<recording_status status=\"completed\"><mp3_url>http://h/r.mp3</mp3_url></recording_status>"));
		assertEquals("completed", recording.getRecordingStatusFromRecordingStatusResponse());
		assertEquals("http://h/r.mp3", recording.getMp3URLFromRecordingStatusResponse());
		assertNull(new XMLAudioMessage(reply("0", "")).getRecordingStatusFromRecordingStatusResponse());

		// toConference maps the room attribute to the room id and reads muted and locked as
		// booleans. Without a conference_state element it gives null, and the dial-out flag reads
		// false.
		XMLAudioMessage state = new XMLAudioMessage(reply("0",
				"<conference_state room=\"3370710\" muted=\"true\" locked=\"false\" dial_out_enabled=\"true\"/>"));
		Conference conf = state.toConference();
		assertEquals("3370710", conf.getRoomId());
		assertTrue(conf.isMuted());
		assertFalse(conf.isLocked());
		assertTrue(state.isOutDialEnabledOnConferenceState());
		assertNull(new XMLAudioMessage(reply("-3", "")).toConference());
		assertFalse(new XMLAudioMessage(reply("-3", "")).isOutDialEnabledOnConferenceState());
	}

	@Test
	public void validationRepliesNameEachRefusedParameter() {
		// Each invalid child names one refused parameter. host_pin, security_code (the entry pin),
		// room and did_number are each reported by their own method, and only the ones named are
		// true.
		XMLAudioMessage refused = new XMLAudioMessage(reply("-1", "<invalid>host_pin</invalid><invalid>security_code</invalid>"));
		assertFalse(refused.hasInvalidRoomNumber());
		assertFalse(refused.hasInvalidDIDNumber());
		assertTrue(refused.hasInvalidHostPin());
		assertTrue(refused.hasInvalidEntryPin());
		XMLAudioMessage all = new XMLAudioMessage(reply("-1", "<invalid>room</invalid><invalid>did_number</invalid>"));
		assertTrue(all.hasInvalidRoomNumber());
		assertTrue(all.hasInvalidDIDNumber());
	}
}
