/*
 * Checked base exception that pairs a message or cause with an IdentityErrorEnum code, read
 * through the Lombok-generated getIdentityErrorCode(). Callers must declare or catch it, unlike
 * IdentityRuntimeException.
 */
package com.nordeno.identity.common.exceptions;

import com.nordeno.identity.common.enums.IdentityErrorEnum;

import lombok.Getter;

@Getter
public class IdentityException extends Exception {
    private static final long serialVersionUID = -2325631078356068904L;
    /**
     * Constructors that take no code keep this default, so an instance built only from a message
     * or cause reports ERR_IDENTITY_UNKNOWN_ERROR.
     */
    private IdentityErrorEnum identityErrorCode = IdentityErrorEnum.ERR_IDENTITY_UNKNOWN_ERROR;

    public IdentityException() {
    }

    public IdentityException(final String s) {
        super(s);
    }

    public IdentityException(
            final String s,
            final Throwable throwable) {
        super(s, throwable);
    }

    public IdentityException(final Throwable throwable) {
        super(throwable);
    }

    /**
     * Sets the code with no message, so getMessage() returns null.
     */
    public IdentityException(final IdentityErrorEnum identityErrorCode) {
        this.identityErrorCode = identityErrorCode;
    }

    public IdentityException(
            final IdentityErrorEnum identityErrorCode,
            final String message) {
        super(message);
        this.identityErrorCode = identityErrorCode;
    }
}
