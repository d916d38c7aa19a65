/*
 * Immutable GraphQL input for registering a friend server, built by Jackson from the createFriend
 * argument map. Every component is required, so a missing id, name, root catalog URI or type fails
 * at construction with NullPointerException.
 */
package fr.brarivan.perseus.server.oauth.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record CreateFriendInput(UUID id, String name, String rootCatalogURI, String type) implements IInput {

    public CreateFriendInput(UUID id, String name, String rootCatalogURI, String type) {
        this.id = Objects.requireNonNull(id);
        this.name = Objects.requireNonNull(name);
        this.rootCatalogURI = Objects.requireNonNull(rootCatalogURI);
        this.type = Objects.requireNonNull(type);
    }
}
