/* Stand-in for the conferencing host's adaptor API: only what the adaptor uses. */
package com.adobe.connectpro.telephony.adaptor;

public class ConferenceNumber {

    private final String number;
    private String location;

    public ConferenceNumber(String number) {
        this.number = number;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return number + " " + location;
    }
}
