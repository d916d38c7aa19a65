/*
 * Input to register a token against a friend, identified by its friend key; the request id, the
 * key and the token must all be non-null.
 */
package fr.brarivan.perseus.server.polarion.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record UserFriendPATInput(UUID id, String friendKey, String token) implements ICause {

    public UserFriendPATInput(UUID id, String friendKey, String token) {
        this.id = Objects.requireNonNull(id);
        this.friendKey = Objects.requireNonNull(friendKey);
        this.token = Objects.requireNonNull(token);
    }

}
