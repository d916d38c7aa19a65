/*
 * Input requesting a preview of the artifact at artifactUrl for a model in a project.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record GetPreviewInput(UUID id, String projectId, long modelId, String artifactUrl) implements IInput {

    /**
     * modelId is a primitive long, so only the three references are checked.
     */
    public GetPreviewInput {
        Objects.requireNonNull(id);
        Objects.requireNonNull(projectId);
        Objects.requireNonNull(artifactUrl);
    }
}
