/*
 * Unchecked exception for failures to detect a file's type. The no-argument and message-only
 * constructors supply ERR_IDENTITY_FILETYPE_DETECTION_FAILED, and the other two forward the
 * caller's code to IdentityRuntimeException.
 */
package com.nordeno.identity.common.exceptions;

import com.nordeno.identity.common.enums.IdentityErrorEnum;

/**
 * Exception to signify that there was an issue detecting the file type of the provided document.
 */
public class IdentityFileDetectionException extends IdentityRuntimeException {

    public IdentityFileDetectionException() {
        super(IdentityErrorEnum.ERR_IDENTITY_FILETYPE_DETECTION_FAILED);
    }

    public IdentityFileDetectionException(final String message) {
        super(IdentityErrorEnum.ERR_IDENTITY_FILETYPE_DETECTION_FAILED, message);
    }

    /**
     * Lets a caller report another code while catch blocks still match this type; the message
     * stays null.
     */
    public IdentityFileDetectionException(final IdentityErrorEnum identityErrorCode) {
        super(identityErrorCode);
    }

    public IdentityFileDetectionException(
            final IdentityErrorEnum identityErrorCode,
            final String message) {
        super(identityErrorCode, message);
    }
}
