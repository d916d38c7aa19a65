/*
 * Contract for mapping a domain event to a webhook message, empty when the event is not handled.
 */
package fr.brarivan.ocp.infrastructure.webhooks.converters;

import fr.brarivan.ocp.webhooks.Message;

import java.util.Optional;

import org.eclipse.sirius.web.domain.events.IDomainEvent;

public interface IDomainEventToWebhookMessageConverter {
    String FROM = "OCP";

    Optional<Message> convert(IDomainEvent event);
}
