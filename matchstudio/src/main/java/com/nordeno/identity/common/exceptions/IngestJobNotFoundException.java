/*
 * Unchecked exception for a missing ingest job. The no-argument constructor supplies both
 * ERR_IDENTITY_INGEST_JOB_NOT_FOUND and a default message. The message-only constructor keeps that
 * code.
 */
package com.nordeno.identity.common.exceptions;

import com.nordeno.identity.common.enums.IdentityErrorEnum;

/**
 * Exception thrown when an ingestJob is not found
 */
public class IngestJobNotFoundException extends IdentityRuntimeException {
    public IngestJobNotFoundException() {
        super(IdentityErrorEnum.ERR_IDENTITY_INGEST_JOB_NOT_FOUND,
                "There is no Ingest Job with the provided id");
    }

    public IngestJobNotFoundException(final String message) {
        super(IdentityErrorEnum.ERR_IDENTITY_INGEST_JOB_NOT_FOUND, message);
    }

    /**
     * Sets only the given code; the message stays null.
     */
    public IngestJobNotFoundException(final IdentityErrorEnum identityErrorCode) {
        super(identityErrorCode);
    }

    public IngestJobNotFoundException(final IdentityErrorEnum identityErrorCode, final String message) {
        super(identityErrorCode, message);
    }
}
