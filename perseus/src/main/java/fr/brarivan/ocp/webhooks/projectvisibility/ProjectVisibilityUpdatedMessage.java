package fr.brarivan.ocp.webhooks.projectvisibility;

import fr.brarivan.ocp.webhooks.IMessageContent;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

/**
 * The object sent to an external system when a project visibility has been updated.
 * 
 */
public record ProjectVisibilityUpdatedMessage(@NotNull Instant createdOn, @NotNull ProjectVisibilityWebhookMessage projectVisibility)
        implements IMessageContent {

    /**
     * Time the update message was built; the change time itself is in lastModifiedOn of the
     * payload.
     */
    @Override
    @NotNull
    public Instant createdOn() {
        return this.createdOn;
    }

    /**
     * The visibility after the update, sent in full.
     */
    @NotNull
    public ProjectVisibilityWebhookMessage projectVisibility() {
        return this.projectVisibility;
    }

}
