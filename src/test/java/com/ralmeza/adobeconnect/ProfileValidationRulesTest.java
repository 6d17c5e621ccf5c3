/*
 * Sets a BridgeProxyImpl subclass on an adaptor that is never initialised, and its
 * validateRoomInfo throws with the reasons each test gives. validateTelephonyProfile's
 * ValidateException message then lists the fields held invalid. The last two tests use a full
 * Harness instead, one with its server stopped and one pointed at a server that answers plain
 * text, and both must fail as TELEPHONY_SERVER_DOWN.
 */
package com.ralmeza.adobeconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.adobe.connectpro.telephony.adaptor.ValidateException;
import com.ralmeza.adobeconnect.beans.AccessNumberType;
import com.ralmeza.adobeconnect.bridge.BridgeInfoValidationException;
import com.ralmeza.adobeconnect.bridge.BridgeProxyImpl;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * validateTelephonyProfile against a bridge that refuses with the reasons a test gives, or none,
 * against an API server that is down, and against a server whose replies are not the API's XML.
 */
public class ProfileValidationRulesTest {

	final RalmeZaAdobeConnectAdaptor adaptor = new RalmeZaAdobeConnectAdaptor();

	/**
	 * The subclass refuses every room whatever its arguments, adding each reason in order, so the
	 * returned message shows how the adaptor maps that list of reasons.
	 */
	String invalidFields(String room, String hostPin, String code, Integer... reasons) {
		adaptor.setBridge(new BridgeProxyImpl(adaptor) {
			@Override
			public void validateRoomInfo(String roomNo, String did, String pin, String entryCode)
					throws BridgeInfoValidationException {
				BridgeInfoValidationException e = new BridgeInfoValidationException("refused");
				for (int reason : reasons) {
					e.addReason(reason);
				}
				throw e;
			}
		});
		return assertThrows(ValidateException.class,
				() -> adaptor.validateTelephonyProfile(Harness.profile(room, hostPin, code))).getMessage();
	}

	@Test
	public void badCharactersThenEmptyFieldsAreRefusedBeforeTheBridgeIsAsked() {
		// The letter in the room, the space in the PIN and the "#" in the code mark all three
		// fields. With empty strings only the room and the PIN are named, since the code is
		// optional.
		assertEquals("TELEPHONY_INVALID_FIELDS [x-tel-ralmeza-conference-id, x-tel-ralmeza-host-pin, x-tel-ralmeza-participant-code]",
				invalidFields("33a-0710", "00 0", "12#", 16));
		assertEquals("TELEPHONY_INVALID_FIELDS [x-tel-ralmeza-conference-id, x-tel-ralmeza-host-pin]",
				invalidFields("", "", "", 16));
	}

	@Test
	public void bridgeReasonsNameTheirFieldsAPinOrCodeReasonClearsTheRoomOnes() {
		// Reason 16 names the conference id and 17 the conference number. Adding 18 leaves only
		// the host PIN. With 19 the participant code replaces the conference id, and 17 given
		// after it still adds the number.
		assertEquals("TELEPHONY_INVALID_FIELDS [x-tel-ralmeza-conference-id, x-tel-ralmeza-conference-number]",
				invalidFields("3370710", "1", "", 16, 17));
		assertEquals("TELEPHONY_INVALID_FIELDS [x-tel-ralmeza-host-pin]", invalidFields("3370710", "1", "", 16, 17, 18));
		assertEquals("TELEPHONY_INVALID_FIELDS [x-tel-ralmeza-participant-code, x-tel-ralmeza-conference-number]",
				invalidFields("3370710", "1", "2", 16, 19, 17));
	}

	@Test
	public void unknownReasonsPassAndUsNumbersGetTheirOne() throws Exception {
		adaptor.setBridge(new BridgeProxyImpl(adaptor) {
			@Override
			public void validateRoomInfo(String roomNo, String did, String pin, String entryCode)
					throws BridgeInfoValidationException {
				BridgeInfoValidationException e = new BridgeInfoValidationException("refused");
				// Reason 20 names no field, so validation passes and the access numbers come back.
				// The United States number 2125550100 is given +1, the French one only a plus, and
				// both keep their plain country names.
				e.addReason(20);
				throw e;
			}

			@Override
			public List<AccessNumberType> getAccessNumbers(String roomNumber) {
				return Arrays.asList(new AccessNumberType("United States", "toll", "2125550100", "en"),
						new AccessNumberType("France", "toll", "33123456789", "fr"));
			}
		});
		assertEquals("[+12125550100 United States, +33123456789 France]",
				adaptor.validateTelephonyProfile(Harness.profile("3370710", "000000", "")).toString());
	}

	@Test
	public void aStoppedApiServerFailsAsServerDown() throws Exception {
		Harness h = new Harness();
		// The harness starts against a live server that is then stopped, so the failure comes from
		// the validation request and not from startup.
		h.server.stop();
		assertEquals("TELEPHONY_SERVER_DOWN", assertThrows(ValidateException.class,
				() -> h.adaptor.validateTelephonyProfile(Harness.profile("3370710", "000000", ""))).getMessage());
	}

	@Test
	public void aReplyThatIsNotTheApisXmlFailsAsServerDown() throws Exception {
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path answers 200 with plain text, so the request itself succeeds but the body is
		// not the API's XML.
		page.createContext("/", exchange -> {
			byte[] body = "Service temporarily unavailable".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		page.start();
		Harness h = new Harness("m1.connect.telephony.api_server", "http://127.0.0.1:" + page.getAddress().getPort());
		assertEquals("TELEPHONY_SERVER_DOWN", assertThrows(ValidateException.class,
				() -> h.adaptor.validateTelephonyProfile(Harness.profile("3370710", "000000", ""))).getMessage());
	}
}
