/*
 * Success result of createWebhook, pairing the request id with the created webhook's DTO.
 */
package fr.brarivan.ocp.application.webhooks.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record CreateWebhookSuccessPayload(@NotNull UUID id, @NotNull WebhookDTO webhook) implements IPayload {
}
