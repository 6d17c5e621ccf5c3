/*
 * Connects the Connect telephony adaptor interface to an audio-conference bridge. Requests from
 * Connect (start, end, dial out, hang up, mute, recording, breakouts, profile checks) are looked
 * up in the shared ConferenceStateManagerImpl and forwarded to a BridgeProxyImpl. Bridge events
 * come back through the BridgeProxyEvents callbacks, update that state, and are reported to
 * Connect through the static TelephonyCallback. initAdaptor must run first: it stores the callback
 * and starts the sweeper, bridge and state-check threads. A session is opened by
 * initConferenceSession and started by startConference, which queues a ConfStateCheck that
 * onTimeout turns into a start failure if the check expires.
 */
package com.ralmeza.adobeconnect;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.AdaptorField;
import com.adobe.connectpro.telephony.adaptor.AnnouncementOption;
import com.adobe.connectpro.telephony.adaptor.ConferenceInfo;
import com.adobe.connectpro.telephony.adaptor.ConferenceNumber;
import com.adobe.connectpro.telephony.adaptor.ConferenceOption;
import com.adobe.connectpro.telephony.adaptor.DialInStep;
import com.adobe.connectpro.telephony.adaptor.FailureCode;
import com.adobe.connectpro.telephony.adaptor.TelephonyAdaptor;
import com.adobe.connectpro.telephony.adaptor.TelephonyCallback;
import com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo;
import com.adobe.connectpro.telephony.adaptor.UserOption;
import com.adobe.connectpro.telephony.adaptor.ValidateException;
import com.ralmeza.adobeconnect.beans.AccessNumberType;
import com.ralmeza.adobeconnect.beans.BridgeStatusCodes;
import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.adobeconnect.beans.Participant;
import com.ralmeza.adobeconnect.bridge.BridgeInfoValidationException;
import com.ralmeza.adobeconnect.bridge.BridgeProxyAuthenticationManagerImpl;
import com.ralmeza.adobeconnect.bridge.BridgeProxyCommands;
import com.ralmeza.adobeconnect.bridge.BridgeProxyEvents;
import com.ralmeza.adobeconnect.bridge.BridgeProxyException;
import com.ralmeza.adobeconnect.bridge.BridgeProxyImpl;
import com.ralmeza.adobeconnect.conferencestatemanager.ConfStateCheck;
import com.ralmeza.adobeconnect.conferencestatemanager.ConfStateCheckTimeout;
import com.ralmeza.adobeconnect.conferencestatemanager.ConfStateChecks;
import com.ralmeza.adobeconnect.conferencestatemanager.ConfStateUpdater;
import com.ralmeza.adobeconnect.conferencestatemanager.ConferenceStateManagerImpl;
import com.ralmeza.adobeconnect.management.TelephonyAdaptorMXBean;
import com.ralmeza.api.service.Status;
import com.ralmeza.logging.SimpleLog;
import com.ralmeza.net.messaging.SentMessage;
import com.ralmeza.net.messaging.SentMessageSweeper;
import com.ralmeza.net.messaging.SentMessageSweeperCallback;
import com.ralmeza.net.messaging.SentMessageTimeout;
import com.ralmeza.net.messaging.SentMessages;
import com.ralmeza.util.download.DownloadListener;
import com.ralmeza.util.download.FileDownloader;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * One object plays every role at once: the telephony adaptor called by Connect, the listener for
 * bridge events and file downloads, the handler for expired sent messages and state checks, and
 * the JMX bean that exposes the counters.
 */
public class RalmeZaAdobeConnectAdaptor implements TelephonyAdaptor,
		DownloadListener, BridgeProxyEvents, SentMessageTimeout,
		SentMessageSweeperCallback, ConfStateCheckTimeout,
		TelephonyAdaptorMXBean {

	private static final String PRE_SP1_MEETING_ONE_HOST_PIN = "x-tel-ralmeza-password";

	/**
	 * Profile key holding the host PIN. startConference refuses a profile without it, and
	 * validateTelephonyProfile requires it to be non-empty and all digits.
	 */
	private static final String MEETING_ONE_HOST_PIN = "x-tel-ralmeza-host-pin";

	/**
	 * Optional profile key. validateTelephonyProfile treats an absent value as empty but rejects
	 * any non-digit character.
	 */
	private static final String PARTICIPANT_CODE = "x-tel-ralmeza-participant-code";

	/**
	 * Profile key holding the bridge room number. Every non-digit is stripped before it reaches
	 * the bridge, so "123-456" is sent as "123456".
	 */
	public static final String CONF_ID = "x-tel-ralmeza-conference-id";

	/**
	 * Profile key declared as a hidden, non-required field. Validation reports it as invalid only
	 * when the bridge returns reason 17.
	 */
	private static final String CONF_NUM = "x-tel-ralmeza-conference-number";

	/**
	 * Option names passed to onParticipantOption, which sends the participant's whole user info
	 * whichever name is given.
	 */
	public static final String OPT_TALKER_NOTIFY = "talkerNotify";

	public static final String OPT_MIC_LEVEL = "miclev";

	public static final String OPT_MUTE = "mute";

	public static final String OPT_HOLD = "hold";

	/**
	 * Text removed from sub-conference ids before a move, so "Breakout 3" reaches the bridge as
	 * "3".
	 */
	private static final String TAG_BREAKOUT = "Breakout ";

	/**
	 * Prefix put in front of numbers that dialOut treats as international.
	 */
	private static final String INTERNATIONAL_DIALING_CODE = "00";

	/**
	 * Shared by every instance and by other classes through the static accessors. startUp replaces
	 * it with a fresh manager.
	 */
	private static ConferenceStateManagerImpl stateManager = null;

	private static Logger log = SimpleLog.getLog();

	/**
	 * Set by initAdaptor; every event and timeout reports to Connect through it, so it must be set
	 * before the bridge starts delivering events.
	 */
	private static TelephonyCallback connectCallback;

	private BridgeProxyImpl bridge;

	/**
	 * True from the constructor onward, and configure can only set it to true, so
	 * addPendingAudioDownload always logs the URL and header lists.
	 */
	private boolean debug;

	private boolean recordingEnabled;

	private boolean validationEnabled;

	/**
	 * Sweeps SentMessages and calls OnTimedOut for each request that expires. It is built in
	 * startUp and stopped in shutdown.
	 */
	SentMessageSweeper timeoutManager;

	/**
	 * Holds a ConfStateUpdater, which startUp and shutdown cast to Thread and to ConfStateUpdater;
	 * it calls onTimeout for expired ConfStateChecks.
	 */
	Runnable confStateChecker;

	private MBeanServer mbs;

	private ObjectName mBeanName;

	/**
	 * Passed to every FileDownloader. configure clamps a negative value to 0 and uses 3600 when
	 * the value does not parse.
	 */
	private int ftpDownloadDelay;

	private String audioConverterCmd;

	/**
	 * Read from m1.connect.message.timeout, or 60 when it is missing or not a number. It sets the
	 * sweeper delay and the state-check timeout.
	 */
	private int messageTimeout;

	/**
	 * When true, configure fails unless sshDownloadCommand is present; both values are handed to
	 * each FileDownloader.
	 */
	private boolean ssh;

	private String sshDownloadCommand;

	/**
	 * Static and on by default. It is switched off only when ENABLE_TOKEN_MERGE is "false" in any
	 * case, and while off onAudioSynch ignores DTMF tokens.
	 */
	private static boolean tokenMergeEnabled = false;

	/**
	 * Optional text put around the DTMF digits in onAudioSynch: with prefix "A", digits "123" and
	 * postfix "B" the token checked is "A123B". A null part is skipped.
	 */
	private Object preFixDTMFToken;

	private Object postDTMFToken;

	/**
	 * Counters read by the MXBean getters and zeroed by resetStats. Each update is done inside a
	 * synchronized block on the counter object.
	 */
	private Long nbConfsStarted;

	private Long failedDialouts;

	private Long successfulDialouts;

	private Long failedDownloads;

	private Long successfulDownloads;

	private Long confsFailedtoStart;

	/**
	 * When true, dialOut adds "00" to digit strings that do not already start with "00", "011" or
	 * "1".
	 */
	private boolean addInternationalDialingPrefixToNumber;

	public static String adaptorId;

	/**
	 * Static, so the last configure call decides it for all instances; other code reads it through
	 * isUsingEventsLoopForDialout.
	 */
	private static boolean useEventsLoopForDialout = true;

	/**
	 * A map that is used to store the properties that are sent by connect
	 * server. This is for keeping track of which conference user properties
	 * belong to so that when the start conference function gets called, the
	 * conference can be looked up and started.
	 */
	private Map<String, Map<String, String>> confIdsToProfileMap;

	/**
	 * If true, US numbers given in E.164 form get the international dialing
	 * prefix like other countries; otherwise their leading '+' is just dropped
	 */
	private boolean useE164forUs = false;

	/**
	 * Read from other classes to learn whether DTMF token merging was left on by startUp.
	 */
	public static boolean isTokenMergeOn() {
		return tokenMergeEnabled;
	}

	public static ConferenceStateManagerImpl getStateManager() {
		return stateManager;
	}

	/**
	 * Replaces the manager that every lookup in this class uses.
	 */
	public static void setStateManager(ConferenceStateManagerImpl sm) {
		stateManager = sm;
	}

	/**
	 * Sets defaults only; nothing can serve requests until initAdaptor has run startUp.
	 */
	public RalmeZaAdobeConnectAdaptor() {
		SimpleLog.InitLogging();
		log = SimpleLog.getLog();

		bridge = null;
		debug = true;
		recordingEnabled = true;
		validationEnabled = true;
		timeoutManager = null;
		confStateChecker = null;
		mbs = null;
		mBeanName = null;
		ftpDownloadDelay = 0;
		audioConverterCmd = null;

		nbConfsStarted = 0L;
		failedDialouts = 0L;
		successfulDialouts = 0L;
		failedDownloads = 0L;
		successfulDownloads = 0L;
		confsFailedtoStart = 0L;
		confIdsToProfileMap = null;
	}

	/**
	 * Startup runs in a fixed order: configure, token settings, dial-in keys, sweeper, state
	 * manager, bridge, state-check thread, JMX registration. The first exception stops the
	 * remaining steps and is only logged, so initAdaptor still returns normally.
	 */
	private void startUp(Map configMap) {
		try {
			// Load configuration for this adaptor:
			Properties config = new Properties();

			// Properties is a Hashtable and rejects null keys or values. Such a failure is
			// swallowed, keeping the entries copied before it.
			try {
				config.putAll(configMap);
			} catch (Exception e) {
				// this is being swallowed
			}
			// Throws when ssh is on without a download command, which skips everything after it,
			// including the bridge start.
			configure(config);

			tokenMergeEnabled = true;
			try {
				// A missing key gives null, which is not "false", so merging stays on.
				String enableTokenMergeSetting = (String) configMap.get("ENABLE_TOKEN_MERGE");
				// Token merging stays on unless the setting turns it off.
				tokenMergeEnabled = !"false".equalsIgnoreCase(enableTokenMergeSetting);
			} catch (Exception e) {
				// swallow this
			}
			// Both tokens may stay null; onAudioSynch skips a null part.
			try {
				preFixDTMFToken = configMap
						.get("RALMEZA_DTMF_PREFIX_TOKEN");
				postDTMFToken = configMap
						.get("RALMEZA_DTMF_POSTFIX_TOKEN");
			} catch (Exception e) {
				// swallow this
			}
			// Parse the dial in number keys, one per line
			try {
				log.fine("parsing dial in number keys");
				String dialInNumbers = (String) configMap.get("DIALIN_NUMBERS");
				// split drops trailing empty strings, so a value made only of newlines gives zero
				// keys. A missing value throws inside this try and leaves dialIns empty.
				String[] accessNumbers = dialInNumbers.split("\n");
				if (accessNumbers.length == 0) {
					log.fine("no access numbers present in telephony settings, access numbers will all be in English");
				}
				// Trimming removes spaces and a trailing carriage return, so keys match the
				// underscore form built in validateTelephonyProfile.
				for (String s : accessNumbers) {
					log.fine("adding " + s.trim() + " as an access number key");
					dialIns.add(s.trim());
				} 
			} catch (Exception e) {
			}

			// The sweeper hands expired messages back to this object; its delay comes from
			// messageTimeout.
			timeoutManager = new SentMessageSweeper(this, 30);
			timeoutManager.setDelay(messageTimeout);
			SentMessages.setTimeOutHandler(this);
			timeoutManager.start();

			// The state manager is built before the bridge starts, so the first bridge events find
			// it.
			stateManager = new ConferenceStateManagerImpl();

			// The bridge is given this object as its event listener and reads the same Properties
			// as configure.
			bridge = new BridgeProxyImpl(this);
			bridge.configure(config);
			bridge.start();

			// The checker gets the bridge and this object, and reports expired checks through
			// onTimeout.
			confStateChecker = new ConfStateUpdater(bridge, messageTimeout, this);
			((Thread) confStateChecker).start();

			// Registration uses one fixed ObjectName, so it fails if that name is already
			// registered in the JVM. The outer catch logs the failure after all threads have
			// started.
			register();

			log.info("### Initialization complete.");
		} catch (Exception e) {
			log.log(Level.INFO, "### Initialization failed.", e);
		}
	}

	/**
	 * Each setting falls back to a default when it is absent. Booleans are true only for "true" in
	 * any case, so "yes" or "1" counts as false.
	 */
	void configure(Properties config) throws Exception {

		try {
			// getProperty returns null for a missing key rather than throwing, so the ssh check
			// below relies on that null.
			sshDownloadCommand = config
					.getProperty("m1.connect.sshdownload.cmd");
		} catch (Exception e) {
			sshDownloadCommand = null;
			log.log(Level.CONFIG,
					"m1.connect.sshdownload.cmd not present in config file");
		}
		try {
			log.info("configure, m1.connect.message.timeout = "
					+ config.getProperty("m1.connect.message.timeout"));
			// A missing or non-numeric value makes parseInt throw, and the timeout falls back to
			// 60.
			messageTimeout = (Integer.parseInt(config
					.getProperty("m1.connect.message.timeout")));
		} catch (Exception e) {
			messageTimeout = 60;
		}

		String loglevel = config.getProperty("m1.connect.loglevel", "warn");
		if (loglevel.equalsIgnoreCase("debug"))
			debug = true;

		String boolstr = config.getProperty(
				"m1.connect.recording.enabled", "false");
		recordingEnabled = "TRUE".equalsIgnoreCase(boolstr);

		boolstr = config.getProperty("m1.connect.validation.enabled",
				"true");
		validationEnabled = "TRUE".equalsIgnoreCase(boolstr);

		// Defaults to true, so a config without this key must supply m1.connect.sshdownload.cmd.
		boolstr = config.getProperty("m1.connect.ftp.ssh", "true");
		ssh = "TRUE".equalsIgnoreCase(boolstr);

		if (ssh) {
			if (sshDownloadCommand == null) {
				log.log(Level.WARNING,
						"ssh set to true, but ssh download command is missing");
				throw new Exception(
						"ssh set to true, but ssh download command is missing");
			}
		}

		String intstr = config.getProperty("m1.connect.ftp.delay", "0");
		try {
			// "-5" becomes 0 through the check below, while "abc" throws and gives 3600.
			ftpDownloadDelay = Integer.parseInt(intstr);
			if (ftpDownloadDelay < 0)
				ftpDownloadDelay = 0;
		} catch (Exception e) {
			log.log(Level.INFO,
					"Invalid value for FTP delay, setting to 3600", e);
			ftpDownloadDelay = 3600;
		}
		boolstr = config.getProperty(
				"m1.connect.events-loop-for-dialout", "true");
		useEventsLoopForDialout = "TRUE".equalsIgnoreCase(boolstr);
		log.info("useEventsLoopForDialout = " + useEventsLoopForDialout);

		boolstr = config.getProperty(
				"m1.connect.international.prefix.for.dialout", "false");
		addInternationalDialingPrefixToNumber = "TRUE"
				.equalsIgnoreCase(boolstr);
		log.info("addInternationalDialingPrefixToNumber = "
				+ addInternationalDialingPrefixToNumber);

		// The key is case-sensitive and spelled "useE164ForUS"; the resulting flag is read only by
		// dialOut.
		boolstr = config.getProperty("useE164ForUS", "false");
		useE164forUs = "TRUE".equalsIgnoreCase(boolstr);
	}

	@Override
	protected void finalize() {
		shutdown();
		try {
			unregister();
		} catch (InstanceNotFoundException e) {
			e.printStackTrace();
		} catch (MBeanRegistrationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The bridge is stopped first so it stops delivering events, then the sweeper and the
	 * state-check thread stop.
	 */
	private void shutdown() {
		if (bridge != null) {
			try {
				bridge.stop();
			} catch (Exception e) {
				log.log(Level.INFO, "shutdown exception", e);
			}
		}
		timeoutManager.stopRunning();
		((ConfStateUpdater) confStateChecker).stopChecks();
	}

	/**
	 * Clears pending work for a conference known by its Connect id and unknown ids throw
	 * TELEPHONY_CONFERENCE_NOT_ACTIVE. The bridge is asked to end the conference only when
	 * endOnBridge is true. The conference stays in the state manager; onEndConference removes it.
	 */
	public void doEndConference(String confId, boolean endOnBridge)
			throws Exception {
		log.log(Level.INFO, "entering endConference\n" + confId);
		Conference conference = stateManager.getConferenceByConnectId(confId);
		if (conference == null) {
			throw new AdaptorException(
					FailureCode.TELEPHONY_CONFERENCE_NOT_ACTIVE);
		}

		// remove any pending actions for this conference
		SentMessages.removePendingMessagesForRoom(conference.getConnectId());

		// Removing the end-conference message keeps it from timing out after the conference has
		// ended.
		SentMessages.removeSentMessage(BridgeProxyCommands.END_CONFERENCE, conference.getRoomId(), log);

		try {
			if (endOnBridge) {
				bridge.endConference(conference);
			}
		} catch (BridgeProxyException bre) {
			if (bre.getReason() == 1){
					
			}
			// Any bridge failure reaches Connect as TELEPHONY_INTERNAL_ERROR.
			throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR);
		} finally {
			// Room events stop in finally, so they stop whether or not the bridge call succeeded.
			bridge.stopReceivingRoomEvents(conference.getRoomId());

		}
	}

	private void updateParticipantUI(Participant existingParticipant,
			Participant updatedParticipant) {
		log.info("entering update ui participant "
				+ existingParticipant.getId());
		updatedParticipant.setId(existingParticipant.getId());

		onParticipantOption(0, updatedParticipant, RalmeZaAdobeConnectAdaptor.OPT_MUTE);
		onParticipantOption(0, updatedParticipant, RalmeZaAdobeConnectAdaptor.OPT_HOLD);
		existingParticipant.setBridgeId(updatedParticipant.getBridgeId());

	}

	/**
	 * Runs when the bridge confirms a start. For an active conference it loads the bridge's
	 * participant list into the state manager and reports the conference to Connect as started or
	 * reconnected. An inactive conference, or any exception, such as an unknown confId giving a
	 * null conf, is reported as startConferenceFailed with TELEPHONY_UNKNOWN_ERROR.
	 */
	public void onStartConference(int status, String confId,
			String roomNumber,boolean isReconnect) {
		log.info("onStartConference status=" + Integer.toString(status) + "\n"
				+ confId);
		Conference conf = stateManager.getConferenceByConnectId(confId);

		try {

			if (conf.isActive()) {

				synchronized (nbConfsStarted) {
					nbConfsStarted++;
				}

				log.info("asking for participant list in " + conf.getRoomId());
				List plist = bridge.getParticipantList(conf.getRoomId());
				List userList = new ArrayList();
				for (int i = 0; i < plist.size(); i++) {
					Participant p = (Participant) plist.get(i);
					// A participant whose id is empty or the text "null" in any case gets a newly
					// created id, which is then passed back to the bridge for this room.
					if (p.getId().isEmpty()
							|| p.getId().equalsIgnoreCase("null")) {
						String id = p.createId();
						p.setId(id);
						bridge.setPrivateId(p, conf.getRoomId());
					} 
					p.setSynchedWithAudio(true);
					userList.add(p.toTelephonyUserInfo());
					stateManager.addParticipant(p);
				}

				// set the talker option on start of conference
				bridge.setOption(conf, ConferenceOption.TALKER_NOTIFY, "true");

				ConferenceInfo confInfo = new ConferenceInfo(confId);
				// Mute and lock are read from the bridge state for roomNumber; talker notify,
				// music on hold and music are always reported as "true".
				Conference confState = bridge.getConferenceState(roomNumber);
				confInfo.setConferenceOption(ConferenceOption.TALKER_NOTIFY, "true");
				confInfo.setConferenceOption(ConferenceOption.MUSIC_ON_HOLD, "true");
				confInfo.setConferenceOption(ConferenceOption.MUTE,Boolean.toString(confState.isMuted()));
				confInfo.setConferenceOption(ConferenceOption.LOCK, Boolean.toString(confState.isLocked()));
				confInfo.setConferenceOption(ConferenceOption.MUSIC, "true");
				
				if (!isReconnect) {
					connectCallback.conferenceStarted(confId, confInfo, userList);
				}
				else {
					connectCallback.conferenceReconnected(confId, confInfo, userList);
				}

				// Speaker refresh is requested only after Connect has been given the user list.
				bridge.refreshSpeakerList(conf.getRoomId());

			} else {
				connectCallback.startConferenceFailed(confId,
						FailureCode.TELEPHONY_UNKNOWN_ERROR);
			}
		} catch (Exception e) {
			log.log(Level.INFO, "onStartConferenceEvent", e);
			connectCallback.startConferenceFailed(confId,
					FailureCode.TELEPHONY_UNKNOWN_ERROR);
		}

	}

	@Override
	public void onEndConference(int status, Conference conf) {
		try {
			if (conf != null) {
				doEndConference(conf.getConnectId(), false);
			}
			stateManager.removeConference(conf);
			connectCallback.conferenceEnded(conf.getConnectId());
			conf = null;
		} catch (Exception e) {
			log.log(Level.INFO, "onEndConferenceEvent", e);
		}
	}

	@Override
	public void onDialOut(int status, Participant part) {

		// remove the pending dial out message and state check for this participant
		SentMessages.removeSentMessage(BridgeProxyCommands.DIAL_OUT, part.getId(), log);
		ConfStateChecks.removePendingActions(3, part.getConfId(),
				part.getId());

		// The user info is taken before the state changes, so Connect gets the participant as the
		// bridge reported it.
		TelephonyUserInfo tui = part.toTelephonyUserInfo();

		try {
			log.info("onDialOutEvent.\n" + part.toString());
			// Success needs both status 0 and a connected participant; anything else removes the
			// participant and reports a failure. Bridge statuses busy, no answer and unreachable map
			// to line busy, no answer and invalid argument; all other codes map to unknown error.
			if (status == 0 && part.isConnected()) {
				stateManager.addParticipant(part);
				part.setSynchedWithAudio(true);
				connectCallback.userOnline(part.getConfId(), tui);
				synchronized (successfulDialouts) {
					successfulDialouts++;
				}

			} else {
				stateManager.removeParticipant(part);
				if (status == BridgeStatusCodes.SOUTBOUND_BUSY) {
					connectCallback.dialOutFailed(part.getConfId(),
							part.getId(),
							FailureCode.TELEPHONY_USER_LINE_BUSY);
				} else if (status == BridgeStatusCodes.SOUTBOUND_NO_ANSWER) {
					connectCallback.dialOutFailed(part.getConfId(),
							part.getId(),
							FailureCode.TELEPHONY_USER_ANS_NO_RESPONSE);
				} else if (status == BridgeStatusCodes.SOUTBOUND_UNREACHABLE) {
					connectCallback.dialOutFailed(part.getConfId(),
							part.getId(), FailureCode.TELEPHONY_INVALID_ARGUMENT);
				} else {
					connectCallback.dialOutFailed(part.getConfId(),
							part.getId(), FailureCode.TELEPHONY_UNKNOWN_ERROR);
				}
				synchronized (failedDialouts) {
					failedDialouts++;
				}

			}
		} catch (Exception e) {

			log.log(Level.INFO, "onDialout Exception", e);
		}
	}

	@Override
	public void onHangUp(int status, Participant part) {
		if (status == 0) {
			connectCallback.userOffline(part.getConfId(), part.getId());
			stateManager.removeParticipant(part);
		}
	}

	@Override
	public void onInboundCall(int status, Participant part) {
		if (part.isConnected()) {
			connectCallback.userOnline(part.getConfId(),part.toTelephonyUserInfo());
			part.setSynchedWithAudio(true);
			bridge.setPrivateId(part, part.getRoomNumber());
		}
	}

	@Override
	public void onStartRecording(int status, Conference conf, String ref) {
		if (status != 0) {
			return;
		}
		conf.setRecording(true);
		connectCallback.audioRecordingStarted(conf.getConnectId(), ref,conf.getRoomId());
	}

	@Override
	public void OnTimedOut(SentMessage sentMessage) {

		// Only end-conference and stop-recording requests are handled; other types time out with
		// no action here.
		if (sentMessage.getType() == BridgeProxyCommands.END_CONFERENCE) {
			ProcessTimedOutEndConference(sentMessage);
		}
     else if (sentMessage.getType() == BridgeProxyCommands.STOP_RECORDING) {
			 ProcessTimedOutStopRecording(sentMessage);
		}
	}

	/**
	 * c.getRoom() holds the Connect conference id, because checks are built with confId first. The
	 * conference is marked inactive but left in the state manager, and the failure reaches Connect
	 * as reconnectFailed or startConferenceFailed depending on isReconnect.
	 */
	private void ProcessTimedOutConfStart(ConfStateCheck c, boolean isReconnect) {
		log.info("ProcessTimedOutConfStart " + c.getRoom());
		synchronized (confsFailedtoStart) {
			confsFailedtoStart++;
		}

		Conference conf = stateManager.getConferenceByConnectId(c.getRoom());
		if (conf != null) {
			conf.setActive(false);
		}

		if (isReconnect) {
			connectCallback.reconnectFailed(c.getRoom(), FailureCode.TELEPHONY_UNKNOWN_ERROR);
		} else {
			connectCallback.startConferenceFailed(c.getRoom(), FailureCode.TELEPHONY_UNKNOWN_ERROR);
		}
	}

	private void ProcessTimedOutEndConference(SentMessage sentMessage) {
		log.log(Level.CONFIG, "ProcessTimedOutEndConference "
				+ sentMessage.getOwnerId());
	}

	private void ProcessTimedOutStartRecording(ConfStateCheck c) {
	}

	private void ProcessTimedOutStopRecording(SentMessage sentMessage) {
	}

	@Override
	public void onStopRecording(int status, Conference conf) {

		log.log(Level.CONFIG, "recording stopped for conference "
				+ conf.getTelephonyId());
		conf.setRecording(false);

		connectCallback.audioRecordingStopped(conf.getConnectId());

	}

	@Override
	public void onConferenceOption(int status, Conference conf) {

	}

	@Override
	public void onParticipantOption(int status, Participant part,String option) {
		try {
			if (part == null)
				return;

			Conference conf = stateManager.getConferenceByConnectId(part.getConfId());
			if (conf != null) {
				connectCallback.userInfoUpdated(part.getConfId(),part.toTelephonyUserInfo());
			}
		} catch (Exception e) {
			log.log(Level.CONFIG, "Exception while dispatching message ", e);
		}
	}

	/**
	 * The inverse of the name mapping in moveUserToSubConference. "main", "0" and "MainMeeting"
	 * mean the main room and become the Connect conference id; any other location, such as "3", is
	 * stored as is.
	 */
	public void OnParticipantLocationChange(Participant part, Conference conf,
			String location) {

		if (location.equals("main") || location.equals("0") || location.equalsIgnoreCase("MainMeeting")) {
			part.setLocation(conf.getConnectId());
		} else {
			part.setLocation(location);
		}

		connectCallback.userInfoUpdated(conf.getConnectId(),part.toTelephonyUserInfo());

	}

	@Override
	public void onActiveSpeaker(String room, String[] parts) {
		log.info("onActiveSpeaker, room = " + room + ", part list is "
				+ parts.toString());
		Conference conf = stateManager.getConferenceByRoomNumber(room);

		List speakerUpdate = new ArrayList();
		List previousSpeakers = new ArrayList();

		if (conf != null) {
			// The previous speakers come back as participant ids, while parts holds bridge ids, so
			// the loop below compares through getBridgeId.
			previousSpeakers = stateManager.getSpeakersInConf(conf
					.getConnectId());

			// now, setup new speakerlist
			for (String pId : parts) {

				Participant p = stateManager.getParticipantByBridgeId(pId);
				if (p != null) {
					p.setSpeaking(true);
					speakerUpdate.add(p.toTelephonyUserInfo());
				}

			}

			for (Iterator it = previousSpeakers.iterator(); it.hasNext();) {
				String pId = (String) it.next();

				Participant p = stateManager.getParticipant(pId);

				boolean bFound = false;

				if (p != null) {

					for (String pSpeakerId : parts) {
						if (p.getBridgeId().equals(pSpeakerId)) {
							bFound = true;
							break;
						}
					}

					if (!bFound) {
						p.setSpeaking(false);
						speakerUpdate.add(p.toTelephonyUserInfo());
					}
				}

			}
			connectCallback.userInfoUpdated(conf.getConnectId(), speakerUpdate);
		}
	}

	public void onRecordingAvailable(String fileName, String fileRef) {
	}

	@Override
	public void tick() {
		log.info("tick");
	}

	/**
	 * A room the state manager does not know is ignored; otherwise the stored flag changes and
	 * Connect gets the whole conference info.
	 */
	public void OnMuteAll(String room_id) {
		Conference c = stateManager.getConferenceByRoomNumber(room_id);
		if (c != null) {
			c.setMuted(true);
			connectCallback.conferenceInfoUpdated(c.getConnectId(),
					Conference.toConferenceInfo(c));
		}
	}

	public void OnUnMuteAll(String room_id) {
		Conference c = stateManager.getConferenceByRoomNumber(room_id);
		if (c != null) {
			c.setMuted(false);
			connectCallback.conferenceInfoUpdated(c.getConnectId(),
					Conference.toConferenceInfo(c));
		}

	}

	// dtmf token arrived
	@Override
	public void onAudioSynch(Participant part, Conference conf, String token) {

		log.info("onAudioSynch, participant: " + part.getId() + ", room: " + conf.getRoomId() + ", token: " + token);

		if (tokenMergeEnabled) {
			if (part == null || conf == null || token == null) {
				log.log(Level.INFO, "invalid argument receieved in onAudioSynch");
			}
			String completeToken = "";

			if (preFixDTMFToken != null) {
				completeToken += preFixDTMFToken;
			}

			completeToken += token;

			if (postDTMFToken != null) {
				completeToken += postDTMFToken;
			}

			if (connectCallback.isValidTelephonyToken(conf.getConnectId(),completeToken)) {

				log.info("connect framework has validated token "+ completeToken + " as valid");

				part.setSynchedWithAudio(true);
				onParticipantOption(0, part, RalmeZaAdobeConnectAdaptor.OPT_MUTE);
				onParticipantOption(0, part, RalmeZaAdobeConnectAdaptor.OPT_HOLD);
				part.setToken(completeToken);
				log.info("complete token is: " + completeToken);

				log.info(part.getToken());
				connectCallback.userInfoUpdated(conf.getConnectId(),
						part.toTelephonyUserInfo());
			} else {
				log.info("connect framework has not validated token "
						+ completeToken + " as a valid token");
			}

		}
	}

	@Override
	public void onTimeout(ConfStateCheck c) {

		ConfStateChecks.removeCheck(c);

		if (c.getActionType().intValue() == 1) {
			ProcessTimedOutConfStart(c, false);
		}
		else if (c.getActionType().intValue() == 2) {
				ProcessTimedOutStartRecording(c);
		}
		else if (c.getActionType().intValue() == 3) {
				ProcessTimedOutDialout(c);
		}
		else if (c.getActionType().intValue() == 4) {
			ProcessTimedOutConfStart(c,true);
	}

	}

	/**
	 * The check's additional data is the participant id stored by dialOut. The timeout is handled
	 * as a no-answer result, so the participant is removed and Connect gets
	 * TELEPHONY_USER_ANS_NO_RESPONSE.
	 */
	private void ProcessTimedOutDialout(ConfStateCheck c) {
		log.log(Level.CONFIG, "ProcessTimedOutDialout " + c.getRoom() + " "
				+ c.getAdditionalData());
		Participant sentMessagePart = stateManager
				.getParticipant((String) c.getAdditionalData());
		onDialOut(BridgeStatusCodes.SOUTBOUND_NO_ANSWER, sentMessagePart);
	}

	// diagnostics method, closes a conference.
	@Override
	public void closeRoom(String room) {
		log.info("closeRoom");
		try {
			onEndConference(0, stateManager.getConferenceByRoomNumber(room));
		} catch (Exception e) {
		}
	}

	// also diagnostics method
	@Override
	public List<String> getRunningRooms() {

		List<String> roomList = new ArrayList<String>();

		// Room numbers of the state manager's conferences.
		Conference[] rooms = (Conference[]) stateManager.getConferences()
				.values().toArray(new Conference[0]);
		for (Conference r : rooms) {
			roomList.add(r.getRoomId());
		}
		return roomList;

	}

	// also diagnostcs method, restarts communications with the bridge
	@Override
	public void restartEventsLoop() {
		log.info("shutting down communications with the bridge");
		try {
			bridge.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		log.info("waiting 10 seconds");
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
		}
		log.info("restarting communcations with the bridge");
		try {
			bridge.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Registers this object in the platform MBean server under a fixed name, so only one instance
	 * per JVM can be registered.
	 */
	public MBeanServer register() throws MalformedObjectNameException,
			NullPointerException, InstanceAlreadyExistsException,
			MBeanRegistrationException, NotCompliantMBeanException {
		mbs = ManagementFactory.getPlatformMBeanServer();
		mBeanName = new ObjectName(
				"com.ralmeza.adobeconnect:type=TelephonyAdaptor");
		mbs.registerMBean(this, mBeanName);
		return mbs;
	}

	/**
	 * Clearing mbs makes a second call do nothing.
	 */
	public void unregister() throws InstanceNotFoundException,
			MBeanRegistrationException {
		if (mbs != null) {
			mbs.unregisterMBean(mBeanName);
			mbs = null;
		}
	}

	@Override
	public long getNbConfsStarted() {
		synchronized (nbConfsStarted) {
			return nbConfsStarted;
		}
	}

	@Override
	public long getNbFailedDialouts() {
		synchronized (failedDialouts) {
			return failedDialouts;
		}
	}

	@Override
	public long getNbReconnections() {
		return BridgeProxyAuthenticationManagerImpl.getReconnections();
	}

	@Override
	public long getNbSuccessfulDialouts() {
		synchronized (successfulDialouts) {
			return successfulDialouts;
		}
	}

	@Override
	public long getNbFailedDownloads() {
		synchronized (failedDownloads) {
			return failedDownloads;
		}
	}

	@Override
	public long getNbSuccessfulAudioDownloads() {
		synchronized (successfulDownloads) {
			return successfulDownloads;
		}
	}

	@Override
	public long getNbConfsFailedtoStart() {
		synchronized (confsFailedtoStart) {
			return confsFailedtoStart;
		}
	}

	public static boolean isUsingEventsLoopForDialout() {
		return useEventsLoopForDialout;
	}

	@Override
	public void resetStats() {

		synchronized (successfulDialouts) {
			successfulDialouts = 0L;
		}

		synchronized (failedDownloads) {
			failedDownloads = 0L;
		}

		synchronized (successfulDownloads) {
			successfulDownloads = 0L;
		}
		synchronized (confsFailedtoStart) {
			confsFailedtoStart = 0L;
		}

		synchronized (nbConfsStarted) {
			nbConfsStarted = 0L;
		}
		synchronized (failedDialouts) {
			failedDialouts = 0L;
		}

		BridgeProxyAuthenticationManagerImpl.resetConnectionStats();
	}

	public String adaptorCallback(Map<String, String[]> callbackParams) {
		return null;
	}

	/**
	 * All files in one request share one generated id, which the downloader callbacks return with
	 * their results. Each URL is paired with the header at the same index, taken as its room; a
	 * null header skips that file. Any exception, such as fewer headers than URLs, reports that id
	 * to Connect as failed, and the id is still returned.
	 */
	public String addPendingAudioDownload(String[] downloadUrls,
			String[] headers, String audioFilePath) throws AdaptorException {
		String id = UUID.randomUUID().toString();
		log.info("entering addPendingAudioDownload");
		try {
			if (debug) {
				StringBuffer sb = new StringBuffer();
				sb.append("DownloadUrls = {");
				for (int i = 0; i < downloadUrls.length; i++) {
					if (i > 0)
						sb.append(", ");
					sb.append(downloadUrls[i]);
				}
				sb.append("}\n");

				sb.append("headers = {");
				for (int i = 0; i < headers.length; i++) {
					if (i > 0)
						sb.append(", ");
					sb.append(headers[i]);
				}
				sb.append("}\n");

				log.info("addPendingAudioDownload.\naudioFilePath="
						+ audioFilePath + "\n" + sb.toString());
			}

			for (int i = 0; i < downloadUrls.length; i++) {
				// Despite its name, this holds the download URL handed to the downloader.
				String localFile = downloadUrls[i];
				log.info("localfile = " + localFile + " i = " + i);
				String room = headers[i];
				if (room == null) {
					log.info("room number not in map for file ref " + localFile
							+ ". This file wont be downloaded.");
				} else {

					FileDownloader fileDownLoader = new FileDownloader(
							ftpDownloadDelay, localFile, audioFilePath, this,
							id, audioConverterCmd, sshDownloadCommand, ssh,
							bridge, room);
					// Each file downloads on its own thread, so this method returns before any
					// download finishes.
					fileDownLoader.start();
				}

			}
		} catch (Exception e) {
			log.info("addPendingAudioDownload " + e.getMessage());
			try {
				log.info("calling audioDownloadComplete " + id + " false");
				connectCallback.audioDownloadComplete(id, false);
			} catch (Exception e1) {
				log.log(Level.INFO, "addPendingAudioDownload", e);
			}
		}

		return id;
	}

	/**
	 * Calling finalize directly stops the bridge and threads and unregisters the bean at once.
	 */
	public void destroyAdaptor() {
		finalize();
	}

	/**
	 * Ends the conference locally without a bridge request and drops its stored profile. Failures
	 * ending it are printed and the profile is still removed; a null confId only logs.
	 */
	public void destroyConferenceSession(String confId) {

		if (confId != null) {

			log.info("destroyConferenceSession - confId is " + confId);

			try {
				doEndConference(confId, false);
			} catch (Exception e) {
				log.info("exception occured ending conference ");
				e.printStackTrace();
			}

			synchronized (confIdsToProfileMap) {
				confIdsToProfileMap.remove(confId);
			}

		} else {
			log.info("destroyConferenceSession - confId is null");
		}

	}

	/**
	 * Localization keys read from DIALIN_NUMBERS at startup and matched against access-number
	 * locations in validateTelephonyProfile.
	 */
	List<String> dialIns = new ArrayList<String>();

	/**
	 * Checks the arguments, normalizes the number to digits, and asks the bridge to dial. It
	 * returns the new participant id at once; the outcome reaches Connect later through onDialOut
	 * or the type-3 timeout. Bad arguments and unknown conferences throw
	 * TELEPHONY_INVALID_ARGUMENT.
	 */
	public String dialOut(String confId, String phoneNumber,
			TelephonyUserInfo.UserType userType, String userName, boolean isVideo)
			throws AdaptorException {

		if (confId == null || confId.length() == 0) {
			log.log(Level.INFO,
					"dialout failed, bad confId = "
							+ ((confId == null) ? "null" : confId));
			throw new AdaptorException(FailureCode.TELEPHONY_INVALID_ARGUMENT);
		}

		if (userName == null) {
			log.log(Level.INFO,
					"dialout failed, bad username argument = "
							+ ((userName == null) ? "null" : confId));
			throw new AdaptorException(FailureCode.TELEPHONY_INVALID_ARGUMENT);
		}

		if (phoneNumber == null || phoneNumber.length() == 0) {
			log.log(Level.INFO,
					"dialout failed, bad phoneNumber = "
							+ ((phoneNumber == null) ? "phoneNumber"
									: phoneNumber));
			throw new AdaptorException(FailureCode.TELEPHONY_INVALID_ARGUMENT);
		}

		phoneNumber = phoneNumber.trim();

		// A leading '+' is replaced by "00" unless the country code is "1" and useE164forUs is
		// off, in which case it is just dropped. Examples: "+1 555 010 0000" gives "15550100000",
		// and "+44 20 7946 0000" gives "00442079460000".
		if (phoneNumber.charAt(0) == '+') {
			// Only digits go to the code lookup, so "+1 (555)" is read as "1555".
			String cc = findCCodeInPatt(phoneNumber.substring(1).replaceAll("[^0-9]", "").toCharArray());
			log.info("cc = " + cc);
			if (cc != null) {

				if (cc.equals("1")) {

					if (!useE164forUs) {
						phoneNumber = phoneNumber.substring(1);
					} else {
						phoneNumber = INTERNATIONAL_DIALING_CODE + phoneNumber.substring(1);
					}

				} else {
					phoneNumber = INTERNATIONAL_DIALING_CODE + phoneNumber.substring(1);
				}
			} else {
				phoneNumber = INTERNATIONAL_DIALING_CODE + phoneNumber.substring(1);
			}
		}

		// Removes spaces, dashes, brackets and any other non-digits left in the number.
		phoneNumber = phoneNumber.replaceAll("[^0-9]", "");

		// With the flag on, "4420" becomes "004420", while numbers starting "00", "011" or "1" are
		// left as they are.
		if (addInternationalDialingPrefixToNumber
				&& !phoneNumber.startsWith(INTERNATIONAL_DIALING_CODE) 
				&& !phoneNumber.startsWith("011")
				&& !phoneNumber.startsWith("1")) {
			phoneNumber = INTERNATIONAL_DIALING_CODE + phoneNumber;
		}

		Conference conf = stateManager.getConferenceByConnectId(confId);

		if (conf == null) {
			log.log(Level.INFO,
					"dialout failed, unknown conference, confId = "
							+ ((confId == null) ? "null" : confId));
			throw new AdaptorException(FailureCode.TELEPHONY_INVALID_ARGUMENT);
		}

		// The participant and its id are created in the state manager before the bridge is
		// consulted.
		Participant part = stateManager.newParticipant(conf, userName, phoneNumber);

		boolean bDialoutAllowed = true;
		try {
			// If the permission check throws, dialing stays allowed.
			bDialoutAllowed = bridge.determineIfDialoutAllowedForRoom(conf
					.getRoomId());
		} catch (Exception e1) {
		}

		if (!bDialoutAllowed) {
			throw new AdaptorException(FailureCode.TELEPHONY_DIAL_OUT_DISALLOWED);
		}

		// A moderator gets user type 1 only when the conference has no host yet; everyone else
		// gets 0.
		if (userType == TelephonyUserInfo.UserType.MODERATOR && !stateManager.isHostInConf(conf)) {
			part.setUserType(1);
		} else {
			part.setUserType(0);
		}

		try {
			bridge.dialOut(part);

			// The check carries the participant id, which ProcessTimedOutDialout reads if no
			// dial-out result arrives first.
			ConfStateCheck c = new ConfStateCheck(confId, 3, part.getId());
			ConfStateChecks.addCheck(c);

			return part.getId();
		} catch (Exception c) {
			failedDialouts++;
			throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR);
		}
	}

	/**
	 * Asks the bridge to end the conference. Every failure, including an unknown conference, is
	 * printed and never reaches the caller.
	 */
	public void endConference(String confId) throws AdaptorException {
		try {
			doEndConference(confId, true);
		} catch (Exception e) {
			log.info("exception occured ending conference ");
			e.printStackTrace();

		}

	}

	public ConferenceInfo getConferenceInfo(String confId)
			throws AdaptorException {

		Conference conf = stateManager.getConferenceByConnectId(confId);
		if (conf != null) {
			return Conference.toConferenceInfo(conf);
		} else {
			throw new AdaptorException(
					FailureCode.TELEPHONY_CONFERENCE_NOT_ACTIVE);
		}

	}

	public List<DialInStep> getDialInSteps() throws AdaptorException {
		return null;
	}

	public Map<String, Map<String, String>> getLocalizationStrings()
			throws AdaptorException {
		return null;
	}

	/**
	 * This is a list of fields that need to appear inside an admin user's
	 * telephony profile in order to hook up the adaptor.
	 */
	public List<AdaptorField> getTelephonyFieldInfo() throws AdaptorException {

		List<AdaptorField> fieldList = new ArrayList<AdaptorField>();

		AdaptorField hostPin = new AdaptorField(MEETING_ONE_HOST_PIN,
				"{RalmeZaAdobeConnectAdaptor2}");
		AdaptorField roomNumber = new AdaptorField(CONF_ID,
				"{RalmeZaAdobeConnectAdaptor0}");
		AdaptorField participantCode = new AdaptorField(
				RalmeZaAdobeConnectAdaptor.PARTICIPANT_CODE,
				"{RalmeZaAdobeConnectAdaptor3}");
		AdaptorField conferenceNumber = new AdaptorField(
				RalmeZaAdobeConnectAdaptor.CONF_NUM,
				"{RalmeZaAdobeConnectAdaptor4}");

		AdaptorField url = new AdaptorField(
				"x-tel-ralmeza-company-url",
				"{RalmeZaAdobeConnectAdaptor12}");

		AdaptorField signUpText = new AdaptorField(
				"x-tel-ralmeza-sign-up-text",
				"{RalmeZaAdobeConnectAdaptor14}");

		// The conference number is hidden, optional and not user-defined.
		conferenceNumber.setRequired(false);
		conferenceNumber
				.setInMeetingDisplayLevel(AdaptorField.InMeetingDisplayLevel.NONE);
		conferenceNumber.setUIType(AdaptorField.UIType.HIDDEN);
		conferenceNumber.setUserDefined(false);
		fieldList.add(conferenceNumber);
		// The room number is required and shown to participants in the meeting, while the host PIN
		// below is required but never shown.
		roomNumber.setRequired(true);
		roomNumber
				.setInMeetingDisplayLevel(AdaptorField.InMeetingDisplayLevel.PARTICIPANTS);
		roomNumber.setUIType(AdaptorField.UIType.TEXT);
		roomNumber.setUserDefined(true);
		fieldList.add(roomNumber);
		hostPin.setInMeetingDisplayLevel(AdaptorField.InMeetingDisplayLevel.NONE);
		hostPin.setRequired(true);
		hostPin.setUIType(AdaptorField.UIType.TEXT);
		hostPin.setUserDefined(true);

		fieldList.add(hostPin);
		participantCode.setName("{RalmeZaAdobeConnectAdaptor3}");
		participantCode
				.setInMeetingDisplayLevel(AdaptorField.InMeetingDisplayLevel.PARTICIPANTS);
		participantCode.setRequired(false);
		participantCode.setUIType(AdaptorField.UIType.TEXT);
		participantCode.setUserDefined(true);

		fieldList.add(participantCode);

		url.setRequired(false);
		url.setInMeetingDisplayLevel(AdaptorField.InMeetingDisplayLevel.PARTICIPANTS);
		url.setUIType(AdaptorField.UIType.URL);
		url.setUserDefined(false);
		fieldList.add(url);

		signUpText.setRequired(false);
		signUpText
				.setInMeetingDisplayLevel(AdaptorField.InMeetingDisplayLevel.NONE);
		signUpText.setUIType(AdaptorField.UIType.TEXT);
		signUpText.setUserDefined(false);
		fieldList.add(signUpText);

		return fieldList;
	}

	/**
	 * A null confId gives TELEPHONY_INVALID_ARGUMENT and an unknown one
	 * TELEPHONY_CONFERENCE_NOT_ACTIVE; otherwise every participant the state manager holds for the
	 * conference is converted.
	 */
	public List<TelephonyUserInfo> getUserList(String confId)
			throws AdaptorException {
		List<TelephonyUserInfo> tuiList = new ArrayList<TelephonyUserInfo>();
		if (confId != null) {
			Conference c = stateManager.getConferenceByConnectId(confId);
			if (c != null) {
				Participant[] participants = stateManager.getParticipants(c);
				for (Participant p : participants) {
					tuiList.add(p.toTelephonyUserInfo());
				}
			} else {
				throw new AdaptorException(
						FailureCode.TELEPHONY_CONFERENCE_NOT_ACTIVE);
			}
		} else {
			throw new AdaptorException(FailureCode.TELEPHONY_INVALID_ARGUMENT);
		}

		return tuiList;
	}

	/**
	 * The participant is found by its id alone; confId is only checked for null. An unknown
	 * participant or a bridge failure gives TELEPHONY_INTERNAL_ERROR, and Connect learns of the
	 * actual hang-up through onHangUp.
	 */
	public void hangUp(String confId, String telephonyUserId)
			throws AdaptorException {

		log.log(Level.INFO, "entering hangUp\nconfId=" + confId
				+ "\ntelephonyUserId=" + telephonyUserId);
		if (telephonyUserId == null || confId == null) {
			throw new AdaptorException(FailureCode.TELEPHONY_INVALID_ARGUMENT);
		}

		Participant part = stateManager.getParticipant(telephonyUserId);
		if (part == null) {
			throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR);
		}

		try {
			bridge.hangUp(part);
		} catch (Exception be) {
			throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR);
		}

	}

	/**
	 * Must be the first call: the profile map, the callback and every thread and manager are set
	 * up here.
	 */
	public void initAdaptor(TelephonyCallback callBackObject,
			Map<String, String> configMap, String adaptorId)
			throws AdaptorException {
		confIdsToProfileMap = new HashMap<String, Map<String, String>>();
		connectCallback = callBackObject;
		startUp(configMap);
	}

	/**
	 * Stores the profile unchecked under a new random id; startConference later reads the room
	 * number and host PIN from it.
	 */
	public String initConferenceSession(Map<String, String> profileMap)
			throws AdaptorException {

		if (profileMap == null) {
			throw new AdaptorException(FailureCode.TELEPHONY_INVALID_ARGUMENT);
		}

		String confId = UUID.randomUUID().toString();

		synchronized (confIdsToProfileMap) {
			confIdsToProfileMap.put(confId, profileMap);
		}

		return confId;
	}

	/**
	 * The sub-conference flag is cleared only after the bridge has ended the sub-conferences; a
	 * bridge failure leaves the flag set and throws TELEPHONY_INTERNAL_ERROR.
	 */
	public void moveAllToMainConference(String confId) throws AdaptorException {
		log.info("entering moveAllToMainConference\nconfid =" + confId + "\n");

		if (confId == null || confId.length() == 0) {
			log.log(Level.INFO,
					"moveAllToMainConference failed, bad confId = "
							+ ((confId == null) ? "null" : confId));
			throw new AdaptorException(FailureCode.TELEPHONY_INVALID_ARGUMENT);
		}

		Conference conf = stateManager.getConferenceByConnectId(confId);
		if (conf != null) {
			try {
				bridge.end_subconferences(conf);
				conf.disableSubConfs();

			} catch (BridgeProxyException e) {
				log.info("Exception occured in end_subconferences "
						+ e.getMessage());
				throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR);
			}
		} else {
			throw new AdaptorException(
					FailureCode.TELEPHONY_CONFERENCE_NOT_ACTIVE);
		}
	}

	/**
	 * Turns sub-conferences on at the bridge the first time a user is moved, maps Connect's room
	 * name to the bridge location, and moves the participant. Any failure in those steps gives
	 * TELEPHONY_UNKNOWN_ERROR.
	 */
	public void moveUserToSubConference(String confId, String telephonyUserId,
			String subConferenceId) throws AdaptorException {

		log.info("entering moveUserToSubConference\nconfid=" + confId
				+ "\ntelephonyUserid= " + telephonyUserId
				+ "\nsubConfId = " + subConferenceId);

		if (confId == null || confId.length() == 0) {
			log.log(Level.INFO,
					"moveUserToSubConference failed, bad confId = "
							+ ((confId == null) ? "null" : confId));
			throw new AdaptorException(FailureCode.TELEPHONY_INVALID_ARGUMENT);
		}

		Conference conf = stateManager.getConferenceByConnectId(confId);
		if (conf == null) {
			throw new AdaptorException(
					FailureCode.TELEPHONY_CONFERENCE_NOT_ACTIVE);
		}

		Participant part = stateManager.getParticipant(telephonyUserId);

		if (part == null) {
			throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR);
		}

		if (conf == null)
			return;

		try {

			// The check and the enable run under one shared lock, so two concurrent moves cannot
			// both start sub-conferences.
			synchronized (ConferenceStateManagerImpl.dialOutEnabledSynchronizer) {
				if (!conf.areSubconfsEnabled()) {
					bridge.start_sub_conferences(conf, null);
					conf.enableSubConfs();
				}
			}

			// The conference's own id and "MainMeeting" both mean the main room; "Breakout 2"
			// becomes "2" below, matching the ids from getSubConferenceIds.
			if (subConferenceId.equals(confId) || subConferenceId.equals("MainMeeting")) {
				subConferenceId = "main";
			}
			subConferenceId = subConferenceId.replace(TAG_BREAKOUT, "");

			bridge.move_participant_to_location(conf, subConferenceId, part);
		} catch (Exception e) {
			throw new AdaptorException(FailureCode.TELEPHONY_UNKNOWN_ERROR);
		}

	}

	/**
	 * Every failure, including an unknown conference, reaches the caller as
	 * TELEPHONY_UNKNOWN_ERROR, because the inner throw is caught by the same catch.
	 */
	public void muteAll(String confId) throws AdaptorException {
		log.info("entering muteAll, confid is " + confId);
		try {
			Conference conf = stateManager.getConferenceByConnectId(confId);
			if (conf == null) {
				throw new AdaptorException(
						FailureCode.TELEPHONY_CONFERENCE_NOT_ACTIVE);
			}
			bridge.muteAll(conf.getRoomId());
		} catch (Exception e) {
			log.info("mute all caused an exception " + e.getMessage());
			throw new AdaptorException(FailureCode.TELEPHONY_UNKNOWN_ERROR);
		}

	}

	public void onConnectRoomEmpty(String roomId) {
	}

	public void onConnectUserLeft(String roomId, String telephonyUserId) {
	}

	/**
	 * Opens a new session from the profile and starts it as a reconnect, so a timeout calls
	 * reconnectFailed; the given user list is not used.
	 */
	public String reconnectConference(Map<String, String> profileMap,
			List<TelephonyUserInfo> userInfoList) throws AdaptorException {
		String confId = initConferenceSession(profileMap);
		startConference(confId, true);
		return confId;
	}

	public void setAnnouncementOption(String conferenceId,
			AnnouncementOption option, String optionValue)
			throws AdaptorException {

	}

	/**
	 * An unknown conference throws, but a bridge failure is only printed and the call still
	 * returns normally.
	 */
	public void setConferenceOption(String conferenceId,
			ConferenceOption optionName, String optionValue)
			throws AdaptorException {

		log.info("entering setOption\nconferenceId=" + conferenceId
				+ "\noptionName=" + optionName + "\noptionValue=" + optionValue);

		Conference conf = stateManager.getConferenceByConnectId(conferenceId);

		if (conf == null) {
			throw new AdaptorException(
					FailureCode.TELEPHONY_CONFERENCE_NOT_ACTIVE);
		}

		try {
			bridge.setOption(conf, optionName, optionValue);
		} catch (BridgeProxyException e) {
			e.printStackTrace();
		}

	}

	public void setCustomConferenceOption(String conferenceId,
			ConferenceOption optionName, String optionValue)
			throws AdaptorException {
	}

	public void setCustomUserOption(String conferenceId,
			String telephonyUserId, String optionName, String optionValue)
			throws AdaptorException {

	}

	/**
	 * A null user id returns quietly after the conference check; an unknown participant gives
	 * TELEPHONY_INVALID_ARGUMENT and a bridge failure TELEPHONY_UNKNOWN_ERROR.
	 */
	public void setUserOption(String conferenceId, String telephonyUserId,
			UserOption optionName, String optionValue) throws AdaptorException {

		log.info("entering setOption\nconferenceId=" + conferenceId
				+ "\ntelephonyUserId=" + telephonyUserId
				+ "\noptionName=" + optionName + "\noptionValue=" + optionValue);

		Conference conf = stateManager.getConferenceByConnectId(conferenceId);

		if (conf == null) {
			throw new AdaptorException(
					FailureCode.TELEPHONY_CONFERENCE_NOT_ACTIVE);
		}

		if (telephonyUserId == null)
			return;

		Participant part = stateManager.getParticipant(telephonyUserId);

		if (part == null) {
			throw new AdaptorException(FailureCode.TELEPHONY_INVALID_ARGUMENT);
		}

		try {
			bridge.setOption(part, optionName, optionValue);
		} catch (BridgeProxyException e) {
			throw new AdaptorException(FailureCode.TELEPHONY_UNKNOWN_ERROR);
		}
	}

	/**
	 * The profile must come from initConferenceSession and hold both a room number and a host PIN.
	 * Any conference already stored under this id is dropped before the bridge request. When the
	 * bridge accepts, a type-1 check (type 4 for reconnects) is queued so a missing start event
	 * becomes a failure through onTimeout.
	 */
	private void startConference(String confId,boolean isReconnect) throws AdaptorException {

		log.info("entering startConference with conf id " + confId);

		Map profileMap = null;
		synchronized (confIdsToProfileMap) {
			profileMap = confIdsToProfileMap.get(confId);
		}

		if (profileMap == null) {
			log.info("couldn't find profile for " + confId
					+ " in profile map");
			throw new AdaptorException(
					FailureCode.TELEPHONY_INVALID_ARGUMENT);
		}

		String roomNumber = (String) profileMap.get(CONF_ID);

		String hostPin = (String) profileMap.get(MEETING_ONE_HOST_PIN);

		if (roomNumber == null || hostPin == null) {
			log.info("room number or host pin not in audio profile");

			throw new AdaptorException(
					FailureCode.TELEPHONY_INVALID_FIELDS);
		}

		log.info("found profile ok, room number is " + roomNumber);

		roomNumber = roomNumber.replaceAll("[^0-9]", "");

		// Only type-1 checks are cleared here, before the new one is queued.
		ConfStateChecks.removePendingActions(1, confId, null);

		Conference conf = stateManager.getConferenceByConnectId(confId);

		if (conf != null) {
			if (conf.isActive()) {
				log.info("Conference still active in memory. Sending request to bridge anyway.");
			}
			stateManager.removeConference(conf);
			conf = null;
		}

		log.info("Requesting start of conference no: " + roomNumber);

		try {
			conf = bridge.startConference(roomNumber, hostPin, confId);
			if (conf != null) {
				ConfStateCheck c = null;
				if (isReconnect) {
					c = new ConfStateCheck(confId, 4, roomNumber);
				} else {
					c = new ConfStateCheck(confId, 1, roomNumber);
				}
				ConfStateChecks.addCheck(c);
			}
		} catch (BridgeProxyException bpe) {
			// A bad host PIN or an unknown room reaches Connect as TELEPHONY_INVALID_CREDENTIALS;
			// any other bridge reason gives TELEPHONY_INTERNAL_ERROR.
			if (bpe.getReason() == Status.BAD_HOST_PIN.intValue()) {
				throw new AdaptorException(
						FailureCode.TELEPHONY_INVALID_CREDENTIALS);
			} else {
				if (bpe.getReason() == Status.ROOM_NOT_FOUND.intValue()) {
					throw new AdaptorException(
							FailureCode.TELEPHONY_INVALID_CREDENTIALS);
				}
			}
			throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR);
		} catch (Exception e) {
			throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR);
		}
	}

	public void startConference(String confId) throws AdaptorException {
		startConference(confId, false);
	}

	/**
	 * The type-2 check is queued only after the bridge accepts the request; the recording flag is
	 * set later by onStartRecording.
	 */
	public void startRecording(String conferenceId, String fileName)
			throws AdaptorException 
	{

		log.log(Level.INFO, "entering startRecording\nconferenceId=" + conferenceId
				+ "\nfileName=" + fileName + "\n");

		Conference conf = stateManager
				.getConferenceByConnectId(conferenceId);

		if (conf == null) {
			throw new AdaptorException(
					FailureCode.TELEPHONY_CONFERENCE_NOT_ACTIVE);
		}

		try {
			bridge.startRecording(conf, fileName);
		} catch (Exception e) {
			throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR);
		}

		ConfStateCheck c = new ConfStateCheck(conferenceId, 2, fileName);
		ConfStateChecks.addCheck(c);

	}

	/**
	 * The cause is only logged; the recording flag is cleared by onStopRecording when the bridge
	 * confirms.
	 */
	public void stopRecording(String conferenceId, StopRecordingCause cause)
			throws AdaptorException {

		log.log(Level.INFO, "entering stopRecording\nconferenceId=" + conferenceId
				+ "\ncause=" + cause.name() + "\n");

		Conference conf = stateManager.getConferenceByConnectId(conferenceId);

		if (conf == null) {
			throw new AdaptorException(FailureCode.TELEPHONY_CONFERENCE_NOT_ACTIVE);
		}

		try {
			bridge.stopRecording(conf);
		} catch (Exception e) {
			throw new AdaptorException(FailureCode.TELEPHONY_UNKNOWN_ERROR);
		}

	}

	/**
	 * As in muteAll, every failure, an unknown conference included, becomes
	 * TELEPHONY_UNKNOWN_ERROR.
	 */
	public void unmuteAll(String confId) throws AdaptorException {
		log.info("entering unmuteAll, confid is " + confId);

		try {
			Conference conf = stateManager.getConferenceByConnectId(confId);
			if (conf == null) {
				throw new AdaptorException(
						FailureCode.TELEPHONY_CONFERENCE_NOT_ACTIVE);
			}

			bridge.unMuteAll(conf.getRoomId());

		} catch (Exception e) {
			log.info("mute all caused an exception " + e.getMessage());
			throw new AdaptorException(FailureCode.TELEPHONY_UNKNOWN_ERROR);
		}

	}

	/**
	 * Validation runs in stages, and each stage throws before the next one runs. First the
	 * characters are checked, then that fields are not empty, then the bridge checks the room, PIN
	 * and code. Last, the room's access numbers are fetched; failures there are swallowed and give
	 * an empty list.
	 */
	public List<ConferenceNumber> validateTelephonyProfile(
			Map<String, String> telephonyProfileInfo) throws AdaptorException {
		ValidateException ve = new ValidateException(
				FailureCode.TELEPHONY_INVALID_FIELDS);
		List invalidFieldList = new ArrayList();

		List accessNumbers = new ArrayList();

		if (telephonyProfileInfo != null) {
			String roomNumber = telephonyProfileInfo.get(CONF_ID);
			String hostPin = telephonyProfileInfo.get(MEETING_ONE_HOST_PIN);
			String tempRoomNo = "";
			String participantCode = telephonyProfileInfo.get(PARTICIPANT_CODE);
			// The participant code is not a required field, so a profile may hold none.
			if (participantCode == null) {
				participantCode = "";
			}

			// Digits and '-' are kept. Each other character adds CONF_ID again, so "12a b" lists
			// it twice.
			for (int i = 0; i < roomNumber.length(); i++) {
				char c = roomNumber.charAt(i);
				if (!((c >= '0' && c <= '9') || c == '-')) {
					log.info("room number was invalid "
							+ telephonyProfileInfo.get(CONF_ID));
					invalidFieldList.add(CONF_ID);
					} else
					 {
					 tempRoomNo+=c;
					 }
			}
			// "123-456" is kept here with its dash; the bridge calls below strip it to "123456".
			roomNumber = tempRoomNo;
			String cleanHostPin = hostPin.replaceAll("[^0-9]", "");

			if (!cleanHostPin.equalsIgnoreCase(hostPin)) {
				log.info("host pin contains invalid chars"
						+ telephonyProfileInfo.get(MEETING_ONE_HOST_PIN));
				invalidFieldList.add(MEETING_ONE_HOST_PIN);
			}

			String cleanPartCode = participantCode.replaceAll("[^0-9]", "");

			if (!cleanPartCode.equalsIgnoreCase(participantCode)) {
				log.info("host pin contains invalid chars"
						+ telephonyProfileInfo.get(MEETING_ONE_HOST_PIN));
				invalidFieldList.add(PARTICIPANT_CODE);
			}

			// The participant code is replaced by its digits-only form, which here is the same
			// text, because any difference has already been rejected.
			participantCode = cleanPartCode;

			if (invalidFieldList.size() > 0) {
				ve.setInvalidFields(invalidFieldList);
				ve.setErrorCode(FailureCode.TELEPHONY_INVALID_FIELDS);
				throw ve;
			}
			hostPin = cleanHostPin;

			// This stage catches values that pass the character checks but are empty, such as ""
			// or a room number made only of '-'.
			if (roomNumber.isEmpty()) {
				log.info("room number was invalid "
						+ telephonyProfileInfo.get(CONF_ID));
				invalidFieldList.add(CONF_ID);
			}

			if (hostPin.isEmpty()) {
				log.info("no host pin supplied");
				invalidFieldList.add(MEETING_ONE_HOST_PIN);
			}

			if (invalidFieldList.size() > 0) {
				ve.setInvalidFields(invalidFieldList);
				throw ve;
			}

			try {
				bridge.validateRoomInfo(roomNumber.replaceAll("[^0-9]", ""),
						roomNumber.replaceAll("[^0-9]", ""), hostPin,
						participantCode);
			} catch (InterruptedException e) {
				ve.setErrorCode(FailureCode.TELEPHONY_INTERNAL_ERROR);
				throw ve;
			} catch (BridgeProxyException e) {
				ve.setErrorCode(FailureCode.TELEPHONY_SERVER_DOWN);
				throw ve;
			} catch (BridgeInfoValidationException e) {
				// Reasons 18 and 19 remove any room or conference-number entries added before
				// them. For example, reasons {16, 18} report only the host PIN.
				Integer reasons[] = e.getReasons();
				for (int i = 0; i < reasons.length; i++) {
					switch (reasons[i]) {
					case 16:
						invalidFieldList.add(CONF_ID);
						break;
					case 17:
						invalidFieldList.add(CONF_NUM);
						break;
					case 18:
						if (invalidFieldList.contains(CONF_NUM)) {
							invalidFieldList.remove(CONF_NUM);
						}
						if (invalidFieldList.contains(CONF_ID)) {
							invalidFieldList.remove(CONF_ID);
						}
						invalidFieldList.add(MEETING_ONE_HOST_PIN);
						break;
					case 19:
						if (invalidFieldList.contains(CONF_NUM)) {
							invalidFieldList.remove(CONF_NUM);
						}
						if (invalidFieldList.contains(CONF_ID)) {
							invalidFieldList.remove(CONF_ID);
						}
						invalidFieldList.add(PARTICIPANT_CODE);
						break;
					default:
						break;
					}

				}
				if (invalidFieldList.size() > 0) {
					ve.setInvalidFields(invalidFieldList);
					throw ve;
				}
			}

			try {
				List<AccessNumberType> an = bridge.getAccessNumbers(roomNumber.replaceAll("[^0-9]", ""));
				
				if (an!= null) {
					for (AccessNumberType a : an) {
						String number = "+";
						// A location containing "United States" whose number lacks a leading 1
						// gets "+1" added, so "5550100" becomes "+15550100"; other numbers just
						// get "+".
						if (a.getLocation().contains("United States") && !a.getNumber().startsWith("1")) {
							number += "1";
						}
						number += a.getNumber();
						ConferenceNumber cn = new ConferenceNumber(number);
						// The location forms a localization key: "United States" gives
						// "RalmeZa_Access_Number_United_States". A key listed in DIALIN_NUMBERS
						// is used wrapped in braces; otherwise the location text is shown as is.
						String geo = "RalmeZa_Access_Number_" + a.getLocation() + ""; 
						geo = geo.replace(" ", "_");
						if (dialIns.contains(geo)) {
							log.fine("found " + geo + " in dial in map");
							cn.setLocation("{" + geo + "}");
						}
						else {
							log.fine("did not find " + geo + " in dial in map, setting country text as " + a.getLocation());
							cn.setLocation(a.getLocation());
						}

						accessNumbers.add(cn);
					}
				}
			}
			catch (Exception e) {
				
			}

		} 
		// After validation passes, the company URL entry is written into the caller's profile map.
		telephonyProfileInfo.put(
				"x-tel-ralmeza-company-url",
				"{RalmeZaAdobeConnectAdaptor10}");

		return accessNumbers;
	}

	/**
	 * Returns "1" through the count as strings, or an empty list when the count is zero or less;
	 * moveUserToSubConference takes these ids with or without the "Breakout " prefix.
	 */
	public List<String> getSubConferenceIds(String conferenceId,
			int connectBreakoutRoomCount) throws AdaptorException {
		log.info("entering getBreakoutRooms");

		List<String> breakoutrooms = new ArrayList<String>();

		for (int i = 1; i <= connectBreakoutRoomCount; i++) {
			log.info("adding breakout id " + i + "\n");
			breakoutrooms.add(Integer.toString(i));
		}

		return breakoutrooms;
	}

	@Override
	public void onDownloadFailed(String id) {
		try {
			synchronized (failedDownloads) {
				failedDownloads++;
			}
			connectCallback.audioDownloadComplete(id, false);
		} catch (Exception e) {
			log.log(Level.INFO, "onDownloadFailed " + e.getStackTrace());
		}
	}

	@Override
	public void onDownloadSuccessful(String id) {
		try {
			synchronized (successfulDownloads) {
				successfulDownloads++;
			}

			connectCallback.audioDownloadComplete(id, true);

		} catch (Exception e) {
			log.log(Level.INFO, "onDownloadSuccessful " + e.getStackTrace());
		}
	}

	@Override
	public void onStartConference(int status, Conference conference) {
		
	}

	public void setCustomConferenceOption(String conferenceId,String optionName, String optionValue) throws AdaptorException {
		
	}

	@Override
	public void restartAdaptor() {
		
	}

	public BridgeProxyImpl getBridge() {
		return bridge;
	}

	/**
	 * Splits off the leading country code by its length: a first digit of 1 or 7 gives a one-digit
	 * code, and other first digits use the second digit to choose two or three digits. Example
	 * traces: "15550100" gives "1", "442079" gives "44", and "3531" gives "353". The array must
	 * hold at least two characters.
	 */
	String findCCodeInPatt(char[] pattern) { // returns an empty string on wrong patterns
		int numdigs = 2;
		int d1 = 0;
		int d2 = 0;
		String buff = "";
		// Subtracting 48, the code of '0', turns digit characters into their values; a non-digit
		// first character takes the default branch and gives "".
		d1 = pattern[0] - 48;
		d2 = pattern[1] - 48;

		switch (d1) {
		case 1:
		case 7:
			numdigs = 1;
			break;
		case 2:
			if (d2 == 0 || d2 == 7)
				numdigs = 2;
			else
				numdigs = 3;
			break;
		case 3:
			if (d2 == 5 || d2 == 7 || d2 == 8)
				numdigs = 3;
			else
				numdigs = 2;
			break;
		case 4:
			if (d2 == 2)
				numdigs = 3;
			else
				numdigs = 2;
			break;
		case 5:
			if (d2 == 0 || d2 == 9)
				numdigs = 3;
			else
				numdigs = 2;
			break;
		case 6:
			if (d2 < 7)
				numdigs = 2;
			else
				numdigs = 3;
			break;
		case 8:
			if (d2 == 0 || d2 == 3 || d2 == 5 || d2 >= 7)
				numdigs = 3;
			else
				numdigs = 2;
			break;
		case 9:
			if (d2 == 6 || d2 == 7 || d2 == 9)
				numdigs = 3;
			else
				numdigs = 2;
			break;
		default:
			numdigs = 0;
			break;
		}

		// A non-digit second character, or a pattern shorter than the code length, leaves the
		// buffer empty.
		if (d2 < 0 || d2 > 9)
			numdigs = 0;
		else {
			if (pattern.length < numdigs) {
				numdigs = 0;
			} else {
				for (int i = 0; i < numdigs; i++) {
					buff += pattern[i];
				}
			}

		}

		return buff;

	}

	/**
	 * Replaces the bridge that every later request and event uses; the previous bridge is not
	 * stopped here.
	 */
	public void setBridge(BridgeProxyImpl bridge) {
		this.bridge = bridge;
	}

}
