/*
 * GraphQL input that decides what happens to an OAuth request token. It holds the token string and
 * the action to apply, and both are required to be non-null along with the request id.
 */
package fr.brarivan.perseus.server.oauth.app.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record UpdateOAuthRequestTokenInput(UUID id, String requestToken, UpdateOAuthRequestTokenInput.OAuthRequestTokenUpdateAction action) implements IInput {

    /**
     * These are the only two decisions a caller can make on a request token, and any other value
     * cannot be converted into this enum.
     */
    public enum OAuthRequestTokenUpdateAction {
        AUTHORIZE,
        REJECT
    }

    public UpdateOAuthRequestTokenInput(UUID id, String requestToken, OAuthRequestTokenUpdateAction action) {
        this.id = Objects.requireNonNull(id);
        this.requestToken = Objects.requireNonNull(requestToken);
        this.action = Objects.requireNonNull(action);
    }
}
