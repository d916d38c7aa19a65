/*
 * Immutable request to associate a project with an OSLC service provider, given by URI and title,
 * through an OAuth friend key.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record CreateOslcAssociationInput(UUID id, String oauthFriendKey, String projectId, String serviceProviderURI, String serviceProviderTitle)
        implements IInput {

    /**
     * Every component is required; a null in any of the five throws NullPointerException before
     * the record exists.
     */
    public CreateOslcAssociationInput {
        Objects.requireNonNull(id);
        Objects.requireNonNull(oauthFriendKey);
        Objects.requireNonNull(projectId);
        Objects.requireNonNull(serviceProviderURI);
        Objects.requireNonNull(serviceProviderTitle);
    }

}
