/*
 * An immutable domain event recording a webhook's creation: the event id, instant, cause and
 * created webhook. Builder.build fills it in.
 */
package fr.brarivan.ocp.domain.boundedcontexts.webhook.events;

import fr.brarivan.ocp.domain.boundedcontexts.webhook.ProjectWebhook;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record ProjectWebhookCreatedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy, @NotNull ProjectWebhook webhook) implements IWebhookEvent {

}
