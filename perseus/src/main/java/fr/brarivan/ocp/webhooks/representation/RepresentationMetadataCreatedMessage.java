package fr.brarivan.ocp.webhooks.representation;

import fr.brarivan.ocp.webhooks.IMessageContent;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

/**
 * The object sent to an external system when a representation has been created.
 * 
 */
public record RepresentationMetadataCreatedMessage(@NotNull Instant createdOn, @NotNull RepresentationMetadataWebhookMessage representation) implements IMessageContent {

    /**
     * The IMessageContent timestamp of the creation event.
     */
    @Override
    @NotNull
    public Instant createdOn() {
        return this.createdOn;
    }

    /**
     * The metadata of the created representation.
     */
    @NotNull
    public RepresentationMetadataWebhookMessage representation() {
        return this.representation;
    }

}
