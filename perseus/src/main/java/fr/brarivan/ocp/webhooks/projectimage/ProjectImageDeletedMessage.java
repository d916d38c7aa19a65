package fr.brarivan.ocp.webhooks.projectimage;

import fr.brarivan.ocp.webhooks.IMessageContent;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

/**
 * The object sent to an external system when a project image has been deleted.
 * 
 */
public record ProjectImageDeletedMessage(@NotNull Instant createdOn, @NotNull ProjectImageWebhookMessage projectImage)
        implements IMessageContent {

    /**
     * The event timestamp required by IMessageContent, separate from the createdOn of the deleted
     * image.
     */
    @Override
    @NotNull
    public Instant createdOn() {
        return this.createdOn;
    }

    /**
     * The deleted image is sent with its full data, including its content bytes.
     */
    @NotNull
    public ProjectImageWebhookMessage projectImage() {
        return this.projectImage;
    }
}
