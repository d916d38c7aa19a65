package fr.brarivan.ocp.webhooks.projectimage;

import fr.brarivan.ocp.webhooks.IMessageContent;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

/**
 * The object sent to an external system when a project image has been created.
 * 
 */
public record ProjectImageCreatedMessage(@NotNull Instant createdOn, @NotNull ProjectImageWebhookMessage projectImage)
        implements IMessageContent {

    /**
     * This overrides the IMessageContent accessor, so it is the time the event message was built
     * rather than when the project image itself was created.
     */
    @Override
    @NotNull
    public Instant createdOn() {
        return this.createdOn;
    }

    @NotNull
    public ProjectImageWebhookMessage projectImage() {
        return this.projectImage;
    }

}
