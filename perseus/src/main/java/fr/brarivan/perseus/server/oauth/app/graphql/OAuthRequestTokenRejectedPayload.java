/*
 * Payload signalling that a request token was rejected. It carries only the non-null id of the
 * originating request.
 */
package fr.brarivan.perseus.server.oauth.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record OAuthRequestTokenRejectedPayload(UUID id) implements IPayload {

    public OAuthRequestTokenRejectedPayload(UUID id) {
        this.id = Objects.requireNonNull(id);
    }
}
