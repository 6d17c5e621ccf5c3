/* Stand-in for the conferencing host's adaptor API: only what the adaptor uses. */
package com.adobe.connectpro.telephony.adaptor;

import java.util.List;

public class ValidateException extends AdaptorException {

    private List invalidFields;

    public ValidateException(FailureCode code) {
        super(code);
    }

    public void setInvalidFields(List invalidFields) {
        this.invalidFields = invalidFields;
    }

    public void setErrorCode(FailureCode code) {
        this.code = code;
    }

    /** The failure code's name and the invalid fields, if any were set. */
    @Override
    public String getMessage() {
        return invalidFields == null ? code.name() : code.name() + " " + invalidFields;
    }
}
