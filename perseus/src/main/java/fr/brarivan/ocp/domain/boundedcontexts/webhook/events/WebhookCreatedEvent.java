package fr.brarivan.ocp.domain.boundedcontexts.webhook.events;

import fr.brarivan.ocp.domain.boundedcontexts.webhook.Webhook;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

/**
 * Event raised when a webhook has been added to a project.
 *
 */
public record WebhookCreatedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy, @NotNull Webhook webhook) implements IWebhookEvent {
}
