/*
 * Input for deleteWebhook, pairing the request id used in the payload with the id of the webhook
 * to delete.
 */
package fr.brarivan.ocp.application.webhooks.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record DeleteWebhookInput(@NotNull UUID id, @NotNull UUID webhookId) implements IInput {
}
