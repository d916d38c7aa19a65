/*
 * Gathers a semantic data's id, its domains, dependencies and documents as lists of the sibling
 * records in this package, and two instants; the created, updated and deleted semantic data
 * messages carry it as payload.
 */
package fr.brarivan.ocp.webhooks.semanticdata;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * The semantic data sent to an external system.
 */
public record SemanticDataWebhookMessage(@NotNull UUID id, @NotNull List<SemanticDataDomainWebhookMessage> domains,
        @NotNull List<SemanticDataDependencyWebhookMessage> dependencies, @NotNull List<DocumentWebhookMessage> documents,
        @NotNull Instant createdOn, @NotNull Instant lastModifiedOn) {

    @NotNull
    public UUID id() {
        return this.id;
    }

    @NotNull
    public List<SemanticDataDomainWebhookMessage> domains() {
        return this.domains;
    }

    /**
     * Each dependency holds only the UUID of another semantic data, not its full message.
     */
    @NotNull
    public List<SemanticDataDependencyWebhookMessage> dependencies() {
        return this.dependencies;
    }

    @NotNull
    public List<DocumentWebhookMessage> documents() {
        return this.documents;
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
