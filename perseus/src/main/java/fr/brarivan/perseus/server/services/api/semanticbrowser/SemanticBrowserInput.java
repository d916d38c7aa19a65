/*
 * Identifies what to browse: a project, a model id and an object id. The explicit constructor
 * rejects null for every reference component. modelId is a primitive and cannot be null.
 */
package fr.brarivan.perseus.server.services.api.semanticbrowser;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Data used as the input of a semantic browser.
 *
 */
public record SemanticBrowserInput(UUID id, String projectId, long modelId, String objectId) implements IInput {
    public SemanticBrowserInput(UUID id, String projectId, long modelId, String objectId) {
        this.id = Objects.requireNonNull(id);
        this.projectId = Objects.requireNonNull(projectId);
        this.modelId = modelId;
        this.objectId = Objects.requireNonNull(objectId);
    }
}
