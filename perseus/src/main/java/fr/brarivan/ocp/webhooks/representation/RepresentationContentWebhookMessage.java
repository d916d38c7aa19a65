/*
 * Holds one representation's content as a string, with the UUIDs that tie it to a representation's
 * metadata and to a semantic data, two migration strings and two instants; the created and updated
 * content messages of this package carry it as payload.
 */
package fr.brarivan.ocp.webhooks.representation;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

/**
 * The representation content data sent to an external system.
 */
public record RepresentationContentWebhookMessage(@NotNull UUID representationMetadataId, @NotNull UUID semanticData,
        @NotNull String content, @NotNull String lastMigrationPerformed, @NotNull String migrationVersion,
        @NotNull Instant createdOn, @NotNull Instant lastModifiedOn) {

    /**
     * Has the same name and type as the first component of RepresentationMetadataWebhookMessage.
     */
    @NotNull
    public UUID representationMetadataId() {
        return this.representationMetadataId;
    }

    @NotNull
    public UUID semanticData() {
        return this.semanticData;
    }

    @NotNull
    public String content() {
        return this.content;
    }

    @NotNull
    public String lastMigrationPerformed() {
        return this.lastMigrationPerformed;
    }

    @NotNull
    public String migrationVersion() {
        return this.migrationVersion;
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
