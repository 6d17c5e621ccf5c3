/* Stand-in for the conferencing host's adaptor API: only what the adaptor uses. */
package com.adobe.connectpro.telephony.adaptor;

import java.util.EnumMap;
import java.util.Map;

public class ConferenceInfo {

    private final String conferenceId;
    private final Map<ConferenceOption, String> options = new EnumMap<ConferenceOption, String>(ConferenceOption.class);

    public ConferenceInfo(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public void setConferenceOption(ConferenceOption option, String value) {
        options.put(option, value);
    }

    @Override
    public String toString() {
        return "ConferenceInfo " + conferenceId + " " + options;
    }
}
