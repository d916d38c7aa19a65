/*
 * Carries the createWebhook arguments. The id names the request and is echoed in the resulting
 * payload, while projectId is kept as a string.
 */
package fr.brarivan.ocp.application.webhooks.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record CreateWebhookInput(
        @NotNull UUID id,
        @NotNull String projectId,
        @NotNull String name,
        @NotNull String url
) implements IInput {
}
