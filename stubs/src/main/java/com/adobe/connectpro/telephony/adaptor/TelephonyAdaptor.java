/* Stand-in for the conferencing host's adaptor API: only what the adaptor uses. */
package com.adobe.connectpro.telephony.adaptor;

import java.util.List;
import java.util.Map;

/** What the host calls on an adaptor. */
public interface TelephonyAdaptor {

    enum StopRecordingCause { USER_REQUEST }

    void initAdaptor(TelephonyCallback callback, Map<String, String> config, String adaptorId) throws AdaptorException;

    void destroyAdaptor();

    void restartAdaptor();

    List<AdaptorField> getTelephonyFieldInfo() throws AdaptorException;

    List<ConferenceNumber> validateTelephonyProfile(Map<String, String> profile) throws AdaptorException;

    String initConferenceSession(Map<String, String> profile) throws AdaptorException;

    void startConference(String confId) throws AdaptorException;

    String reconnectConference(Map<String, String> profile, List<TelephonyUserInfo> users) throws AdaptorException;

    ConferenceInfo getConferenceInfo(String confId) throws AdaptorException;

    List<TelephonyUserInfo> getUserList(String confId) throws AdaptorException;

    String dialOut(String confId, String phoneNumber, TelephonyUserInfo.UserType userType, String userName,
            boolean isVideo) throws AdaptorException;

    void hangUp(String confId, String userId) throws AdaptorException;

    void muteAll(String confId) throws AdaptorException;

    void unmuteAll(String confId) throws AdaptorException;

    void setConferenceOption(String confId, ConferenceOption option, String value) throws AdaptorException;

    void setUserOption(String confId, String userId, UserOption option, String value) throws AdaptorException;

    void startRecording(String confId, String fileName) throws AdaptorException;

    void stopRecording(String confId, StopRecordingCause cause) throws AdaptorException;

    String addPendingAudioDownload(String[] recordingRefs, String[] rooms, String audioFilePath) throws AdaptorException;

    List<String> getSubConferenceIds(String confId, int count) throws AdaptorException;

    void moveUserToSubConference(String confId, String userId, String subConferenceId) throws AdaptorException;

    void moveAllToMainConference(String confId) throws AdaptorException;

    void endConference(String confId) throws AdaptorException;

    void destroyConferenceSession(String confId);
}
