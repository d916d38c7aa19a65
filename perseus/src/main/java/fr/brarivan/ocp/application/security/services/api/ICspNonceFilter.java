package fr.brarivan.ocp.application.security.services.api;

import jakarta.servlet.Filter;

/**
 * Servlet filter providing a CSP nonce, stored under the {@link #NONCE_ATTR} request attribute.
 */
public interface ICspNonceFilter extends Filter {

    /**
     * Request attribute key; readers of the nonce must use this same name.
     */
    String NONCE_ATTR = "cspNonce";
}
