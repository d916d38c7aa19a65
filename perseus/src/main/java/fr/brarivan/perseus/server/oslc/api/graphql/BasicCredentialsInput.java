/*
 * Immutable input holding basic credentials for one friend key and realm; the compact constructor
 * throws NullPointerException when any of its five components is null.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.Objects;
import java.util.UUID;

public record BasicCredentialsInput(UUID id, String friendKey, String realm, String login, String password) {

    public BasicCredentialsInput {
        Objects.requireNonNull(id);
        Objects.requireNonNull(friendKey);
        Objects.requireNonNull(realm);
        Objects.requireNonNull(login);
        Objects.requireNonNull(password);
    }
}
