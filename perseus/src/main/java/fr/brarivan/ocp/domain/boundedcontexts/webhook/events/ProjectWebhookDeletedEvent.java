/*
 * An immutable domain event recording a webhook's deletion: the event id, instant, cause and
 * webhook. ProjectWebhook.dispose creates it.
 */
package fr.brarivan.ocp.domain.boundedcontexts.webhook.events;

import fr.brarivan.ocp.domain.boundedcontexts.webhook.ProjectWebhook;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record ProjectWebhookDeletedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy, @NotNull ProjectWebhook projectWebhook) implements IWebhookEvent {

}
