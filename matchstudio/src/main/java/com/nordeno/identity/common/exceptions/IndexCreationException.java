package com.nordeno.identity.common.exceptions;

import com.nordeno.identity.common.enums.IdentityErrorEnum;

/**
 * Exception to signify that an error occurred while creating an index
 */
public class IndexCreationException extends IdentityRuntimeException {

    /**
     * Both forms fix the code to the index-creation error. The second also keeps the underlying
     * cause for the stack trace.
     */
    public IndexCreationException(final String message) {
        super(IdentityErrorEnum.ERR_MATCH_STUDIO_INDEX_CREATION_ERROR, message);
    }

    public IndexCreationException(final String message, final Throwable cause) {
        super(IdentityErrorEnum.ERR_MATCH_STUDIO_INDEX_CREATION_ERROR, message, cause);
    }
}
