package com.nordeno.identity.common.exceptions;

import com.nordeno.identity.common.enums.IdentityErrorEnum;

/**
 * Exception to signify that the file associated with a match evaluation job was not found
 */
public class MatchStudioEvaluationFileNotFoundException extends IdentityRuntimeException {

    /**
     * The only constructor takes nothing, so the message is always null and the code is
     * job-not-found.
     */
    public MatchStudioEvaluationFileNotFoundException() {
        super(IdentityErrorEnum.ERR_MATCH_STUDIO_EVALUATION_JOB_NOT_FOUND);
    }

}
