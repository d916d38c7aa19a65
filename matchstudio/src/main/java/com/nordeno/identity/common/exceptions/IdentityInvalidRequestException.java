/*
 * Unchecked exception for rejected requests. The message-only constructor uses
 * ERR_IDENTITY_INVALID_REQUEST, and the other lets callers choose the code while still giving a
 * message.
 */
package com.nordeno.identity.common.exceptions;

import com.nordeno.identity.common.enums.IdentityErrorEnum;

/**
 * Exception to signify that there is an Invalid Request
 */
public class IdentityInvalidRequestException extends IdentityRuntimeException {

    public IdentityInvalidRequestException(final String message) {
        super(IdentityErrorEnum.ERR_IDENTITY_INVALID_REQUEST, message);
    }

    public IdentityInvalidRequestException(final IdentityErrorEnum identityErrorCode, final String message) {
        super(identityErrorCode, message);
    }
}
