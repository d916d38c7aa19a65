/*
 * Unchecked exception for a missing ingest job item, annotated so Spring answers with HTTP 404 and
 * a fixed reason. The no-argument and message-only constructors use
 * ERR_IDENTITY_INGEST_JOB_ITEM_NOT_FOUND; the others take the caller's code.
 */
package com.nordeno.identity.common.exceptions;

import com.nordeno.identity.common.enums.IdentityErrorEnum;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * With a reason set, Spring sends this fixed text rather than the exception message in the 404
 * response.
 */
@ResponseStatus(value = HttpStatus.NOT_FOUND, reason = "There is no Ingest Job Item with the provided id")
public class IngestJobItemNotFoundException extends IdentityRuntimeException {

    public IngestJobItemNotFoundException() {
        super(IdentityErrorEnum.ERR_IDENTITY_INGEST_JOB_ITEM_NOT_FOUND,
                "There is no Ingest Job Item with the provided id");
    }

    public IngestJobItemNotFoundException(final String message) {
        super(IdentityErrorEnum.ERR_IDENTITY_INGEST_JOB_ITEM_NOT_FOUND, message);
    }

    public IngestJobItemNotFoundException(final IdentityErrorEnum identityErrorCode) {
        super(identityErrorCode);
    }

    public IngestJobItemNotFoundException(final IdentityErrorEnum identityErrorCode, final String message) {
        super(identityErrorCode, message);
    }
}
