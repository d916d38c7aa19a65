package fr.brarivan.ocp.webhooks.projectimage;

import fr.brarivan.ocp.webhooks.IMessageContent;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

/**
 * The object sent to an external system when a project image's label has been updated.
 * 
 */
public record ProjectImageLabelUpdatedMessage(@NotNull Instant createdOn, @NotNull ProjectImageWebhookMessage projectImage)
        implements IMessageContent {

    /**
     * The message timestamp from IMessageContent; the label change time is the image's
     * lastModifiedOn.
     */
    @Override
    @NotNull
    public Instant createdOn() {
        return this.createdOn;
    }

    /**
     * The whole image is resent here, not just the new label.
     */
    @NotNull
    public ProjectImageWebhookMessage projectImage() {
        return this.projectImage;
    }

}
