/*
 * Runs once per recording on its own thread. The copy and both commands run one after another, so
 * the converter only starts on a finished file. Any exception ends the run and reports failure
 * instead of success, whether it comes from the wait, the address lookup, the copy or a non-zero
 * exit code.
 */
package com.ralmeza.util.download;

import com.ralmeza.adobeconnect.bridge.BridgeProxyImpl;
import com.ralmeza.logging.SimpleLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread that fetches one recording: after the delay it asks the bridge for the recording's
 * address, fetches it to the audio file path (with ssh on, by running the ssh download command
 * with the address and the destination as its two last arguments), runs the converter command on
 * the file when one is set, and reports the outcome to the listener under the download's id.
 */
public class FileDownloader extends Thread {

	private static Logger log = SimpleLog.getLog();

	private final int delaySeconds;
	private final String recordingRef;
	private final String audioFilePath;
	private final DownloadListener listener;
	private final String id;
	private final String converterCmd;
	private final String sshDownloadCmd;
	private final boolean ssh;
	private final BridgeProxyImpl bridge;
	private final String room;

	public FileDownloader(int delaySeconds, String recordingRef, String audioFilePath, DownloadListener listener,
			String id, String converterCmd, String sshDownloadCmd, boolean ssh, BridgeProxyImpl bridge, String room) {
		setName("M1-file-downloader-" + recordingRef);
		this.delaySeconds = delaySeconds;
		this.recordingRef = recordingRef;
		this.audioFilePath = audioFilePath;
		this.listener = listener;
		this.id = id;
		this.converterCmd = converterCmd;
		this.sshDownloadCmd = sshDownloadCmd;
		this.ssh = ssh;
		this.bridge = bridge;
		this.room = room;
	}

	@Override
	public void run() {
		try {
			// The delay is converted to milliseconds with a long multiply, so a large delay cannot
			// overflow int; for example, a delay of 30 sleeps 30000 ms.
			sleep(delaySeconds * 1000L);
			String url = bridge.getRecordingFTPURL(room, recordingRef);
			log.info("downloading " + url + " to " + audioFilePath);
			if (ssh) {
				runCommand(sshDownloadCmd, url, audioFilePath);
			} else {
				// try-with-resources closes the stream even if the copy fails, and
				// REPLACE_EXISTING overwrites any file already at the path.
				try (InputStream in = new URL(url).openStream()) {
					Files.copy(in, new File(audioFilePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			// The converter receives the audio file path as its last argument; a null or empty
			// command skips conversion.
			if (converterCmd != null && !converterCmd.isEmpty()) {
				runCommand(converterCmd, audioFilePath);
			}
			// Reached only after the copy and any conversion have succeeded.
			listener.onDownloadSuccessful(id);
		} catch (Exception e) {
			log.log(Level.INFO, "download of " + recordingRef + " failed", e);
			listener.onDownloadFailed(id);
		}
	}

	/**
	 * Runs the command, its words split on spaces, with the arguments after them; anything but
	 * exit code 0 is a failure.
	 */
	private void runCommand(String command, String... args) throws Exception {
		// The command is split on whitespace, so an argument that itself contains spaces cannot be
		// expressed. For example, "cmd -q" with (url, path) runs [cmd, -q, url, path].
		List<String> words = new ArrayList<String>(Arrays.asList(command.trim().split("\\s+")));
		words.addAll(Arrays.asList(args));
		// inheritIO sends the child's output to this process's console, so no pipe needs draining
		// and waitFor cannot stall on a full buffer.
		Process process = new ProcessBuilder(words).inheritIO().start();
		int exit = process.waitFor();
		if (exit != 0) {
			// The message names only the program, which is the first word of the command.
			throw new Exception(words.get(0) + " exited with " + exit);
		}
	}
}
