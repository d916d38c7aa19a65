/*
 * Holds a representation's metadata: its UUID, the UUID of a semantic data, target object,
 * description, label and kind as strings, plus two instants; the created, updated and deleted
 * metadata messages of this package carry it as payload.
 */
package fr.brarivan.ocp.webhooks.representation;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

/**
 * The representation metadata sent to an external system.
 */
public record RepresentationMetadataWebhookMessage(@NotNull UUID representationMetadataId, @NotNull UUID semanticData,
        @NotNull String targetObjectId, @NotNull String descriptionId, @NotNull String label, @NotNull String kind,
        @NotNull Instant createdOn, @NotNull Instant lastModifiedOn) {

    @NotNull
    public UUID representationMetadataId() {
        return this.representationMetadataId;
    }

    /**
     * A UUID rather than a nested SemanticDataWebhookMessage, so only the identifier is sent with
     * the metadata.
     */
    @NotNull
    public UUID semanticData() {
        return this.semanticData;
    }

    @NotNull
    public String targetObjectId() {
        return this.targetObjectId;
    }

    @NotNull
    public String descriptionId() {
        return this.descriptionId;
    }

    @NotNull
    public String label() {
        return this.label;
    }

    @NotNull
    public String kind() {
        return this.kind;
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
