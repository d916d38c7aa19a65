/*
 * Holds the id, name and url of a webhook as sent to GraphQL clients.
 */
package fr.brarivan.ocp.application.webhooks.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

public record WebhookDTO(@NotNull UUID id, @NotNull String name, @NotNull String url) {
}
