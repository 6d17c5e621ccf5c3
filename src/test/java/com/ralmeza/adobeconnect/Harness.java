/*
 * Builds one adaptor wired to its own stub API server, with a proxy callback that records each
 * call as text and answers token checks from a set. start and callIn use these pieces to set up a
 * running conference and callers, and await and awaitServer poll the recorded calls and the
 * captured console output.
 */
package com.ralmeza.adobeconnect;

import static org.junit.Assert.fail;

import com.adobe.connectpro.telephony.adaptor.TelephonyCallback;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.ApiServer;

/**
 * The adaptor as the host joins it: the API server stand-in on a free loopback port, initAdaptor
 * with settings pointing at it, and a callback that records each call as "method [args]". What the
 * stand-in prints (each command it gets, each event it queues) is kept too.
 */
class Harness {

	/**
	 * Static and shared by every harness in the JVM, so tests clear it with setLength(0) before
	 * looking for output; StringBuffer's methods are synchronized, so appends and the searches in
	 * awaitServer do not interleave.
	 */
	static final StringBuffer serverOutput = new StringBuffer();

	static {
		PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				serverOutput.append((char) b);
				console.write(b);
			}
		}, true));
	}

	final ApiServer server;
	final RalmeZaAdobeConnectAdaptor adaptor = new RalmeZaAdobeConnectAdaptor();
	/**
	 * Guarded by locking the list itself, in both the callback proxy and await.
	 */
	final List<String> calls = new ArrayList<String>();
	final Set<String> tokens = new HashSet<String>();

	/**
	 * settings are name-value pairs applied after the defaults, so a pair such as the api_server
	 * URL replaces the default; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	Harness(String... settings) throws Exception {
		server = ApiServer.start(0);
		Map<String, String> config = new HashMap<String, String>();
		config.put("m1.connect.telephony.api_server", "http://127.0.0.1:" + server.getPort());
		config.put("m1.connect.telephony.authentication_service_endpoint", "auth");
		config.put("m1.connect.telephony.events_service_endpoint", "events");
		config.put("m1.connect.telephony.audio_service_endpoint", "audio");
		config.put("m1.connect.telephony.api_server.login", "adaptor");
		config.put("m1.connect.telephony.api_server.password", "secret");
		config.put("m1.connect.message.timeout", "10");
		config.put("m1.connect.ftp.ssh", "false");
		config.put("RALMEZA_DTMF_PREFIX_TOKEN", "*");
		config.put("RALMEZA_DTMF_POSTFIX_TOKEN", "#");
		config.put("DIALIN_NUMBERS", "RalmeZa_Access_Number_United_States\nRalmeZa_Access_Number_France");
		for (int i = 0; i < settings.length; i += 2) {
			config.put(settings[i], settings[i + 1]);
		}
		TelephonyCallback callback = (TelephonyCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { TelephonyCallback.class }, (proxy, method, a) -> {
					synchronized (calls) {
						calls.add(method.getName() + " " + Arrays.deepToString(a));
					}
					// Every callback returns null except isValidTelephonyToken, whose second
					// argument is looked up in tokens.
					return method.getName().equals("isValidTelephonyToken") ? tokens.contains(a[1]) : null;
				});
		adaptor.initAdaptor(callback, config, "test");
	}

	/**
	 * A null participantCode is stored as null, which the validation test uses for a profile
	 * without a code.
	 */
	static Map<String, String> profile(String room, String hostPin, String participantCode) {
		Map<String, String> profile = new HashMap<String, String>();
		profile.put(RalmeZaAdobeConnectAdaptor.CONF_ID, room);
		profile.put("x-tel-ralmeza-host-pin", hostPin);
		profile.put("x-tel-ralmeza-participant-code", participantCode);
		return profile;
	}

	/** Starts a conference in the room as the host does, and waits for conferenceStarted. */
	String start(String room, String hostPin) throws Exception {
		String confId = adaptor.initConferenceSession(profile(room, hostPin, ""));
		adaptor.startConference(confId);
		await("conferenceStarted [" + confId);
		return confId;
	}

	/**
	 * A caller dials in to the room on the stand-in's console; waits for userOnline. Returns the
	 * call's bridge id and the adaptor's id for it.
	 */
	String[] callIn(String confId, String room, String number, String name) throws Exception {
		String reply = server.console("call " + room + " " + number + " " + name);
		String online = await("userOnline [" + confId, name + " " + number);
		// The bridge id is the console reply's text after "bridge id ", ten characters; the
		// adaptor's id is the fourth space-separated word of the recorded userOnline.
		return new String[] { reply.substring(reply.indexOf("bridge id ") + 10), online.split(" ")[3] };
	}

	/** Takes the first recorded call holding every part, waiting for it up to 15 s. */
	String await(String... parts) throws InterruptedException {
		// 150 rounds of 100 ms make the 15 s; removing the match means a second await for the same
		// text needs a second callback.
		for (int i = 0; i < 150; i++) {
			synchronized (calls) {
				for (String call : calls) {
					if (Arrays.stream(parts).allMatch(call::contains)) {
						// Removing inside the loop is followed at once by return, so the iteration
						// never continues and no ConcurrentModificationException can arise.
						calls.remove(call);
						return call;
					}
				}
			}
			Thread.sleep(100);
		}
		// fail throws, so the return is never reached.
		fail("no callback with " + Arrays.toString(parts) + " in " + calls);
		return null;
	}

	/** Waits up to 15 s for the stand-in to print this. */
	static void awaitServer(String text) throws InterruptedException {
		for (int i = 0; i < 150 && serverOutput.indexOf(text) < 0; i++) {
			Thread.sleep(100);
		}
		if (serverOutput.indexOf(text) < 0) {
			fail("the API server did not print " + text);
		}
	}
}
