/*
 * JMX interface for the adaptor's counters of conferences, dial-outs, reconnections and downloads,
 * plus operations on rooms and the events loop; under MXBean rules the getters become attributes.
 */
package com.ralmeza.adobeconnect.management;

import java.util.List;

/**
 * The adaptor's diagnostics over JMX.
 */
public interface TelephonyAdaptorMXBean {

	long getNbConfsStarted();

	long getNbFailedDialouts();

	long getNbReconnections();

	long getNbSuccessfulDialouts();

	long getNbFailedDownloads();

	long getNbSuccessfulAudioDownloads();

	long getNbConfsFailedtoStart();

	void resetStats();

	void closeRoom(String room);

	List<String> getRunningRooms();

	void restartEventsLoop();
}
