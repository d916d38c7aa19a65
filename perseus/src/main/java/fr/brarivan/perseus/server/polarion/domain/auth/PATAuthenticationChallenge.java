/*
 * Authentication challenge carrying a server URL and a message; the compact constructor rejects a
 * null for either with NullPointerException.
 */
package fr.brarivan.perseus.server.polarion.domain.auth;

import fr.brarivan.perseus.server.common.auth.IAuthenticationChallenge;

import java.util.Objects;

public record PATAuthenticationChallenge(String serverUrl, String message) implements IAuthenticationChallenge {
    public PATAuthenticationChallenge {
        Objects.requireNonNull(serverUrl);
        Objects.requireNonNull(message);
    }
}
