package com.nordeno.identity.common.exceptions;

import com.nordeno.identity.common.enums.IdentityErrorEnum;

/**
 * Exception to signify that an error occurred during a match evaluation
 */
public class MatchConfigurationException extends IdentityRuntimeException {

    /**
     * Carries the match-evaluation error code, the same as MatchStudioEvaluationErrorException, so
     * the code alone does not tell them apart.
     */
    public MatchConfigurationException(final String message) {
        super(IdentityErrorEnum.ERR_MATCH_STUDIO_EVALUATION_ERROR, message);
    }

    public MatchConfigurationException(final String message, final Throwable cause) {
        super(IdentityErrorEnum.ERR_MATCH_STUDIO_EVALUATION_ERROR, message, cause);
    }

}
