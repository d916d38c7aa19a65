/*
 * Input to list service providers from a root services URI through an OAuth friend key.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record GetServiceProvidersInput(UUID id, String oauthFriendKey, String rootServicesURI) implements IInput {

    /**
     * All three components are required.
     */
    public GetServiceProvidersInput {
        Objects.requireNonNull(id);
        Objects.requireNonNull(oauthFriendKey);
        Objects.requireNonNull(rootServicesURI);
    }
}
