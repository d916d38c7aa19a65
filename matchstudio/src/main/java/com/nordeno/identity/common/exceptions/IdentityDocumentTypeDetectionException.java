/*
 * Unchecked exception for failures to detect a document's type. Each constructor forwards to
 * IdentityRuntimeException, and only the message-only form supplies
 * ERR_IDENTITY_DOCUMENTTYPE_DETECTION_FAILED itself.
 */
package com.nordeno.identity.common.exceptions;

import com.nordeno.identity.common.enums.IdentityErrorEnum;

/**
 * Exception to signify that there was an issue detecting the document type of the provided document.
 */
public class IdentityDocumentTypeDetectionException extends IdentityRuntimeException {

    public IdentityDocumentTypeDetectionException(final String message) {
        super(IdentityErrorEnum.ERR_IDENTITY_DOCUMENTTYPE_DETECTION_FAILED, message);
    }

    public IdentityDocumentTypeDetectionException(final IdentityErrorEnum identityErrorCode) {
        super(identityErrorCode);
    }

    public IdentityDocumentTypeDetectionException(
            final IdentityErrorEnum identityErrorCode,
            final String message) {
        super(identityErrorCode, message);
    }

    public IdentityDocumentTypeDetectionException(
            final IdentityErrorEnum identityErrorCode,
            final Throwable cause) {
        super(identityErrorCode, cause);
    }

    public IdentityDocumentTypeDetectionException(
            final String message,
            final Throwable cause) {
        // Uses the parent's message-and-cause constructor, so the error code stays at the parent
        // default, ERR_IDENTITY_UNKNOWN_ERROR, rather than the detection code.
        super(message, cause);
    }
}
