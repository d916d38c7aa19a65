/*
 * GraphQL input that identifies the friend server to unregister by its key.
 * MutationDeleteOAuthFriendDataFetcher passes it to IOAuthFriendApplicationService.deleteFriend,
 * and both fields are required.
 */
package fr.brarivan.perseus.server.oauth.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record DeleteOAuthFriendInput(UUID id, String key) implements IInput {

    public DeleteOAuthFriendInput(UUID id, String key) {
        this.id = Objects.requireNonNull(id);
        this.key = Objects.requireNonNull(key);
    }
}
