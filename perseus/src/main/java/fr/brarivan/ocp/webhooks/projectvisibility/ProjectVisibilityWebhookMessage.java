/*
 * Holds one project visibility's id, private flag and two instants, and is the payload of the
 * created and updated visibility messages of this package.
 */
package fr.brarivan.ocp.webhooks.projectvisibility;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

/**
 * The project visibility data sent to an external system.
 */
public record ProjectVisibilityWebhookMessage(@NotNull UUID id, @NotNull boolean isPrivate, @NotNull Instant createdOn, @NotNull Instant lastModifiedOn) {

    @NotNull
    public UUID id() {
        return this.id;
    }

    /**
     * Overrides the implicit accessor, which shares the component's name isPrivate.
     */
    @NotNull
    public boolean isPrivate() {
        return this.isPrivate;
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
