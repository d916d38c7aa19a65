package fr.brarivan.ocp.webhooks.semanticdata;

import fr.brarivan.ocp.webhooks.IMessageContent;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

/**
 * The object sent to an external system when a semantic data has been created.
 * 
 */
public record SemanticDataCreatedMessage(@NotNull Instant createdOn, @NotNull SemanticDataWebhookMessage semanticData) implements IMessageContent {

    /**
     * The IMessageContent timestamp of the creation event.
     */
    @Override
    @NotNull
    public Instant createdOn() {
        return this.createdOn;
    }

    /**
     * The created semantic data with its domains, dependencies and documents.
     */
    @NotNull
    public SemanticDataWebhookMessage semanticData() {
        return this.semanticData;
    }

}
