package fr.brarivan.ocp.webhooks.projectvisibility;

import fr.brarivan.ocp.webhooks.IMessageContent;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

/**
 * The object sent to an external system when a project visibility has been created.
 * 
 */
public record ProjectVisibilityCreatedMessage(@NotNull Instant createdOn, @NotNull ProjectVisibilityWebhookMessage projectVisibility)
        implements IMessageContent {

    /**
     * The IMessageContent timestamp for this event, distinct from the visibility's own createdOn.
     */
    @Override
    @NotNull
    public Instant createdOn() {
        return this.createdOn;
    }

    /**
     * The visibility record as it stood when the event was raised.
     */
    @NotNull
    public ProjectVisibilityWebhookMessage projectVisibility() {
        return this.projectVisibility;
    }

}
