package fr.brarivan.ocp.webhooks.semanticdata;

import fr.brarivan.ocp.webhooks.IMessageContent;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

/**
 * The object sent to an external system when a semantic data has been updated.
 * 
 */
public record SemanticDataUpdatedMessage(@NotNull Instant createdOn, @NotNull SemanticDataWebhookMessage semanticData) implements IMessageContent {

    /**
     * The IMessageContent timestamp of the update event.
     */
    @Override
    @NotNull
    public Instant createdOn() {
        return this.createdOn;
    }

    /**
     * The semantic data after the update, sent in full.
     */
    @NotNull
    public SemanticDataWebhookMessage semanticData() {
        return this.semanticData;
    }

}
