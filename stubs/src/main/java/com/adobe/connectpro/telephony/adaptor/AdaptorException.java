/* Stand-in for the conferencing host's adaptor API: only what the adaptor uses. */
package com.adobe.connectpro.telephony.adaptor;

public class AdaptorException extends Exception {

    FailureCode code;

    public AdaptorException(FailureCode code) {
        this.code = code;
    }

    /** The failure code's name. */
    @Override
    public String getMessage() {
        return code.name();
    }
}
