/*
 * Success result of unregistering a friend server, carrying only the non-null request id so the
 * client can match the result to its mutation.
 */
package fr.brarivan.perseus.server.oauth.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record DeleteOAuthFriendSuccessPayload(UUID id) implements IPayload {

    public DeleteOAuthFriendSuccessPayload(UUID id) {
        this.id = Objects.requireNonNull(id);
    }

}
