package fr.brarivan.ocp.webhooks.semanticdata;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

/**
 * A dependency of the semantic data sent to an external system.
 */
public record SemanticDataDependencyWebhookMessage(@NotNull UUID dependencySemanticDataId) {

    /**
     * Refers to another semantic data by its id rather than embedding it.
     */
    @NotNull
    public UUID dependencySemanticDataId() {
        return this.dependencySemanticDataId;
    }

}
