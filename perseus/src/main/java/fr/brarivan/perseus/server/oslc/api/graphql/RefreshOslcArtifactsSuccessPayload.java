/*
 * Payload returning the artifact descriptors obtained by a refresh.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record RefreshOslcArtifactsSuccessPayload(UUID id, List<OslcArtifactDescriptor> artifactDescriptors) implements IPayload {

    /**
     * Both id and the descriptor list are required; the list may be empty.
     */
    public RefreshOslcArtifactsSuccessPayload {
        Objects.requireNonNull(id);
        Objects.requireNonNull(artifactDescriptors);
    }
}
