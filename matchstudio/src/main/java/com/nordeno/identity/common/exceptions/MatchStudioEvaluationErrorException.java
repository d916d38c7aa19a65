/*
 * Unchecked exception for errors during a match evaluation. Both constructors fix the code to
 * ERR_MATCH_STUDIO_EVALUATION_ERROR, so only the message and optional cause vary.
 */
package com.nordeno.identity.common.exceptions;

import com.nordeno.identity.common.enums.IdentityErrorEnum;

/**
 * Exception to signify that an error occurred during a match evaluation
 */
public class MatchStudioEvaluationErrorException extends IdentityRuntimeException {

    public MatchStudioEvaluationErrorException(final String message) {
        super(IdentityErrorEnum.ERR_MATCH_STUDIO_EVALUATION_ERROR, message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace stays attached.
     */
    public MatchStudioEvaluationErrorException(final String message, final Throwable cause) {
        super(IdentityErrorEnum.ERR_MATCH_STUDIO_EVALUATION_ERROR, message, cause);
    }

}
