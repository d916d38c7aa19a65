/*
 * Unchecked exception raised when a reference is missing. Every constructor fixes the code to
 * ERR_IDENTITY_REFERENCE_NOT_FOUND, so callers vary only the message and cause.
 */
package com.nordeno.identity.common.exceptions;

import com.nordeno.identity.common.enums.IdentityErrorEnum;

/**
 * Thrown when a reference is not found
 */
public class IdentityEvaluationNotFoundException extends IdentityRuntimeException {

    /**
     * Leaves the message null.
     */
    public IdentityEvaluationNotFoundException() {
        super(IdentityErrorEnum.ERR_IDENTITY_REFERENCE_NOT_FOUND);
    }

    public IdentityEvaluationNotFoundException(final String message) {
        super(IdentityErrorEnum.ERR_IDENTITY_REFERENCE_NOT_FOUND, message);
    }

    public IdentityEvaluationNotFoundException(final String message, final Throwable cause) {
        super(IdentityErrorEnum.ERR_IDENTITY_REFERENCE_NOT_FOUND, message, cause);
    }

}
