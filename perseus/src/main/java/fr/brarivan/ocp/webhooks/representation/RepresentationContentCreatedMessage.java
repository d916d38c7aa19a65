package fr.brarivan.ocp.webhooks.representation;

import fr.brarivan.ocp.webhooks.IMessageContent;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

/**
 * The object sent to an external system when a representation content has been created.
 * 
 */
public record RepresentationContentCreatedMessage(@NotNull Instant createdOn, @NotNull RepresentationContentWebhookMessage representationContent) implements IMessageContent {

    /**
     * Message timestamp from IMessageContent, apart from the content's own createdOn.
     */
    @Override
    @NotNull
    public Instant createdOn() {
        return this.createdOn;
    }

    /**
     * The created representation content payload.
     */
    @NotNull
    public RepresentationContentWebhookMessage representationContent() {
        return this.representationContent;
    }

}
