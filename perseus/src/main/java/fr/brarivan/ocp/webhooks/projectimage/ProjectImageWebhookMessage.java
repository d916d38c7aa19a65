/*
 * Holds one project image's id, label, content type, bytes and two instants; the created, deleted
 * and label-updated messages of this package each carry one as their payload.
 */
package fr.brarivan.ocp.webhooks.projectimage;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

/**
 * The project image data sent to an external system.
 */
public record ProjectImageWebhookMessage(@NotNull UUID id, @NotNull String label, @NotNull String contentType, @NotNull byte[] content, @NotNull Instant createdOn, @NotNull Instant lastModifiedOn) {

    @NotNull
    public UUID id() {
        return this.id;
    }

    @NotNull
    public String label() {
        return this.label;
    }

    @NotNull
    public String contentType() {
        return this.contentType;
    }

    @NotNull
    public byte[] content() {
        return this.content;
    }

    @NotNull
    public Instant createdOn() {
        return this.createdOn;
    }

    @NotNull
    public Instant lastModifiedOn() {
        return this.lastModifiedOn;
    }

}
