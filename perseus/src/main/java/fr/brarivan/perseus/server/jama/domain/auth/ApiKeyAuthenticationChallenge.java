/*
 * Authentication challenge carrying a server URL and a message.
 */
package fr.brarivan.perseus.server.jama.domain.auth;

import fr.brarivan.perseus.server.common.auth.IAuthenticationChallenge;

import java.util.Objects;

public record ApiKeyAuthenticationChallenge(String serverUrl, String message) implements IAuthenticationChallenge {

    /**
     * Both components must be non-null; a null throws NullPointerException at construction.
     */
    public ApiKeyAuthenticationChallenge {
        serverUrl = Objects.requireNonNull(serverUrl);
        message = Objects.requireNonNull(message);
    }

}
