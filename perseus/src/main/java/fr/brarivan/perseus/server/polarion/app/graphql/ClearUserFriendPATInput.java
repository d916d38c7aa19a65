/*
 * Carries a request id and the id of a token to clear, rejecting null for either.
 */
package fr.brarivan.perseus.server.polarion.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record ClearUserFriendPATInput(UUID id, UUID tokenId) implements ICause {

    public ClearUserFriendPATInput {
        Objects.requireNonNull(id);
        Objects.requireNonNull(tokenId);
    }
}
