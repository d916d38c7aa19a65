package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Enables or disables OSLC linking for a given project.
 */
public record EnableProjectOslcLinkingConfigurationInput(UUID id, String projectId, boolean enabled) implements IInput {

    /**
     * The enabled flag is a primitive, so it cannot be null and defaults to false only if the
     * caller sends it.
     */
    public EnableProjectOslcLinkingConfigurationInput {
        Objects.requireNonNull(id);
        Objects.requireNonNull(projectId);
    }
}
