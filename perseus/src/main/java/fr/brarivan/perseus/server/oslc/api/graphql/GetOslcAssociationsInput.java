/*
 * Input asking for a project's OSLC associations for a domain and a list of resource type URIs.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record GetOslcAssociationsInput(UUID id, String projectId, String domain, List<String> resourceTypeURIs) implements IInput {

    /**
     * domain is unchecked and may be null; resourceTypeURIs must be non-null but may be empty.
     */
    public GetOslcAssociationsInput {
        Objects.requireNonNull(id);
        Objects.requireNonNull(projectId);
        Objects.requireNonNull(resourceTypeURIs);
    }
}
