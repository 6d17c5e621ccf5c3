/* Stand-in for the conferencing host's adaptor API: only what the adaptor uses. */
package com.adobe.connectpro.telephony.adaptor;

public class TelephonyUserInfo {

    public enum UserType { MODERATOR, PARTICIPANT }

    private final String id;
    private final String name;
    private final String phoneNumber;
    private final UserType userType;
    private final boolean muted;
    private final boolean onHold;
    private final boolean talking;
    private final String subConferenceId;
    private final String token;

    public TelephonyUserInfo(String id, String name, String phoneNumber, UserType userType, boolean muted,
            boolean onHold, boolean talking, String subConferenceId, String token) {
        this.id = id;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.userType = userType;
        this.muted = muted;
        this.onHold = onHold;
        this.talking = talking;
        this.subConferenceId = subConferenceId;
        this.token = token;
    }

    @Override
    public String toString() {
        return "user " + id + " " + name + " " + phoneNumber + " " + userType + " muted=" + muted + " hold=" + onHold
                + " talking=" + talking + " location=" + subConferenceId + " token=" + token;
    }
}
