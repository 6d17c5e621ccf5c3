/*
 * Runs the bridge proxy class's own main method in a child JVM, from a temporary directory holding
 * an m1config.cfg that points at a stub API server on a free port. It checks that the child exits
 * with 0, prints no stack trace, and that the server saw its session run through to the end.
 */
package com.ralmeza.adobeconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralmeza.adobeconnect.bridge.BridgeProxyImpl;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import stubs.ApiServer;

public class BridgeCheckTest {

	@Test
	public void theBridgeProxysOwnSessionRunsThroughToStop() throws Exception {
		// The buffer is shared by the whole JVM, so it is cleared first, and the awaits below can
		// then only match what this child process sent.
		Harness.serverOutput.setLength(0);
		ApiServer server = ApiServer.start(0);
		File dir = Files.createTempDirectory("bridge-check").toFile();
		Files.writeString(new File(dir, "m1config.cfg").toPath(),
				"m1.connect.telephony.api_server=http://127.0.0.1:" + server.getPort() + "\n"
						+ "m1.connect.telephony.authentication_service_endpoint=auth\n"
						+ "m1.connect.telephony.events_service_endpoint=events\n"
						+ "m1.connect.telephony.audio_service_endpoint=audio\n"
						+ "m1.connect.telephony.api_server.login=adaptor\n"
						+ "m1.connect.telephony.api_server.password=secret\n");
		Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), BridgeProxyImpl.class.getName()).directory(dir)
				.redirectErrorStream(true).start();
		// All output is read before waitFor so the child cannot block on a full pipe; the text
		// then serves as the assertion message.
		String output = new String(run.getInputStream().readAllBytes());
		assertEquals(output, 0, run.waitFor());
		// A line holding "\tat " would be a printed stack trace, so an exception the child only
		// logged still fails the test.
		assertFalse(output, output.contains("\tat "));
		Harness.awaitServer("< audio 12 {room=3370710, subconference=8");
		Harness.awaitServer("< audio 13 {");
		Harness.awaitServer("< audio 14 {");
		Harness.awaitServer("< audio 2 {room=3370710}");
		Harness.awaitServer("< auth 16 ");
	}
}
