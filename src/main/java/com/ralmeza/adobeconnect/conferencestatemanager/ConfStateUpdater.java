/*
 * Runs a background thread that, about once a second, walks a snapshot of the shared
 * ConfStateChecks list and tries to settle each pending check against the bridge. Each check is
 * first tested against the timeout and then handled by its action type: conference existence,
 * recording in progress or dial-out progress. Each of these probes BridgeProxyImpl and the
 * conference registry reached through RalmeZaAdobeConnectAdaptor. A probe that settles a check
 * tells the UI layer and removes the check, while an unsettled check waits for the next pass.
 * Thread.start begins the loop, and stopChecks ends it once the current pass is over.
 */
package com.ralmeza.adobeconnect.conferencestatemanager;

import com.ralmeza.adobeconnect.RalmeZaAdobeConnectAdaptor;
import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.adobeconnect.beans.Participant;
import com.ralmeza.adobeconnect.bridge.BridgeProxyImpl;
import com.ralmeza.adobeconnect.bridge.RecordingInProgressException;
import com.ralmeza.adobeconnect.bridge.RecordingNotFoundException;
import com.ralmeza.logging.SimpleLog;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public class ConfStateUpdater extends Thread{

    /**
     * Pause in milliseconds between passes; it is static, so every updater uses the same value.
     */
    private static int delayBetweenRuns = 1000;

    /**
     * Volatile so that a stopChecks call from another thread is seen by the loop in run.
     */
    private volatile boolean stop = false;
    private BridgeProxyImpl bridge = null;
    /**
     * Timeout in seconds, because doChecks divides the elapsed milliseconds by 1000 before
     * comparing against it.
     */
    private Long timeout = null;
    ConfStateCheckTimeout listener = null;
    RalmeZaAdobeConnectAdaptor connectUILayer = null;

	private static Logger log = SimpleLog.getLog();

	public ConfStateUpdater(BridgeProxyImpl bridge, long timeout, ConfStateCheckTimeout listener) {
            setName("M1-conference-state-updater");
            this.bridge = bridge;
            this.timeout = Long.valueOf(timeout);

            // The listener must also be a RalmeZaAdobeConnectAdaptor; any other implementation
            // makes this cast throw ClassCastException.
            this.connectUILayer = (RalmeZaAdobeConnectAdaptor)listener;
	    this.listener = listener;
	    log.info("ConfStateUpdater constructor, timeout = " + timeout);
	}

	public void run() {
                log.info("starting conf state updater");
		// If doChecks throws, the catches below skip the sleep, so the next pass starts at once;
		// an interrupt only cuts the current sleep short.
		while (! stop) {
			try {
                            doChecks();
                            try {
                                sleep(delayBetweenRuns);
                            } catch (InterruptedException ie) {}
			} catch(RuntimeException rte) {
			} catch (Exception e) {
			}
		}
		log.info("stopping conf state updater");
	}

	/**
	 * getList returns a new array, so calling removeCheck inside the loop leaves this iteration
	 * undisturbed.
	 */
	private void doChecks() {
            ConfStateCheck[] checks = ConfStateChecks.getList();
            if (checks != null) {
                log.fine("doChecks - there are " + checks.length + " in the state checks list");
                for (ConfStateCheck c : checks) {
                    if (c != null) {
                        long nowTimeInMillis = System.currentTimeMillis();
                        log.fine("current time " + nowTimeInMillis);
                        // Integer division truncates the elapsed time; with a timeout of 30, a
                        // check started 29,999 ms ago gives 29 and is kept, while one started
                        // 30,000 ms ago gives 30 and is handed to the listener.
                        if ( ((nowTimeInMillis - c.getInitiationTime()) / 1000) >= timeout) {
                            log.fine("check time = " + c.getInitiationTime());
                            log.fine("timeout value = " + timeout);
                            listener.onTimeout(c);
                            // Ends this pass after the first timed-out check; the checks after it
                            // are handled on the next pass, about a second later.
                            return;
                        }
                        // Types 1 and 4 check that the conference exists, type 2 checks for a
                        // recording in progress, and type 3 polls a dial-out when the events loop
                        // does not report it. Any other type stays in the list until it times out.
                        switch(c.getActionType()) {
                            case 2: // recording in progress
                                if(CheckForRecordingInProgressOnBridge(c.getRoom(), (String)c.getAdditionalData()))
                                    ConfStateChecks.removeCheck(c);
                                break;
                            case 1: // conference existence
				if(CheckForConferenceExistenceOnBridge(c.getRoom(), (String)c.getAdditionalData(), false)) {
                                    ConfStateChecks.removeCheck(c);
                                }
                                break;
                            case 3: // dial-out progress
                                if(!RalmeZaAdobeConnectAdaptor.isUsingEventsLoopForDialout()
                                        && CheckForDialOutProgressOnBridge(c.getRoom(), (String)c.getAdditionalData()))
                                    ConfStateChecks.removeCheck(c);
                                break;
                            case 4: // conference existence after reconnect
				if(CheckForConferenceExistenceOnBridge(c.getRoom(), (String)c.getAdditionalData(), true)) {
                                    ConfStateChecks.removeCheck(c);
                                }
                                break;
                            default:
                        }
                    }
                }
            }
	}

	@SuppressWarnings("unchecked")
	private boolean CheckForDialOutProgressOnBridge(String confId, String privateId) {
            boolean rc = true;
            try {
                Conference conf = RalmeZaAdobeConnectAdaptor.getStateManager().getConferenceByConnectId(confId);
                if (conf != null) {
                    Map map = bridge.getDialoutStatus(conf, new String[]{privateId});
                    Iterator it = map.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry)it.next();
                        Participant p = (Participant)entry.getKey();
                        String status = (String)entry.getValue();
                        if (p != null && status != null) {
                            log.config("CheckForDialOutProgressOnBridge - participant id " + p.getId() + " status is " + status);
                            if (p.getId().equals(privateId)) {
                                if (status.equals("connected"))  {
                                    connectUILayer.onDialOut(0, p);
                                    rc = true;
                                } else if (status.equals("failed")) {
                                    connectUILayer.onDialOut(-1, p);
                                    rc = true;
                                } else if (status.equals("ringing")) {
				    rc = false;	
                                } else {
                                    rc = false;
                                }
                                return rc;
                            }
                        }
                    }
                }
                // no conference or no status for the participant: report the dial-out as failed
                connectUILayer.onDialOut(-1, RalmeZaAdobeConnectAdaptor.getStateManager().getParticipant(privateId));
                rc = true;
            } catch(Exception ex) {
                // A thrown exception keeps the check, so it is retried on later passes until it
                // times out.
                rc = false;
            }
            return rc;
        }

	/**
	 * Returns true only when the bridge throws RecordingInProgressException, and in that case the
	 * UI is told the recording started. A normal return, a missing recording or any other
	 * exception gives false, and the check stays until it times out.
	 */
	private boolean CheckForRecordingInProgressOnBridge(String room, String ref) {
		boolean recInProgress = false;
		try {
			Conference conf = RalmeZaAdobeConnectAdaptor.getStateManager().getConferenceByConnectId(room);
                        if (conf != null) {
                            bridge.getRecordingFTPURL(conf.getRoomId(), ref);
                        } else {
                            log.info("error conf object for confid " + room + " not found");
                        }
		}catch(RecordingNotFoundException rnfe){
			recInProgress = false;
                } catch (RecordingInProgressException rie) {
			recInProgress = true;
			Conference conf = RalmeZaAdobeConnectAdaptor.getStateManager().getConferenceByConnectId(room);
                        connectUILayer.onStartRecording(0, conf, ref);
		} catch (Exception e) {
			recInProgress = false;
		}
		return recInProgress;
	}

	/**
	 * Asking the bridge for the participant list of room is the probe, because that call throws
	 * while the conference is not on the bridge. isReconnect is passed straight to
	 * onStartConference, so it separates check type 4 from type 1.
	 */
	private boolean CheckForConferenceExistenceOnBridge(String confId, String room, boolean isReconnect) {
            boolean bConfStarted = false;
            log.info("CheckForConferenceExistenceOnBridge - room " + room);
            try {
                bridge.getParticipantList(room);
                // The result turns true only once the UI was told, so a failure here, such as no
                // local conference, keeps the check until it times out and is reported.
                Conference conf = RalmeZaAdobeConnectAdaptor.getStateManager().getConferenceByConnectId(confId);
                conf.setActive(true);
                this.connectUILayer.onStartConference(0, confId, room, isReconnect);
                bConfStarted = true;
            }catch (Exception ex) {
            }
            return bConfStarted;
	}

	/**
	 * Only sets the flag; run finishes its current pass and sleep before the thread ends.
	 */
	public void stopChecks() {
            this.stop = true;
	}

}
