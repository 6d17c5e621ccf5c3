/* Stand-in for the conferencing host's adaptor API: only what the adaptor uses. */
package com.adobe.connectpro.telephony.adaptor;

public enum UserOption {
    MUTE, HOLD, MIC_LEVEL
}
