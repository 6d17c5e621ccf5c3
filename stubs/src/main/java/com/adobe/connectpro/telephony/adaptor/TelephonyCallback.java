/* Stand-in for the conferencing host's adaptor API: only what the adaptor uses. */
package com.adobe.connectpro.telephony.adaptor;

import java.util.List;

/** What the adaptor reports to the host. */
public interface TelephonyCallback {

    void conferenceStarted(String confId, ConferenceInfo info, List<TelephonyUserInfo> users);

    void conferenceReconnected(String confId, ConferenceInfo info, List<TelephonyUserInfo> users);

    void startConferenceFailed(String confId, FailureCode code);

    void reconnectFailed(String confId, FailureCode code);

    void conferenceEnded(String confId);

    void conferenceInfoUpdated(String confId, ConferenceInfo info);

    void userOnline(String confId, TelephonyUserInfo user);

    void userOffline(String confId, String userId);

    void dialOutFailed(String confId, String userId, FailureCode code);

    void userInfoUpdated(String confId, TelephonyUserInfo user);

    void userInfoUpdated(String confId, List<TelephonyUserInfo> users);

    void audioRecordingStarted(String confId, String recordingRef, String room);

    void audioRecordingStopped(String confId);

    void audioDownloadComplete(String downloadId, boolean succeeded);

    boolean isValidTelephonyToken(String confId, String token);
}
