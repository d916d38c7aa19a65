/*
 * Success result of creating a friend, carrying the request id, a message and a key. The id and
 * the key must be non-null, while the message may be null.
 */
package fr.brarivan.perseus.server.oauth.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record CreateFriendSuccessPayload(UUID id, String message, String key) implements IPayload {

    public CreateFriendSuccessPayload(UUID id, String message, String key) {
        this.id = Objects.requireNonNull(id);
        this.message = message;
        this.key = Objects.requireNonNull(key);
    }
}
