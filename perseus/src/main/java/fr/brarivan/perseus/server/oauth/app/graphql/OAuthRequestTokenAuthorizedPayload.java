/*
 * Payload signalling that a request token was authorized, carrying the request id and a callback
 * URI. Unlike the id, the callback URI may be null.
 */
package fr.brarivan.perseus.server.oauth.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record OAuthRequestTokenAuthorizedPayload(UUID id, String callbackURI) implements IPayload {

    public OAuthRequestTokenAuthorizedPayload(UUID id, String callbackURI) {
        this.id = Objects.requireNonNull(id);
        this.callbackURI = callbackURI;
    }
}
