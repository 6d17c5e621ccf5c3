/*
 * Starts one conference in a shared harness and, for each check, reconfigures the running adaptor
 * with Properties, dials out and waits for the exact phone_number the stub server prints. The
 * private_id in the same line ties the printed number to that dial-out. The last test calls
 * findCCodeInPatt directly on digit arrays.
 */
package com.ralmeza.adobeconnect;

import static com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo.UserType.PARTICIPANT;
import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How dialOut writes the number it sends to the bridge.
 */
public class PhoneNumberRulesTest {

	static Harness h;
	static String confId;

	@BeforeClass
	public static void startConference() throws Exception {
		h = new Harness("m1.connect.message.timeout", "60");
		confId = h.start("3370710", "000000");
	}

	/**
	 * The ftp.ssh setting is always false; the other settings come as name-value pairs, and an odd
	 * count throws.
	 */
	static void configure(String... settings) throws Exception {
		Properties config = new Properties();
		config.setProperty("m1.connect.ftp.ssh", "false");
		for (int i = 0; i < settings.length; i += 2) {
			config.setProperty(settings[i], settings[i + 1]);
		}
		h.adaptor.configure(config);
	}

	static void assertSent(String expected, String given) throws Exception {
		String id = h.adaptor.dialOut(confId, given, PARTICIPANT, "Pat", false);
		// serverOutput is not cleared between checks, so the id that follows the number is what
		// keeps a match from an earlier dial-out.
		Harness.awaitServer("phone_number=" + expected + ", private_id=" + id + ",");
	}

	@Test
	public void e164NumbersLoseThePlusUsOnesGetNoPrefixUnlessAsked() throws Exception {
		configure();
		// Spaces, brackets and dashes are dropped, and "+1 (212) 555-0100" becomes 12125550100. A
		// non-US "+44" number gets 00 in place of the plus, and a national "020" number keeps its
		// zero. With useE164ForUS a US number gets 00 too.
		assertSent("12125550100", "+1 (212) 555-0100");
		assertSent("00442079460000", "+44 20 7946 0000");
		assertSent("02079460000", "020-7946-0000");
		configure("useE164ForUS", "true");
		assertSent("0012125550100", "+12125550100");
	}

	@Test
	public void theInternationalPrefixOptionPrefixesAllButUsAndPrefixedNumbers() throws Exception {
		// With the option set, "44..." gains 00, while a number starting with 1 and one already
		// starting with 011 are left as they are; "+44..." gets 00 either way.
		configure("m1.connect.international.prefix.for.dialout", "true");
		assertSent("00442079460000", "442079460000");
		assertSent("12125550100", "12125550100");
		assertSent("0112125550100", "0112125550100");
		assertSent("00442079460000", "+442079460000");
	}

	@Test
	public void countryCodeIsTakenFromTheFirstDigits() {
		// A code of one, two or three leading digits is returned, as the first five show; the
		// three last inputs give an empty string.
		assertEquals("1", h.adaptor.findCCodeInPatt("12125550100".toCharArray()));
		assertEquals("44", h.adaptor.findCCodeInPatt("442079460000".toCharArray()));
		assertEquals("353", h.adaptor.findCCodeInPatt("3531234567".toCharArray()));
		assertEquals("20", h.adaptor.findCCodeInPatt("201234567".toCharArray()));
		assertEquals("212", h.adaptor.findCCodeInPatt("212612345".toCharArray()));
		assertEquals("", h.adaptor.findCCodeInPatt("4x".toCharArray()));
		assertEquals("", h.adaptor.findCCodeInPatt("0044".toCharArray()));
		assertEquals("", h.adaptor.findCCodeInPatt("35".toCharArray()));
	}
}
