/*
 * Unchecked base class for the identity exceptions, pairing a message or cause with an
 * IdentityErrorEnum code read through the Lombok-generated getIdentityErrorCode(). Its
 * @ResponseStatus makes Spring MVC answer with HTTP 500 when it escapes a handler. Subclasses pick
 * a code by calling the matching constructor.
 */
package com.nordeno.identity.common.exceptions;

import com.nordeno.identity.common.enums.IdentityErrorEnum;

import lombok.Getter;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@Getter
@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
public class IdentityRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1203414825652523241L;

    /**
     * The four constructors that take no code leave this default in place; for example, new
     * IdentityRuntimeException("x") reports ERR_IDENTITY_UNKNOWN_ERROR with message "x".
     */
    private IdentityErrorEnum identityErrorCode = IdentityErrorEnum.ERR_IDENTITY_UNKNOWN_ERROR;

    public IdentityRuntimeException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public IdentityRuntimeException(final String message) {
        super(message);
    }

    /**
     * Throwable(cause) sets the message to cause.toString() when cause is non-null, so the message
     * is null only if the cause is.
     */
    public IdentityRuntimeException(final Throwable cause) {
        super(cause);
    }

    public IdentityRuntimeException() {
    }

    /**
     * Sets only the code; message and cause stay null.
     */
    public IdentityRuntimeException(final IdentityErrorEnum identityErrorCode) {
        this.identityErrorCode = identityErrorCode;
    }

    public IdentityRuntimeException(
            final IdentityErrorEnum identityErrorCode,
            final String message) {
        super(message);
        this.identityErrorCode = identityErrorCode;
    }

    public IdentityRuntimeException(
            final IdentityErrorEnum identityErrorCode,
            final String message,
            final Throwable cause) {
        super(message, cause);
        this.identityErrorCode = identityErrorCode;
    }

    public IdentityRuntimeException(
            final IdentityErrorEnum identityErrorCode,
            final Throwable cause) {
        // The message comes from the cause, as in the cause-only constructor.
        super(cause);
        this.identityErrorCode = identityErrorCode;
    }

}
