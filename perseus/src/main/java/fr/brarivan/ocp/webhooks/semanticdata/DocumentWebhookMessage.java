/*
 * Holds one document of a semantic data: its id, name, content as a string, a read-only flag and
 * two instants; SemanticDataWebhookMessage lists these in its documents component.
 */
package fr.brarivan.ocp.webhooks.semanticdata;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

/**
 * A document of the semantic data sent to an external system.
 */
public record DocumentWebhookMessage(@NotNull UUID id, @NotNull String name, @NotNull String content,
        @NotNull boolean isReadOnly, @NotNull Instant createdOn, @NotNull Instant lastModifiedOn) {

    @NotNull
    public UUID id() {
        return this.id;
    }

    @NotNull
    public String name() {
        return this.name;
    }

    /**
     * Content travels as a String, unlike the byte array used for project images.
     */
    @NotNull
    public String content() {
        return this.content;
    }

    @NotNull
    public boolean isReadOnly() {
        return this.isReadOnly;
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
