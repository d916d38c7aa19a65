package fr.brarivan.ocp.webhooks.representation;

import fr.brarivan.ocp.webhooks.IMessageContent;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

/**
 * The object sent to an external system when a representation content has been updated.
 * 
 */
public record RepresentationContentUpdatedMessage(@NotNull Instant createdOn, @NotNull RepresentationContentWebhookMessage representationContent) implements IMessageContent {

    /**
     * Time this update message was built, apart from the content's lastModifiedOn.
     */
    @Override
    @NotNull
    public Instant createdOn() {
        return this.createdOn;
    }

    /**
     * The representation content after the update.
     */
    @NotNull
    public RepresentationContentWebhookMessage representationContent() {
        return this.representationContent;
    }

}
