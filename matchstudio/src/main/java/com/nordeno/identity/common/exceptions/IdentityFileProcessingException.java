package com.nordeno.identity.common.exceptions;

import com.nordeno.identity.common.enums.IdentityErrorEnum;

/**
 * Exception to signify that there was an issue processing the file.
 */
public class IdentityFileProcessingException extends IdentityRuntimeException {

    public IdentityFileProcessingException(final String message) {
        super(IdentityErrorEnum.ERR_IDENTITY_FILE_PARSING_FAILED, message);
    }

    /**
     * This form passes no code, so it reports ERR_IDENTITY_UNKNOWN_ERROR rather than the
     * file-parsing code.
     */
    public IdentityFileProcessingException(
            final String message,
            final Throwable cause) {
        super(message, cause);
    }
}
