package fr.brarivan.ocp.webhooks.semanticdata;

import fr.brarivan.ocp.webhooks.IMessageContent;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

/**
 * The object sent to an external system when a semantic data has been deleted.
 * 
 */
public record SemanticDataDeletedMessage(@NotNull Instant createdOn, @NotNull SemanticDataWebhookMessage semanticData) implements IMessageContent {

    /**
     * The IMessageContent timestamp of the deletion event.
     */
    @Override
    @NotNull
    public Instant createdOn() {
        return this.createdOn;
    }

    /**
     * The deleted semantic data is sent in full.
     */
    @NotNull
    public SemanticDataWebhookMessage semanticData() {
        return this.semanticData;
    }

}
