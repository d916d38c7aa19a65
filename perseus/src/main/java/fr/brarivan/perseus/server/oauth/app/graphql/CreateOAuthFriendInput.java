/*
 * GraphQL input for registering an OAuth 1.0 friend server, converted from the createOAuthFriend
 * argument map. The id, name, secret and root services URI are all required to be non-null.
 */
package fr.brarivan.perseus.server.oauth.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record CreateOAuthFriendInput(UUID id, String name, String secret, String rootServicesURI, boolean trusted) implements IInput {

    public CreateOAuthFriendInput(UUID id, String name, String secret, String rootServicesURI, boolean trusted) {
        this.id = Objects.requireNonNull(id);
        this.name = Objects.requireNonNull(name);
        this.secret = Objects.requireNonNull(secret);
        this.rootServicesURI = Objects.requireNonNull(rootServicesURI);
        // The trusted flag is a primitive boolean, so it cannot be null and is stored exactly as
        // given.
        this.trusted = trusted;
    }
}
