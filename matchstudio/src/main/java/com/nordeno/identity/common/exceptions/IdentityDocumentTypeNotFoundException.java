/*
 * Unchecked exception for a document type that could not be found. The no-argument and
 * message-only constructors supply ERR_IDENTITY_DOCUMENTTYPE_NOT_FOUND, while the other two take
 * the caller's code.
 */
package com.nordeno.identity.common.exceptions;

import com.nordeno.identity.common.enums.IdentityErrorEnum;

/**
 * Exception to signify that a document type was not found.
 */
public class IdentityDocumentTypeNotFoundException extends IdentityRuntimeException {

    /**
     * Carries the not-found code but no message, so getMessage() returns null.
     */
    public IdentityDocumentTypeNotFoundException() {
        super(IdentityErrorEnum.ERR_IDENTITY_DOCUMENTTYPE_NOT_FOUND);
    }

    public IdentityDocumentTypeNotFoundException(final String message) {
        super(IdentityErrorEnum.ERR_IDENTITY_DOCUMENTTYPE_NOT_FOUND, message);
    }

    public IdentityDocumentTypeNotFoundException(final IdentityErrorEnum identityErrorCode) {
        super(identityErrorCode);
    }

    public IdentityDocumentTypeNotFoundException(
            final IdentityErrorEnum identityErrorCode,
            final String message) {
        super(identityErrorCode, message);
    }
}
