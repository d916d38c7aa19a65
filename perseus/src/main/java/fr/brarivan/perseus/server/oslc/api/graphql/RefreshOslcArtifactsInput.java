/*
 * Input listing artifact URLs to refresh for a project under a configuration URI.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Fetch detailed metadata about OSLC artifacts from certain outgoing links.
 */
public record RefreshOslcArtifactsInput(UUID id, String projectId, String configurationUri, List<String> artifactUrls)
        implements IInput {

    /**
     * configurationUri is not checked and may be null; artifactUrls must be non-null but may be
     * empty.
     */
    public RefreshOslcArtifactsInput {
        Objects.requireNonNull(id);
        Objects.requireNonNull(projectId);
        Objects.requireNonNull(artifactUrls);
    }
}
