package fr.brarivan.ocp.webhooks.semanticdata;

import jakarta.validation.constraints.NotNull;

/**
 * A domain of the semantic data sent to an external system.
 */
public record SemanticDataDomainWebhookMessage(@NotNull String uri) {

    /**
     * The domain is given only by its URI string.
     */
    @NotNull
    public String uri() {
        return this.uri;
    }

}
