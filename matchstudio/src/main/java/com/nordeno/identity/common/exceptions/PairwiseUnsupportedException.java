package com.nordeno.identity.common.exceptions;

import com.nordeno.identity.common.enums.IdentityErrorEnum;

/**
 * Exception to signify that a pairwise match is not supported.
 */
public class PairwiseUnsupportedException extends IdentityRuntimeException {

    /**
     * The only constructor requires a message, and the code is always the unsupported-pairwise
     * code.
     */
    public PairwiseUnsupportedException(final String message) {
        super(IdentityErrorEnum.ERR_IDENTITY_UNSUPPORTED_PAIRWISE_ERROR, message);
    }

}
