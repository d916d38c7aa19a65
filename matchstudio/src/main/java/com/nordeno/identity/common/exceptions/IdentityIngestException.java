/*
 * Checked exception for ingest failures. No constructor here sets a code, so
 * getIdentityErrorCode() always returns ERR_IDENTITY_UNKNOWN_ERROR for it.
 */
package com.nordeno.identity.common.exceptions;

public class IdentityIngestException extends IdentityException {
    private static final long serialVersionUID = -5125131015354168804L;

    public IdentityIngestException() {
    }

    public IdentityIngestException(final String message) {
        super(message);
    }

    public IdentityIngestException(
            final String message,
            final Throwable throwable) {
        super(message, throwable);
    }

    public IdentityIngestException(final Throwable throwable) {
        super(throwable);
    }
}
